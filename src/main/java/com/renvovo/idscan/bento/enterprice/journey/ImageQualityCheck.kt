/*
 * Holds the results of four image quality checks, each a nullable status. It also carries the
 * string keys under which those results and a scan reason are stored, and a parser that turns a
 * result string into a status.
 */
package com.renvovo.idscan.bento.enterprice.journey

data class ImageQualityCheck(
    val glareQualityCheck: ImageQualityCheckStatus?,
    val blurQualityCheck: ImageQualityCheckStatus?,
    val lowResQualityCheck: ImageQualityCheckStatus?,
    val documentBoundaryQualityCheck: ImageQualityCheckStatus?
) {
    companion object {
        //Result keys for the image quality checks
        const val GLARE_KEY = "QualityChecks.GlareCheck"
        const val BLUR_KEY = "QualityChecks.BlurCheck"
        const val LOW_RES_KEY = "QualityChecks.LowResolutionCheck"
        const val DOCUMENT_BOUNDARY_KEY = "QualityChecks.FullDocumentInViewCheck"
        const val TRIPLE_SCAN_RESULT_KEY =
            "TripleScanReason"
    }

    enum class ImageQualityCheckStatus(val value: String) {
        GOOD("Good"),
        BAD("Bad"),
        UNKNOWN("Unknown");

        companion object {
            /**
             * Matching is exact and case sensitive: "Good" gives GOOD, while "good", "" or null
             * give UNKNOWN. It never returns null, so a missing result becomes UNKNOWN rather than
             * a null field.
             */
            fun getEnumByString(string: String?): ImageQualityCheckStatus {
                return when (string) {
                    "Good" -> GOOD
                    "Bad" -> BAD
                    else -> UNKNOWN
                }
            }
        }

    }
}
