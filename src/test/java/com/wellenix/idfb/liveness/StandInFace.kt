package com.wellenix.idfb.liveness

import com.wellenix.idfb.liveness.models.Action
import io.fotoapparat.Fotoapparat
import io.fotoapparat.cameraSees
import java.awt.Color
import java.awt.image.BufferedImage

/**
 * Each pose is drawn once. The value cameraSees returned for it is kept and set again as the image
 * property on reuse.
 */
private val faces = mutableMapOf<Pair<Int, Int>, String>()

/**
 * Test helper: points the stand-in camera at a bright face on a dark background, turned [x] steps
 * to the right and [y] steps down in the frame that the engine sees. The camera's landscape frames
 * reach the engine turned a quarter clockwise, so the face is [x] steps higher and [y] steps
 * further right in the camera's picture. A step is 9 degrees for the engine's model (45 at the
 * frame's edge): one is still straight, two are a tilt.
 */
fun cameraSeesFace(x: Int, y: Int) {
    faces[x to y]?.let { System.setProperty(Fotoapparat.IMAGES_PROPERTY, it) } ?: run {
        val image = BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color(40, 40, 40)
            fillRect(0, 0, 320, 240)
            color = Color(230, 200, 180)
            // The 44 px face is centred at (160, 120) and moves 32 px right per y step and 24 px
            // up per x step. For x = 2 the centre is at y = 72.
            fillOval(160 + 32 * y - 22, 120 - 24 * x - 22, 44, 44)
        }
        faces[x to y] = cameraSees(image)
    }
}

/** The steps of a face performing [action] as the user is asked it: the mirror swaps left and right. */
fun stepsOf(action: Action): Pair<Int, Int> = when (Action.getFlipped(action.value)) {
    // The user's left is the engine's right, so the pose follows the flipped action.
    Action.TiltLeft -> -2 to 0
    Action.TiltRight -> 2 to 0
    Action.TiltUp -> 0 to -2
    Action.TiltDown -> 0 to 2
    else -> 0 to 0
}
