package nl.galtatia.mrtd.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import nl.galtatia.mrtd.util.Completable;

/**
 * Class used to store and decode images. This class stores an image in a
 * specific format as a byte array. It provides means to get a decoded version.
 */
public class Image implements Serializable {

	public static enum ImageColorSpace { UNSPECIFIED, RGB24, YUV422, GRAY8, OTHER }
	/**
	 * This enum describes the encoding of image data.
	 */
	public static enum ImageDataType { TYPE_JPEG, TYPE_JPEG2000, TYPE_WSQ, TYPE_PNG }

	public static final String JPEG_MIME_TYPE = "image/jpeg";
	public static final String JPEG2000_MIME_TYPE = "image/jp2";
	public static final String JPEG2000_ALT_MIME_TYPE = "image/jpeg2000";
	public static final String PNG_MIME_TYPE = "image/png";
	public static final String WSQ_MIME_TYPE = "image/x-wsq";

	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = Logger.getLogger("nl.galtatia.mrtd.model");

	protected static final Map<Class<?>, ImageDecoder<?>> imageDecoders = new HashMap<Class<?>, ImageDecoder<?>>();

	private int width;
	private int height;
	private byte[] imageData;
	private byte[] sha256Sum;
	protected String mimeType;
	private boolean isRenderable;

	/**
	 * Constructs a new image.
	 *
	 * @param width the width of the image in pixels
	 * @param height the height of the image in pixels
	 * @param type the encoding of the image data
	 * @param imageBytes the image data
	 */
	public Image(int width, int height, ImageDataType type,
			byte[] imageBytes) {
		this(width, height, toMimeType(type), imageBytes, true);
	}

	/**
	 * Constructs a new image.
	 *
	 * @param width the width of the image in pixels
	 * @param height the height of the image in pixels
	 * @param type the encoding of the image data
	 * @param inputStream the image data
	 */
	public Image(int width, int height, ImageDataType type,
			InputStream inputStream) {
		this(width, height, toMimeType(type), inputStream);
	}

	/**
	 * Constructs a new image.
	 *
	 * @param width the width of the image in pixels
	 * @param height the height of the image in pixels
	 * @param type the encoding of the image data
	 * @param inputStream the image data
	 * @param isRenderable whether the image is renderable
	 */
	public Image(int width, int height, ImageDataType type,
			InputStream inputStream, boolean isRenderable) {
		this(width, height, toMimeType(type), inputStream, isRenderable);
	}

	/**
	 * Constructs a new image.
	 *
	 * @param width the width of the image in pixels
	 * @param height the height of the image in pixels
	 * @param mimeType the MIME type of the encoding of the image
	 */
	public Image(int width, int height, String mimeType) {
		this(width, height, mimeType, (InputStream)null);
	}

	/**
	 * Constructs a new image.
	 *
	 * @param width the width of the image in pixels
	 * @param height the height of the image in pixels
	 * @param mimeType the MIME type of the encoding of the image
	 * @param inputStream the image data
	 */
	public Image(int width, int height, String mimeType,
			InputStream inputStream) {
		this(width, height, mimeType, toByteArray(inputStream), true);
	}

	/**
	 * Constructs a new image.
	 *
	 * @param width the width of the image in pixels
	 * @param height the height of the image in pixels
	 * @param mimeType the MIME type of the encoding of the image
	 * @param inputStream the image data
	 * @param isRenderable whether the image is renderable
	 */
	Image(int width, int height, String mimeType,
			InputStream inputStream, boolean isRenderable) {
		this(width, height, mimeType, toByteArray(inputStream), isRenderable);
	}

	/**
	 * Constructor for internal use. This constructor takes an {@code byte[]}
	 * instead of an {@code InputStream}.
	 * @param width the width of the image in pixels
	 * @param height the height of the image in pixels
	 * @param mimeType the MIME type of the encoding of the image
	 * @param imageBytes the image data
	 * @param isRenderable whether the image is renderable
	 */
	Image(int width, int height, String mimeType,
			byte[] imageBytes, boolean isRenderable) {
		this.width = width;
		this.height = height;
		this.mimeType = mimeType;
		// Empty input is treated like null, so an image is either absent (null data, no digest) or
		// holds at least one byte; getImage and getImageData rely on this.
		if (imageBytes == null || imageBytes.length == 0) {
			this.imageData = null;
		} else {
			// The caller's array is copied so later changes to it cannot alter the stored bytes or
			// make them disagree with the digest.
			this.imageData = new byte[imageBytes.length];
			System.arraycopy(imageBytes, 0, this.imageData, 0, imageBytes.length);
			try {
				// The digest feeds equals and hashCode, so two images with the same bytes, size
				// and MIME type compare equal whatever constructor made them.
				sha256Sum = MessageDigest.getInstance("SHA-256").digest(imageBytes);
			} catch (NoSuchAlgorithmException nsae) {
				// If SHA-256 is unavailable the digest stays null; such images then compare equal
				// on size and MIME type alone.
				LOGGER.log(Level.SEVERE, "Cannot get SHA-256 algorithm", nsae);
			}
		}
		this.isRenderable = isRenderable;
	}

	public void putSHA256Hash(byte[] sha256sum) {
		// Only fills in a digest when none is known, so a digest computed from the stored bytes is
		// never overwritten. The argument is copied, and null is ignored.
		if (this.sha256Sum == null && sha256sum != null) {
			this.sha256Sum = Arrays.copyOf(sha256sum, sha256sum.length);
		}
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	public String getMimeType() {
		return mimeType;
	}

	public boolean isRenderable() {
		return isRenderable;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + height;
		result = prime * result + ((mimeType == null) ? 0 : mimeType.hashCode());
		// Arrays.hashCode gives 0 for a null digest, matching Arrays.equals treating two null
		// digests as equal.
		result = prime * result + Arrays.hashCode(sha256Sum);
		result = prime * result + width;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		Image other = (Image) obj;
		if (height != other.height) {
			return false;
		}
		if (mimeType == null) {
			if (other.mimeType != null) {
				return false;
			}
		} else if (!mimeType.equals(other.mimeType)) {
			return false;
		}
		// Image bytes are compared only through their SHA-256 digest, not byte by byte, and
		// isRenderable takes no part in equality.
		if (!Arrays.equals(sha256Sum, other.sha256Sum)) {
			return false;
		}
		if (width != other.width) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "Image [width=" + width + ", height=" + height + "]";
	}

	/**
	 * Returns the image data.
	 *
	 * @return an {@code InputStream} for the image data; may be {@code null}
	 */
	public InputStream getImageData() {
		if (imageData == null || imageData.length == 0) {
			return null;
		}
		return new ByteArrayInputStream(imageData);
	}

	public byte[] getImageDataBytes() {
		return imageData == null ? null : Arrays.copyOf(imageData, imageData.length);
	}

	/**
	 * Gets the SHA-256 digest of this image, or {@code null} if no digest
	 * is known.
	 *
	 * @return a SHA-256 digest as a byte array
	 */
	public byte[] getSha256Sum() {
		return sha256Sum == null ? null : Arrays.copyOf(sha256Sum, sha256Sum.length);
	}

	/**
	 * Decodes the image using a decoder registered previously with this class.
	 * The decoded image is wrapped in a {@code Completable<T>} object.
	 *
	 * @param type desired type of the decoded image
	 * @return an {@code Completable<T>} wrapping the decoded image; may be
	 *                 {@code null}
	 */
	@SuppressWarnings("unchecked")
	public <T> Completable<T> getImage(Class<T> type) {
		// Non-renderable images refuse decoding with an exception rather than returning null, so
		// callers can tell this case from a missing decoder or missing data.
		if (!isRenderable) {
			throw new IllegalStateException("Image should not be rendered");
		}
		// Decoders are looked up by the exact requested class; a decoder registered for a subclass
		// or superclass is not found.
		if (!imageDecoders.containsKey(type)) {
			return null;
		}
		@SuppressWarnings("rawtypes")
		ImageDecoder imageDecoder = imageDecoders.get(type);
		/* Raw type needed here, because we can't determine its type yet. */
		if (imageData == null || imageData.length == 0) {
			return null;
		}
		// The unchecked cast holds because addDecoder keys each decoder by its own getReturnType.
		return (Completable<T>)imageDecoder.decodeImage(this);
	}

	/**
	 * Registers a new decoder for image decoding. A decoder can be removed by
	 * adding a new decoder for the same class.
	 *
	 * @param decoder the decoder
	 */
	public static final void addDecoder(ImageDecoder<?> decoder) {
		// Registration replaces any decoder already keyed by the same return type. The map is a
		// static HashMap shared by all images and has no synchronization.
		imageDecoders.put(decoder.getReturnType(), decoder);
	}

	public static String toMimeType(ImageDataType type) {
		switch (type) {
			case TYPE_JPEG:
				return JPEG_MIME_TYPE;
			case TYPE_JPEG2000:
				return JPEG2000_MIME_TYPE;
			case TYPE_PNG:
				return PNG_MIME_TYPE;
			case TYPE_WSQ:
				return WSQ_MIME_TYPE;
			default:
				// Only reached for a constant added to ImageDataType but not mapped here; a null
				// type fails earlier, when switch unboxes it.
				throw new IllegalArgumentException("Unknown image type");
		}
	}

	/**
	 * Helper to convert {@link InputStream} to a corresponding byte array.
	 * @param inputStream input stream to convert
	 * @return converted bytes
	 */
	private static byte[] toByteArray(InputStream inputStream) {
		byte[] result = null;
		if (inputStream == null) {
			return result;
		}
		int bytesRead = -1;
		ByteArrayOutputStream baos = null;
		try {
			baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			// Reads in chunks of up to 1024 bytes until end of stream; the stream is not closed
			// here, so closing it stays with the caller.
			while ((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1) {
				baos.write(buffer, 0, bytesRead);
			}
			baos.flush();
			result = baos.toByteArray();
			if (result.length == 0) {
				// An empty stream yields null, the same as a null stream, keeping the rule that
				// stored data is null or non-empty.
				result = null;
			}
		} catch (IOException e) {
			LOGGER.log(Level.WARNING, "Unexpected IO exception", e);
			// A read failure drops any bytes already read, so the image is built with no data
			// instead of a truncated copy.
			result = null;
		} finally {
			if (baos != null) {
				try {
					baos.close();
				} catch (IOException e) {
					LOGGER.log(Level.FINE, "Ignored", e);
				}
			}
		}
		return result;
	}
}
