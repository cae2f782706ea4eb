/*
 * Displays document quality errors one at a time through callbacks supplied by the caller, keeping
 * each on screen for a set window before moving to the next queued error.
 * handleDocumentQualityErrors adds the error to a shared set and then, on the main dispatcher,
 * shows it, waits, and keeps waiting while recent repeat reports remain. After that it drops one
 * queued entry and either shows the next one or hides the error. Each call that shows an error
 * also starts a background timer that later calls focusOnError. destroy clears all shared state
 * and installs fresh jobs so that later calls can run again.
 */
package com.wellenix.mjcs.util

import com.wellenix.mjcs.SmartCaptureError
import com.wellenix.mjcs.SmartCaptureError.SmartCaptureErrorState
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

object QualityCheckErrorHandler {
    const val DEFAULT_ERROR_DISPLAY_DURATION = 1500L
    const val SHORT_ANIMATION_DELAY = 6000L
    const val LONG_ANIMATION_DELAY = 1400L
    const val ANIMATION_WAIT_PERIOD = 7500L

    /**
     * The error now on screen; a call with this same state returns without showing it again.
     */
    internal var currentErrorState: SmartCaptureErrorState? = null
    internal val documentQualityCheckErrors = hashSetOf<SmartCaptureErrorState>()
    /**
     * Repeat reports of error keys, only read, pruned and cleared here; any entry for the shown
     * key inside the current window extends the display.
     */
    internal val currentDocumentQualityErrors: MutableList<ErrorTime> = mutableListOf()

    /**
     * Cancelling a context cancels its job, so destroy must replace both jobs before anything can
     * launch again.
     */
    private var job: CompletableJob = Job()
    private var backgroundJob: CompletableJob = Job()
    private var mainScope: CoroutineContext = Dispatchers.Main + job
    private var backgroundScope: CoroutineContext = Dispatchers.Default + backgroundJob

    /**
     * Calls focusOnError after 6000 ms if more than one error is queued at that moment, otherwise
     * after 6000 + 1400 = 7400 ms.
     */
    private fun observeErrors(focusOnError: () -> Unit) {
        CoroutineScope(backgroundScope).launch {
            delay(SHORT_ANIMATION_DELAY)
            when {
                documentQualityCheckErrors.size > 1 -> {
                    focusOnError()
                }
                else -> {
                    delay(LONG_ANIMATION_DELAY)
                    focusOnError()
                }
            }
        }
    }

    internal fun handleDocumentQualityErrors(
        error: String,
        delay: Long,
        showError: (SmartCaptureErrorState) -> Unit,
        hideError: () -> Unit,
        focusOnError: () -> Unit
    ) {
        val errorState = SmartCaptureError.getError(error)
        documentQualityCheckErrors.add(errorState)
        documentQualityCheckErrors.sortedBy { it.priority }

        // All callbacks run on Dispatchers.Main.
        CoroutineScope(mainScope).launch {

            if (currentErrorState == errorState) {
                return@launch
            }
            observeErrors(focusOnError)

            showError(errorState)
            currentErrorState = errorState

            var startTime = System.currentTimeMillis()
            delay(delay)

            // the same error was reported again while it was shown, so keep it on screen for another window
            while (currentDocumentQualityErrors.any { it.errorKey == error && it.time < startTime + delay }) {
                // Example: with delay 1500 and a start at t=0, a report at t=1200 is cleared and a
                // new window starts at about t=1500.
                currentDocumentQualityErrors.removeAll { it.errorKey == error }
                startTime = System.currentTimeMillis()
                delay(delay)
            }

            if (documentQualityCheckErrors.isNotEmpty()) {
                // Removes the set's first element in iteration order, which need not be the error
                // that was just shown.
                documentQualityCheckErrors.remove(documentQualityCheckErrors.elementAt(0))
            }

            currentDocumentQualityErrors.clear()

            // The first queued error takes over the screen; with none queued the error hides.
            currentErrorState = documentQualityCheckErrors.firstOrNull()
            when (documentQualityCheckErrors.isEmpty()) {
                true -> {
                    hideError()
                }
                else -> {
                    showError(documentQualityCheckErrors.elementAt(0))
                }
            }

        }
    }

    fun destroy() {
        documentQualityCheckErrors.clear()
        currentDocumentQualityErrors.clear()
        currentErrorState = null

        // Cancels any pending display and focus coroutines, so their callbacks no longer fire.
        mainScope.cancel()
        backgroundScope.cancel()
        job = Job()
        backgroundJob = Job()
        mainScope = Dispatchers.Main + job
        backgroundScope = Dispatchers.Default + backgroundJob
    }

    /**
     * One report of an error key, with its time in milliseconds compared against the current
     * display window.
     */
    data class ErrorTime(val time: Long, val errorKey: String)

}
