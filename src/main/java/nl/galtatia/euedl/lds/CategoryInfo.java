package nl.galtatia.euedl.lds;

/**
 * A vehicle category of a driving licence as EF.DG1 holds it: the text
 * "category;dateOfIssue;dateOfExpiry;code;sign;value", dates day first ("ddMMyyyy").
 */
public class CategoryInfo {

	private final String category;
	private final String doI;
	private final String doE;

	/**
	 * @param text the entry as read
	 */
	public CategoryInfo(String text) {
		// The -1 limit keeps empty fields, so "B;;" still has three parts. Text without
		// separators, such as "B", leaves both dates empty. Fields after the expiry date are
		// dropped, and toString writes only three.
		String[] parts = text.split(";", -1);
		this.category = parts[0];
		this.doI = parts.length > 1 ? parts[1] : "";
		this.doE = parts.length > 2 ? parts[2] : "";
	}

	public String getCategory() {
		return category;
	}

	public String getDoI() {
		return doI;
	}

	public String getDoE() {
		return doE;
	}

	@Override
	public String toString() {
		return category + ";" + doI + ";" + doE;
	}
}
