/*
 * Unboxes nullable Boolean, Integer, Long and Short wrappers to primitives, returning a fallback
 * when the wrapper is null; each one-argument overload delegates to its two-argument partner with
 * a zero or false constant.
 */
package nl.galtatia.mrtd.util;

public class ValueOrDefault {

  public static final long DEFAULT_LONG = 0L;
  public static final int DEFAULT_INT = 0;
  public static final short DEFAULT_SHORT = 0;
  public static final boolean DEFAULT_BOOLEAN = false;

  public static boolean valueOrDefault(Boolean value) {
    return valueOrDefault(value, DEFAULT_BOOLEAN);
  }

  public static boolean valueOrDefault(Boolean value, boolean defaultBoolean) {
    if (value == null) {
      return defaultBoolean;
    }
    // Unboxing happens only after the null check, so a null value never throws here.
    return value;
  }

  public static int valueOrDefault(Integer value) {
    return valueOrDefault(value, DEFAULT_INT);
  }

  /**
   * Example: valueOrDefault(null, 5) returns 5, while valueOrDefault(7, 5) returns 7.
   */
  public static int valueOrDefault(Integer value, int defaultInt) {
    if (value == null) {
      return defaultInt;
    }
    return value;
  }

  public static long valueOrDefault(Long value) {
    return valueOrDefault(value, DEFAULT_LONG);
  }

  public static long valueOrDefault(Long value, long defaultLong) {
    if (value == null) {
      return defaultLong;
    }
    return value;
  }

  public static short valueOrDefault(Short value) {
    return valueOrDefault(value, DEFAULT_SHORT);
  }

  public static short valueOrDefault(Short value, short defaultShort) {
    if (value == null) {
      return defaultShort;
    }
    return value;
  }

  private ValueOrDefault() { }
}
