package nl.galtatia.mrtd.model;

import nl.galtatia.mrtd.util.Completable;

/**
 * This interface is used to define decoders for specific image formats.
 *
 * @param <T>
 *            the type of the decoded image
 * @see Image
 */

public interface ImageDecoder<T> {

	/**
	 * Returns the type of the image that will be returned by the decoder.
	 *
	 * @return the class of the decoded image
	 */
	Class<T> getReturnType();

	/**
	 * Decodes the image and wraps it in a {@code Completable<T>}.
	 *
	 * @param image
	 *            the image to decode
	 * @return the decoded image, wrapped in a {@code Completable<T>}
	 */
	Completable<T> decodeImage(Image image);
}
