package nl.galtatia.nfclocation;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.galtatia.mrtd.model.NFCChipSupport;

/**
 * A class that provides information about where to find the NFC chip on a document.
 */
public class NFCLocationManager {

    /**
     * The default document location of an NFC chip.
     *
     * This can be used in cases such as a lookup failed in the database, a value should be returned
     * but there is no information about an documents NFC chip location.
     */
    public static final DocNFCLocation DEFAULT_DOCUMENT_CHIP_LOCATION =
            DocNFCLocation.PASSPORT_FRONT_MIDDLE;

    /**
     * The default device location of an NFC chip.
     *
     * This can be used in cases such as a lookup failed in the database, a value should be returned
     * but there is no information about a device's NFC chip location.
     */
    public static final DeviceNFCLocation DEFAULT_DEVICE_CHIP_LOCATION =
            DeviceNFCLocation.BACK_TOP_MIDDLE;

    /**
     * The default NFC chip support for documents.
     *
     * This can be used in cases such as a lookup failed in the database, a value should be returned
     * but there is no information about a document's NFC chip support.
     */
    public static final NFCChipSupport DEFAULT_CHIP_SUPPORT = NFCChipSupport.UNKNOWN;

    private static final Logger LOGGER = Logger.getLogger("nl.galtatia.nfclocation");

    private DocumentDatabase documentDB;
    private DeviceDatabase deviceDB;

    /**
     * With a null context, or when an asset cannot be opened, a database stays null and lookups on
     * it return the defaults. If the document database fails to open, the device database is never
     * loaded either.
     */
    public NFCLocationManager(Context context) {
        if (context == null)
            return;
        try {
            // The bundled document asset is decrypted with the key derived from this passphrase
            // and counter 1.
            this.documentDB = new DocumentDatabase(context.getAssets().open("metadata.enc",
                    AssetManager.ACCESS_BUFFER), "4.74.0", 1);
            // The device asset passes the same values, which here only key the MAC used to hash
            // queries.
            this.deviceDB = new DeviceDatabase(context.getAssets().open("ddata.csv",
                    AssetManager.ACCESS_BUFFER), "4.74.0", 1);
        } catch (IOException e) {
            LOGGER.log(Level.WARNING, "Could not access DB from assets", e);
        }
    }

    /**
     * Sets the document metadata database of this {@link NFCLocationManager}.
     *
     * @param documentDB The document database
     * @return This {@link NFCLocationManager} with the document metadata database
     * @throws IOException If creating the document database fails because of a stream read error
     */
    public NFCLocationManager withDocumentDB(InputStream documentDB, String passphrase, int counter) throws IOException {
        this.documentDB = new DocumentDatabase(documentDB, passphrase, counter);
        return this;
    }

    /**
     * Sets the device database of this {@link NFCLocationManager}.
     *
     * @param deviceDB The device database
     * @return This {@link NFCLocationManager} with the device database
     * @throws IOException If creating the device database fails because of a stream read error
     */
    public NFCLocationManager withDeviceDB(InputStream deviceDB, String passphrase, int counter) throws IOException {
        this.deviceDB = new DeviceDatabase(deviceDB, passphrase, counter);
        return this;
    }

    /**
     * Gets the NFC chip support for the given document type and version from the NFC document
     * metadata database.
     *
     * @param documentTypeCode The document type code
     * @param documentIssuingCountryCode The document issuing country code
     * @param documentVersion The document version
     * @param dateOfIssue The date of issue of the document (nullable)
     * @return The {@link NFCChipSupport}, {@link #DEFAULT_CHIP_SUPPORT} if the document could not
     *          be found
     */
    public NFCChipSupport getDocNFCChipSupport(
            String documentTypeCode,
            String documentIssuingCountryCode,
            String documentVersion,
            String dateOfIssue) {
        // Every public lookup here returns the default instead of throwing. Missing databases,
        // missing entries and exceptions all fall back the same way.
        if(this.documentDB == null) {
            LOGGER.warning("Document database not initialized");
            return DEFAULT_CHIP_SUPPORT;
        }
        try {
            NFCChipSupport supportType = documentDB.lookupChipSupport(
                    documentTypeCode,
                    documentIssuingCountryCode,
                    documentVersion,
                    dateOfIssue
            );
            if (supportType == null) {
                LOGGER.info("Could not find chip support in database");
                return DEFAULT_CHIP_SUPPORT;
            }
            return supportType;
        } catch(Exception e) {
            LOGGER.log(Level.WARNING, "Unexpected exception", e);
            return DEFAULT_CHIP_SUPPORT;
        }
    }

    /**
     * Gets the NFC chip support for the given document type and version from the NFC document
     * metadata database.
     *
     * @param documentTypeCode The document type code
     * @param documentIssuingCountryCode The document issuing country code
     * @param documentVersion The document version
     * @return The {@link NFCChipSupport}, {@link #DEFAULT_CHIP_SUPPORT} if the document could not
     *          be found
     */
    public NFCChipSupport getDocNFCChipSupport(
            String documentTypeCode,
            String documentIssuingCountryCode,
            String documentVersion) {
        // This overload needs a numeric version; a null version returns the default straight away.
        if(this.documentDB == null) {
            LOGGER.warning("Document database not initialized");
            return DEFAULT_CHIP_SUPPORT;
        }
        if(documentVersion == null) {
            return DEFAULT_CHIP_SUPPORT;
        }
        // A non-numeric version makes parseInt throw NumberFormatException, which the catch below
        // turns into the default.
        try {
            NFCChipSupport supportType = documentDB.getChipSupport(
                    documentTypeCode,
                    documentIssuingCountryCode,
                    Integer.parseInt(documentVersion)
            );
            if (supportType == null) {
                LOGGER.info("Could not find chip support in database");
                return DEFAULT_CHIP_SUPPORT;
            }
            return supportType;
        } catch(Exception e) {
            LOGGER.log(Level.WARNING, "Unexpected exception", e);
            return DEFAULT_CHIP_SUPPORT;
        }
    }

    /**
     * Gets the NFC chip location for the given document type and version from the NFC document
     * metadata database.
     *
     * @param documentTypeCode The document type code
     * @param documentIssuingCountryCode The document issuing country code
     * @param documentVersion The document version
     * @param dateOfIssue The date of issue of the document (nullable)
     * @return The {@link DocNFCLocation}, {@link #DEFAULT_DOCUMENT_CHIP_LOCATION} if the document
     *          could not be found
     */
    public DocNFCLocation getDocNFCLocation(
            String documentTypeCode,
            String documentIssuingCountryCode,
            String documentVersion,
            String dateOfIssue) {
        if(this.documentDB == null) {
            LOGGER.warning("Document database not initialized");
            return DEFAULT_DOCUMENT_CHIP_LOCATION;
        }
        try {
            DocNFCLocation nfcLocation = documentDB.getDocLocation(
                    documentTypeCode,
                    documentIssuingCountryCode,
                    documentVersion,
                    dateOfIssue
            );
            if (nfcLocation == null) {
                LOGGER.info("Could not find location in database");
                return DEFAULT_DOCUMENT_CHIP_LOCATION;
            }
            return nfcLocation;
        } catch(Exception e) {
            LOGGER.log(Level.WARNING, "Unexpected exception", e);
            return DEFAULT_DOCUMENT_CHIP_LOCATION;
        }
    }

    /**
     * Gets the NFC chip location of a device for the given device model and version from the
     * device database.
     *
     * @param deviceModel The device model
     * @param deviceVersion The device version
     * @return The {@link DeviceNFCLocation}, {@link #DEFAULT_DEVICE_CHIP_LOCATION} if the device
     *          could not be found
     */
    public DeviceNFCLocation getDeviceNFCLocation(String deviceModel, String deviceVersion) {
        if(this.deviceDB == null) {
            LOGGER.warning("Device database not initialized");
            return DEFAULT_DEVICE_CHIP_LOCATION;
        }
        try {
            // The database tries model plus version first and then the model alone.
            DeviceNFCLocation nfcLocation = deviceDB.lookup(deviceModel, deviceVersion);
            if (nfcLocation == null) {
                LOGGER.info("Could not find location in database");
                return DEFAULT_DEVICE_CHIP_LOCATION;
            }
            return nfcLocation;
        } catch(Exception e) {
            LOGGER.log(Level.WARNING, "Unexpected exception", e);
            return DEFAULT_DEVICE_CHIP_LOCATION;
        }
    }

}
