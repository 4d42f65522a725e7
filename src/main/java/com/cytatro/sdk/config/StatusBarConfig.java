/*
 * Holds status bar settings in mutable fields whose setters each return this, so calls chain, e.g.
 * new StatusBarConfig().setStatusBarColor(c).setStatusBarIconsLight(true). The class is
 * Serializable, so an instance can travel wherever Java serialization is used. The color value and
 * the color resource ID are stored separately, and nothing here decides which one applies when
 * both are set.
 */
package com.cytatro.sdk.config;

import java.io.Serializable;

/**
 * Model represents {@link CytaTro} SDK status bar configuration
 */
public class StatusBarConfig implements Serializable {
  /**
   * Defaults to 0 when never set, so an unset color can't be told apart from an explicit 0.
   */
  private int statusBarColor;
  private int statusBarColorResId;
  /**
   * Boxed so that a never-set value stays null rather than false.
   */
  private Boolean lightStatusBarIcons;

  /**
   * Retrieves status bar color value
   *
   * @return status bar color integer value
   */
  public int getStatusBarColor() {
    return statusBarColor;
  }

  /**
   * Retrieves status bar color resource ID value
   *
   * @return resource ID of color to be used in status bar
   */
  public int getStatusBarColorResId() {
    return statusBarColorResId;
  }

  /**
   * Retrieves boolean value representing whether the status bar icons are light or not
   *
   * @return whether the status bar icons are light or not
   */
  public Boolean isStatusBarIconsLight() {
    // Returns null if the setter was never called, and unboxing that into a boolean throws
    // NullPointerException.
    return lightStatusBarIcons;
  }

  /**
   * Sets status bar color value
   *
   * @param statusBarColor status bar color integer value
   * @return object instance to support chained calls
   */
  public StatusBarConfig setStatusBarColor(int statusBarColor) {
    this.statusBarColor = statusBarColor;
    return this;
  }

  /**
   * Sets status bar color resource ID value
   *
   * @param statusBarColorResId resource ID of color to be used in status bar
   * @return object instance to support chained calls
   */
  public StatusBarConfig setStatusBarColorResId(int statusBarColorResId) {
    this.statusBarColorResId = statusBarColorResId;
    return this;
  }

  /**
   * Sets boolean value which represents whether the status bar icons are light or not
   *
   * @param lightStatusBarIcons whether the status bar icons are light or not
   * @return object instance to support chained calls
   */
  public StatusBarConfig setStatusBarIconsLight(boolean lightStatusBarIcons) {
    // The primitive argument is autoboxed, so after this call the field is never null.
    this.lightStatusBarIcons = lightStatusBarIcons;
    return this;
  }
}
