/*
 * Delivers survey session events to the host app. surveysClosed is the only abstract method, so
 * every implementation must supply it. The reward hook and the two deprecated closing methods have
 * default bodies and can be left out.
 */
package com.cytatro.sdk.callback;

import com.cytatro.sdk.model.CytaTroSurveyReward;
import com.cytatro.sdk.model.Reward;

import java.util.List;

/**
 * Callback lets you receive rewards when the surveys have been closed
 * and see when the fetch of the rewards has failed
 *
 * @see CytaTro
 */
public interface CytaTroCallback {
  /**
   * This method may be used to receive current reward state just when it's handled by SDK.
   * <p>
   * It's useful when you want to sync collected rewards with your local balance or analytics engine.
   *
   * @param rewards unredeemed rewards
   * @return boolean value which determines is SDK should handle rewards or immediately release resources.
   * Return true if you want SDK to handle rewards and false otherwise
   */
  default boolean didReceiveCytaTroRewards(List<Reward> rewards) {
    // By the documented return meaning, an implementation that doesn't override this method asks
    // the SDK not to handle the rewards.
    return false;
  }

  /**
   * Called when the surveys are closed
   *
   * @param isMuteSurveyAlertsSelected whether muting survey alerts was selected on the surveys page
   * @param rewards                    List of rewards
   */
  void surveysClosed(boolean isMuteSurveyAlertsSelected, List<CytaTroSurveyReward> rewards);

  /**
   * Called when the surveys are manually closed from the page.
   *
   * @deprecated Use {@link #surveysClosed(boolean, List)} instead
   */
  @Deprecated
  default void surveysClosedFromPage() {
  }

  /**
   * Called when the surveys are closed, but we weren't able to fetch the rewards
   *
   * @deprecated Use {@link #surveysClosed(boolean, List)} instead
   */
  @Deprecated
  default void surveysClosed() {
  }
}
