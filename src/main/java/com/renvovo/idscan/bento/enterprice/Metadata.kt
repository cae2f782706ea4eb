/*
 * Holds one name/value metadata entry tied to a journey Action and tagged Simple or Complex.
 * MetaDataAdapter reads and writes the same four JSON keys.
 */
package com.renvovo.idscan.bento.enterprice

import com.renvovo.idscan.bento.enterprice.journey.Action
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class Metadata(@Expose
                    @SerializedName("Name") var name: String,
                    @Expose
                    @SerializedName("Value") var value: String,
                    @Expose
                    @SerializedName("Step") var step: Action,
                    @Expose
                    @SerializedName("Type") var type: Type
) {

    enum class Type(val value: String) {
        SIMPLE("Simple"),
        COMPLEX("Complex");

        companion object {
            /**
             * The match is case-sensitive: "Complex" gives COMPLEX, while null, "complex" or any
             * other text gives SIMPLE.
             */
            fun getEnumByString(result: String?): Type {
                return if (result == COMPLEX.value) COMPLEX
                else SIMPLE
            }
        }
    }
}
