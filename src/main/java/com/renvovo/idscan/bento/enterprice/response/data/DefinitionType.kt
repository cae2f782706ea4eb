/*
 * Maps the integer step-type codes 1 to 8 to constants.
 */
package com.renvovo.idscan.bento.enterprice.response.data

enum class DefinitionType(val type: Int) {
    FRONT_SIDE(1),
    BACK_SIDE(2),
    SELFIE(3),
    ADDRESS_DOCUMENT(4),
    CHIP_PHOTO_FACE_MATCH(5),
    LIVENESS(6),
    NFC(7),
    PASSIVE_LIVENESS(8);

    companion object {
        /**
         * Searches values() in order; an unknown code such as 9 throws NoSuchElementException
         * rather than returning null.
         */
        @JvmStatic
        fun from(findValue: Int): DefinitionType = DefinitionType.values().first { it.type == findValue }
    }
}
