/*
 * Wraps a PassportService, which runs the access and authentication protocols on the card, and
 * pairs it with a DefaultFileSystem that reads files through a ReadBinaryAPDUSender on the same
 * CardService. After BAC or BAP, PACE and EAC-CA the service copies the PassportService's secure
 * messaging wrapper into the file system, so file reads that follow use the newest session keys.
 * Applet selection goes through the sender, and opening, closing, raw transmits and listeners are
 * passed to the PassportService.
 */
package nl.galtatia.euedl.service;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKey;

import net.sf.scuba.smartcards.APDUListener;
import net.sf.scuba.smartcards.CardFileInputStream;
import net.sf.scuba.smartcards.CardService;
import net.sf.scuba.smartcards.CardServiceException;
import net.sf.scuba.smartcards.CommandAPDU;
import net.sf.scuba.smartcards.ResponseAPDU;

import org.jmrtd.AbstractMRTDCardService;
import org.jmrtd.AccessKeySpec;
import org.jmrtd.DefaultFileSystem;
import org.jmrtd.PassportService;
import org.jmrtd.Util;
import org.jmrtd.cert.CVCPrincipal;
import org.jmrtd.cert.CardVerifiableCertificate;
import org.jmrtd.protocol.AAResult;
import org.jmrtd.protocol.BACResult;
import org.jmrtd.protocol.EACCAResult;
import org.jmrtd.protocol.EACTAResult;
import org.jmrtd.protocol.PACEResult;
import org.jmrtd.protocol.ReadBinaryAPDUSender;
import org.jmrtd.protocol.SecureMessagingWrapper;

import nl.galtatia.euedl.lds.DrivingLicenseFile;

/**
 * Card service for EU driving licences (ISO/IEC 18013-3). The licence runs the same protocols as
 * an ICAO document (BAP works as BAC with its own key seed, PACE, AA, EAC), which a
 * {@link PassportService} on the same card performs; this service selects the licence applet and
 * reads its files under the secure messaging those protocols set up.
 */
public class DrivingLicenseService extends AbstractMRTDCardService {

	/** The application identifier of the driving licence applet. */
	public static final byte[] APPLET_AID = { (byte) 0xA0, 0x00, 0x00, 0x02, 0x48, 0x02, 0x00 };

	/**
	 * Upper bound for the short file identifier map; it matches the 14 numbers
	 * lookupFIDByDataGroupNumber accepts, so a larger value would make that lookup throw in the
	 * constructor.
	 */
	private static final int MAX_DATA_GROUP_NUMBER = 14;

	/**
	 * Holds the wrapper of the current session; the file system only sees it through
	 * updateWrapper.
	 */
	private final PassportService protocols;
	/**
	 * Shared by applet selection and the file system, so both send over the same CardService.
	 */
	private final ReadBinaryAPDUSender readBinarySender;
	private final DefaultFileSystem fileSystem;
	/**
	 * Block size used by getInputStream(short) when the caller gives none.
	 */
	private final int maxBlockSize;

	public DrivingLicenseService(CardService service, int maxTranceiveLength, int maxBlockSize,
			boolean isSFIEnabled, boolean shouldCheckMAC) throws CardServiceException {
		this.protocols = new PassportService(service, maxTranceiveLength, maxBlockSize, isSFIEnabled, shouldCheckMAC);
		this.readBinarySender = new ReadBinaryAPDUSender(service);
		// The map lets the file system read by short file identifier when isSFIEnabled is set.
		this.fileSystem = new DefaultFileSystem(readBinarySender, isSFIEnabled, shortFileIdentifiers());
		this.maxBlockSize = maxBlockSize;
	}

	/** The short file identifier of each data group is its number. */
	private static Map<Short, Byte> shortFileIdentifiers() {
		// For data group n both identifiers are n, e.g. DG1 gets FID 0x0001 and SFI 0x01; EF.SOD
		// maps 0x001D to 0x1D and EF.COM 0x001E to 0x1E, values that fit in a byte.
		Map<Short, Byte> result = new HashMap<Short, Byte>();
		for (int i = 1; i <= MAX_DATA_GROUP_NUMBER; i++) {
			result.put(DrivingLicenseFile.lookupFIDByDataGroupNumber(i), (byte) i);
		}
		result.put(DrivingLicenseFile.EF_SOD_FID, (byte) DrivingLicenseFile.EF_SOD_FID);
		result.put(DrivingLicenseFile.EF_COM_FID, (byte) DrivingLicenseFile.EF_COM_FID);
		return result;
	}

	/** Files are read under the secure messaging of the last protocol that set one up. */
	private void updateWrapper() {
		// Called after each protocol call in this class that can replace the wrapper; without it
		// the file system would keep reading under the older wrapper.
		fileSystem.setWrapper(protocols.getWrapper());
	}

	@Override
	public void open() throws CardServiceException {
		protocols.open();
	}

	@Override
	public boolean isOpen() {
		return protocols.isOpen();
	}

	@Override
	public void close() {
		protocols.close();
	}

	@Override
	public void sendSelectApplet(boolean hasPACESucceeded) throws CardServiceException {
		// After PACE the SELECT is sent under the PACE wrapper, otherwise without one.
		readBinarySender.sendSelectApplet(hasPACESucceeded ? protocols.getWrapper() : null, APPLET_AID);
	}

	@Override
	public void sendSelectMF() throws CardServiceException {
		protocols.sendSelectMF();
	}

	/**
	 * Performs BAP with a {@link BAPKeySpec}, or BAC with another key.
	 */
	@Override
	public synchronized BACResult doBAC(AccessKeySpec key) throws CardServiceException {
		// Keys that are not BAP keys go straight to the PassportService.
		if (!(key instanceof BAPKeySpec)) {
			BACResult result = protocols.doBAC(key);
			updateWrapper();
			return result;
		}
		try {
			// The seed is derived into the encryption and MAC keys as BAC does, and the two-key
			// overload runs BAC with them and updates the wrapper.
			byte[] keySeed = key.getKey();
			BACResult result = doBAC(Util.deriveKey(keySeed, Util.ENC_MODE), Util.deriveKey(keySeed, Util.MAC_MODE));
			// The result is rebuilt so it carries the BAP key spec that was passed in.
			return new BACResult(key, result.getWrapper());
		} catch (GeneralSecurityException gse) {
			// Key derivation and the two-key overload throw GeneralSecurityException, which this
			// overload cannot declare.
			throw new CardServiceException("Error during BAP", gse);
		}
	}

	@Override
	public synchronized BACResult doBAC(SecretKey kEnc, SecretKey kMac) throws CardServiceException, GeneralSecurityException {
		BACResult result = protocols.doBAC(kEnc, kMac);
		updateWrapper();
		return result;
	}

	@Override
	public synchronized PACEResult doPACE(AccessKeySpec keySpec, String oid, AlgorithmParameterSpec params,
			BigInteger parameterId) throws CardServiceException {
		PACEResult result = protocols.doPACE(keySpec, oid, params, parameterId);
		updateWrapper();
		return result;
	}

	@Override
	public synchronized EACCAResult doEACCA(BigInteger keyId, String oid, String publicKeyOID, PublicKey publicKey)
			throws CardServiceException {
		EACCAResult result = protocols.doEACCA(keyId, oid, publicKeyOID, publicKey);
		updateWrapper();
		return result;
	}

	@Override
	public synchronized EACTAResult doEACTA(CVCPrincipal caReference, List<CardVerifiableCertificate> terminalCertificates,
			PrivateKey terminalKey, String taAlg, EACCAResult chipAuthenticationResult, String documentNumber)
			throws CardServiceException {
		// Unlike EAC-CA, terminal authentication calls no updateWrapper, so file reads keep the
		// wrapper from before.
		return protocols.doEACTA(caReference, terminalCertificates, terminalKey, taAlg, chipAuthenticationResult, documentNumber);
	}

	@Override
	public synchronized EACTAResult doEACTA(CVCPrincipal caReference, List<CardVerifiableCertificate> terminalCertificates,
			PrivateKey terminalKey, String taAlg, EACCAResult chipAuthenticationResult, PACEResult paceResult)
			throws CardServiceException {
		return protocols.doEACTA(caReference, terminalCertificates, terminalKey, taAlg, chipAuthenticationResult, paceResult);
	}

	@Override
	public AAResult doAA(PublicKey publicKey, String digestAlgorithm, String signatureAlgorithm, byte[] challenge)
			throws CardServiceException {
		return protocols.doAA(publicKey, digestAlgorithm, signatureAlgorithm, challenge);
	}

	@Override
	public SecureMessagingWrapper getWrapper() {
		return protocols.getWrapper();
	}

	@Override
	public int getMaxReadBinaryLength() {
		// Taken from the file system, since file reads go through it and not through the
		// PassportService.
		return fileSystem.getMaxReadBinaryLength();
	}

	@Override
	public CardFileInputStream getInputStream(short fid) throws CardServiceException {
		return getInputStream(fid, maxBlockSize);
	}

	@Override
	public CardFileInputStream getInputStream(short fid, int maxBlockSize) throws CardServiceException {
		// The lock covers selecting the file and creating the stream, so a select from another
		// thread cannot come between the two.
		synchronized (fileSystem) {
			fileSystem.selectFile(fid);
			return new CardFileInputStream(maxBlockSize, fileSystem);
		}
	}

	@Override
	public ResponseAPDU transmit(CommandAPDU commandAPDU) throws CardServiceException {
		return protocols.transmit(commandAPDU);
	}

	@Override
	public byte[] getATR() throws CardServiceException {
		return protocols.getATR();
	}

	@Override
	public boolean isConnectionLost(Exception e) {
		return protocols.isConnectionLost(e);
	}

	@Override
	public void addAPDUListener(APDUListener l) {
		protocols.addAPDUListener(l);
	}

	@Override
	public void removeAPDUListener(APDUListener l) {
		protocols.removeAPDUListener(l);
	}

	@Override
	public Collection<APDUListener> getAPDUListeners() {
		return protocols.getAPDUListeners();
	}
}
