package nl.galtatia.euedl.lds;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.sf.scuba.tlv.TLVInputStream;
import net.sf.scuba.tlv.TLVOutputStream;

import org.bouncycastle.asn1.ASN1InputStream;
import org.jmrtd.Util;

/**
 * File structure for the EF_DG13 file.
 */
public class DG13File extends DataGroup
{
	private static final Logger logger = Logger.getLogger("nl.galtatia.euedl.lds");

	private PublicKey publicKey;

	/**
	 * Constructs an EF_DG13 file from the given public key
	 * 
	 * @param publicKey the public key stored in this data group
	 */

	public DG13File(PublicKey publicKey)
	{
		this.publicKey = publicKey;
	}

	/**
	 * Constructs an EF_DG13 file from the contents of the given input stream.
	 * 
	 * @param inputStream
	 *            an input stream
	 * 
	 * @throws IOException
	 *             on error reading the input stream or parsing the contents
	 */
	public DG13File(InputStream inputStream) throws IOException
	{
		try {
			TLVInputStream tlvIn;
			if(inputStream instanceof TLVInputStream) {
				tlvIn = (TLVInputStream)inputStream;
			} else {
				tlvIn = new TLVInputStream(inputStream);
			}	
			int tag;

			tag = tlvIn.readTag();
			// 0x6F is the EF_DG13 tag
			if(tag != 0x6F)
				throw new IllegalArgumentException("Wrong tag, expected EF_DG13_TAG, found " + Integer.toHexString(tag));
			tlvIn.readLength();

			// This wraps the raw inputStream, not tlvIn. When the caller passes a non-TLV stream,
			// it relies on tlvIn not having buffered past the length.
			ASN1InputStream input = new ASN1InputStream(inputStream);
			X509EncodedKeySpec spec = new X509EncodedKeySpec(input.readObject().getEncoded());
			// The key is always decoded as RSA, so a SubjectPublicKeyInfo of another algorithm
			// fails here and surfaces as an IOException.
			publicKey = KeyFactory.getInstance("RSA", Util.getBouncyCastleProvider()).generatePublic(spec);
			input.close();

			tlvIn.close();
		} catch(GeneralSecurityException gse) {
			logger.log(Level.WARNING, "Could not parse public key in EF.DG13", gse);
			// The cause is logged but not chained into the thrown IOException.
			throw new IOException("Could not parse public key in EF.DG13");
		}
	}

	/**
	 * Writes the contents of this data group to an output stream.
	 * 
	 * @param out an output stream, typically a ByteArrayOutputStream
	 */
	@Override
	public void writeContent(OutputStream out) throws IOException
	{
		TLVOutputStream tlvOut = null;
		if(out instanceof TLVOutputStream) {
			tlvOut = (TLVOutputStream)out;
		} else {
			tlvOut = new TLVOutputStream(out);
		}

		tlvOut.writeTag(0x6F);
		// No writeValueEnd is needed here, because writeValue emits both the length and the value
		// of the 0x6F element in one step.
		tlvOut.writeValue(publicKey.getEncoded());
	}

	/**
	 * Getter for the public key part of the data group
	 * 
	 * @return the public key
	 */

	public PublicKey getPublicKey()
	{
		return publicKey;
	}

	@Override
	public int getTag()
	{
		return 0x6F;
	}

}
