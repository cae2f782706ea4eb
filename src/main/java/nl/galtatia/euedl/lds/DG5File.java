package nl.galtatia.euedl.lds;

import java.io.IOException;
import java.io.InputStream;

/**
 * EF.DG5 of a driving licence (tag 0x67): the holder's signature or usual mark, an image (0x5F43)
 * with its format (0x89: 0x03 JPEG, 0x04 JPEG 2000).
 */
public class DG5File extends DrivingLicenseFile {

	public static final int EF_DG5_TAG = 0x67;
	private static final int IMAGE_FORMAT_TAG = 0x89;
	private static final int IMAGE_TAG = 0x5F43;
	private static final int FORMAT_JPEG2000 = 0x04;

	/**
	 * Stays JPEG unless the format element says JPEG 2000; any other format byte keeps this
	 * default.
	 */
	private String mimeType = "image/jpeg";
	private byte[] image;

	public DG5File(InputStream inputStream) throws IOException {
		readElements(inputStream, EF_DG5_TAG, (tag, value) -> {
			// The format and the image may come in either order, since each is stored on its own.
			if (tag == IMAGE_FORMAT_TAG && value.length > 0 && value[0] == FORMAT_JPEG2000) {
				mimeType = "image/jp2";
			} else if (tag == IMAGE_TAG) {
				image = value;
			}
		});
	}

	public byte[] getImage() {
		return image;
	}

	public String getMimeType() {
		return mimeType;
	}
}
