/*
 * Looks up NFC positions through the NFC location library, both for the phone's antenna and for
 * the chip in the document being read. Each call builds a new NFCLocationManager from the given
 * context. The device lookup uses only the build manufacturer and model. The document lookup uses
 * four fields from the shared document info.
 */
package com.pelmelin.nfc.location;

import android.content.Context;
import android.os.Build;

import com.pelmelin.core.ReadIDData;
import com.pelmelin.core.configuration.DocumentInfo;

import nl.galtatia.nfclocation.DeviceNFCLocation;
import nl.galtatia.nfclocation.DocNFCLocation;
import nl.galtatia.nfclocation.NFCLocationManager;

public class DeviceLocator {
	
	/**
	 * Used to find the location of the NFC module in the phone of the user
	 */
    public static DeviceNFCLocation getDeviceNFCLocation(Context context) {

        NFCLocationManager locationManager = new NFCLocationManager(context);

        // The manufacturer and model strings come from the running device's build properties, so
        // the result depends only on the hardware.
        return locationManager.getDeviceNFCLocation(
                android.os.Build.MANUFACTURER,
                android.os.Build.MODEL);
    }
    
    /**
     * Used to find the location of the NFC chip in the document being read
     */
    public static DocNFCLocation getDocNFCLocation(Context context) {
    	
    	DocumentInfo documentInfo = ReadIDData.getDocumentInfo();
        // When no document info has been stored yet, all four lookup values are passed as null.
        String documentCode = documentInfo != null ? documentInfo.getDocumentCode() : null;
        String issuingCountry = documentInfo != null ? documentInfo.getIssuingCountry() : null;
        String dateOfBirth = documentInfo != null ? documentInfo.getDateOfBirth() : null;
        String expirationDate = documentInfo != null ? documentInfo.getDateOfExpiry() : null;
        
        NFCLocationManager locationManager = new NFCLocationManager(context);
        
        DocNFCLocation docNFCLocation = locationManager.getDocNFCLocation(
                documentCode,
                issuingCountry,
                dateOfBirth,
                expirationDate);

    	return docNFCLocation;
    }
}
