/*
 * Defines the serializable record of a metronome session: a Notes container with a fileType tag, a
 * version and an ordered list of Bar entries. Each Bar stores its place in the set, tune and part
 * hierarchy, its tempo and time signature, its beat and subdivision frame positions, and its
 * playback settings. A Bar reports its start frame and deep-copies itself through a CBOR encode
 * and decode round trip.
 */
package uk.co.welvavel.pm_android

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.cbor.Cbor
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.encodeToByteArray

/**
 * Holds no state of its own; it only scopes the nested Notes and Bar types.
 */
class SessionNotes {

    /**
     * Every property has a default, so kotlinx.serialization can decode a Notes even when some
     * fields are absent.
     */
    @Serializable
    data class Notes(
        var fileType: String = "MetronomeSessionNotes",
        var version: Int = 0,
        var bars: ArrayList<Bar> = ArrayList<Bar>()
    )

    @Serializable
    data class Bar(
        var setName: String = "",
        var tuneName: String = "",
        var partName: String = "",
        var setRepeatIndex: Int = 0,
        var tuneIndex: Int = 0,
        var tuneRepeatIndex: Int = 0,
        var partIndex: Int = 0,
        var partRepeatIndex: Int = 0,
        var barIndex: Int = 0,
        var bpm: Double = 0.0,
        var timeSignatureNumerator: Int = 0,
        var timeSignatureDenominator: Int = 0,
        var numBeats: Int = 0,
        var numSubdivisions: Int = 0,
        var beatFrames: ArrayList<Double> = ArrayList(),
        var subdivisionFrames: ArrayList<Double> = ArrayList(),
        var numFrames: Double = 0.0,
        var infiniteRepeat: Boolean = false,
        var rhythm: String = "",
        var accents: ArrayList<Boolean> = ArrayList(),
        var volumes: ArrayList<Double> = ArrayList(),
        var swing: Double = 0.0,
        var tuneType: String = "",
        var bpmFactor: Double = 0.0,
        var soundSetId: Int = 0,
        var dotCutFactor: Double = 0.0
    ) {

        /**
         * The start frame is the first beat's frame, so beatFrames [480.0, 960.0] gives 480.0, and
         * a bar with no beats reports 0.0.
         */
        fun barStartFrame(): Double {
            return if (beatFrames.size > 0) {
                beatFrames[0]
            } else {
                0.0
            }
        }

        // return a deep copy of the instance
        @ExperimentalSerializationApi
        fun deepCopy() = Cbor.decodeFromByteArray<Bar>(Cbor.encodeToByteArray(this))
    }

}
