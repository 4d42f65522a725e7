package com.cytatro.sdk.model;

/**
 * Model of the CytaTro surveys SDK; its callbacks use it only as a type.
 */
public class CurrencySale {
}
