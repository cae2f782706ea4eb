/*
 * Coarse connection categories, reported as the MJCS_METADATA_CONNECTIVITY value.
 */
package com.renvovo.idscan.bento.enterprice.metadata

enum class NetworkType {
    NONE,
    WIFI,
    _2G,
    _3G,
    _4G,
    _5G
}
