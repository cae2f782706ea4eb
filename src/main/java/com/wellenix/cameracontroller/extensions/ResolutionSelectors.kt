/*
 * Returns the element whose selector value lies nearest the reference value's, or null when the
 * iterable is empty.
 */
package com.wellenix.cameracontroller.extensions

import kotlin.math.abs

internal inline fun <T> Iterable<T>.nearestBy(ofValue: T, selector: (T) -> Int): T? {
    val iterator = iterator()
    if (!iterator.hasNext()) return null
    val of = selector(ofValue)
    var nearest = iterator.next()
    var minDistance = abs(selector(nearest) - of)
    while (iterator.hasNext()) {
        val e = iterator.next()
        val distance = abs(selector(e) - of)
        // Ties keep the first element: against 10, the values 8 then 12 both differ by 2, so 8
        // wins.
        if (distance < minDistance) {
            nearest = e
            minDistance = distance
        }
    }
    return nearest
}
