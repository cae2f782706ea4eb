package nl.galtatia.mrtd;

import java.security.Provider;
import java.security.Security;
import java.util.HashSet;
import java.util.Set;

import org.jmrtd.Util;

/**
 * Puts the full BouncyCastle provider in front of the platform's security providers while a
 * piece of code needs its algorithms, and takes it back out afterwards.
 */
public class JMRTDSecurityProvider {

	private static final Provider BC_PROVIDER = Util.getBouncyCastleProvider();

	private JMRTDSecurityProvider() {
	}

	public static Provider getBouncyCastleProvider() {
		return BC_PROVIDER;
	}

	/**
	 * Makes BouncyCastle the most preferred provider.
	 *
	 * @return the former position (1-based) of the provider with BouncyCastle's name, or -1 if there was none
	 */
	public static synchronized int beginPreferBouncyCastleProvider() {
		Provider[] providers = Security.getProviders();
		int oldPosition = -1;
		for (int i = 0; i < providers.length; i++) {
			// Matching by name also finds a different provider object registered under
			// BouncyCastle's name; the removal below drops it and only BC_PROVIDER goes back in.
			if (BC_PROVIDER.getName().equals(providers[i].getName())) {
				oldPosition = i + 1;
				break;
			}
		}
		// insertProviderAt does nothing when a provider of that name is already installed, so the
		// old entry must go first.
		Security.removeProvider(BC_PROVIDER.getName());
		Security.insertProviderAt(BC_PROVIDER, 1);
		return oldPosition;
	}

	/**
	 * Undoes {@link #beginPreferBouncyCastleProvider()}.
	 *
	 * @param oldPosition the position that begin returned
	 */
	public static synchronized void endPreferBouncyCastleProvider(int oldPosition) {
		Security.removeProvider(BC_PROVIDER.getName());
		// -1 means BouncyCastle was not installed before begin, so it stays out.
		if (oldPosition > 0) {
			Security.insertProviderAt(BC_PROVIDER, oldPosition);
		}
	}

	/**
	 * Makes BouncyCastle the most preferred provider.
	 *
	 * @return the providers as they were before
	 */
	public static synchronized Provider[] beginPreferBouncyCastleProviderAndGetOriginalList() {
		Provider[] originalProviders = Security.getProviders();
		// The list is read before BouncyCastle moves, so it holds the order to restore.
		beginPreferBouncyCastleProvider();
		return originalProviders;
	}

	/**
	 * Puts back the providers that {@link #beginPreferBouncyCastleProviderAndGetOriginalList()} returned.
	 *
	 * @param originalProviders the providers in their original order
	 */
	public static synchronized void endPreferBouncyCastleProviderAndRestoreOriginalList(Provider[] originalProviders) {
		// One provider at a time: code on other threads keeps finding the others meanwhile
		Set<String> originalNames = new HashSet<>();
		for (Provider provider : originalProviders) {
			originalNames.add(provider.getName());
		}
		// Providers added since begin are dropped, BouncyCastle too if it was not in the original
		// list.
		for (Provider provider : Security.getProviders()) {
			if (!originalNames.contains(provider.getName())) {
				Security.removeProvider(provider.getName());
			}
		}
		for (int i = 0; i < originalProviders.length; i++) {
			Provider[] providers = Security.getProviders();
			// Positions are 1-based and compared by identity. Example: original [A, B, BC],
			// current [BC, A, B]: i=0 moves A to 1, giving [A, BC, B]; i=1 moves B to 2, giving
			// [A, B, BC].
			if (i >= providers.length || providers[i] != originalProviders[i]) {
				Security.removeProvider(originalProviders[i].getName());
				Security.insertProviderAt(originalProviders[i], i + 1);
			}
		}
	}
}
