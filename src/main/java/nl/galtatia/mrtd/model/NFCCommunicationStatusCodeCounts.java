/*
 * Collects status code counts in four separately kept categories, each a list of
 * NFCCommunicationStatusCodeCount entries; NFCPerformanceMetrics uses the same four category
 * names.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class NFCCommunicationStatusCodeCounts implements Serializable {
  public List<NFCCommunicationStatusCodeCount> getAccessControl() {
    return accessControl;
  }

  public List<NFCCommunicationStatusCodeCount> getLdsBuffering() {
    return ldsBuffering;
  }

  public List<NFCCommunicationStatusCodeCount> getVerification() {
    return verification;
  }

  public List<NFCCommunicationStatusCodeCount> getDocument() {
    return document;
  }

  public void setAccessControl(List<NFCCommunicationStatusCodeCount> accessControl) {
    this.accessControl = accessControl;
  }

  public void setLdsBuffering(List<NFCCommunicationStatusCodeCount> ldsBuffering) {
    this.ldsBuffering = ldsBuffering;
  }

  public void setVerification(List<NFCCommunicationStatusCodeCount> verification) {
    this.verification = verification;
  }

  public void setDocument(List<NFCCommunicationStatusCodeCount> document) {
    this.document = document;
  }

  /**
   * Each list starts empty, and its getter hands back the live list, so entries added through a
   * getter are stored here. No check stops the same status code from appearing twice in one list,
   * and a setter may put null in place of a list.
   */
  private List<NFCCommunicationStatusCodeCount> accessControl = new ArrayList<>();
  private List<NFCCommunicationStatusCodeCount> ldsBuffering = new ArrayList<>();
  private List<NFCCommunicationStatusCodeCount> verification = new ArrayList<>();
  private List<NFCCommunicationStatusCodeCount> document = new ArrayList<>();


  private static final long serialVersionUID = 564966L;
}
