/*
 * Declares the listener through which a document read reports its stages: tag found, document,
 * LDS, access control, data groups and verification. Every method receives the ReadIDSession
 * first, and each finishing method also carries a ReaderStatus.
 */
package nl.galtatia.nfcjmrtd;

import android.nfc.Tag;

import java.security.spec.KeySpec;
import java.util.Map;

import nl.galtatia.mrtd.ReaderStatus;
import nl.galtatia.mrtd.model.AccessControlStatus;
import nl.galtatia.mrtd.model.DocumentType;
import nl.galtatia.mrtd.model.ReadIDSession;
import nl.galtatia.mrtd.model.VerificationStatus;

public interface MRTDProgressCallback {
	void onTagFound(ReadIDSession session, Tag tag);
	void onDocumentStart(ReadIDSession session, DocumentType docType);
	/**
	 * Gets the data-group-to-FID map, the LDS version and raw objects together; docMrz and sigs
	 * are typed Object, so an implementation must cast them.
	 */
	void onLDSStart(ReadIDSession session, Map<Integer,Integer> mapDGtoFID, int ldsVersion, byte[] ldsObj, Object docMrz, byte[] sodObj, Object sigs, AccessControlStatus mac, VerificationStatus aa);
	void onAccessControlStart(ReadIDSession session, KeySpec key);
	void onAccessControlFinished(ReadIDSession session, KeySpec key, AccessControlStatus result, ReaderStatus status);
	void onDGStart(ReadIDSession session, int dgToRead);
	/**
	 * Reports progress within one data group, with image counters alongside the group numbers.
	 */
	void onDGProgress(ReadIDSession session, int dgRead, int dgReadProgress, int dgToRead, int imgNum, int imgCount);
	void onDGFinished(ReadIDSession session, int dgRead, byte[] dgContent, ReaderStatus status);
	void onVerificationStart(ReadIDSession session);
	void onVerificationFinished(ReadIDSession session, ReaderStatus status);
	/**
	 * Gets every data group read so far, keyed by group number.
	 */
	void onLDSFinished(ReadIDSession session, byte[] ldsObj, Map<Integer,byte[]> dataGroups, ReaderStatus status);
	void onDocumentFinished(ReadIDSession session, byte[] sodObj, Map<Integer,byte[]> dataGroups, ReaderStatus status);
}
