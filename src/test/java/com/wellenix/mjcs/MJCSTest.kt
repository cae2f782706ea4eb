/*
 * Robolectric tests of MJCS.init and of the installs done by ProfileManager. The first test checks
 * that init installs only the "default" profile, at version "1", and sets up the engine. It then
 * shows that swapping in a profile with a raised blur threshold turns the blur check on a
 * synthetic card from Good to Bad, and that a second init brings Good back. The second test walks
 * through install decisions and the code at the start of each refusal message. profileArchive
 * writes a zip holding a single res/descriptor.json, and card draws the synthetic document.
 */
package com.wellenix.mjcs

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Environment
import org.robolectric.RuntimeEnvironment
import com.google.gson.Gson
import com.wellenix.ides.IDES
import com.wellenix.ides.ImageQualityCheckState
import com.wellenix.ides.profile.ProfileManager
import com.wellenix.ides.service.DocumentProcessingService
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class MJCSTest {

    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
    }

    @Test
    fun initInstallsTheDefaultProfileAndInitialisesTheEngine() {
        MJCS.init(context)

        assertEquals(listOf("default"), ProfileManager.listTags())
        assertEquals("1", ProfileManager.getProfile("default")!!.version)
        assertTrue(File(ProfileManager.getProfilesRoot(), "default/res/descriptor.json").exists())
        assertTrue(IDES.VERSION().isNotEmpty())
        assertEquals(DocumentProcessingService.processDocumentImage(card(), DocumentProcessingService.Metadata()).blur(),
            ImageQualityCheckState.Good)

        // A profile whose settings raise the blur threshold, then a second init, which replaces it
        MJCS.swapProfile(context, ProfileManager.getProfileFromArchive(profileArchive("strict", "1", blurThreshold = "1000"))!!)
        // With IMAGE_QUALITY_BLURNESS_THRESHOLD at 1000, the same card that was Good under the
        // default profile is graded Bad.
        assertEquals(ImageQualityCheckState.Bad,
            DocumentProcessingService.processDocumentImage(card(), DocumentProcessingService.Metadata()).blur())
        // A second init replaces the swapped-in profile, so the card is graded Good again.
        MJCS.init(context)
        assertEquals(ImageQualityCheckState.Good,
            DocumentProcessingService.processDocumentImage(card(), DocumentProcessingService.Metadata()).blur())
    }

    @Test
    fun profileInstallDecisions() {
        MJCS.init(context)
        val tag = "uk"

        assertTrue(ProfileManager.install(profileArchive(tag, "2"), tag))
        assertEquals("2", ProfileManager.getProfile(tag)!!.version)
        // Installing the same version "2" again is still accepted.
        assertTrue(ProfileManager.install(profileArchive(tag, "2"), tag))
        // A higher version replaces the installed profile, including its ruid.
        assertTrue(ProfileManager.install(profileArchive(tag, "10", ruid = "updated"), tag))
        assertEquals("updated", ProfileManager.getProfile(tag)!!.ruid)

        // "9" is refused after "10", so versions must rank as numbers. Compared as strings, "9"
        // would sort after "10".
        assertRefused("50053") { ProfileManager.install(profileArchive(tag, "9"), tag) }
        assertRefused("50052") { ProfileManager.install(profileArchive(tag, "11", ruid = ""), tag) }
        assertRefused("50054") { ProfileManager.install(profileArchive(tag, ""), tag) }
        assertRefused("50055") { ProfileManager.install(File(context.cacheDir, "absent.zip"), tag) }
        assertRefused("50050") { ProfileManager.install(profileArchive(tag, "12"), "Default") }
        // None of the refused installs changed the profile that was already installed.
        assertEquals("10", ProfileManager.getProfile(tag)!!.version)
    }

    /**
     * Passes only when install throws IllegalArgumentException with a message beginning with code;
     * the message is also used as the assertion text. Any other exception escapes and fails the
     * test, and a normal return fails with an AssertionError.
     */
    private fun assertRefused(code: String, install: () -> Unit) {
        try {
            install()
        } catch (e: IllegalArgumentException) {
            assertTrue(e.message!!, e.message!!.startsWith(code))
            return
        }
        throw AssertionError("install was not refused with $code")
    }

    private fun profileArchive(name: String, version: String, ruid: String = "ruid-$name", blurThreshold: String? = null): File {
        // The settings map gets the threshold only when one is given; otherwise it is an empty
        // object in the descriptor.
        val settings = blurThreshold?.let { mapOf("IMAGE_QUALITY_BLURNESS_THRESHOLD" to it) } ?: emptyMap()
        val descriptor = Gson().toJson(mapOf("ruid" to ruid, "version" to version, "settings" to settings))
        // The file name is built from name, version and ruid, for example "uk-2-ruid-uk.zip", so
        // each variant gets its own file in the cache directory, and a repeated call rewrites the
        // same one.
        val archive = File(context.cacheDir, "$name-$version-$ruid.zip")
        ZipOutputStream(FileOutputStream(archive)).use {
            it.putNextEntry(ZipEntry("res/descriptor.json"))
            it.write(descriptor.toByteArray())
            it.closeEntry()
        }
        return archive
    }

    /**
     * The !! fails the test if the document has no "BlurCheck" entry.
     */
    private fun com.wellenix.ides.Document.blur() = imageQualityChecks["BlurCheck"]!!.state

    /** A light card with dark lines of text on a dark background. */
    private fun card(): Bitmap {
        val width = 640
        val height = 480
        // Index i maps to x = i % 640 and y = i / 640, so i = 1000 gives (360, 1). The card covers
        // x 80..559 and y 90..392. Rows with y % 20 < 4, such as y = 100..103, are dark text
        // between x 110 and 520.
        val pixels = IntArray(width * height) { i ->
            val x = i % width
            val y = i / width
            val onCard = x in 80..559 && y in 90..392
            when {
                onCard && y % 20 < 4 && x in 110..520 -> Color.rgb(30, 30, 30)
                onCard -> Color.rgb(210, 210, 200)
                else -> Color.rgb(40, 40, 40)
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
    }
}
