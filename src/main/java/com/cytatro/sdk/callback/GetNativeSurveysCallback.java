package com.cytatro.sdk.callback;

import com.cytatro.sdk.model.Survey;

import java.util.List;

/**
 * The callback specifies behaviour of key components of retrieval native surveys.
 */
public interface GetNativeSurveysCallback {
  /**
   * This method will be invoked when list of native surveys will be received
   *
   * @param nativeSurveys list of native surveys which are currently available
   */
  void nativeSurveysReceived(List<Survey> nativeSurveys);
}
