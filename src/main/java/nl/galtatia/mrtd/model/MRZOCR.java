/*
 * Holds timestamped values about an MRZ scan: screen resolution, total scan time and the scan time
 * for seen letters, a stop reason, an OCR version, which input route was used (OCR, manual key
 * entry or QR) and a document type. Every field is an object type that stays null until its setter
 * runs, and the class adds no equality or validation of its own.
 */
package nl.galtatia.mrtd.model;

public class MRZOCR extends Timestamped<MRZOCR>
{

	public MRZOCR()
	{
		super(MRZOCR.class);
	}

	/**
	 * Runs the no-argument constructor first so the Timestamped superclass gets its class, then
	 * stores the given timestamp through setTimestamp.
	 */
	public MRZOCR(long timeStamp)
	{
		this();
		this.setTimestamp(timeStamp);
	}

	private static final long	serialVersionUID	= 1L;
	private Dimension	screenResolution;
	/**
	 * Boxed Long, so it can be null until set.
	 */
	private Long	totalScanTime;
	private Long	seenLettersScanTime;
	private String	stopReason;
	private String	ocrVersion;
	/**
	 * The three route flags are independent; nothing here stops more than one from being true or
	 * all from being null.
	 */
	private Boolean	ocrUsed;
	private Boolean	manualkeyUsed;
	private Boolean	qrUsed;
	/**
	 * A plain String, unlike the DocumentType used by MRTDConfiguration, so any text is accepted.
	 */
	private String	documentType;

	public String getDocumentType()
	{
		return documentType;
	}

	public void setDocumentType(String documentType)
	{
		this.documentType = documentType;
	}

	public Boolean getManualkeyUsed()
	{
		return manualkeyUsed;
	}

	public void setManualkeyUsed(Boolean manualkeyUsed)
	{
		this.manualkeyUsed = manualkeyUsed;
	}

	public Boolean getOcrUsed()
	{
		return ocrUsed;
	}

	public void setOcrUsed(Boolean ocrUsed)
	{
		this.ocrUsed = ocrUsed;
	}

	public String getOcrVersion()
	{
		return ocrVersion;
	}

	public void setOcrVersion(String ocrVersion)
	{
		this.ocrVersion = ocrVersion;
	}

	public Boolean getQrUsed()
	{
		return qrUsed;
	}

	public void setQrUsed(Boolean qrUsed)
	{
		this.qrUsed = qrUsed;
	}

	public Dimension getScreenResolution()
	{
		return screenResolution;
	}

	public void setScreenResolution(Dimension screenResolution)
	{
		this.screenResolution = screenResolution;
	}

	public Long getSeenLettersScanTime()
	{
		return seenLettersScanTime;
	}

	public void setSeenLettersScanTime(Long seenLettersScanTime)
	{
		this.seenLettersScanTime = seenLettersScanTime;
	}

	public String getStopReason()
	{
		return stopReason;
	}

	public void setStopReason(String stopReason)
	{
		this.stopReason = stopReason;
	}

	public Long getTotalScanTime()
	{
		return totalScanTime;
	}

	public void setTotalScanTime(Long totalScanTime)
	{
		this.totalScanTime = totalScanTime;
	}

}
