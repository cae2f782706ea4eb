package nl.galtatia.mrtd.util;

/**
 * Handles failure to complete.
 */
public interface ErrorHandler {
  /**
   * Receives the failure that ended the operation.
   */
  void onError(final Throwable error);
}
