package dev.elsazo.data;

public enum BookStatus {

  CLAIMED,
  PACKED,
  UNCLAIMED;

  /** Unknown names fall back to CLAIMED. */
  public static BookStatus byName(String s) {
    // Names must match exactly, case included.
    try {
      return BookStatus.valueOf(s);
    } catch (IllegalArgumentException e) {
      return CLAIMED;
    }
  }
}
