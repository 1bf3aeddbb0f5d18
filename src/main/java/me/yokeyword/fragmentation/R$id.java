/*
 * Holds integer resource id constants for two views in this package.
 */
package me.yokeyword.fragmentation;

public final class R$id {
  public static final int hierarchy = 2131231171;
  public static final int isexpand = 2131231211;
  /**
   * Private constructor prevents instances; callers read only the static constants.
   */
  private R$id() {
  }
}
