/*
 * Stand-in: org.jnbis.WSQDecoder under the name the code imports. The decoding is done by
 * jnbis's org.jnbis.WsqDecoder (com.github.mhshams:jnbis).
 */
package org.jnbis;

import java.io.IOException;
import java.io.InputStream;

public final class WSQDecoder {

    private WSQDecoder() {
    }

    /**
     * Decodes a WSQ image into 8-bit grey pixels.
     */
    public static Bitmap decode(InputStream inputStream) throws IOException {
        return new WsqDecoder().decode(inputStream);
    }
}
