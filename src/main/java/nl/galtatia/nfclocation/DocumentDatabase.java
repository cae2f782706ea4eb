package nl.galtatia.nfclocation;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import nl.galtatia.docmetadata.DocumentVersion;
import nl.galtatia.docmetadata.MetadataDB;
import nl.galtatia.docmetadata.ReadLocationInfo;
import nl.galtatia.docmetadata.SupportType;
import nl.galtatia.mrtd.model.NFCChipSupport;
import nl.galtatia.nfcjmrtd.utils.CryptoUtil;

import org.jmrtd.lds.icao.ICAOCountry;

/**
 * A database that stores document NFC chip locations.
 */
class DocumentDatabase {

    private static final Logger LOGGER = Logger.getLogger("nl.galtatia.nfclocation");

    private MetadataDB metadataDb;

    /**
     * Creates a new database and loads the given {@link InputStream} into it.
     *
     * @param documentDB An {@link InputStream} containing a document database
     * @param passphrase The passphrase used for encrypting the document database
     * @param counter The counter used for encrypting the document database
     * @throws IOException If creating the document database fails because of a stream read error
     */
    public DocumentDatabase(InputStream documentDB, String passphrase, int counter) throws IOException {
        try {
            // A null passphrase or a negative counter means the stream is read as plain data.
            if (passphrase != null && counter >= 0) {
                Cipher cipher = CryptoUtil.createCipher(Cipher.DECRYPT_MODE, passphrase, counter);
                // Decryption happens lazily as MetadataDB reads from the stream. A wrong key
                // usually shows up as a read or parse error, not as a GeneralSecurityException.
                metadataDb = new MetadataDB(new CipherInputStream(documentDB, cipher));
            } else {
                metadataDb = new MetadataDB(documentDB);
            }
        } catch (GeneralSecurityException e) {
            throw new IOException("Could not decrypt database", e);
        }
    }

    /**
     * Gets the document NFC chip location for a given document type and version.
     *
     * @param documentTypeCode The document type code
     * @param documentIssuingCountryCode The document issuing country code
     * @param documentVersion The document version
     * @param dateOfIssue The date of issue of the document (nullable)
     * @return The {@link DocNFCLocation}, or {@code null} if the document could not be found
     */
    public DocNFCLocation getDocLocation(String documentTypeCode,
            String documentIssuingCountryCode, String documentVersion, String dateOfIssue) {
        documentTypeCode = normalizeDocCode(documentTypeCode);
        if (documentTypeCode == null) {
            return null;
        }

        if(documentTypeCode.matches("^[ACIV].")) {
            return DocNFCLocation.ID_CARD;
        }
        if(documentTypeCode.matches("^[D].")) {
            return DocNFCLocation.EDL;
        }

        if(metadataDb == null) {
            return null;
        }

        DocumentVersion docVersion = metadataDb.getDocumentVersion(
                documentTypeCode,
                normalizeCountry(documentIssuingCountryCode),
                documentVersion,
                dateOfIssue
        );
        if(docVersion == null) {
            return null;
        }
        ReadLocationInfo nfcReadLocationInfo = docVersion.getReadLocation();
        if(nfcReadLocationInfo == null) {
            return null;
        }

        // Any ReadLocationInfo not listed here gives null, which the caller turns into the
        // default.
        switch (nfcReadLocationInfo) {
            case PASSPORT_FRONT_LOW:
                return DocNFCLocation.PASSPORT_FRONT_LOW;
            case PASSPORT_FRONT_MIDDLE:
                return DocNFCLocation.PASSPORT_FRONT_MIDDLE;
            case PASSPORT_INNER_BACK_MIDDLE:
                return DocNFCLocation.PASSPORT_INNER_BACK_MIDDLE;
            case ID_MIDDLE:
                return DocNFCLocation.ID_CARD;
            case DL_MIDDLE:
                return DocNFCLocation.EDL;
        }

        return null;
    }

    /**
     * Gets the NFC chip support for the given document type and version from the NFC document
     * metadata database.
     *
     * @param documentTypeCode The document type code
     * @param documentIssuingCountryCode The document issuing country code
     * @param documentVersion The document version
     * @return The {@link NFCChipSupport}, {@code null} if the document could not be found
     */
    public NFCChipSupport getChipSupport(
            String documentTypeCode,
            String documentIssuingCountryCode,
            int documentVersion
    ) {
        documentTypeCode = normalizeDocCode(documentTypeCode);
        if (documentTypeCode == null) {
            return null;
        }

        // Unlike getDocLocation, there is no null check on metadataDb here; the manager's catch
        // turns the resulting exception into the default.
        DocumentVersion docVersion = metadataDb.getDocumentVersion(
                documentTypeCode,
                normalizeCountry(documentIssuingCountryCode),
                documentVersion
        );
        if(docVersion == null) {
            return null;
        }

        SupportType nfcSupportType = docVersion.getChipSupport();
        if(nfcSupportType == null) {
            return null;
        }

        switch (nfcSupportType) {
            case SUPPORTED:
                return NFCChipSupport.SUPPORTED;
            case NO_CHIP:
                return NFCChipSupport.NO_NFC_CHIP;
            case UNSUPPORTED:
                return NFCChipSupport.UNSUPPORTED;
        }

        // Returned for SupportType values not handled above.
        return NFCChipSupport.UNKNOWN;
    }

    /**
     * Gets the NFC chip support for the given document type and version from the NFC document
     * metadata database.
     *
     * @param documentTypeCode The document type code
     * @param documentIssuingCountryCode The document issuing country code
     * @param documentVersion The document version
     * @param dateOfIssue The date of issue (nullable)
     * @return The {@link NFCChipSupport}, {@code null} if the document could not be found
     */
    public NFCChipSupport lookupChipSupport(
            String documentTypeCode,
            String documentIssuingCountryCode,
            String documentVersion,
            String dateOfIssue
    ) {
        documentTypeCode = normalizeDocCode(documentTypeCode);
        if (documentTypeCode == null) {
            return null;
        }

        DocumentVersion docVersion = metadataDb.getDocumentVersion(
                documentTypeCode,
                normalizeCountry(documentIssuingCountryCode),
                documentVersion,
                dateOfIssue
        );
        if(docVersion == null) {
            return null;
        }

        SupportType nfcSupportType = docVersion.getChipSupport();
        if(nfcSupportType == null) {
            return null;
        }

        switch (nfcSupportType) {
            case SUPPORTED:
                return NFCChipSupport.SUPPORTED;
            case NO_CHIP:
                return NFCChipSupport.NO_NFC_CHIP;
            case UNSUPPORTED:
                return NFCChipSupport.UNSUPPORTED;
        }

        return NFCChipSupport.UNKNOWN;
    }

    /**
     * An invalid code is only logged and is still returned and used in the lookup.
     */
    private static String normalizeDocCode(String docCode) {
        if (docCode == null)
            return null;

        String upperDocCode = docCode.toUpperCase(Locale.ROOT);
        if (upperDocCode.length() != 2 || !upperDocCode.matches("^[ACDIPV][0-9A-Z<]")) {
            LOGGER.log(Level.WARNING, "Invalid document code: " + docCode);
        }

        return upperDocCode;
    }

    /**
     * A valid code is passed through ICAOCountry so that its alpha-3 form is used. Wrong lengths
     * and unknown codes are returned uppercased instead of being rejected.
     */
    private static String normalizeCountry(String country) {
        if (country == null)
            return null;

        String upperCountry = country.toUpperCase(Locale.ROOT);
        if (upperCountry.length() != 3) {
            LOGGER.log(Level.WARNING, "Invalid issuing country alpha 3 code length: " + country);
            return upperCountry;
        }

        try {
            return ICAOCountry.getInstance(upperCountry).toAlpha3Code();
        } catch (IllegalArgumentException e) {
            LOGGER.log(Level.WARNING, "Unknown issuing country alpha 3 code: " + country);
            return upperCountry;
        }
    }

}
