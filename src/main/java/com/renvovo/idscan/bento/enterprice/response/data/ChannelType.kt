/*
 * Maps the integer channel codes 1 to 3 to constants; from throws NoSuchElementException for any
 * other code.
 */
package com.renvovo.idscan.bento.enterprice.response.data

enum class ChannelType(val type: Int) {
    CAPTURE_STUDIO(1),
    WEB(2),
    MOBILE(3);

    companion object {
        @JvmStatic
        fun from(findValue: Int): ChannelType = ChannelType.values().first { it.type == findValue }
    }
}
