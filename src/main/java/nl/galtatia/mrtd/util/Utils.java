package nl.galtatia.mrtd.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Utility methods that are not strictly JRTD-specific but can be reused for other Java purposes.
 */
public class Utils {
  public static final String DEFAULT_TAIL = "\u2026"; /* unicode ellipsis */
  public static final int DEFAULT_ABBREVIATION_LENGTH = 255;

  public static Utils get() {
    return Holder.instance;
  }

  /**
   * Abbreviates strings that are too long.
   *
   * @param s string to abbreviate
   *
   * @return shortened string
   */
  public String abbreviate(String s) {
    return abbreviate(s, DEFAULT_ABBREVIATION_LENGTH, DEFAULT_TAIL);
  }

  /**
   * Abbreviates strings that are too long.
   *
   * @param s string to abbreviate
   * @param maxLength max length of the string
   *
   * @return shortened string
   */
  public String abbreviate(String s, int maxLength) {
    return abbreviate(s, maxLength, DEFAULT_TAIL);
  }

  /**
   * Abbreviates strings that are too long.
   *
   * @param s string to abbreviate
   * @param maxLength max length of the string
   * @param tail the tail of the shortened string
   *
   * @return shortened string
   */
  public String abbreviate(String s, int maxLength, String tail) {
    // Negative lengths are treated as zero, so a negative maxLength returns an empty result for
    // any non-empty string.
    maxLength = Math.max(0, maxLength);
    if (s == null) {
      return s;
    }
    if (s.isEmpty()) {
      return s;
    }
    if (s.length() <= maxLength) {
      return s;
    }
    // With no tail to append, the string is simply truncated to maxLength.
    if (tail == null) {
      return s.substring(0, maxLength);
    }
    if (tail.isEmpty()) {
      return s.substring(0, maxLength);
    }
    // When the tail alone does not fit, a cut tail is returned instead of any of the input; e.g.
    // maxLength 1 with a one-character tail gives just that tail.
    if (maxLength <= tail.length()) {
      return tail.substring(0, maxLength);
    }
    // Result length is exactly maxLength; e.g. maxLength 5 with the ellipsis keeps 4 characters
    // plus the ellipsis.
    return s.substring(0, maxLength - tail.length()) + tail;
  }

  /**
   * Returns the stackTrace of a <code>Throwable</code> as a string, or <code>null</code> if the given
   * argument is  <code>null</code>.
   *
   * @param throwable the Throwable from which you want the stack trace as a string
   * @param maxLength the maximum length of the string that is returned
   *
   * @return the (abbreviated) stack trace, or <code>null</code>
   */
  public String stackTraceToString(Throwable throwable, int maxLength) {
    if (throwable == null) {
      return null;
    }
    PrintWriter printWriter = null;
    StringWriter stringWriter = new StringWriter();
    try {
      printWriter = new PrintWriter(stringWriter);
      throwable.printStackTrace(printWriter);
      printWriter.flush();
      // Flushes before reading so the writer's buffered output is all in the StringWriter.
      return abbreviate(stringWriter.toString(), maxLength);
    } finally {
      if (printWriter != null) {
        try {
          printWriter.close();
        } catch (Exception e) { /* NOTE: ignore */ }
      }
    }
  }

  /**
   * Lazily created singleton via the holder idiom; the instance is made on the first call to
   * get().
   */
  private static class Holder {
    public static Utils instance = new Utils();
  }
}
