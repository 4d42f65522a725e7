package com.cytatro.sdk.callback;

/**
 * Callback of the method which determines if surveys are available or not
 *
 * @see CytaTro
 */
public interface SurveysAvailableCallback {
  /**
   * Method is triggered once response of whether surveys available is received
   *
   * @param isAvailable boolean value representing whether the surveys are available or not
   */
  void onSurveysAvailable(boolean isAvailable);
}
