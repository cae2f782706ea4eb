package com.wellenix.idfb.liveness.models

/**
 * The actions of a liveness test; value is the engine's number for it.
 */
enum class Action(val value: Int) {
    /**
     * Values must stay unique, because lookup by value returns the first constant that matches.
     */
    NoAction(0), TiltStraight(1), TiltUp(2), TiltDown(3), TiltLeft(4), TiltRight(5), Frown(6), Smile(7);

    companion object {
        /**
         * Any value without a constant maps to NoAction.
         */
        operator fun get(value: Int): Action = values().firstOrNull { it.value == value } ?: NoAction

        /**
         * The action as the user sees it in the mirrored front camera: left and right swap.
         */
        fun getFlipped(value: Int): Action = when (val action = get(value)) {
            // Only the horizontal tilts swap. Up, down, frown and smile mean the same in a mirror.
            TiltLeft -> TiltRight
            TiltRight -> TiltLeft
            else -> action
        }
    }
}
