/*
 * Turns a colon-separated required-action string into a RequiredAction that holds an Action and a
 * retry flag, and maps the local Action set onto the journey library's Action type. parse reads
 * the action from the first token and sets the retry flag from the second. equals and hashCode
 * compare by value, so two results with the same action and retry flag are interchangeable as set
 * members or map keys.
 */
package com.wellenix.mjcs.customerJourney

@Deprecated("Use com.renvovo.idscan.bento.enterprice.journey.Action")
class RequiredAction(var action: Action = Action.Unknown, var isRetry: Boolean = false) {

    @Deprecated("Use com.renvovo.idscan.bento.enterprice.journey.Action")
    sealed class Action {

        object Unknown : Action()
        object Info : Action()
        object JourneyDefinition : Action()
        object None : Action()
        object FrontSide : Action()
        object BackSide : Action()
        object Selfie : Action()
        object Liveness : Action()
        object AddressDocument: Action()
        object NfcScan : Action()
        object PassiveLiveness : Action()

        /**
         * Only the argument decides the result and the receiver is ignored, so
         * Action.None.toAction(Selfie) returns the library Selfie. The when has no else and so
         * must cover every sealed subclass: adding a subclass will not compile until it is mapped
         * here. Unknown, Info and JourneyDefinition all become Unknown, so the mapping cannot be
         * reversed for those three.
         */
        fun toAction(action: Action): com.renvovo.idscan.bento.enterprice.journey.Action {
            return when (action) {
                Unknown, Info, JourneyDefinition -> com.renvovo.idscan.bento.enterprice.journey.Action.Unknown
                Liveness -> com.renvovo.idscan.bento.enterprice.journey.Action.Liveness
                AddressDocument -> com.renvovo.idscan.bento.enterprice.journey.Action.AddressDocument
                BackSide -> com.renvovo.idscan.bento.enterprice.journey.Action.BackSide
                FrontSide -> com.renvovo.idscan.bento.enterprice.journey.Action.FrontSide
                NfcScan -> com.renvovo.idscan.bento.enterprice.journey.Action.NfcScan
                None -> com.renvovo.idscan.bento.enterprice.journey.Action.None
                PassiveLiveness -> com.renvovo.idscan.bento.enterprice.journey.Action.PassiveLiveness
                Selfie -> com.renvovo.idscan.bento.enterprice.journey.Action.Selfie
            }
        }
    }

    /**
     * Equality covers only action and isRetry, matching hashCode below. A non-RequiredAction or
     * null argument returns false.
     */
    override fun equals(other: Any?): Boolean {
        return other is RequiredAction && other.action == action && other.isRetry == isRetry
    }

    override fun hashCode(): Int {
        var result = action.hashCode()
        // Uses the usual 31-multiplier combination over the same two fields that equals compares,
        // so FrontSide with and without retry hash differently.
        result = 31 * result + isRetry.hashCode()
        return result
    }

    companion object {
        /**
         * Tokens are matched by exact, case-sensitive equality, so "selfie" or " SELFIE" parse to
         * Unknown. The underscore in PASSIVE_LIVENESS is part of the token, because only ':'
         * splits the input.
         */
        private const val LIVENESS = "LIVENESS"
        private const val SELFIE = "SELFIE"
        private const val BACKSIDE = "BACKSIDE"
        private const val FRONTSIDE = "FRONTSIDE"
        private const val NFCSCAN = "NFC"
        private const val NONE = "NONE"
        private const val SECOND_SCAN = "SECONDSCAN"
        private const val THIRD_SCAN = "THIRDSCAN"
        private const val ADDRESS_DOCUMENT = "ADDRESSDOCUMENT"
        private const val PASSIVE_LIVENESS = "PASSIVE_LIVENESS"
        /**
         * Never throws and never returns null: unrecognised input gives Unknown with isRetry
         * false. Info and JourneyDefinition are never produced here.
         */
        fun parse(requiredAction: String): RequiredAction {
            val resultAction = RequiredAction()
            // Trailing empty tokens are dropped, so "FRONTSIDE:" yields one part and is not a
            // retry. An empty input leaves no parts, which maps to Unknown.
            val parts = requiredAction.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

            // Only the first token picks the action. For example "SELFIE:SECONDSCAN" gives parts
            // ["SELFIE", "SECONDSCAN"], which yields Selfie.
            when (parts.firstOrNull()) {
                LIVENESS -> resultAction.action = Action.Liveness
                SELFIE -> resultAction.action = Action.Selfie
                BACKSIDE -> resultAction.action = Action.BackSide
                FRONTSIDE -> resultAction.action = Action.FrontSide
                NFCSCAN -> resultAction.action = Action.NfcScan
                NONE -> resultAction.action = Action.None
                ADDRESS_DOCUMENT -> resultAction.action = Action.AddressDocument
                PASSIVE_LIVENESS -> resultAction.action = Action.PassiveLiveness
                else -> resultAction.action = Action.Unknown
            }

            // A second or third scan of the same action counts as a retry
            resultAction.isRetry = parts.size == 2 && (parts[1] == SECOND_SCAN || parts[1] == THIRD_SCAN)

            // Retry needs exactly two parts. "BACKSIDE:THIRDSCAN:X" gives BackSide with isRetry
            // false, and so does "LIVENESS:FIRSTSCAN", because its second token is neither marker.
            return resultAction
        }
    }
}
