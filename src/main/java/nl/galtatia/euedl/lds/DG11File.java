/*
 * Parses and re-encodes a BER-TLV data group that holds personal details as strings keyed by tag.
 * The stream constructor checks the outer tag (0x6D or 0x62), then a one-byte INTEGER count, then
 * a 0x7F70 container. It reads child tag/value pairs into a sorted per-instance map until the
 * input runs out. A static name table labels the known tags for toString and the lookups. Tags
 * 0x85 to 0x88 are decoded and encoded as UTF-8 and all others as ISO-8859-1, and writeContent
 * always writes the 0x6D form.
 */
package nl.galtatia.euedl.lds;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.scuba.tlv.TLVInputStream;
import net.sf.scuba.tlv.TLVOutputStream;

/**
 * File structure for the EF_DG11 file.
 */
public class DG11File extends DataGroup
{
	public static final int BURG_SERV_NR_CD_TAG = 0x80;
	public static final int GBA_NAT_ISO_CD = 0x81;
	public static final int GESL_AAND_CD = 0x82;
	public static final int RYB_NAA_ICAO_CD = 0x83;
	public static final int VOORN_L_ICAO_CD = 0x84;
	public static final int RYB_NAAM_GBA_CD = 0x85;
	public static final int VOORN_L_GBA_CD = 0x86;
	public static final int GEB_PL_GBA_CD = 0x87;
	public static final int LAND_NAAM_GEB_P = 0x88;

	private static final Logger logger = Logger.getLogger("nl.galtatia.euedl.lds");

	/**
	 * Shared by all instances and filled by the static initializer. Its keys also decide which
	 * parsed tags trigger the unknown-tag warning.
	 */
	private static final Map<Integer, String> tagNames = new TreeMap<Integer, String>();

	/**
	 * Being a TreeMap, it keeps tags in ascending order, so output lists 0x80 before 0x85 whatever
	 * order they were read in. A repeated tag keeps the last value read.
	 */
	private Map<Integer, String> tagValues = new TreeMap<Integer, String>();

	/**
	 * Constructs an EF_DG11 file from the contents of the given input stream.
	 * 
	 * @param inputStream
	 *            an input stream
	 * 
	 * @throws IOException
	 *             on error reading the input stream or parsing the contents
	 */
	public DG11File(InputStream inputStream) throws IOException
	{
		TLVInputStream tlvIn;
		if(inputStream instanceof TLVInputStream) {
			tlvIn = (TLVInputStream)inputStream;
		} else {
			tlvIn = new TLVInputStream(inputStream);
		}		
		int tag;

		tag = tlvIn.readTag();

		// 0x6D is the EF_DG11 tag, 0x62 its alternative
		if(tag != 0x6D && tag != 0x62)
			throw new IllegalArgumentException("Wrong tag, expected EF_DG11_TAG or EF_DG11_TAG_ALT, found "
					+ Integer.toHexString(tag));

		// The outer length is discarded, because the end of the stream, not this length, stops
		// parsing.
		tlvIn.readLength();

		tag = tlvIn.readTag();
		if(tag != 0x02)
			throw new IllegalArgumentException("Wrong tag, expected INTEGER_TYPE_TAG, found "
					+ Integer.toHexString(tag));

		tlvIn.readLength();
		byte[] value = tlvIn.readValue();

		// An unexpected count only logs, and parsing continues. An empty INTEGER value makes this
		// index throw.
		if(value[0] != 1)
			logger.warning("Wrong total fields count, expected 1, found " + value[0]);

		tag = tlvIn.readTag();
		// Unlike the outer tags, a mismatch here only logs, in decimal, and the following bytes
		// are still read as children.
		if(tag != 0x7F70)
			logger.warning("Was expecting ADDITIONAL_INFO_TAG, found " + tag);

		tlvIn.readLength();

		// The loop has no exit test. An EOFException from any read at the end of input is the
		// normal way out, and entries stored before it are kept.
		try {
			for(;;)
			{
				tag = tlvIn.readTag();
				tlvIn.readLength();
				
				Charset charset;
				// This choice must match writeContent's, so that a read followed by a write gives
				// back the same bytes for each string.
				if (isUtf8Tag(tag)) {
					charset = StandardCharsets.UTF_8;
				} else {
					charset = StandardCharsets.ISO_8859_1;
				}
				value = tlvIn.readValue();
				String stringValue = new String(value, charset);
				// Unknown tags are still stored.
				if (!tagNames.keySet().contains(tag)) {
					logger.log(Level.WARNING, "Unknown tag " + Integer.toHexString(tag) + " in DG11");
				}
				tagValues.put(tag, stringValue);
			}
		} catch(EOFException eofe) {
			logger.log(Level.FINE, "Expected end of file", eofe);
		}

		tlvIn.close();
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("DG11File [");
		boolean first = true;
		for (Map.Entry<Integer, String> entry: tagValues.entrySet()) {
			if(first) {
				first = false;
			} else {
				sb.append(", ");
			}
			int tag = entry.getKey();
			// Tags missing from the name table come back as null, which StringBuilder prints as
			// "null".
			String tagName = tagNames.get(tag);
			String value = entry.getValue();
			sb.append(tagName);
			sb.append(": ");
			sb.append(value);
		}
		sb.append("]");

		return sb.toString();
	}

	public static Set<Integer> getKnowTags()
	{
		// Returns a live view of the shared static map's keys.
		return tagNames.keySet();
	}

	public static String getTagName(int tag)
	{
		return tagNames.get(tag);
	}

	/**
	 * Returns the map of tag values
	 * 
	 * @return a map of all tags and their values within DG11
	 */
	public Map<Integer, String> getTagsAndValues ()
	{
		// Returns a copy, so callers cannot change this instance's values.
		return new TreeMap<Integer, String>(tagValues);

	}

	/**
	 * Gets the tag value if it exists within DG11
	 * 
	 * @param tag the tag to get the value for
	 * @return the value of the tag
	 */
	public String getTagValue (int tag)
	{
		if (!tagValues.containsKey(tag)) {
			// A missing tag yields this sentinel rather than null.
			return "NOT FOUND";
		}

		return tagValues.get(tag);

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

		// Each writeTag is closed by a later writeValueEnd: the first closes the INTEGER, which
		// holds the byte 1 the reader checks, and the last two close 0x7F70 and then 0x6D.
		tlvOut.writeTag(0x6D);
		tlvOut.writeTag(0x02);
		tlvOut.write(0x01);
		tlvOut.writeValueEnd();
		tlvOut.writeTag(0x7F70);
		for (Map.Entry<Integer, String> entry: tagValues.entrySet()) {
			tlvOut.writeTag(entry.getKey());
			Charset charset = isUtf8Tag(entry.getKey()) ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
			tlvOut.writeValue(entry.getValue().getBytes(charset));
		}
		tlvOut.writeValueEnd();
		tlvOut.writeValueEnd();
	}

	@Override
	public int getTag()
	{
		// Stays 0x6D even when the input used the 0x62 tag.
		return 0x6D;
	}

	/**
	 * For example, 0x84 falls to the default and uses ISO-8859-1, while 0x85 uses UTF-8.
	 */
	private static boolean isUtf8Tag(int tag) {
		switch (tag) {
		case RYB_NAAM_GBA_CD:
			return true;
		case VOORN_L_GBA_CD:
			return true;
		case GEB_PL_GBA_CD:
			return true;
		case LAND_NAAM_GEB_P:
			return true;
		default:
			return false;
		}
	}
	
	static {
		tagNames.put(BURG_SERV_NR_CD_TAG, "BSN");
		tagNames.put(GBA_NAT_ISO_CD, "Nationality according to ISO 3166");
		tagNames.put(GESL_AAND_CD, "Gender");
		tagNames.put(RYB_NAA_ICAO_CD, "Surname of holder in ICAO notation");
		tagNames.put(VOORN_L_ICAO_CD, "First name(s) of holder in ICAO notation");
		tagNames.put(RYB_NAAM_GBA_CD, "Surname of holder in GBA notation");
		tagNames.put(VOORN_L_GBA_CD, "First Name of holder in GBA notation");
		tagNames.put(GEB_PL_GBA_CD, "Birth Place in GBA notation");
		tagNames.put(LAND_NAAM_GEB_P, "Birth Country in GBA notation");
	}

}
