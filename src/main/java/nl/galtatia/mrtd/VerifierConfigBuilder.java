package nl.galtatia.mrtd;

import nl.galtatia.mrtd.model.DocumentType;

/**
 * Builder for VerifierConfig objects, with support for making modifications on existing instances.
 * 
 * <p>Note that options not explicitly changed by any of the <code>with...</code> methods will inherit their
 * settings from the original configuration; the default configuration performs all possible verifications.</p>
 * 
 *
 */
public class VerifierConfigBuilder {
    
    private VerifierConfig config;
    
    public VerifierConfigBuilder() {
        this(new VerifierConfig());
    }
    
    public VerifierConfigBuilder(VerifierConfig original) {
        // The original is copied, so with... calls never alter the config passed in.
        config = new VerifierConfig(original);
    }

    public VerifierConfig build() {
        // Each build returns a fresh copy, so configs already built are not changed by later
        // with... calls.
        return new VerifierConfig(config);
    }
    
    public VerifierConfigBuilder withDocumentType(DocumentType type) {
        config.setDocumentType(type);
        return this;
    }

    public VerifierConfigBuilder withEACCAEnabled(boolean eaccaEnabled) {
        config.setEACCAEnabled(eaccaEnabled);
        return this;
    }

    public VerifierConfigBuilder withDSCSVerificationEnabled(boolean dscsEnabled) {
        config.setDSCSVerificationEnabled(dscsEnabled);
        return this;
    }

    public VerifierConfigBuilder withAAEnabled(boolean aaEnabled) {
        config.setAAEnabled(aaEnabled);
        return this;
    }
}
