/*
 * Log record that bundles app, chip, device, document, OCR, NFC and exception details. Each
 * instance is stamped with a random identifier and a creation time.
 */
package nl.galtatia.logging.data;

import java.util.List;
import java.util.UUID;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Setter;
import nl.galtatia.logging.data.lds.datagroups.Document;

@Data
@EqualsAndHashCode(callSuper = true)
public class LogMessage extends Timestamped<LogMessage> {

  private static final long serialVersionUID = 504328L;
  private App app;
  private Chip chip;
  private DeviceInfo deviceInfo;
  private Document document;
  protected List<ExceptionLogItem> exceptionLogItems;
  private UUID identifier;
  private Lib lib;
  @Setter private MRZOCR MRZOCR;
  @Setter private NFC NFC;
  private DocumentMetadata documentMetadata;
  private VIZ viz;

  public LogMessage() {
    this(LogMessage.class);
  }

  /**
   * Subclasses pass their own class token up to the superclass, while the public constructor
   * passes LogMessage.class.
   */
  protected LogMessage(Class<? extends LogMessage> c) {
    super(c);
    // Runs for every construction, including through subclasses, so each message gets a fresh
    // random UUID and the current epoch milliseconds.
    setIdentifier(UUID.randomUUID());
    setTimestamp(System.currentTimeMillis());
  }
}
