package nl.galtatia.euedl.lds;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The holder's and the licence's data from EF.DG1 of a driving licence. Dates of issue and expiry
 * are kept as read, day first ("ddMMyyyy").
 */
public class DocumentInfo {

	private final String countryCode;
	private final String lastName;
	private final String givenNames;
	private final String birthDate;
	private final String birthPlace;
	private final String doi;
	private final String doe;
	private final String issuer;
	private final String documentNumber;

	/**
	 * Any field may be null when EF.DG1 lacks its element. The dates are kept as strings exactly
	 * as stored and are parsed only by getBirthDate.
	 */
	public DocumentInfo(String countryCode, String lastName, String givenNames, String birthDate, String birthPlace,
			String doi, String doe, String issuer, String documentNumber) {
		this.countryCode = countryCode;
		this.lastName = lastName;
		this.givenNames = givenNames;
		this.birthDate = birthDate;
		this.birthPlace = birthPlace;
		this.doi = doi;
		this.doe = doe;
		this.issuer = issuer;
		this.documentNumber = documentNumber;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String getLastName() {
		return lastName;
	}

	public String getGivenNames() {
		return givenNames;
	}

	/**
	 * @return the date of birth, or {@code null} if it is missing or not a "ddMMyyyy" date
	 */
	public Date getBirthDate() {
		if (birthDate == null) {
			return null;
		}
		// A new formatter is made per call because SimpleDateFormat is not thread-safe. It parses
		// in the default time zone, giving local midnight.
		SimpleDateFormat ddMMyyyy = new SimpleDateFormat("ddMMyyyy");
		// Non-lenient, so an out-of-range day or month, such as month 13, gives null rather than a
		// rolled-over date.
		ddMMyyyy.setLenient(false);
		try {
			return ddMMyyyy.parse(birthDate);
		} catch (ParseException pe) {
			return null;
		}
	}

	public String getBirthPlace() {
		return birthPlace;
	}

	public String getDOI() {
		return doi;
	}

	public String getDOE() {
		return doe;
	}

	public String getIssuer() {
		return issuer;
	}

	public String getDocumentNumber() {
		return documentNumber;
	}

	@Override
	public String toString() {
		return "DocumentInfo [" + countryCode + ", " + lastName + ", " + givenNames + ", " + birthDate + ", "
				+ birthPlace + ", " + doi + ", " + doe + ", " + issuer + ", " + documentNumber + "]";
	}
}
