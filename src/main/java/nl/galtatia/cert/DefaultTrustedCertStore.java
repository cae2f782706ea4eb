/*
 * Holds a name, a CertStore and a set of trust anchors exactly as passed in, and its getters
 * return those same references.
 */
package nl.galtatia.cert;

import java.security.cert.CertStore;
import java.security.cert.TrustAnchor;
import java.util.Collections;
import java.util.Set;

/**
 * A trusted cert store holding its name, certificates and trust anchors as given.
 */
public class DefaultTrustedCertStore implements TrustedCertStore {

	private final String name;
	private final CertStore certStore;
	private final Set<TrustAnchor> trustAnchors;

	/**
	 * A store without trust anchors of its own.
	 */
	public DefaultTrustedCertStore(String name, CertStore certStore) {
		// Uses the immutable empty set, so callers cannot add anchors through getTrustAnchors.
		this(name, certStore, Collections.<TrustAnchor>emptySet());
	}

	public DefaultTrustedCertStore(String name, CertStore certStore, Set<TrustAnchor> trustAnchors) {
		this.name = name;
		this.certStore = certStore;
		// The set is stored as given, so later changes the caller makes to it show through
		// getTrustAnchors.
		this.trustAnchors = trustAnchors;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public CertStore getCertStore() {
		return certStore;
	}

	@Override
	public Set<TrustAnchor> getTrustAnchors() {
		return trustAnchors;
	}

	@Override
	public String toString() {
		// A null anchor set is counted as 0.
		return "DefaultTrustedCertStore [name: " + name + ", trust anchors: " + (trustAnchors == null ? 0 : trustAnchors.size()) + "]";
	}
}
