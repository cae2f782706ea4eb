/*
 * Runs each frame through one reused IdesTask on a single-thread pool, blocks the caller until it
 * returns, and hands any document to the scanner. The shared task's frame, id and image flag are
 * rewritten before each submit. cancel rotates the id and replaces the pool, and a result reaches
 * the scanner only while the task's id still matches.
 */
package com.wellenix.mjcs.performer

import com.wellenix.bento.annotation.Internal
import com.wellenix.mjcs.MJCS
import com.wellenix.mjcs.util.ScannerType

import java.util.UUID
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

@Internal
internal class SmartCapturePerformer(private val mScanner: PerformerScannerContract.Scanner?) : PerformerScannerContract.Performer {
    /**
     * Replaced by cancel, since a shut-down executor rejects new tasks.
     */
    private var mPool: ExecutorService = Executors.newFixedThreadPool(1)

    private val mPerformTask: IdesTask = IdesTask()
    private var executorId: String = UUID.randomUUID().toString()

    var isIdesCroppingRequired = false
        set(idesCroppingRequired) {
            mPerformTask.isIdesCroppingRequired = idesCroppingRequired
            field = idesCroppingRequired
        }

    init {
        MJCS.logD(TAG, "Construction Completed")
    }

    @Internal
    override fun onFrameReady(frame: Frame, width: Int, height: Int): Boolean  {
        MJCS.logD(TAG, "onFrameReady()")

        mPerformTask.setFrame(frame.frame, width, height)

        mPerformTask.executorId = executorId

        // Proof-of-address frames keep the full frame as the document image, whatever the cropping
        // setting.
        mPerformTask.keepOriginalImage = shouldRetainImage(frame.scannerType)

        try {
            MJCS.logD(TAG, "onFrameReady() -> Retrieve Result")

            // Wait for task to finish
            val result = mPool.submit(mPerformTask).get()

            // A null result, meaning no document or a NEED_MORE retry, yields CONTINUE, as does a
            // result with no scanner or a stale id.
            if (result != null) {
                MJCS.logD(TAG, "onFrameReady() -> Result")

                if (mScanner != null && mPerformTask.executorId == executorId) {
                    mScanner.onPerformingFinished(result)
                    MJCS.logD(TAG, "onFrameReady() -> Result: FINISHED")

                    return FINISHED
                }
            }

            MJCS.logD(TAG, "onFrameReady() -> Result: CONTINUE")
            return CONTINUE
        } catch (ex: InterruptedException) {
            MJCS.logD(TAG, "onFrameReady() -> Exception")

            // Errors are reported and end the frame loop by returning FINISHED.
            mScanner?.onError(ex.localizedMessage)
        } catch (ex: ExecutionException) {
            MJCS.logD(TAG, "onFrameReady() -> Exception")

            mScanner?.onError(ex.localizedMessage)
        }

        return FINISHED
    }

    private fun shouldRetainImage(scannerType: ScannerType.Type): Boolean = when (scannerType) {
        ScannerType.Type.PROOF_OF_ADDRESS -> true
        else -> false
    }

    override fun cancel() {
        // Interrupts a running task; the new id makes its late result count as stale.
        mPool.shutdownNow()
        executorId = UUID.randomUUID().toString()
        mPool = Executors.newFixedThreadPool(1)
    }

    companion object {
        private val TAG = SmartCapturePerformer::class.java.simpleName
        private const val FINISHED = true
        private const val CONTINUE = false
    }
}
