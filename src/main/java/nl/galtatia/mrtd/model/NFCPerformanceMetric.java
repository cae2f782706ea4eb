/*
 * Keeps one set of NFC traffic figures: the APDU event count, bytes received and sent, duration,
 * the largest command and response APDU sizes, and a reader status string. Outside code sets
 * values only through the static factory, which passes them unchanged to the private constructor.
 * There are no setters, so an instance keeps its values after creation.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;

/**
 * A data class to store performance-related information of NFC communication.
 */
public class NFCPerformanceMetric implements Serializable {

  private int apduEventCount;
  private int bytesReceived;
  private int bytesSent;
  private int duration;
  private int maxCommandAPDUSize;
  private int maxResponseAPDUSize;
  private String readerStatus;

  /**
   * No range checks are made: zero or negative numbers and a null readerStatus are stored exactly
   * as given.
   */
  public static NFCPerformanceMetric of(
      final int apduEventCount,
      final int bytesReceived,
      final int bytesSent,
      final int duration,
      final int maxCommandAPDUSize,
      final int maxResponseAPDUSize,
      final String readerStatus

  ) {
    return new NFCPerformanceMetric(
        apduEventCount,
        bytesReceived,
        bytesSent,
        duration,
        maxCommandAPDUSize,
        maxResponseAPDUSize,
        readerStatus
    );
  }

  public int getApduEventCount() {
    return apduEventCount;
  }

  public int getBytesReceived() {
    return bytesReceived;
  }

  public int getBytesSent() {
    return bytesSent;
  }

  public int getDuration() {
    return duration;
  }

  public int getMaxCommandAPDUSize() {
    return maxCommandAPDUSize;
  }

  public int getMaxResponseAPDUSize() {
    return maxResponseAPDUSize;
  }

  public String getReaderStatus() {
    return readerStatus;
  }

  /**
   * Leaves every number at 0 and readerStatus null.
   */
  protected NFCPerformanceMetric() {
  }

  private NFCPerformanceMetric(
      final int apduEventCount,
      final int bytesReceived,
      final int bytesSent,
      final int duration,
      final int maxCommandAPDUSize,
      final int maxResponseAPDUSize,
      final String readerStatus

  ) {
    this.apduEventCount = apduEventCount;
    this.bytesReceived = bytesReceived;
    this.bytesSent = bytesSent;
    this.duration = duration;
    this.maxCommandAPDUSize = maxCommandAPDUSize;
    this.maxResponseAPDUSize = maxResponseAPDUSize;
    this.readerStatus = readerStatus;
  }

  private static final long serialVersionUID = 1;
}
