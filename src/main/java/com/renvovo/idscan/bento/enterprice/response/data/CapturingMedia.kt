/*
 * Maps the integer capturing-media codes 1 to 4 to constants; from throws NoSuchElementException
 * for any other code.
 */
package com.renvovo.idscan.bento.enterprice.response.data

enum class CapturingMedia(val type: Int) {
    Scanner(1),
    FileUpload(2),
    WebCamera(3),
    Camera(4);

    companion object {
        @JvmStatic
        fun from(findValue: Int): CapturingMedia = CapturingMedia.values().first { it.type == findValue }
    }

}
