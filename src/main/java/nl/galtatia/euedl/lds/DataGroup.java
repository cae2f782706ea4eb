package nl.galtatia.euedl.lds;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A data group of a driving licence that can write itself as a TLV structure.
 */
public abstract class DataGroup extends DrivingLicenseFile {

	/**
	 * Only subclasses construct data groups; each supplies its own tag and TLV encoding.
	 */
	protected DataGroup() {
	}

	/**
	 * Writes this data group, its tag and length included.
	 *
	 * @param out the stream to write to
	 */
	public abstract void writeContent(OutputStream out) throws IOException;

	/**
	 * @return the tag of this data group
	 */
	public abstract int getTag();
}
