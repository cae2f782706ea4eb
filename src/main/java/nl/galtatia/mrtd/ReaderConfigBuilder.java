/*
 * Builds ReaderConfig values by applying changes to a private working copy and handing out a fresh
 * copy on each build. Each with method calls the matching package-private setter and returns this,
 * so calls chain in any order, and a later call for the same setting overwrites the earlier one.
 * Because construction and build both copy, neither the config passed in nor configs already built
 * change when the builder is used again.
 */
package nl.galtatia.mrtd;

import java.util.List;

import nl.galtatia.mrtd.model.DocumentType;

public class ReaderConfigBuilder {
  /**
   * Private working copy, never returned directly, so callers cannot keep a reference that later
   * with calls would change.
   */
  private ReaderConfig config;

  public ReaderConfigBuilder() {
    // Starts from the same defaults as the ReaderConfig no-argument constructor.
    this(new ReaderConfig());
  }
  
  /**
   * Warning: takes copy of configuration, it does not use the same
   * instance.
   */
  public ReaderConfigBuilder(final ReaderConfig readerConfig) {
    config = new ReaderConfig(readerConfig);
  }
  
  public ReaderConfig build() {
    // Each call returns a new copy with its own list and challenge array, so one builder can
    // produce several configs that differ only in settings changed between build calls.
    return new ReaderConfig(config);
  }
  
  public ReaderConfigBuilder withDocumentType(DocumentType documentType) {
    config.setDocumentType(documentType);
    return this;
  }

  public ReaderConfigBuilder withBACByDefaultEnabled(boolean bacByDefaultEnabled) {
    config.setBACByDefaultEnabled(bacByDefaultEnabled);
    return this;
  }

  public ReaderConfigBuilder withBACEnabled(boolean bacEnabled) {
    config.setBACEnabled(bacEnabled);
    return this;
  }

  public ReaderConfigBuilder withPACEEnabled(boolean paceEnabled) {
    config.setPACEEnabled(paceEnabled);
    return this;
  }
  
  public ReaderConfigBuilder withPrimaryAccessControlFallbackEnabled(boolean primaryAccessControlFallbackEnabled) {
    config.setPrimaryAccessControlFallbackEnabled(primaryAccessControlFallbackEnabled);
    return this;
  }
  
  /**
   * Passing null resets the order to the ReaderConfig default rather than storing null; the other
   * three preference-order methods behave the same way.
   */
  public ReaderConfigBuilder withEACCASymmetricCipherPreferredOrder(
      ReaderConfig.SymmetricCipherPreferredOrder preferredOrder) {
    config.setEACCASymmetricCipherPreferredOrder(preferredOrder);
    return this;
  }
  
  public ReaderConfigBuilder withEACCAAgreementTypePreferredOrder(
      ReaderConfig.AgreementTypePreferredOrder preferredOrder) {
    config.setEACCAAgreementTypePreferredOrder(preferredOrder);
    return this;
  }

  public ReaderConfigBuilder withPACEAgreementTypePreferredOrder(
      ReaderConfig.AgreementTypePreferredOrder preferredOrder) {
    config.setPACEAgreementTypePreferredOrder(preferredOrder);
    return this;
  }
  
  public ReaderConfigBuilder withPACEMappingPreferredOrder(
      ReaderConfig.PACEMappingPreferredOrder preferredOrder) {
    config.setPACEMappingPreferredOrder(preferredOrder);
    return this;
  }
  
  public ReaderConfigBuilder withEACTAEnabled(boolean eactaEnabled) {
    config.setEACTAEnabled(eactaEnabled);
    return this;
  }

  public ReaderConfigBuilder withAAEnabled(boolean aaEnabled) {
    config.setAAEnabled(aaEnabled);
    return this;
  }

  public ReaderConfigBuilder withShouldPreferEACCAOverAAIfAARequiresExtendedLength(boolean preferEACCAOverAA) {
    config.setShouldPreferEACCAOverAAIfAARequiresExtendedLength(preferEACCAOverAA);
    return this;
  }

  public ReaderConfigBuilder withEACCAEnabled(boolean eaccaEnabled) {
    config.setEACCAEnabled(eaccaEnabled);
    return this;
  }

  public ReaderConfigBuilder withAllowedFileList(List<Short> allowedFileList) {
    // The list is copied, so changing the caller's list after this call does not affect the
    // builder or any config it builds.
    config.setAllowedFileList(allowedFileList);
    return this;
  }
  
  public ReaderConfigBuilder withEarlyEACCA(boolean earlyEACCA) {
    config.setEarlyEACCA(earlyEACCA);
    return this;
  }

  public ReaderConfigBuilder withAAChallenge(byte[] aaChallenge) {
    // The challenge array is copied when set and again on each build.
    config.setAAChallenge(aaChallenge);
    return this;
  }
  
  public ReaderConfigBuilder withSFIEnabled(boolean sfiEnabled) {
    config.setSFIEnabled(sfiEnabled);
    return this;
  }

  public ReaderConfigBuilder withMaxTranceiveSize(int maxTranceiveSize) {
    config.setMaxTranceiveSize(maxTranceiveSize);
    return this;
  }
  
  public ReaderConfigBuilder withMaxBufferBlockSize(int maxBufferBlockSize) {
    config.setMaxBufferBlockSize(maxBufferBlockSize);
    return this;
  }

  public ReaderConfigBuilder withProgressReportingChunkSize(int progressReportingChunkSize) {
    config.setProgressReportingChunkSize(progressReportingChunkSize);
    return this;
  }

  public ReaderConfigBuilder withShouldCheckMAC(boolean checkMAC) {
    config.setShouldCheckMAC(checkMAC);
    return this;
  }

}
