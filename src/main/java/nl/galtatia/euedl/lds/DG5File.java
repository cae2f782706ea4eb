package nl.galtatia.euedl.lds;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import net.sf.scuba.tlv.TLVInputStream;

/**
 * EF.DG5 of a driving licence (tag 0x67): the holder's signature or usual mark, an image (0x5F43)
 * with its format (0x89: 0x03 JPEG, 0x04 JPEG 2000).
 */
public class DG5File extends DrivingLicenseFile {

	public static final int EF_DG5_TAG = 0x67;
	private static final int IMAGE_FORMAT_TAG = 0x89;
	private static final int IMAGE_TAG = 0x5F43;
	private static final int FORMAT_JPEG2000 = 0x04;

	private String mimeType = "image/jpeg";
	private byte[] image;

	public DG5File(InputStream inputStream) throws IOException {
		TLVInputStream tlvIn = inputStream instanceof TLVInputStream ? (TLVInputStream) inputStream : new TLVInputStream(inputStream);
		int tag = tlvIn.readTag();
		if (tag != EF_DG5_TAG) {
			throw new IllegalArgumentException("Wrong tag, expected EF_DG5_TAG, found " + Integer.toHexString(tag));
		}
		tlvIn.readLength();
		ByteArrayInputStream content = new ByteArrayInputStream(tlvIn.readValue());
		TLVInputStream contentIn = new TLVInputStream(content);
		while (content.available() > 0) {
			tag = contentIn.readTag();
			contentIn.readLength();
			byte[] value = contentIn.readValue();
			if (tag == IMAGE_FORMAT_TAG && value.length > 0 && value[0] == FORMAT_JPEG2000) {
				mimeType = "image/jp2";
			} else if (tag == IMAGE_TAG) {
				image = value;
			}
		}
	}

	public byte[] getImage() {
		return image;
	}

	public String getMimeType() {
		return mimeType;
	}
}
