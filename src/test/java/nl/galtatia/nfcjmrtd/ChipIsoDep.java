package nl.galtatia.nfcjmrtd;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.IsoDep;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;

import nl.galtatia.standin.DocumentChip;

/**
 * Test helper: Robolectric's IsoDep, whose APDUs go to the document chip stand-in held against the
 * document. "Removing" the document after some APDUs makes each further APDU lose the tag.
 */
@Implements(IsoDep.class)
public class ChipIsoDep extends ShadowIsoDep {

    /**
     * Static because Robolectric creates the shadow instances itself; tests set these before any
     * APDU.
     */
    public static DocumentChip chip;
    /**
     * MAX_VALUE means the tag is never lost.
     */
    public static int tagLostAfter = Integer.MAX_VALUE;

    /** A tag with IsoDep (and NfcA) as Android hands it to reader mode. */
    public static Tag tag() {
        return Tag.createMockTag(new byte[] { 0x08, 0x12, 0x34, 0x56 }, new int[] { 1, 3 },
                new Bundle[] { new Bundle(), new Bundle() }, 0L);
    }

    @Implementation
    @Override
    protected byte[] transceive(byte[] data) throws IOException {
        // Once the chip has counted tagLostAfter commands, this and every later APDU fail without
        // reaching the chip.
        if (chip.commandCount() >= tagLostAfter) {
            close();
            throw new TagLostException("Tag was lost.");
        }
        return chip.transceive(data);
    }
}
