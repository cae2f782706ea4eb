/*
 * Holds up to four NFCPerformanceMetric values, one for each category named as in
 * NFCCommunicationStatusCodeCounts, each with a getter and setter pair.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;

@SuppressWarnings("WeakerAccess")
public class NFCPerformanceMetrics implements Serializable {

  /**
   * The fields are package-private and start null, so a getter returns null for any category that
   * was never set.
   */
  NFCPerformanceMetric accessControl;
  NFCPerformanceMetric ldsBuffering;
  NFCPerformanceMetric verification;
  NFCPerformanceMetric document;

  public NFCPerformanceMetric getAccessControl() {
    return accessControl;
  }

  public void setAccessControl(NFCPerformanceMetric accessControl) {
    this.accessControl = accessControl;
  }

  public NFCPerformanceMetric getLdsBuffering() {
    return ldsBuffering;
  }

  public void setLdsBuffering(NFCPerformanceMetric ldsBuffering) {
    this.ldsBuffering = ldsBuffering;
  }

  public NFCPerformanceMetric getVerification() {
    return verification;
  }

  public void setVerification(NFCPerformanceMetric verification) {
    this.verification = verification;
  }

  public NFCPerformanceMetric getDocument() {
    return document;
  }

  public void setDocument(NFCPerformanceMetric document) {
    this.document = document;
  }

  private static final long serialVersionUID = 1;
}
