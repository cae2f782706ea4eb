package nl.galtatia.euedl.lds;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import net.sf.scuba.tlv.TLVInputStream;
import net.sf.scuba.tlv.TLVOutputStream;

/**
 * File structure for the EF_DG12 file.
 */
public class DG12File extends DataGroup
{

	private byte type;
	private String text;
	private byte methodCode;

	/**
	 * Constructs an EF_DG12 file object.
	 * 
	 * @param type       'Direct' (0) or 'Reference' (1)
	 * @param text       contains either the SAI string, for direct entries, or the
	 *                   DG number and SEQ number of the indirect reference, for reference entries
	 * @param methodCode  the method code that was used to obtain or read the information
	 */
	public DG12File(byte type, String text, byte methodCode)
	{
		// Only 0 and 1 are accepted, despite the wording of the message.
		if(type != 0 && type != 1)
			throw new IllegalArgumentException("Wrong SAI type, expected 1 or 2, found " + Integer.toHexString(type & 0xFF));
		this.type = type;
		this.text = text;
		this.methodCode = methodCode;
	}

	/**
	 * Constructs an EF_DG12 file from the contents of the given input stream.
	 * 
	 * @param inputStream
	 *            an input stream
	 * 
	 * @throws IOException
	 *             on error reading the input stream or parsing the contents
	 */
	public DG12File(InputStream inputStream) throws IOException
	{
		TLVInputStream tlvIn;
		if(inputStream instanceof TLVInputStream) {
			tlvIn = (TLVInputStream)inputStream;
		} else {
			tlvIn = new TLVInputStream(inputStream);
		}
		int tag;

		tag = tlvIn.readTag();
		// 0x71 is the EF_DG12 tag
		if(tag != 0x71)
			throw new IllegalArgumentException("Wrong tag, expected EF_DG12_TAG, found " + Integer.toHexString(tag));
		tlvIn.readLength();

		tag = tlvIn.readTag();
		// 0x82 holds the type byte followed by the string
		if(tag != 0x82)
			throw new IllegalArgumentException("Wrong tag, expected TAG_TYPESTRING, found " + Integer.toHexString(tag));
		tlvIn.readLength();
		byte[] value = tlvIn.readValue();
		// An empty 0x82 value throws ArrayIndexOutOfBoundsException here.
		type = value[0];
		if(type != 0 && type != 1)
			throw new IllegalArgumentException("Wrong SAI type, expected 1 or 2, found " + Integer.toHexString(type & 0xFF));
		// The remaining bytes after the type byte form the text, so a value of one byte gives an
		// empty string.
		text = new String(value, 1, value.length - 1, StandardCharsets.ISO_8859_1);
		
		tag = tlvIn.readTag();
		// 0x81 holds the method code
		if(tag != 0x81)
			throw new IllegalArgumentException("Wrong tag, expected TAG_METHOD, found " + Integer.toHexString(tag));
		tlvIn.readLength();
		// Only the first byte of the method value is kept.
		methodCode = tlvIn.readValue()[0];

		tlvIn.close();
	}

	@Override
	public String toString()
	{
		return "DG12File [" + "Type: " + describeType() + ", String: " + describeText() + ", Method: " + describeMethod() + "]";
	}

	/**
	 * Getter for the type of the text, direct or indirect reference
	 * 
	 * @return the type
	 */
	public String getSAIString() {
		return describeType() + ": " + describeText();
	}

	/**
	 * Getter for acquiring the read method code
	 * 
	 * @return the method code
	 */
	public String getMethod() {
		return  describeMethod();
	}


	/**
	 * Writes the contents of this data group to an output stream.
	 * 
	 * @param out an output stream, typically a ByteArrayOutputStream
	 */
	@Override
	public void writeContent(OutputStream out) throws IOException
	{
		TLVOutputStream tlvOut = null;
		if(out instanceof TLVOutputStream) {
			tlvOut = (TLVOutputStream)out;
		} else {
			tlvOut = new TLVOutputStream(out);
		}

		tlvOut.writeTag(0x71);
		tlvOut.writeTag(0x82);
		// The type byte goes first inside the same 0x82 value, which mirrors the split the parser
		// performs.
		tlvOut.write(type);
		tlvOut.write(text.getBytes(StandardCharsets.ISO_8859_1));
		tlvOut.writeValueEnd();
		tlvOut.writeTag(0x81);
		tlvOut.write(methodCode);
		tlvOut.writeValueEnd();

		tlvOut.writeValueEnd();
	}

	private String describeType() {
		switch (type) {
		case (0):
			return "Direct";
		case (1):
			return "Reference";
		default:
			return "Unknown";
		}
	}

	private String describeText() {
		switch (type) {
		case (0):
			return text;
		default:
			// For reference entries, character 0 is read as the DG and character 2 as the SEQ.
			// Text shorter than 3 characters throws StringIndexOutOfBoundsException. For example,
			// "1 2" gives "DG 1, SEQ 2".
			return String.format("DG %s, SEQ %s", text.substring(0, 1), text.substring(2, 3));
		}
	}

	private String describeMethod() {
		// The low nibble is the method and the high nibble the source. For example, 0x41 gives
		// "MRZ OCR". Unlisted nibble values show as "?".
		int method = methodCode & 0x0F;
		int source = (methodCode >> 4) & 0x0F;

		String methodString = "?";
		switch (method) {
		case (0):
			methodString = "Manual";
			break;
		case (1):
			methodString = "OCR";
			break;
		case (2):
			methodString = "Barcode";
			break;
		}
		String sourceString = "?";
		switch (source) {
		case (0):
			sourceString = "Existing Field";
			break;
		case (1):
			sourceString = "Dedicated Field";
			break;
		case (2):
			sourceString = "Barcode";
			break;
		case (4):
			sourceString = "MRZ";
			break;
		}
		return sourceString + " " + methodString;
	}


	@Override
	public int getTag()
	{
		return 0x71;
	}

}
