/*
 * Checks that the offline liveness fragment survives an activity recreation as the same instance,
 * and so keeps the listener passed to its constructor. Before creating the fragment, the test
 * grants the camera permission, reports external storage as mounted and initializes MJCS.
 */
package com.wellenix.mjcs.liveness

import android.Manifest
import android.graphics.Bitmap
import android.os.Environment
import androidx.fragment.app.FragmentActivity
import com.wellenix.idfb.liveness.models.ActionResultState
import com.wellenix.idfb.liveness.models.AggregatedResult
import com.wellenix.mjcs.MJCS
import com.wellenix.mjcs.scanner.ScannerError
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/** The offline liveness screen, which a host shows with its own listener. */
@RunWith(RobolectricTestRunner::class)
class OfflineLivenessFragmentTest {

    @Test
    fun theScreenKeepsItsListenerWhenTheActivityIsRecreated() {
        val context = RuntimeEnvironment.getApplication()
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        MJCS.init(context)
        // Every listener method does nothing; the test only checks which fragment instance
        // remains.
        val fragment = OfflineLivenessFragment(object : OfflineLivenessFragment.LivenessListener {
            override fun onNewImage(bitmap: Bitmap) {}
            override fun onActionEventAudit(audit: ActionResultState) {}
            override fun onAggregatedResult(result: AggregatedResult) {}
            override fun onError(livenessError: ScannerError) {}
        })
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        host.get().supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()

        // recreate() destroys and rebuilds the activity; assertSame then requires the very same
        // fragment object rather than a new one built by the fragment manager.
        host.recreate()

        assertSame(fragment, host.get().supportFragmentManager.findFragmentById(android.R.id.content))
        // Tears the recreated host down at the end of the test.
        host.pause().stop().destroy()
    }
}
