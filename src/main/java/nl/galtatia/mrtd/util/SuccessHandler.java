/*
 * Callback passed to Completable.andThen that receives a completed operation's result.
 */
package nl.galtatia.mrtd.util;

/**
 * Handles completion.
 */
public interface SuccessHandler<T> {
  void onSuccess(final T result);
}
