package com.cytatro.sdk.callback;

import com.cytatro.sdk.model.Reward;

import java.util.List;

/**
 * The callback to get current unredeemed rewards
 *
 * @see CytaTro
 */
public interface GetRewardsCallback {
  /**
   * Method invoked after receiving unredeemed rewards from the server
   *
   * @param rewards unredeemed rewards
   * @return boolean value which determines is SDK should handle rewards on itself
   * or immediately release resources. Return true if you want SDK to handle rewards and false otherwise
   */
  boolean handleRewards(List<Reward> rewards);

  /**
   * Method invoked if something went wrong while getting the rewards
   *
   * @param error Error which occurred while fetching rewards
   */
  void onFailToLoadRewards(Throwable error);
}
