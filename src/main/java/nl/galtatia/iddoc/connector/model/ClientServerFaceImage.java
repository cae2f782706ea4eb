package nl.galtatia.iddoc.connector.model;

import java.net.URL;

import nl.galtatia.iddoc.connector.api.ConnectorConfiguration;
import nl.galtatia.mrtd.model.FaceImage;
import nl.galtatia.mrtd.util.Completable;

/**
 * A face image that the server holds: it is fetched from its URL when it is asked for as a Bitmap.
 */
public class ClientServerFaceImage extends FaceImage {
    private static final long serialVersionUID = -4387905592426316016L;

    private final ConnectorConfiguration configuration;
    private final URL url;

    public ClientServerFaceImage(ConnectorConfiguration configuration, int width, int height, String mimeType,
                                 ImageColorSpace colorSpace, SourceType sourceType, URL url) {
        super(width, height, mimeType, colorSpace, sourceType, null, false);
        this.configuration = configuration;
        this.url = url;
    }

    @Override
    public <T> Completable<T> getImage(Class<T> type) {
        // Uses the fetch of ClientServerImage: only Bitmap or a supertype is served, and any other
        // type gives null.
        return ClientServerImage.fetch(configuration, url, getMimeType(), type);
    }
}
