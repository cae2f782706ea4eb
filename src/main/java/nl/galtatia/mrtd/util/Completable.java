package nl.galtatia.mrtd.util;

/**
 * Represents an operation that is somewhere in the process of being completed (either successfully or erroneously).
 */
public interface Completable<T> extends Cancellable {
  /**
   * Registers callbacks for the result, where exactly one of the two handlers is expected to run.
   */
  void andThen(SuccessHandler<T> successHandler, ErrorHandler errorHandler);
}
