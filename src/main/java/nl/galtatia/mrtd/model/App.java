/*
 * Records an application's version, customer name and package name on top of the timestamp kept by
 * the Timestamped base, which receives App.class as its type. Equality and hashing start from the
 * base class's results and then fold in the three strings, so two App objects are equal only when
 * the base agrees and all three strings match, with null matching only null.
 */
package nl.galtatia.mrtd.model;

public class App extends Timestamped<App> {
	private static final String MODEL_NAME="App";

	private static final long serialVersionUID = 1L;

	private String appVersion;
	private String customerName;
	private String packageName;

	public App() {
		super(App.class);
	}

	public App(long timeStamp) {
		// Runs the no-argument constructor first so the base is set up with App.class before the
		// timestamp is stored.
		this();
		this.setTimestamp(timeStamp);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		App other = (App) obj;
		if (appVersion == null) {
			if (other.appVersion != null)
				return false;
		} else if (!appVersion.equals(other.appVersion))
			return false;
		if (customerName == null) {
			if (other.customerName != null)
				return false;
		} else if (!customerName.equals(other.customerName))
			return false;
		if (packageName == null) {
			if (other.packageName != null)
				return false;
		} else if (!packageName.equals(other.packageName))
			return false;
		return true;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public String getCustomerName() {
		return customerName;
	}

	public String getPackageName() {
		return packageName;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Starting from the base hash keeps hashCode consistent with equals, which also defers to
		// the base first.
		int result = super.hashCode();
		result = prime * result + ((appVersion == null) ? 0 : appVersion.hashCode());
		result = prime * result + ((customerName == null) ? 0 : customerName.hashCode());
		result = prime * result + ((packageName == null) ? 0 : packageName.hashCode());
		return result;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	
	@Override
	public String toString() {
		// Only the three strings are printed; the timestamp held by the base is not included.
		return (MODEL_NAME + " [appVersion=" + appVersion + ", customerName="
				+ customerName + ", packageName=" + packageName + "]");
	}
}
