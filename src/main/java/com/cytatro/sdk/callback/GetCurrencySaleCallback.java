package com.cytatro.sdk.callback;

import com.cytatro.sdk.model.CurrencySale;

/**
 * The callback specifies on which callbacks result of calling getCurrencySale() would be delivered
 *
 * @see CytaTro
 */
public interface GetCurrencySaleCallback {
  /**
   * Will be called if currency sale is received successfully
   *
   * @param sale currency sale value
   */
  void currencySaleReceived(CurrencySale sale);
}
