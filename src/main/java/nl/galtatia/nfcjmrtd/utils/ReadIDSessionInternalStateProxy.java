package nl.galtatia.nfcjmrtd.utils;

import java.io.Serializable;

import nl.galtatia.mrtd.model.ReadIDSession;

import org.jmrtd.AccessKeySpec;

/**
 * A workaround for storing custom state in a {@link ReadIDSession} instance.
 *
 * This class makes use of the internal state proxy of {@link ReadIDSession}. The state this
 * utility class stores is serializable.
 */
public class ReadIDSessionInternalStateProxy {

    /**
     * Returns 0 when the session does not yet hold a ProxyState.
     */
    public static int getPreviousAttemptCount(ReadIDSession session) {
        ProxyState wrapperState = getState(session);
        return wrapperState.previousAttemptCount;
    }

    /**
     * The update is read, modify, write and is not synchronized, so concurrent callers can lose
     * increments.
     */
    public static void incPreviousAttemptCount(ReadIDSession session) {
        ProxyState wrapperState = getState(session);
        wrapperState.previousAttemptCount += 1;
        setState(session, wrapperState);
    }

    public static AccessKeySpec getAccessKey(ReadIDSession session) {
        ProxyState wrapperState = getState(session);
        return wrapperState.accessKey;
    }

    public static void setAccessKey(AccessKeySpec accessKey, ReadIDSession session) {
        ProxyState wrapperState = getState(session);
        wrapperState.accessKey = accessKey;
        setState(session, wrapperState);
    }

    /**
     * Any internal state of another type is replaced by a fresh object rather than kept. The new
     * object is only stored once a setter calls setState.
     */
    private static ProxyState getState(ReadIDSession session) {
        Object internalState = nl.galtatia.mrtd.model.ReadIDSessionInternalStateProxy.getInternalState(session);
        if (internalState == null || !(internalState instanceof ProxyState)) {
            // the session does not yet contain our own proxy state, create a new one
            internalState = new ProxyState();
        }
        return (ProxyState) internalState;
    }

    private static void setState(ReadIDSession session, ProxyState wrapperState) {
        nl.galtatia.mrtd.model.ReadIDSessionInternalStateProxy.setInternalState(session, wrapperState);
    }

    /**
     * Must stay Serializable because it is stored inside the session's serializable state; the
     * AccessKeySpec it holds must be serializable too.
     */
    private static class ProxyState implements Serializable {
        private int previousAttemptCount;
        private AccessKeySpec accessKey;
    }

}
