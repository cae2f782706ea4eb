/*
 * Offers two ready-made configs, each built from the builder defaults with a few settings changed.
 * The private constructor prevents instantiation.
 */
package nl.galtatia.mrtd;

import nl.galtatia.mrtd.model.DocumentType;

public final class ReaderConfigs {
	private ReaderConfigs() { }
	
	/**
	 * Leaves the other settings at their defaults, so AA stays enabled and EAC-CA stays disabled.
	 */
	public static final ReaderConfig ICAO_BAC_READER_CONFIG = new ReaderConfigBuilder().
    withDocumentType(DocumentType.ICAO_MRTD).
    withBACByDefaultEnabled(true).
    withBACEnabled(true).
    withPACEEnabled(false).
    withEACTAEnabled(false).
    build();

	/**
	 * bacEnabled is not set here but is already true by default.
	 */
	public static final ReaderConfig ICAO_ALL_ENABLED_READER_CONFIG = new ReaderConfigBuilder().
	    withDocumentType(DocumentType.ICAO_MRTD).
	    withBACByDefaultEnabled(true).
	    withPACEEnabled(true).
	    withEACTAEnabled(true).
	    withAAEnabled(true).
	    withEACCAEnabled(true).
	    build();

}
