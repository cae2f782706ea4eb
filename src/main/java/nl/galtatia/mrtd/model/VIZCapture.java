/*
 * Records one attempt to capture a visual-zone image: the request, the allowed page
 * configurations, the result, how the attempt ended as a Completion, a failure cause, and a
 * cancelledAfter value. Instances are built through the constructor, the static of alias, or the
 * no-arg constructor followed by setters. equals and hashCode use all six fields.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;
import java.util.List;

@SuppressWarnings("serial")
public class VIZCapture implements Serializable {
	/**
	 * The constructor and setters do not tie failureCause or cancelledAfter to the completion
	 * value. For example, SUCCESS with a non-null failureCause is accepted.
	 */
	public static enum Completion {
		SUCCESS, CANCELLED, FAILURE
	}

	/**
	 * Passes its arguments unchanged to the constructor, with no validation or copying.
	 */
	public static VIZCapture of(VIZCaptureRequest request, List<String> allowedPageConfigurations,
			VIZCaptureResult result, Completion completion, String failureCause, Long cancelledAfter) {
		return new VIZCapture(request, allowedPageConfigurations, result, completion, failureCause, cancelledAfter);
	}

	/**
	 * The page-configuration list is stored by reference, so later changes the caller makes to
	 * that list show up in this capture.
	 */
	public VIZCapture(VIZCaptureRequest request, List<String> allowedPageConfigurations, VIZCaptureResult result,
			Completion completion, String failureCause, Long cancelledAfter) {
		super();
		this.request = request;
		this.allowedPageConfigurations = allowedPageConfigurations;
		this.result = result;
		this.completion = completion;
		this.failureCause = failureCause;
		this.cancelledAfter = cancelledAfter;
	}

	/**
	 * Leaves every field null, so every getter returns null until its setter is called.
	 */
	public VIZCapture() {
	}

	public VIZCaptureRequest getRequest() {
		return request;
	}

	/**
	 * Returns the stored list itself rather than a copy.
	 */
	public List<String> getAllowedPageConfigurations() {
		return allowedPageConfigurations;
	}

	public VIZCaptureResult getResult() {
		return result;
	}

	public Completion getCompletion() {
		return completion;
	}

	public String getFailureCause() {
		return failureCause;
	}

	public Long getCancelledAfter() {
		return cancelledAfter;
	}

	public void setRequest(VIZCaptureRequest request) {
		this.request = request;
	}

	public void setAllowedPageConfigurations(List<String> allowedPageConfigurations) {
		this.allowedPageConfigurations = allowedPageConfigurations;
	}

	public void setResult(VIZCaptureResult result) {
		this.result = result;
	}

	public void setCompletion(Completion completion) {
		this.completion = completion;
	}

	public void setFailureCause(String failureCause) {
		this.failureCause = failureCause;
	}

	public void setCancelledAfter(Long cancelledAfter) {
		this.cancelledAfter = cancelledAfter;
	}

	/**
	 * The local variable result shadows the field of the same name. The field is therefore read as
	 * this.result, while the other fields are read by bare name.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((allowedPageConfigurations == null) ? 0 : allowedPageConfigurations.hashCode());
		result = prime * result + ((cancelledAfter == null) ? 0 : cancelledAfter.hashCode());
		result = prime * result + ((completion == null) ? 0 : completion.hashCode());
		result = prime * result + ((failureCause == null) ? 0 : failureCause.hashCode());
		result = prime * result + ((request == null) ? 0 : request.hashCode());
		result = prime * result + ((this.result == null) ? 0 : this.result.hashCode());
		return result;
	}

	/**
	 * completion is compared with != because it is an enum. The list is compared with List.equals,
	 * which is order-sensitive and compares elements pairwise, so two different List
	 * implementations with the same elements are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		VIZCapture other = (VIZCapture) obj;
		if (allowedPageConfigurations == null) {
			if (other.allowedPageConfigurations != null)
				return false;
		} else if (!allowedPageConfigurations.equals(other.allowedPageConfigurations))
			return false;
		if (cancelledAfter == null) {
			if (other.cancelledAfter != null)
				return false;
		} else if (!cancelledAfter.equals(other.cancelledAfter))
			return false;
		if (completion != other.completion)
			return false;
		if (failureCause == null) {
			if (other.failureCause != null)
				return false;
		} else if (!failureCause.equals(other.failureCause))
			return false;
		if (request == null) {
			if (other.request != null)
				return false;
		} else if (!request.equals(other.request))
			return false;
		// No local variable shadows the field in this method, so result here is the captured
		// VIZCaptureResult.
		if (result == null) {
			if (other.result != null)
				return false;
		} else if (!result.equals(other.result))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// The request and result are printed with their own toString output.
		return "VIZCapture [allowedPageConfigurations=" + allowedPageConfigurations + ", cancelledAfter="
				+ cancelledAfter + ", completion=" + completion + ", failureCause=" + failureCause + ", request="
				+ request + ", result=" + result + "]";
	}

	private VIZCaptureRequest request;
	private List<String> allowedPageConfigurations;
	private VIZCaptureResult result;
	private Completion completion;
	private String failureCause;
	/**
	 * A null value stands for no value. Two null values are equal, and a null value contributes 0
	 * to the hash.
	 */
	private Long cancelledAfter;
}
