package nl.galtatia.euedl.lds;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * EF.COM of a driving licence: tag 0x60 holding the LDS version (0x5F01) and the list of the data
 * groups' tags (0x5C).
 */
public class COMFile extends DrivingLicenseFile {

	public static final int EF_COM_TAG = 0x60;
	private static final int VERSION_TAG = 0x5F01;
	private static final int TAG_LIST_TAG = 0x5C;

	private String version;
	private final List<Integer> tagList = new ArrayList<Integer>();

	public COMFile(InputStream inputStream) throws IOException {
		// Elements other than the version and the tag list are ignored. If the version element is
		// absent, getVersion returns null.
		readElements(inputStream, EF_COM_TAG, (tag, value) -> {
			if (tag == VERSION_TAG) {
				version = new String(value, StandardCharsets.ISO_8859_1);
			} else if (tag == TAG_LIST_TAG) {
				for (byte b : value) {
					// Each byte is one tag. Masking keeps bytes of 0x80 and above positive, e.g.
					// 0x87 gives 135, not -121.
					tagList.add(b & 0xFF);
				}
			}
		});
	}

	/**
	 * @return the LDS version, for instance "0100"
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * @return the tags of the data groups present
	 */
	public List<Integer> getTagList() {
		return Collections.unmodifiableList(tagList);
	}

	/**
	 * @return the numbers of the data groups present, in the order of the tag list; unknown tags are left out
	 */
	public List<Integer> getDGNumbers() {
		// Tags whose lookup gives -1 are dropped, so this list can be shorter than getTagList. For
		// example, tags 0x61 and 0x75 give [1, 6].
		List<Integer> result = new ArrayList<Integer>(tagList.size());
		for (int tag : tagList) {
			int number = lookupDataGroupNumberByTag(tag);
			if (number > 0) {
				result.add(number);
			}
		}
		return result;
	}

	@Override
	public String toString() {
		return "COMFile [version: " + version + ", data groups: " + getDGNumbers() + "]";
	}
}
