package com.cytatro.sdk.callback;

/**
 * Callback which alerts about the result of the trying to start CytaTro surveys page
 *
 * @see CytaTro
 */
public interface StartSurveysCallback {
  /**
   * Alerts about success in launching the surveys page
   */
  void onSuccess();

  /**
   * Alerts about failure in launching the surveys page
   *
   * @param cause reason why the surveys page was not launched
   */
  void onFail(String cause);
}
