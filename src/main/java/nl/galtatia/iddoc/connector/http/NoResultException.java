package nl.galtatia.iddoc.connector.http;

/**
 * Exception thrown on a negative result.
 */
public class NoResultException
        extends Exception {
    /**
     * Carries only a message; the caller decides what counts as a negative result.
     */
    public NoResultException(String string) {
        super(string);
    }
}
