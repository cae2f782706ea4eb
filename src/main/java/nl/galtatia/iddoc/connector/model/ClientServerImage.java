/*
 * Represents an image known only by its size, MIME type and URL, and loads its pixels over HTTP
 * when asked for them. getImage hands its fields to the static fetch. fetch builds and executes
 * the request when it runs, not when andThen is called, and wraps the pending task in a
 * Completable. That Completable's andThen forwards the reply to the caller's handlers, and its
 * cancel cancels the task. Only types that can hold a Bitmap are served; for any other type fetch
 * returns null instead of a Completable, so callers must check for it.
 */
package nl.galtatia.iddoc.connector.model;

import android.graphics.Bitmap;

import java.io.IOException;
import java.net.URL;

import nl.galtatia.iddoc.connector.api.ConnectorConfiguration;
import nl.galtatia.iddoc.connector.http.HttpRequest;
import nl.galtatia.iddoc.connector.http.response.BitmapResponsePart;
import nl.galtatia.iddoc.connector.http.response.MimeResponsePart;
import nl.galtatia.iddoc.connector.http.util.CompletableFutureTask;
import nl.galtatia.mrtd.model.Image;
import nl.galtatia.mrtd.util.Completable;
import nl.galtatia.mrtd.util.ErrorHandler;
import nl.galtatia.mrtd.util.SuccessHandler;

/**
 * An image that the server holds: it is fetched from its URL when it is asked for as a Bitmap.
 */
public class ClientServerImage extends Image {
    private static final long serialVersionUID = 3059251618553123617L;

    private final ConnectorConfiguration configuration;
    private final URL url;

    public ClientServerImage(ConnectorConfiguration configuration, int width, int height, String mimeType, URL url) {
        super(width, height, mimeType);
        this.configuration = configuration;
        this.url = url;
    }

    @Override
    public <T> Completable<T> getImage(Class<T> type) {
        return fetch(configuration, url, getMimeType(), type);
    }

    /**
     * @return the fetched image, or {@code null} if it is not asked for as a Bitmap
     */
    static <T> Completable<T> fetch(ConnectorConfiguration configuration, URL url, String mimeType, final Class<T> type) {
        // Bitmap.class and Object.class pass this check; a type such as String.class fails it and
        // gets null.
        if (!type.isAssignableFrom(Bitmap.class)) {
            return null;
        }
        final CompletableFutureTask<MimeResponsePart> task;
        try {
            // The request's accept list holds just this image's own MIME type.
            task = new HttpRequest(url, configuration, new String[] { mimeType }).execute();
        } catch (final IOException e) {
            // The request never started, so each andThen reports the same IOException, and cancel
            // has nothing to stop.
            return new Completable<T>() {
                @Override
                public void andThen(SuccessHandler<T> successHandler, ErrorHandler errorHandler) {
                    errorHandler.onError(e);
                }

                @Override
                public void cancel() {
                }
            };
        }
        return new Completable<T>() {
            @Override
            public void andThen(final SuccessHandler<T> successHandler, final ErrorHandler errorHandler) {
                task.andThen(new SuccessHandler<MimeResponsePart>() {
                    @Override
                    public void onSuccess(MimeResponsePart result) {
                        // A reply of another part type, or one without a decoded image, is
                        // reported as an IOException naming the URL, so the success handler is
                        // never given null.
                        if (result instanceof BitmapResponsePart && ((BitmapResponsePart) result).getImage() != null) {
                            // The cast cannot fail: the check at the top admitted only types that
                            // a Bitmap can be assigned to.
                            successHandler.onSuccess(type.cast(((BitmapResponsePart) result).getImage()));
                        } else {
                            errorHandler.onError(new IOException("No image in reply from " + url));
                        }
                    }
                }, errorHandler);
            }

            @Override
            public void cancel() {
                task.cancel();
            }
        };
    }
}
