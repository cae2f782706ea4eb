package com.wellenix.ides.util

import com.wellenix.ides.data.StringPair

/**
 * Tools for java String entry based data model.
 */
internal class StringPairTools {
    /**
     * Entries are written in the map's iteration order, which HashMap does not define.
     */
    companion object {
        /**
         * Flatten String map to data model.
         *
         * @param map Java map
         * @return [StringPair] array
         */
        @JvmStatic
        fun getMapEntries(map: java.util.HashMap<String, String>?): Array<StringPair> {
            val pairs =
                if (map == null || map.isEmpty()) {
                    // Both null and empty input produce an empty array instead of null.
                    arrayOf<StringPair>()
                } else {
                    val entrySet = map.entries
                    // The array is sized from map.size and filled in order; requireNoNulls would
                    // throw if the map changed size during iteration.
                    val pairs = arrayOfNulls<StringPair>(map.size)
                    var i = 0
                    for (entry in entrySet) {
                        pairs[i] = StringPair(entry.key, entry.value)
                        i++
                    }
                    // Converts Array<StringPair?> to Array<StringPair>; every slot has been filled
                    // by this point.
                    pairs.requireNoNulls()
                }
            return pairs
        }
    }
}
