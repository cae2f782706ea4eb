package io.fotoapparat

import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/**
 * Test helper: writes [image] to a PNG file that goes at the run's end and points the stand-in
 * camera at it (the property that Fotoapparat reads); gives back the file's path.
 */
fun cameraSees(image: BufferedImage): String =
    File.createTempFile("camera", ".png").apply { deleteOnExit() }.also { ImageIO.write(image, "png", it) }.path
        .also { System.setProperty(Fotoapparat.IMAGES_PROPERTY, it) }
