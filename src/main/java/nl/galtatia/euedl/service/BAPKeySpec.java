package nl.galtatia.euedl.service;

import org.jmrtd.AccessKeySpec;

/**
 * The key for Basic Access Protection (ISO/IEC 18013-3) of a driving licence. Its algorithm is
 * "BAP" and {@link #getKey()} gives the key seed from which the session keys are derived, as with BAC.
 */
public interface BAPKeySpec extends AccessKeySpec {
}
