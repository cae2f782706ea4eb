/*
 * Stand-in for the camera library io.fotoapparat, which no registry serves: the logger that the
 * camera tells what it does.
 */
package io.fotoapparat.log

interface Logger {
    fun log(message: String)
}
