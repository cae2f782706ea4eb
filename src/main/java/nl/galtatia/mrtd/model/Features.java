/*
 * Groups four optional Feature entries of a document: the document as a whole, the face image, the
 * MRZ and the QR code. Any slot may be null, and equality, hashing and the text form all treat
 * null slots as ordinary values. copy duplicates each present entry through Feature.copy.
 */
package nl.galtatia.mrtd.model;

import java.io.Serializable;
import java.util.Objects;

public class Features implements Serializable 
{
	private static final long serialVersionUID = 1L;

	private Feature document;
	private Feature faceImage;
	private Feature mrz;
	private Feature qrCode;
	
	public Features(Feature document, Feature faceImage, Feature mrz, Feature qrCode ) 
	{
		this.document = document;
		this.faceImage = faceImage;
		this.mrz = mrz;
		this.qrCode = qrCode;
	}

	public Feature getDocument() 
	{
		return document;
	}

	public void setDocument(Feature document) 
	{
		this.document = document;
	}

	public Feature getFaceImage() 
	{
		return faceImage;
	}

	public void setFaceImage(Feature faceImage) 
	{
		this.faceImage = faceImage;
	}

	public Feature getMrz() 
	{
		return mrz;
	}

	public void setMrz(Feature mrz) 
	{
		this.mrz = mrz;
	}
	
	public Feature getQRCode()
	{
		return qrCode;
	}

	public void setQRCode(Feature qrCode)
	{
		this.qrCode = qrCode;
	}

	@Override
	public boolean equals(final Object obj) 
	{
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
		final Features other = (Features) obj;
		return Objects.equals(this.document, other.document) 
				&& Objects.equals(this.faceImage, other.faceImage)
				&& Objects.equals(this.mrz, other.mrz)
				&& Objects.equals(this.qrCode, other.qrCode);
	}

	@Override
	public int hashCode() 
	{
		// Objects.hash runs Arrays.hashCode over the four slots, so with all of them null the
		// result is 31 to the fourth power, 923521. Changing a contained Feature after this object
		// is put in a hash set also changes this value.
		return Objects.hash(document, faceImage, mrz, qrCode);
	}

	@Override
	public String toString() 
	{
		final StringBuilder builder = new StringBuilder(100);
		builder.append("Features [");
		builder.append("document=").append(document);
		builder.append(", faceImage=").append(faceImage);
		builder.append(", mrz=").append(mrz);
		builder.append(", QRCode=").append(qrCode);
		builder.append("]");
		return builder.toString();
	}
	
	Features copy()
	{
		// Each non-null slot is copied through Feature.copy, so changing a Feature of the copy
		// leaves this instance untouched; null slots stay null.
		return new Features(document == null ? null : document.copy(), faceImage == null ? null : faceImage.copy(), mrz == null ? null : mrz.copy(),
				qrCode == null ? null : qrCode.copy());
	}
}
