package nl.galtatia.nfcjmrtd;

import net.sf.scuba.data.Gender;

import org.jmrtd.lds.icao.MRZInfo;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import com.renvovo.idscan.standin.EnterpriseServer;

import nl.galtatia.standin.ConnectorServer;
import nl.galtatia.standin.DocumentSigner;

/**
 * Test helper: the server stand-in with its connector, a document signer it trusts, a
 * face image and a passport's MRZ, shared by the chip-reading tests of one class.
 */
public final class ChipStandIns {

    public static EnterpriseServer server;
    public static ConnectorServer connector;
    public static DocumentSigner signer;
    public static byte[] face;

    public static void start() throws Exception {
        server = EnterpriseServer.start();
        server.trustInThisJvm();
        connector = server.connector();
        connector.allow("journey-1", "token-1");
        signer = new DocumentSigner("NLD");
        connector.trustCountrySigner(signer.countrySigningCertificate());
        BufferedImage image = new BufferedImage(120, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(0xC8A27A));
        graphics.fillOval(20, 20, 80, 110);
        // The graphics context is released before the image is encoded.
        graphics.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        face = jpeg.toByteArray();
    }

    public static MRZInfo passportMrz() {
        return MRZInfo.createTD3MRZInfo("P<", "NLD", "DE BRUIJN", "WILLEKE LISELOTTE", "SPECI2014", "NLD",
                "650310", Gender.FEMALE, "340309", "999999990");
    }
}
