package nl.galtatia.iddoc.connector.api;

import nl.galtatia.mrtd.util.ErrorHandler;

/**
 * Committable documents express whether or not they have been committed.
 */
public interface Committable
{
    /**
     * A document moves through these states as it is sent.
     */
    enum CommitStatus { UNCOMMITTED, SENDING, COMMITTED }
    CommitStatus getCommitStatus();
    /**
     * Exactly one of the two handlers is expected to be told the outcome.
     */
    void commit(final CompletionHandler completionHandler, final ErrorHandler errorHandler);
}
