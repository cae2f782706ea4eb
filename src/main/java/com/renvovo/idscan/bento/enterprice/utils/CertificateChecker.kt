package com.renvovo.idscan.bento.enterprice.utils

import com.renvovo.idscan.bento.enterprice.data.Certificate

object CertificateChecker {

    private const val SHA256_PREFIX = "sha256/"
    private const val SHA1_PREFIX = "sha1/"

    /**
     * Appends the hash prefix that a pin needs to each certificate given as a bare base64 hash, so
     * "AbC=" is pinned as "sha256/AbC="; certificates already prefixed stay as they are.
     */
    fun certificateAppender(certificates: MutableList<Certificate>): List<Certificate> {
        // Edits the given list in place and returns that same list, so every holder sees the
        // prefixed pins.
        certificates.indices.forEach { index ->
            val certificate = certificates[index]
            // A sha1/ pin is kept as it is, never changed to sha256/.
            if (!certificate.sha.startsWith(SHA256_PREFIX) && !certificate.sha.startsWith(SHA1_PREFIX)) {
                certificates[index] = certificate.copy(sha = "$SHA256_PREFIX${certificate.sha}")
            }
        }
        return certificates
    }
}
