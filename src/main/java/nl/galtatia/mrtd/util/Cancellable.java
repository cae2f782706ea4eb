package nl.galtatia.mrtd.util;

/**
 * Allows abortion of an operation.
 */
public interface Cancellable {
  /**
   * Requests that the operation stop.
   */
  void cancel();
}
