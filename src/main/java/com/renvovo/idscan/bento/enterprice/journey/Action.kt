/*
 * Defines a sealed set of singleton actions, one per journey step, each holding mutable state: a
 * retry flag, a writable label and an attempt count. Because every subtype is a Kotlin object,
 * that state is global and shared by every reference, so a value written by one caller is seen by
 * all later readers until it is overwritten. Each object keeps its label in a private backing
 * field that starts at its own name. Only FrontSide has reset(), which restores all three values;
 * the other objects keep whatever was last written.
 */
package com.renvovo.idscan.bento.enterprice.journey

import com.renvovo.idscan.bento.enterprice.journey.RequiredActionAttempted.REQUIRED_ACTION_FIRST_ATTEMPT
import com.wellenix.bento.annotation.Internal

sealed class Action {

    /**
     * Indicates if an action is a retry or not.
     */
    var isRetry: Boolean = false
    /**
     * Every object below overrides this with its own private backing field, so they never report
     * the "Unknown" default stored here.
     */
    open var rawAction: String = "Unknown"

    /**
     * Starts at the first attempt; nothing in this class advances it, so callers must set the
     * later values themselves.
     */
    var attempt: RequiredActionAttempted = REQUIRED_ACTION_FIRST_ATTEMPT

    object General : Action() {

        /**
         * The label can be overwritten through the setter, so checks against the initial string
         * stop matching after a write.
         */
        private var rawActionValue: String = "GENERAL"
        override var rawAction: String
            get() = rawActionValue
            set(value) { rawActionValue = value }
    }

    object Unknown : Action() {

        private var rawActionValue: String = "UNKNOWN"
        override var rawAction: String
            get() = rawActionValue
            set(value) { rawActionValue = value }
    }

    object None : Action() {

        private var rawActionValue: String = "NONE"
        override var rawAction: String
            get() = rawActionValue
            set(value) { rawActionValue = value }
    }

    object FrontSide : Action() {

        private var rawActionValue: String = "FRONTSIDE"
        override var rawAction: String
            get() = rawActionValue
            set(value) { rawActionValue = value }

        /**
         * Returns the singleton itself, typed as Action, so a caller can restore FrontSide and use
         * it in one expression.
         */
        @Internal
        fun reset(): Action {
            isRetry = false
            // Goes through the overriding setter, so it restores rawActionValue, not the base
            // field.
            rawAction = "FRONTSIDE"
            this.attempt = REQUIRED_ACTION_FIRST_ATTEMPT
            return this
        }
    }

    object BackSide : Action() {

        private var rawActionValue: String = "BACKSIDE"
        override var rawAction: String
            get() = rawActionValue
            set(value) { rawActionValue = value }
    }

    object Selfie : Action() {

        private var rawActionValue: String = "SELFIE"
        override var rawAction: String
            get() = rawActionValue
            set(value) { rawActionValue = value }
    }

    object Liveness : Action() {

        private var rawActionValue: String = "LIVENESS"
        override var rawAction: String
            get() = rawActionValue
            set(value) { rawActionValue = value }
    }

    object AddressDocument : Action() {

        private var rawActionValue: String = "ADDRESSDOCUMENT"
        override var rawAction: String
            get() = rawActionValue
            set(value) { rawActionValue = value }
    }

    object NfcScan : Action() {

        /**
         * The label is "NFC", not a form of the object's name.
         */
        private var rawActionValue: String = "NFC"
        override var rawAction: String
            get() = rawActionValue
            set(value) { rawActionValue = value }
    }

    object PassiveLiveness : Action() {

        private var rawActionValue: String = "PASSIVE_LIVENESS"
        override var rawAction: String
            get() = rawActionValue
            set(value) { rawActionValue = value }
    }
}
