package com.wellenix.mjcs.scanner

/**
 * Why a scanner or liveness screen ended without a result.
 */
data class ScannerError(val code: Int, val message: String)
