/*
 * Ready-made VerifierConfig constants, each built once when the class is loaded with
 * VerifierConfigBuilder, setting all three verification switches explicitly.
 */
package nl.galtatia.mrtd;

import nl.galtatia.mrtd.model.DocumentType;

/**
 * Some pre-made configurations.
 *
 */
public final class VerifierConfigs {
    private VerifierConfigs() {
        // non-instantiatable
    }
    
    /**
     * Only the document type is set explicitly here; the other constants take ICAO_MRTD from the
     * default VerifierConfig.
     */
    public final static VerifierConfig ICAO_PASSIVE_ONLY_VERIFIER_CONFIG = new VerifierConfigBuilder()
                                                            .withDocumentType(DocumentType.ICAO_MRTD)
                                                            .withAAEnabled(false)
                                                            .withEACCAEnabled(false)
                                                            .withDSCSVerificationEnabled(true)
                                                            .build();
    /**
     * All three checks are enabled, which matches what new VerifierConfig() already produces;
     * spelling them out keeps the constant's settings visible here.
     */
    public final static VerifierConfig ICAO_PASSIVE_AND_ALL_CLONE_DETECTING_VERIFIER_CONFIG = new VerifierConfigBuilder()
                                                            .withAAEnabled(true)
                                                            .withEACCAEnabled(true)
                                                            .withDSCSVerificationEnabled(true)
                                                            .build();

    /**
     * Differs from the constant above only in turning off EAC chip authentication, leaving DS/CS
     * and active authentication on.
     */
    public final static VerifierConfig ICAO_PASSIVE_AND_AA_AND_NO_EACCA_VERIFIER_CONFIG = new VerifierConfigBuilder()
                                                            .withAAEnabled(true)
                                                            .withEACCAEnabled(false)
                                                            .withDSCSVerificationEnabled(true)
                                                            .build();

    /**
     * Every check is switched off, so this config carries only the default document type.
     */
    public final static VerifierConfig ICAO_DISABLED_VERIFIER_CONFIG = new VerifierConfigBuilder()
                                                            .withAAEnabled(false)
                                                            .withEACCAEnabled(false)
                                                            .withDSCSVerificationEnabled(false)
                                                            .build();


}
