/*
 * Records what one NFC session read from a chip: the document type, access control and
 * verification status, the discovered features, and a set of NFCFile entries with at most one
 * entry per file identifier. The callback methods change that state as reading goes on:
 * onDocumentStart clears the files and sets the type, onDGFinished and onSODFinished add files,
 * and onDGFailed and a full-reset onReadError remove them. dgToFid picks identifiers by document
 * type, so the type must be set before any data group callback.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import nl.galtatia.euedl.lds.DrivingLicenseFile;

/**
 * NFCSession implementation uses Copy Constructor rule.
 */
public class NFCSession implements Serializable {


  /**
   * Identifiers for the SOD and COM files of ICAO_MRTD documents; EU_EDL documents use the ones in
   * DrivingLicenseFile.
   */
  public static final short EF_SOD = 0x11d;
  public static final short EF_COM = 0x11e;

  private DocumentType documentType;
  private AccessControlStatus accessControlStatus;
  private VerificationStatus verificationStatus;
  private Set<NFCFile> data = new HashSet<>();
  private Set<String> features = new HashSet<>();

  public NFCSession() {
  }

  /**
   * A null source gives an empty session. Features go into a new set and each non-null file is
   * copied deeply, while the document type and both status objects are shared by reference.
   */
  protected NFCSession(NFCSession other) {
    if (other == null) {
      return;
    }
    this.setDocumentType(other.getDocumentType());
    this.setAccessControlStatus(other.getAccessControlStatus());
    this.setVerificationStatus(other.getVerificationStatus());
    this.setFeatures(new HashSet<>(other.getFeatures()));
    final Collection<NFCFile> sourceData = other.getData();
    if (sourceData == null) {
      return;
    }
    final List<NFCFile> copyData = new ArrayList<>(sourceData.size());
    for (NFCFile nfcFile : sourceData) {
      if (nfcFile == null) {
        continue;
      }
      copyData.add(nfcFile.copy());
    }
    this.setData(copyData);
  }

  public void setAccessControlStatus(AccessControlStatus accessControlStatus) {
    this.accessControlStatus = accessControlStatus;
  }

  public AccessControlStatus getAccessControlStatus() {
    return accessControlStatus;
  }

  public void setVerificationStatus(VerificationStatus verificationStatus) {
    this.verificationStatus = verificationStatus;
  }

  public VerificationStatus getVerificationStatus() {
    return verificationStatus;
  }

  @Deprecated
  public ActiveAuthenticationResult getActiveAuthenticationResult() {
    if (verificationStatus != null) {
      return verificationStatus.getAAResult();
    }
    return null;
  }

  public DocumentType getDocumentType() {
    return documentType;
  }

  public void setDocumentType(DocumentType documentType) {
    this.documentType = documentType;
  }

  /**
   * Sets the data extracted during this NFC session.
   *
   * @param data The files read from the chip.
   */
  public void setData(Collection<NFCFile> data) {
    // Copies the given collection into a new set, so later changes to the caller's collection do
    // not reach this session, and entries with a repeated fid collapse to one.
    this.data = new HashSet<>(data);
  }

  /**
   * Gets the data extracted during this NFC session.
   *
   * @return The files read from the chip.
   */
  public List<NFCFile> getData() {
    // Returns a read-only snapshot list whose order follows the set's iteration order, which is
    // not defined.
    return Collections.unmodifiableList(new LinkedList<>(data));
  }

  /**
   * Sets the features discovered during this NFC session.
   *
   * @param features The discovered features.
   */
  public void setFeatures(Set<String> features) {
    // Keeps the given set itself, not a copy, so the caller and this session share it; null
    // becomes an empty set, so getFeatures never returns null.
    if (features != null) {
      this.features = features;
    } else {
      this.features = new HashSet<>();
    }
  }

  /**
   * Gets the features discovered during this NFC session.
   *
   * @return The discovered features.
   */
  public Set<String> getFeatures() {
    return features;
  }

  protected void resetNFCSessionData() {
    // Remove the entire set of data
    this.setData(new LinkedList<>());
  }

  public final void onBACFailed() {
    // Intentionally does nothing.
  }

  /**
   * Clears the files before setting the type, so files from an earlier document do not mix with
   * the new one.
   */
  public final void onDocumentStart(DocumentType documentType) {
    resetNFCSessionData();
    setDocumentType(documentType);
  }

  /**
   * Only a complete reset clears the files; otherwise the files read so far stay.
   */
  public final void onReadError(boolean eventWithCompleteReset) {
    if (eventWithCompleteReset) {
      // If the error is a complete reset, delete all data.
      resetNFCSessionData();
    }
  }

  /**
   * Removes each file whose fid matches the data group's fid; for an ICAO_MRTD document, data
   * group 2 removes fid 0x102. Throws as dgToFid does for an unknown number or document type.
   */
  public final void onDGFailed(int fidAsInt) {
    // Explicitly remove it from the data set
    Iterator<NFCFile> iterator = this.data.iterator();
    short fid = dgToFid(fidAsInt);
    while (iterator.hasNext()) {
      NFCFile nfcFile = iterator.next();
      if (nfcFile.getFid() == fid) {
        iterator.remove();
      }
    }
  }

  /**
   * If a file with the same fid is already present, the set keeps that older entry and drops this
   * content.
   */
  public final void onDGFinished(int fidAsInt, byte[] content) {
    NFCFile nfcFile = new NFCFile();
    nfcFile.setFid(dgToFid(fidAsInt));
    nfcFile.setContent(content);
    this.data.add(nfcFile);
  }

  /**
   * For a document type other than ICAO_MRTD or EU_EDL, both files keep fid 0, so they count as
   * equal and only the SOD file is added.
   */
  public final void onSODFinished(byte[] sod, byte[] com) {

    NFCFile sodFile = new NFCFile();
    if (documentType == DocumentType.ICAO_MRTD) {
      sodFile.setFid(EF_SOD);
    } else if (documentType == DocumentType.EU_EDL) {
      sodFile.setFid(DrivingLicenseFile.EF_SOD_FID);
    }
    sodFile.setContent(sod);
    this.data.add(sodFile);

    NFCFile comFile = new NFCFile();
    if (documentType == DocumentType.ICAO_MRTD) {
      comFile.setFid(EF_COM);
    } else if (documentType == DocumentType.EU_EDL) {
      comFile.setFid(DrivingLicenseFile.EF_COM_FID);
    }
    comFile.setContent(com);
    this.data.add(comFile);
  }

  /**
   * For ICAO_MRTD the fid is 0x100 plus the number, valid from 1 to 16, so 11 gives 0x10b; for
   * EU_EDL it is the number itself, valid from 1 to 14, so 11 gives 0x0b. Other numbers throw
   * NumberFormatException with the number in hex, and a null or other document type throws
   * IllegalStateException.
   */
  public short dgToFid(int dgNumber) {
    if (documentType == DocumentType.ICAO_MRTD) {
      switch (dgNumber) {
        case (1):
          return 0x101;
        case (2):
          return 0x102;
        case (3):
          return 0x103;
        case (4):
          return 0x104;
        case (5):
          return 0x105;
        case (6):
          return 0x106;
        case (7):
          return 0x107;
        case (8):
          return 0x108;
        case (9):
          return 0x109;
        case (10):
          return 0x10a;
        case (11):
          return 0x10b;
        case (12):
          return 0x10c;
        case (13):
          return 0x10d;
        case (14):
          return 0x10e;
        case (15):
          return 0x10f;
        case (16):
          return 0x110;
        default:
          throw new NumberFormatException("Unknown fid " + Integer.toHexString(dgNumber));
      }
    } else if (documentType == DocumentType.EU_EDL) {
      switch (dgNumber) {
        case (1):
          return 0x01;
        case (2):
          return 0x02;
        case (3):
          return 0x03;
        case (4):
          return 0x04;
        case (5):
          return 0x05;
        case (6):
          return 0x06;
        case (7):
          return 0x07;
        case (8):
          return 0x08;
        case (9):
          return 0x09;
        case (10):
          return 0x0a;
        case (11):
          return 0x0b;
        case (12):
          return 0x0c;
        case (13):
          return 0x0d;
        case (14):
          return 0x0e;
        default:
          throw new NumberFormatException("Unknown fid " + Integer.toHexString(dgNumber));
      }
    } else {
      throw new IllegalStateException("DocumentType unknown");
    }
  }

  /**
   * Adds names only for flags that are true; a false flag does not remove a name added earlier,
   * and repeated calls add nothing twice because features is a set.
   */
  public void onFeaturesDiscovered(boolean aaSupported, boolean bacSupported,
      boolean bapSupported, boolean eacSupported, boolean paceSupported) {
    if (aaSupported) {
      this.features.add("AA");
    }
    if (bacSupported) {
      this.features.add("BAC");
    }
    if (bapSupported) {
      this.features.add("BAP");
    }
    if (eacSupported) {
      this.features.add("EAC");
    }
    if (paceSupported) {
      this.features.add("PACE");
    }
  }

  protected NFCSession copy() {
    return new NFCSession(this);
  }

  private static final long serialVersionUID = 1;
}
