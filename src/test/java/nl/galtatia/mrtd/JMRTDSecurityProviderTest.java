/*
 * Checks that JMRTDSecurityProvider's begin and end calls, run 2000 times in a row to reorder the
 * provider list and put it back, never make a SHA-384 lookup running meanwhile on another thread
 * throw, and leave the list as it was before.
 */
package nl.galtatia.mrtd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

public class JMRTDSecurityProviderTest {

    @Test
    public void restoringTheOriginalListLeavesTheOtherProvidersToCodeRunningMeanwhile() throws Exception {
        Provider[] before = Security.getProviders();
        // Holds the thread's exception; the loop below reads it to stop early, and the final
        // assertion reads it after the join.
        AtomicReference<Exception> failure = new AtomicReference<>();
        // another thread, a TLS handshake say, looks for a digest all the while
        Thread handshake = new Thread(() -> {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    MessageDigest.getInstance("SHA-384");
                }
            } catch (Exception e) {
                failure.set(e);
            }
        });
        handshake.start();
        for (int i = 0; i < 2000 && failure.get() == null; i++) {
            JMRTDSecurityProvider.endPreferBouncyCastleProviderAndRestoreOriginalList(
                    JMRTDSecurityProvider.beginPreferBouncyCastleProviderAndGetOriginalList());
        }
        handshake.interrupt();
        // Joining after the interrupt makes any exception the thread set visible here before it is
        // checked.
        handshake.join();
        assertNull(failure.get());
        assertArrayEquals(before, Security.getProviders());
    }
}
