/*
 * Runs suspend blocks on either a main or a default dispatcher and records each returned job so
 * that all of them can be cancelled together. Every launch first drops jobs that are no longer
 * active, so the list holds only running jobs plus the new one. The async helper runs a plain
 * function on the default dispatcher and suspends the caller until it returns.
 */
package com.wellenix.idfb.liveness.tools

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

open class CoroutineManager(
    private val main: CoroutineDispatcher = Dispatchers.Main,
    private val default: CoroutineDispatcher = Dispatchers.Default
) {

    private val coroutines: MutableList<Job> = mutableListOf()

    /**
     * Launches the block on the main dispatcher and keeps track of its job
     */
    internal fun launchMain(block: suspend CoroutineScope.() -> Unit): Job =
        execute(main, block).also {
            coroutines.add(it)
        }


    /**
     * Launches the block on the default dispatcher and keeps track of its job
     */
    internal fun launchDefault(block: suspend CoroutineScope.() -> Unit): Job =
        execute(default, block).also {
            coroutines.add(it)
        }

    internal suspend fun <T> async(function: () -> T): T = withContext(
        default
    ) {
        function()
    }

    internal fun killAllJobs() {
        coroutines.forEach(Job::cancel)
    }

    // region Private methods

    private fun execute(
        dispatcher: CoroutineDispatcher,
        block: suspend CoroutineScope.() -> Unit
    ): Job {
        pruneJobs()
        // Each launch gets its own new scope, so cancelling one job leaves the others running;
        // only killAllJobs cancels them as a group.
        return CoroutineScope(dispatcher).launch {
            block()
        }
    }

    private fun pruneJobs() {
        // Keeps only active jobs, so finished or cancelled ones do not pile up in the list across
        // launches.
        coroutines.filter(Job::isActive)
            .let {
                coroutines.clear()
                coroutines.addAll(it)
            }
    }
    // endregion
}
