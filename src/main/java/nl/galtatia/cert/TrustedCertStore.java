package nl.galtatia.cert;

import java.security.cert.CertStore;
import java.security.cert.TrustAnchor;
import java.util.Set;

/**
 * A named store of certificates trusted for verifying documents: the certificates from which a
 * chain may be built, and the trust anchors such a chain must end in.
 */
public interface TrustedCertStore {

	String getName();

	CertStore getCertStore();

	/**
	 * May be empty when a store only supplies certificates for building chains.
	 */
	Set<TrustAnchor> getTrustAnchors();
}
