/*
 * Groups the measurements of one NFC read of a document: find and read times, the number of read
 * attempts, the tag technologies and type A/B flags seen, and the timestamps of tag found and tag
 * lost events. It also records whether the extended length fallback fired, and holds per-category
 * performance metrics and status code counts in two nested objects. Timestamped handling is left
 * to the superclass, which gets this class as both its type argument and its constructor argument.
 * All state sits in plain fields behind getters and setters, with no checks that link one field to
 * another.
 */
package nl.galtatia.mrtd.model;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public class NFC extends Timestamped<NFC> {

  /**
   * Boxed so that null can mean the value was never recorded, unlike the primitive flag below,
   * which defaults to false.
   */
  private Long findTime;
  private Long readTime;
  private boolean extendedLengthFallbackTriggered;
  /**
   * The nested objects and the lists start non-null, and their getters return the same instances,
   * so callers fill them in place; a setter can replace any of them, null included.
   */
  private NFCPerformanceMetrics nfcPerformanceMetrics = new NFCPerformanceMetrics();
  private NFCCommunicationStatusCodeCounts nfcCommunicationStatusCodeCounts = new NFCCommunicationStatusCodeCounts();
  private List<Long> tagFoundTimestamps = new ArrayList<>();
  private List<Long> tagLostTimestamps = new ArrayList<>();
  private List<String> tagTechnology = new ArrayList<>();
  private Integer readAttempts;
  private Boolean NFCTypeA;
  private Boolean NFCTypeB;

  private static final long serialVersionUID = 12733458L;

  public NFC() {
    super(NFC.class);
  }

  public Long getFindTime() {
    return findTime;
  }

  public void setFindTime(Long findTime) {
    this.findTime = findTime;
  }

  public NFCPerformanceMetrics getNfcPerformanceMetrics() {
    return nfcPerformanceMetrics;
  }
  
  public void setNfcPerformanceMetrics(NFCPerformanceMetrics nfcPerformanceMetrics) {
    this.nfcPerformanceMetrics = nfcPerformanceMetrics;
  }

  public NFCCommunicationStatusCodeCounts getNfcCommunicationStatusCodeCounts() {
    return nfcCommunicationStatusCodeCounts;
  }
  
  public void setNfcCommunicationStatusCodeCounts(NFCCommunicationStatusCodeCounts nfcCommunicationStatusCodeCounts) {
    this.nfcCommunicationStatusCodeCounts = nfcCommunicationStatusCodeCounts;
  }

  public Boolean getNFCTypeA() {
    return NFCTypeA;
  }

  public void setNFCTypeA(Boolean NFCTypeA) {
    this.NFCTypeA = NFCTypeA;
  }

  public Boolean getNFCTypeB() {
    return NFCTypeB;
  }

  public void setNFCTypeB(Boolean NFCTypeB) {
    this.NFCTypeB = NFCTypeB;
  }

  public Long getReadTime() {
    return readTime;
  }

  public void setReadTime(Long readTime) {
    this.readTime = readTime;
  }

  public List<Long> getTagFoundTimestamps() {
    return tagFoundTimestamps;
  }

  public void setTagFoundTimestamps(List<Long> tagFoundTimestamps) {
    this.tagFoundTimestamps = tagFoundTimestamps;
  }

  public List<Long> getTagLostTimestamps() {
    return tagLostTimestamps;
  }

  public void setTagLostTimestamps(List<Long> tagLostTimestamps) {
    this.tagLostTimestamps = tagLostTimestamps;
  }

  public List<String> getTagTechnology() {
    return tagTechnology;
  }

  public void setTagTechnology(List<String> tagTechnology) {
    this.tagTechnology = tagTechnology;
  }

  public void setExtendedLengthFallbackTriggered(boolean extendedLengthFallbackTriggered) {
    this.extendedLengthFallbackTriggered = extendedLengthFallbackTriggered;
  }

  public boolean isExtendedLengthFallbackTriggered() {
    return extendedLengthFallbackTriggered;
  }

  public Integer getReadAttempts() {
    return readAttempts;
  }

  public void setReadAttempts(Integer readAttempts) {
    this.readAttempts = readAttempts;
  }
}
