package nl.galtatia.iddoc.connector.model;

import nl.galtatia.iddoc.connector.api.ActiveAuthenticationChallenge;

/**
 * An Active Authentication challenge handed out by the server for a new session. It turns stale
 * at its stale time, when it should be replaced but may still be used, and expires at its expiry
 * time. Both times are in the server's clock; the offset is how far the local clock runs ahead of it.
 */
public class ActiveAuthenticationChallengeImpl implements ActiveAuthenticationChallenge {
    private static final long serialVersionUID = -2829470148331447262L;

    private final String sessionId;
    private final byte[] challenge;
    private final long staleTime;
    private final long expiryTime;
    /**
     * Positive when the local clock is ahead of the server's.
     */
    private final long serverTimeOffset;

    public ActiveAuthenticationChallengeImpl(String sessionId, byte[] challenge, long staleTime, long expiryTime,
                                             long serverTimeOffset) {
        this.sessionId = sessionId;
        this.challenge = challenge;
        this.staleTime = staleTime;
        this.expiryTime = expiryTime;
        this.serverTimeOffset = serverTimeOffset;
    }

    @Override
    public byte[] getChallenge() {
        return challenge;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    public long getStaleTime() {
        return staleTime;
    }

    public long getExpiryTime() {
        return expiryTime;
    }

    private long getServerTime() {
        // Local time minus the offset: local 10,000 ms with an offset of 2,000 gives server time
        // 8,000.
        return System.currentTimeMillis() - serverTimeOffset;
    }

    public boolean isStale() {
        // Stale from staleTime itself on, not only after it. isExpired works the same way.
        return getServerTime() >= staleTime;
    }

    public boolean isExpired() {
        return getServerTime() >= expiryTime;
    }
}
