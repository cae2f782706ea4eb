/*
 * Collects MRZ data, trust stores, a metadata DB and reading preferences, then turns them in build
 * into an MRTDReadRequest. build starts from a fresh default MRTDConfiguration, looks up the
 * document's version in the metadata DB, and uses that version's limits plus the session's
 * previous attempt count to pick extended-length APDUs and BAC or PACE. The access key comes from
 * the override argument or else from the session, and an override is written back into the
 * session. One of the MRZ setters must be called before build, since it sets the document type.
 */
package nl.galtatia.nfcjmrtd;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import nl.galtatia.cert.CertUtil;
import nl.galtatia.cert.TrustedCertStore;
import nl.galtatia.docmetadata.AccessControlLimitationType;
import nl.galtatia.docmetadata.DocumentVersion;
import nl.galtatia.docmetadata.MetadataDB;
import nl.galtatia.mrtd.model.AccessControlType;
import nl.galtatia.mrtd.model.DocumentType;
import nl.galtatia.mrtd.model.ReadIDSession;
import nl.galtatia.nfcjmrtd.utils.CryptoUtil;
import nl.galtatia.nfcjmrtd.utils.ReadIDSessionInternalStateProxy;

import org.jmrtd.AccessKeySpec;
import org.jmrtd.PACEKeySpec;

/**
 * Configuration for the reading of an MRTD.
 */
public class MRTDReadRequestBuilder {

	private static final Logger logger = Logger.getLogger("nl.galtatia.nfcjmrtd");

	public enum AccessControlOption {
		AUTO, /* Default, use BAC unless the metadata DB marks the document as not supporting BAC */
		BAC_PREFERRED, /* If document supports both BAC and PACE, use BAC */
		PACE_PREFERRED, /* If document supports both BAC and PACE, use PACE */
		BAC_ONLY, /* Use BAC, even if document supports PACE */
		PACE_ONLY /* Use PACE, even if document could do BAC */
	}

	public enum ExtendedLengthAPDUPreference {
		AUTO, // Enable ExtendedLength if document supports it and there was no previous attempt
		DISABLED
	}

	private String documentNumber;
	private String dateOfBirth;
	private String dateOfExpiry;
	private String optionalData;

	private String edlExpiryYear;

	private Collection<TrustedCertStore> trustedCertStores;

	private DocumentType documentType;
	/**
	 * AUTO and BAC_PREFERRED resolve to the same access control for every limitation type; they
	 * differ only in the value carried into the request.
	 */
	private AccessControlOption accessControlOption = AccessControlOption.AUTO;
	/**
	 * Extended-length APDUs stay off unless this is switched to AUTO.
	 */
	private ExtendedLengthAPDUPreference extendedLengthAPDUPreference = ExtendedLengthAPDUPreference.DISABLED;
	/**
	 * Boxed so null means "not set": build then keeps the default true from defaultConfiguration.
	 */
	private Boolean aaEnabled;
	private Boolean eaccaEnabled;

	private Context context;
	private MetadataDB metadataDB;

	/**
	 * Null means no FID list is passed to the configuration; withAllowedFIDs copies the caller's
	 * list, so later changes to that list have no effect here.
	 */
	private ArrayList<Short> allowedFIDs;

	/**
	 * Leaves context null, so withCSCAKeyStoreFromRawResource only logs and returns.
	 */
	MRTDReadRequestBuilder() {}

	public MRTDReadRequestBuilder(Context context) {
		this.context = context;
	}

	public MRTDReadRequestBuilder withCSCAKeyStoreFromRawResource(int resourceId) {
		if (context == null) {
			logger.warning("Not setting CSCA key store, no context");
			return this;
		}
		InputStream trustStoreIn = null;
		try {
			trustStoreIn = context.getResources().openRawResource(resourceId);
			KeyStore trustStore = KeyStore.getInstance("BKS");
			trustStore.load(trustStoreIn, "".toCharArray());
			try {
				// Replaces any stores set earlier with a single store.
				trustedCertStores = Collections.singleton(CertUtil.getAsTrustedCertStore("csca", trustStore));
			} catch (GeneralSecurityException gse) {
				logger.log(Level.WARNING, "Could not set keystore as trusted certificate store", gse);
			}
		} catch (Exception e) {
			// Any failure here, including an unknown keystore type or bad resource, is logged, and
			// trustedCertStores keeps whatever value it had before the call.
			logger.log(Level.WARNING, "Exception during CSCA keystore loading, continuing with null keystore.", e);
			/* Ignore, trusted cert stores stay unset so the ID can still be read */
		} finally {
			if (trustStoreIn != null) {
				try {
					trustStoreIn.close();
				} catch (IOException e) {
					logger.log(Level.FINE, "Error closing stream", e);
				}
			}
		}
		return this;
	}

	/**
	 * Unlike the InputStream overload, this one decrypts the resource first via loadMetadataDB and
	 * throws IllegalStateException when decryption or parsing fails.
	 */
	public MRTDReadRequestBuilder withMetadataDBFromRawResource(Context context, int resourceId) {
		loadMetadataDB(context.getResources().openRawResource(resourceId));
		return this;
	}

	/**
	 * The stream is read as a plain MetadataDB, with no decryption step.
	 */
	public MRTDReadRequestBuilder withMetadataDBFromRawResource(InputStream metadataDBStream) throws IOException {
		return withMetadataDB(new MetadataDB(metadataDBStream));
	}

	public MRTDReadRequestBuilder withMetadataDB(MetadataDB metadataDB) {
		this.metadataDB = metadataDB;
		return this;
	}

	public MRTDReadRequestBuilder withAccessControlOption(AccessControlOption accessControlOption) {
		this.accessControlOption = accessControlOption;
		return this;
	}

	public MRTDReadRequestBuilder withExtendedLengthAPDUPreference(ExtendedLengthAPDUPreference extendedLengthAPDUPreference) {
		this.extendedLengthAPDUPreference = extendedLengthAPDUPreference;
		return this;
	}

	public MRTDReadRequestBuilder withAAEnabled(boolean aaEnabled) {
		this.aaEnabled = aaEnabled;
		return this;
	}

	public MRTDReadRequestBuilder withEACCAEnabled(boolean eaccaEnabled) {
		this.eaccaEnabled = eaccaEnabled;
		return this;
	}

	/**
	 * Passing null clears the list; withAllowedFID then starts a new one.
	 */
	public MRTDReadRequestBuilder withAllowedFIDs(List<Short> allowedFIDs) {
		if (allowedFIDs == null) {
			this.allowedFIDs = null;
		} else {
			this.allowedFIDs = new ArrayList<Short>(allowedFIDs);
		}
		return this;
	}

	public MRTDReadRequestBuilder withAllowedFID(short fid) {
		// Created lazily, so appending FIDs one by one works with or without an earlier list.
		if (this.allowedFIDs == null) {
			this.allowedFIDs = new ArrayList<Short>();
		}
		this.allowedFIDs.add(fid);
		return this;
	}

	public MRTDReadRequestBuilder withICAOMRZData(String documentNumber, String dateOfBirth, String dateOfExpiry, String optionalData) {
		// Clears the eDL-only field, so lookupDocumentVersion never mixes data from two document
		// types.
		this.documentType = DocumentType.ICAO_MRTD;
		this.documentNumber = documentNumber;
		this.dateOfBirth = dateOfBirth;
		this.dateOfExpiry = dateOfExpiry;
		this.optionalData = optionalData;
		this.edlExpiryYear = null;
		return this;
	}

	public MRTDReadRequestBuilder withEDLMRZData(String documentNumber, String dateOfBirth, String edlExpiryYear) {
		// Clears the ICAO-only fields for the same reason as withICAOMRZData.
		this.documentType = DocumentType.EU_EDL;
		this.documentNumber = documentNumber;
		this.dateOfBirth = dateOfBirth;
		this.dateOfExpiry = null;
		this.optionalData = null;
		this.edlExpiryYear = edlExpiryYear;
		return this;
	}

	public MRTDReadRequest build(ReadIDSession session) {
		return build(session, null);
	}

	public MRTDReadRequest build(ReadIDSession session, AccessKeySpec accessKeySpecOverride) {
		// documentType is set only by the two MRZ setters, so build fails until one has been
		// called.
		if (documentType == null) {
			throw new IllegalStateException("Document type has not been configured");
		}

		MRTDConfiguration configuration = defaultConfiguration();
		configuration.setDocumentType(documentType);

		if (trustedCertStores != null) {
			configuration.setTrustedCertStores(trustedCertStores);
		}

		if (allowedFIDs != null) {
			configuration.setAllowedFIDs(allowedFIDs);
		}

		// May trigger loading the bundled metadata DB; a decryption or parse failure there
		// surfaces as IllegalStateException from build.
		DocumentVersion documentVersion = lookupDocumentVersion();

		Boolean extendedLengthFallbackSupported = null;
		AccessControlLimitationType accessControlLimitationType = null;
		if (documentVersion != null) {
			extendedLengthFallbackSupported = documentVersion.isExtendedLengthAPDUFallbackSupported();
			accessControlLimitationType = documentVersion.getAccessControlLimitation();
		}

		int previousAttemptCount = ReadIDSessionInternalStateProxy.getPreviousAttemptCount(session);
		// A missing version or a null support flag counts as unsupported, so extended length is
		// turned off.
		if (shouldUseExtendedLengthAPDU(previousAttemptCount, extendedLengthAPDUPreference, extendedLengthFallbackSupported != null && extendedLengthFallbackSupported)) {
			configuration.setExtendedLengthAPDUEnabled(true);
			configuration.setExtendedLengthMaxBufferBlockSize(2000);
		} else {
			configuration.setExtendedLengthAPDUEnabled(false);
		}

		// An override is stored in the session so a later build without an override, such as a
		// retry, reuses the same key.
		AccessKeySpec accessKeySpec = accessKeySpecOverride;
		if (accessKeySpec == null) {
			accessKeySpec = ReadIDSessionInternalStateProxy.getAccessKey(session);
			if (accessKeySpec == null) {
				throw new IllegalArgumentException("No access-key was set");
			}
		} else {
			ReadIDSessionInternalStateProxy.setAccessKey(accessKeySpec, session);
		}

		AccessControlType accessControlType = resolveAccessControlType(accessKeySpec, accessControlOption, accessControlLimitationType);
		// UNKNOWN falls to default and keeps defaultConfiguration's settings: BAC on, PACE off.
		switch (accessControlType) {
			case PACE:
				// PACE leaves BAC by default enabled as well; only the PACE flag differs from the
				// BAC case.
				configuration.setBACByDefaultEnabled(true).setPACEEnabled(true);
				break;
			case BAC:
			case BAP:
				configuration.setBACByDefaultEnabled(true).setPACEEnabled(false);
				break;
			default:
				break;
		}

		if (aaEnabled != null) {
			configuration.setAAEnabled(aaEnabled);
		}
		if (eaccaEnabled != null) {
			configuration.setEACCAEnabled(eaccaEnabled);
		}

		return new MRTDReadRequest(accessKeySpec, configuration, accessControlOption,
				extendedLengthAPDUPreference, session);
	}


	private void loadMetadataDB(InputStream metadataDBStream) {
		CipherInputStream metadataDBCryptoStream = null;
		try {
			// Decrypts with fixed arguments; MetadataDB reads plaintext through the cipher stream,
			// which is closed in finally whether building the DB succeeded or not.
			Cipher cipher = CryptoUtil.createCipher(Cipher.DECRYPT_MODE, "4.74.0", 1);
			metadataDBCryptoStream = new CipherInputStream(metadataDBStream, cipher);
			metadataDB = new MetadataDB(metadataDBCryptoStream);
		} catch (GeneralSecurityException gse) {
			// Both failures become unchecked exceptions, so callers of lookupDocumentVersion or
			// the Context overload do not see them as IOException.
			throw new IllegalStateException("Could not decrypt metadata DB", gse);
		} catch (IOException ioe) {
			throw new IllegalStateException("Could not open metadata DB", ioe);
		} finally {
			if (metadataDBCryptoStream != null) {
				try {
					metadataDBCryptoStream.close();
				} catch (IOException e) {
					logger.log(Level.FINE, "Error closing stream", e);
				}
			}
		}
	}

	/**
	 * When no DB was given, the bundled encrypted asset is loaded, which needs a context. Without
	 * that asset there is no document version, and the build goes on with defaults.
	 */
	private DocumentVersion lookupDocumentVersion() {
		if (metadataDB == null) {
			try {
				// Only a failure to open the asset is caught here; errors from loadMetadataDB
				// propagate.
				InputStream metadataDBStream = context.getAssets().open("metadata.enc", AssetManager.ACCESS_BUFFER);
				loadMetadataDB(metadataDBStream);
			} catch (IOException ioe) {
				logger.log(Level.WARNING, "Could not open default metadata DB", ioe);
				return null;
			}
		}
		switch (documentType) {
			case ICAO_MRTD:
				return metadataDB.getDocumentVersion(documentNumber, dateOfBirth, dateOfExpiry, optionalData);
			case EU_EDL:
				int expiryYear;
				try {
					// A null or non-numeric year makes parseInt throw NumberFormatException, so
					// the lookup yields null instead of a version.
					expiryYear = Integer.parseInt(edlExpiryYear);
				} catch (NumberFormatException nfe) {
					return null;
				}
				return metadataDB.getDocumentVersion(documentNumber, dateOfBirth, expiryYear);
			default:
				return null;
		}
	}

	/**
	 * True only for AUTO with fallback support on the first attempt; for example, AUTO, supported,
	 * count 0 gives true, while the same with count 1 gives false, so a retry runs without
	 * extended length.
	 */
	private static boolean shouldUseExtendedLengthAPDU(int previousAttemptCount, ExtendedLengthAPDUPreference extendedLengthAPDUPreference, boolean extendedLengthFallbackSupported) {
		if (extendedLengthAPDUPreference == null) {
			return false;
		}
		switch (extendedLengthAPDUPreference) {
			case AUTO:
				return extendedLengthFallbackSupported && (previousAttemptCount == 0);
			case DISABLED:
			default:
				return false;
		}
	}

	private static AccessControlType resolveAccessControlType(AccessKeySpec accessKeySpec, AccessControlOption accessControlOption, AccessControlLimitationType accessControlLimitationType) {
		/* Key reference 1 is the MRZ-derived key; any other PACE key forces PACE */
		if (accessKeySpec instanceof PACEKeySpec && ((PACEKeySpec) accessKeySpec).getKeyReference() != 1) {
			return AccessControlType.PACE;
		}
		// A null option yields UNKNOWN, which build treats as keeping the default BAC-only
		// configuration.
		if (accessControlOption == null) {
			return AccessControlType.UNKNOWN;
		}
		// A missing limitation is treated as NONE, which reaches each switch's default branch: BAC
		// for AUTO and BAC_PREFERRED, PACE for PACE_PREFERRED.
		if (accessControlLimitationType == null) {
			logger.info("No access-control limitation");
			accessControlLimitationType = AccessControlLimitationType.NONE;
		}
		switch (accessControlOption) {
			case AUTO:
				switch (accessControlLimitationType) {
					// With AUTO only NO_BAC picks PACE; every other limitation, including UNKNOWN,
					// picks BAC.
					case UNKNOWN:
						return AccessControlType.BAC;
					case NO_BAC:
						return AccessControlType.PACE;
					case NO_PACE:
						return AccessControlType.BAC;
					default:
						return AccessControlType.BAC;
				}
			case BAC_PREFERRED:
				switch (accessControlLimitationType) {
					case UNKNOWN:
						return AccessControlType.BAC;
					case NO_BAC:
						return AccessControlType.PACE;
					case NO_PACE:
						return AccessControlType.BAC;
					default:
						return AccessControlType.BAC;
				}
			case PACE_PREFERRED:
				// With PACE_PREFERRED only NO_PACE picks BAC; every other limitation picks PACE.
				switch (accessControlLimitationType) {
					case UNKNOWN:
						return AccessControlType.PACE;
					case NO_BAC:
						return AccessControlType.PACE;
					case NO_PACE:
						return AccessControlType.BAC;
					default:
						return AccessControlType.PACE;
				}
			// The ONLY options ignore the metadata limitation entirely.
			case BAC_ONLY:
				return AccessControlType.BAC;
			case PACE_ONLY:
				return AccessControlType.PACE;
			default:
				return AccessControlType.UNKNOWN;
		}
	}

	/**
	 * A new configuration per build, so separate requests never share a configuration object;
	 * build then overrides document type, FIDs, extended length, access control, AA and EAC-CA as
	 * needed.
	 */
	private static MRTDConfiguration defaultConfiguration() {
		return new MRTDConfiguration()
				.setBACByDefaultEnabled(true)
				.setPACEEnabled(false)
				.setExtendedLengthMaxBufferBlockSize(2000)
				.setExtendedLengthAPDUEnabled(false)
				.setAAEnabled(true)
				.setEACCAEnabled(true);
	}

}
