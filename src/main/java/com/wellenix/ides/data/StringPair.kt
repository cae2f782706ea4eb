package com.wellenix.ides.data

/**
 * A key and value handed to and from the native library, which reads the fields directly.
 */
class StringPair(@JvmField val key: String, @JvmField val value: String)
