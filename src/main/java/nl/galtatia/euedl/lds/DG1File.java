/*
 * Parses the driving licence DG1 file from its TLV stream. The outer readElements walks the
 * elements inside tag 0x61 and dispatches on each tag. The chip identifier is kept as Latin-1
 * text. The demographic block is parsed into a DocumentInfo by readDocumentInfo. Each category
 * entry inside the categories block becomes a CategoryInfo. Dates come out as hex text of their
 * BCD bytes, whose digits read as ddMMyyyy.
 */
package nl.galtatia.euedl.lds;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.sf.scuba.util.Hex;

/**
 * EF.DG1 of a driving licence (tag 0x61): the chip identifier (0x5F01), the demographic data
 * (0x5F02: issuing state 0x5F03, last name 0x5F04, given names 0x5F05, date of birth 0x5F06, place
 * of birth 0x5F07, date of issue 0x5F0A, date of expiry 0x5F0B, issuing authority 0x5F0C, licence
 * number 0x5F0E) and the categories (0x7F63, each entry 0x87). Dates are 4 BCD bytes, ddMMyyyy.
 */
public class DG1File extends DrivingLicenseFile {

	public static final int EF_DG1_TAG = 0x61;
	private static final int CHIP_IDENTIFIER_TAG = 0x5F01;
	private static final int DEMOGRAPHIC_DATA_TAG = 0x5F02;
	private static final int ISSUING_STATE_TAG = 0x5F03;
	private static final int LAST_NAME_TAG = 0x5F04;
	private static final int GIVEN_NAMES_TAG = 0x5F05;
	private static final int DATE_OF_BIRTH_TAG = 0x5F06;
	private static final int PLACE_OF_BIRTH_TAG = 0x5F07;
	private static final int DATE_OF_ISSUE_TAG = 0x5F0A;
	private static final int DATE_OF_EXPIRY_TAG = 0x5F0B;
	private static final int ISSUING_AUTHORITY_TAG = 0x5F0C;
	private static final int LICENCE_NUMBER_TAG = 0x5F0E;
	private static final int CATEGORIES_TAG = 0x7F63;
	private static final int CATEGORY_TAG = 0x87;

	/**
	 * Stays null if the file has no chip identifier element, and documentInfo stays null without a
	 * demographic block.
	 */
	private String chipIdentifier;
	private DocumentInfo documentInfo;
	private final List<CategoryInfo> categories = new ArrayList<CategoryInfo>();

	public DG1File(InputStream inputStream) throws IOException {
		readElements(inputStream, EF_DG1_TAG, (tag, value) -> {
			switch (tag) {
			case CHIP_IDENTIFIER_TAG:
				chipIdentifier = new String(value, StandardCharsets.ISO_8859_1);
				break;
			case DEMOGRAPHIC_DATA_TAG:
				documentInfo = readDocumentInfo(value);
				break;
			case CATEGORIES_TAG:
				// Walks the nested elements of the categories block; elements other than 0x87 are
				// skipped.
				readElements(value, (categoryTag, category) -> {
					if (categoryTag == CATEGORY_TAG) {
						categories.add(new CategoryInfo(new String(category, StandardCharsets.ISO_8859_1)));
					}
				});
				break;
			default:
				break;
			}
		});
	}

	private static DocumentInfo readDocumentInfo(byte[] bytes) throws IOException {
		// Indexed by the low byte of each 0x5Fxx tag, so 0x0F slots cover tags up to 0x5F0E. Slots
		// 0 to 2 stay unused.
		String[] fields = new String[0x0F];
		readElements(bytes, (tag, value) -> {
			boolean isDate = tag == DATE_OF_BIRTH_TAG || tag == DATE_OF_ISSUE_TAG || tag == DATE_OF_EXPIRY_TAG;
			// For example, date of expiry 0x5F0B lands in slot 11; any tag outside 0x5F03 to
			// 0x5F0E is dropped by the range check.
			int index = tag - 0x5F00;
			if (index >= 3 && index < fields.length) {
				// BCD dates become hex text digit for digit, e.g. bytes 0x01 0x02 0x19 0x90 give
				// "01021990". Text fields are read as UTF-8 and trimmed, unlike the Latin-1 chip
				// identifier.
				fields[index] = isDate ? Hex.bytesToHexString(value) : new String(value, StandardCharsets.UTF_8).trim();
			}
		});
		// Fields missing from the block are passed as null, and when a tag repeats its last value
		// wins.
		return new DocumentInfo(fields[ISSUING_STATE_TAG & 0xFF], fields[LAST_NAME_TAG & 0xFF],
				fields[GIVEN_NAMES_TAG & 0xFF], fields[DATE_OF_BIRTH_TAG & 0xFF], fields[PLACE_OF_BIRTH_TAG & 0xFF],
				fields[DATE_OF_ISSUE_TAG & 0xFF], fields[DATE_OF_EXPIRY_TAG & 0xFF],
				fields[ISSUING_AUTHORITY_TAG & 0xFF], fields[LICENCE_NUMBER_TAG & 0xFF]);
	}

	public String getChipIdentifier() {
		return chipIdentifier;
	}

	public DocumentInfo getDocumentInfo() {
		return documentInfo;
	}

	public List<CategoryInfo> getCategories() {
		return Collections.unmodifiableList(categories);
	}

	@Override
	public String toString() {
		return "DG1File [" + chipIdentifier + ", " + documentInfo + ", " + categories + "]";
	}
}
