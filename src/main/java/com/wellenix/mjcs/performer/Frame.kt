/*
 * Pairs one video frame's raw bytes with its scanner type.
 */
package com.wellenix.mjcs.performer

import com.wellenix.mjcs.util.ScannerType

data class Frame(val scannerType: ScannerType.Type, val frame: ByteArray)
