package nl.galtatia.euedl.lds;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import net.sf.scuba.tlv.TLVInputStream;

/**
 * A file of the LDS of an EU driving licence (ISO/IEC 18013-2, -3). EF.DG1 to EF.DG14 have the file
 * identifiers 0x0001 to 0x000E, EF.SOD 0x001D and EF.COM 0x001E.
 */
public abstract class DrivingLicenseFile {

	public static final short EF_COM_FID = 0x001E;
	public static final short EF_SOD_FID = 0x001D;

	/** Tags of EF.DG1 to EF.DG14, by data group number. */
	private static final int[] DG_TAGS = {
		0x61, 0x6B, 0x6C, 0x65, 0x67, 0x75, 0x63, 0x76, 0x70, 0x6A, 0x6D, 0x71, 0x6F, 0x6E
	};

	/**
	 * Looks up the file identifier of a data group.
	 *
	 * @param dataGroupNumber a number between 1 and 14
	 * @return the file identifier
	 */
	public static short lookupFIDByDataGroupNumber(int dataGroupNumber) {
		if (dataGroupNumber < 1 || dataGroupNumber > DG_TAGS.length) {
			throw new IllegalArgumentException("Unknown data group number " + dataGroupNumber);
		}
		// The file identifier is the data group number itself, e.g. DG5 has 0x0005.
		return (short) dataGroupNumber;
	}

	/**
	 * Looks up the data group number of a data group's tag.
	 *
	 * @param tag the tag as it appears in EF.COM
	 * @return the number, or -1 if the tag is not a data group tag
	 */
	public static int lookupDataGroupNumberByTag(int tag) {
		for (int i = 0; i < DG_TAGS.length; i++) {
			if (DG_TAGS[i] == tag) {
				// Tags are stored at the index number minus one, so 0x67 at index 4 gives 5.
				return i + 1;
			}
		}
		return -1;
	}

	/** Takes one element (a tag and its value) of a file's content. */
	protected interface ElementReader {
		void read(int tag, byte[] value) throws IOException;
	}

	/**
	 * Reads a file's outer TLV, which must carry the expected tag, and hands each element of its
	 * content to the reader.
	 */
	protected static void readElements(InputStream inputStream, int expectedTag, ElementReader reader) throws IOException {
		// A stream that is already a TLVInputStream is used as it is instead of being wrapped a
		// second time.
		TLVInputStream tlvIn = inputStream instanceof TLVInputStream ? (TLVInputStream) inputStream : new TLVInputStream(inputStream);
		int tag = tlvIn.readTag();
		// A wrong outer tag throws IllegalArgumentException, not IOException, so callers that
		// catch only IOException do not see it.
		if (tag != expectedTag) {
			throw new IllegalArgumentException("Wrong tag, expected " + Integer.toHexString(expectedTag) + ", found " + Integer.toHexString(tag));
		}
		// The length is read only to move past it.
		tlvIn.readLength();
		readElements(tlvIn.readValue(), reader);
	}

	/** Hands each element of a TLV sequence to the reader. */
	protected static void readElements(byte[] bytes, ElementReader reader) throws IOException {
		ByteArrayInputStream content = new ByteArrayInputStream(bytes);
		TLVInputStream tlvIn = new TLVInputStream(content);
		// available() on a byte array stream is the exact remaining count, so the loop ends after
		// the last element. An empty array hands nothing to the reader.
		while (content.available() > 0) {
			int tag = tlvIn.readTag();
			tlvIn.readLength();
			reader.read(tag, tlvIn.readValue());
		}
	}
}
