/*
 * Models a metronome session file as nested serializable data. A Session holds Headers and a Set,
 * the Set holds Tunes, each Tune holds Parts, each Part holds Bars, and Tunes and Bars carry
 * BarDetails. Sessions enter through fromJson, which decodes leniently and then runs sanityCheck
 * to turn zero repeats and a zero bpmFactor into 1, and leave through toJson; both log the error
 * and return null when they fail. Tune.recalculateParts reshapes parts using Part.calcNumBars and
 * Part.tidyBars, which treat a bar's repeat as the number of bars it counts for. TuneType and
 * Rhythm map between constants and their own integer codes.
 */
package uk.co.welvavel.pm_android

import android.util.Log
import java.util.Date
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.cbor.Cbor
import kotlinx.serialization.json.Json
import org.json.JSONException
import uk.co.welvavel.common.serialization.SwiftDateSerializer

/**
 * Has no state of its own and serves only to group the nested types.
 */
class MetronomeSession {
    @Serializable
    data class Session(
        var fileType: String = "MetronomeSession",         // "MetronomeSession"
        var version: Int = 1,                              // version 1
        var set: Set = Set(),
        var headers: Headers = Headers()) {

        @ExperimentalSerializationApi
        fun deepCopy(): Session {
            // Encoding to CBOR bytes and decoding them back gives a new object graph, so editing
            // nested lists in the copy does not touch this session.
            return Cbor.decodeFromByteArray(serializer(),
                Cbor.encodeToByteArray(serializer(), this))
        }

        fun toJson(): String? {
            return try {
                // With default Json settings, properties still at their default values are left
                // out of the output. For example, fileType and version 1 are not written.
                Json { ignoreUnknownKeys = true }.encodeToString(this)
            } catch(e: JSONException) {
                Log.e(TAG, "Unable to convert session to JSON. Object cannot be encoded: $e")
                null
            } catch(e: SerializationException){
                Log.e(TAG, "Unable to convert session to JSON. Object cannot be serialized: $e")
                null
            }
        }

        /**
         * Returns the first bar of the first part that has any bars, searching tunes and parts in
         * order. It returns null when no part in the set has a bar.
         */
        fun getFirstBar(): Bar? {
            // forEach is inline, so the return inside let leaves getFirstBar itself, not just the
            // lambda.
            set.tunes.forEach{ tune ->
                for (part in tune.parts) {
                    // skip parts without bars
                    part.bars.firstOrNull()?.let { return it }
                }
            }
            return null
        }

        // A first bar with repeat 0 marks a metronome set. sanityCheck never changes bar
        // repeats, so this marker survives loading. With no bars at all this is false.
        val isAMetronomeSet: Boolean
            get() = getFirstBar()?.repeat == 0

        companion object {
            private const val TAG = "MSS"
            /**
             * Keys that the types do not declare are dropped, and keys that are missing take their
             * defaults. Malformed or unmappable input is logged and becomes null instead of an
             * exception.
             */
            fun fromJson(jsonData: String): Session? {
                return try {
                    val session = Json { ignoreUnknownKeys = true }.decodeFromString<Session>(jsonData)
                    // Callers only ever get the repaired session, because the zero values are
                    // normalised before it is returned.
                    sanityCheck(session)
                    session
                } catch (e: JSONException) {
                    Log.e(TAG, "Unable to parse session. Malformed JSON: $e")
                    null
                } catch (e: SerializationException) {
                    Log.e(TAG, "Unable to parse session. Input cannot be deserialized: $e")
                    null
                }
            }

            // Ensure file is within the file format specification (at least for the main parameters that are checked)
            fun sanityCheck(session: Session) {
                // Only exactly zero is replaced. For example, a set repeat of 0 becomes 1, while 3
                // stays 3.
                if (session.set.repeat == 0)
                    session.set.repeat = 1

                for (tune in session.set.tunes) {
                    if (tune.repeat == 0)
                        tune.repeat = 1
                    // The exact comparison with 0.0 catches the default given to an absent
                    // bpmFactor key, so a missing factor becomes 1.0.
                    if (tune.bpmFactor == 0.0)
                        tune.bpmFactor = 1.0
                    for (part in tune.parts) {
                        if (part.repeat == 0)
                            part.repeat = 1
                    }
                }
            }
        }
    }

    /**
     * fromCppOrdinal matches against the stored integer code, not the enum's declaration ordinal.
     */
    enum class TuneType(private val mDescription: String, private val mCppOrdinal: Int) {
        unknown("Unknown", 0),
        march("MARCH", 1),
        strathspey("STRATHSPEY", 2),
        reel("REEL", 3),
        jig("JIG", 4),
        hornpipe("HORNPIPE", 5),
        air("AIR", 6),
        intro("INTRO", 7);

        fun cppOrdinal(): Int { return mCppOrdinal }
        fun description(): String { return mDescription }

        companion object {
            /**
             * Matches the constant name, which is case-sensitive (for example "march"), not the
             * description ("MARCH"). A name with no match gives null.
             */
            fun safeValueOf(value: String): TuneType? {
                return try {
                    valueOf(value)
                } catch (e: IllegalArgumentException){
                    null
                }
            }

            /**
             * A code with no match, such as 8 or -1, gives null rather than unknown, so callers
             * can tell an unrecognised code from code 0.
             */
            fun fromCppOrdinal(value: Int): TuneType? {
                return when (value) {
                    unknown.cppOrdinal() -> unknown
                    march.cppOrdinal() -> march
                    strathspey.cppOrdinal() -> strathspey
                    reel.cppOrdinal() -> reel
                    jig.cppOrdinal() -> jig
                    hornpipe.cppOrdinal() -> hornpipe
                    air.cppOrdinal() -> air
                    intro.cppOrdinal() -> intro
                    else -> null
                }
            }
        }
    }

    enum class Rhythm(private val mDescription: String, private val mCppOrdinal: Int) {
        unknown("NONE", 0),
        quarterNote("QUARTER NOTE", 1),
        twoEighths("TWO EIGHTHS", 2),
        dotCut("DOT CUT EIGHTHS", 3),
        threeEighths("THREE EIGHTHS", 4),
        quarterEighth("QUARTER-EIGHTH", 5),
        fourSixteenths("FOUR SIXTEENTHS", 6),
        fourEighths("FOUR EIGHTHS", 7),
        dotCutSixteenths("DOT CUT SIXTEENTHS", 8);

        fun cppOrdinal(): Int { return mCppOrdinal }
        fun description(): String { return mDescription }

        /**
         * unknown shares the quarter-note drawable. The when is exhaustive, so adding a constant
         * needs a branch here. Drawable numbers do not follow rhythm order; for example,
         * threeEighths uses note7.
         */
        val icon: Int
            get() = when(this) {
                unknown, quarterNote -> R.drawable.ic_braw_asset_note1
                twoEighths -> R.drawable.ic_braw_asset_note2
                dotCut -> R.drawable.ic_braw_asset_note3
                threeEighths -> R.drawable.ic_braw_asset_note7
                quarterEighth -> R.drawable.ic_braw_asset_note6
                fourSixteenths -> R.drawable.ic_braw_asset_note4
                fourEighths -> R.drawable.ic_braw_asset_note8
                dotCutSixteenths -> R.drawable.ic_braw_asset_note5
            }

        companion object {
            fun safeValueOf(value: String): Rhythm? {
                return try {
                    valueOf(value)
                } catch (e: IllegalArgumentException){
                    null
                }
            }

            /**
             * Codes 0 to 8 map to constants, and any other code gives null.
             */
            fun fromCppOrdinal(value: Int): Rhythm? {
                return when (value) {
                    unknown.cppOrdinal() -> unknown
                    quarterNote.cppOrdinal() -> quarterNote
                    twoEighths.cppOrdinal() -> twoEighths
                    dotCut.cppOrdinal() -> dotCut
                    threeEighths.cppOrdinal() -> threeEighths
                    quarterEighth.cppOrdinal() -> quarterEighth
                    fourSixteenths.cppOrdinal() -> fourSixteenths
                    fourEighths.cppOrdinal() -> fourEighths
                    dotCutSixteenths.cppOrdinal() -> dotCutSixteenths
                    else -> null
                }
            }
        }
    }

    /**
     * lastCloudUpdate is encoded through SwiftDateSerializer and stays null until it is set.
     */
    @Serializable
    data class Headers(
        var cloudId: String = "",
        var isShared: Boolean = false,
        var sharedWith: ArrayList<String> = ArrayList(),
        var sharedWithCache: ArrayList<String> = ArrayList(),
        var ownerEmail: String = "",
        var ownerId: String = "",
        var disallowCopy: Boolean = false,
        @Serializable(with = SwiftDateSerializer::class)
        var lastCloudUpdate: Date? = null,
        var saveId: Int = 0) {

        @ExperimentalSerializationApi
        fun deepCopy(): Headers {
            return Cbor.decodeFromByteArray(serializer(),
                Cbor.encodeToByteArray(serializer(), this))
        }
    }

    /**
     * A decoded repeat of 0 is raised to 1 by sanityCheck. The other numbers are stored as given,
     * with no range check here.
     */
    @Serializable
    data class Set(
        var name: String = "",
        var repeat: Int = 1,
        var masterVolume: Double = 0.0,
        var debugVal: Double = 0.0,
        var dotCutFactor: Double = 0.0,
        var tunes: ArrayList<Tune> = ArrayList()) {
    }

    /**
     * barDetails.bpm is the tempo that recalculateParts copies into every bar of every part.
     */
    @Serializable
    data class Tune(
        var name: String = "",
        var repeat: Int = 1,
        var parts: ArrayList<Part> = ArrayList(),
        var bpmFactor: Double = 0.0,
        var barDetails: BarDetails = BarDetails(),
        var breakDetails: BreakDetails = BreakDetails()) {

        @ExperimentalSerializationApi
        fun deepCopy(): Tune {
            return Cbor.decodeFromByteArray(serializer(),
                Cbor.encodeToByteArray(serializer(), this))
        }

        /**
         * Example with barsPerPartVal 4: a single bar with repeat 2 gets repeat 4; bars with
         * repeats 1,2,1 already count 4 and keep their sizes; five single bars lose the last one.
         * Every part, even one that already has the right count, still goes through tidyBars, the
         * bpm copy and the repeat update.
         */
        fun recalculateParts(barsPerPartVal: Int, repeatPartsVal: Boolean) {
            // check whether each part has the correct number of bars
            for (part in parts) {
                val numBars = part.calcNumBars()
                if (numBars != barsPerPartVal) {
                    if (part.bars.size == 1) {
                        // easy if only one bar in part
                        part.bars[0].repeat = barsPerPartVal
                    } else {
                        // part has wrong number of bars
                        if (part.bars.size > barsPerPartVal) {
                            // Bars are trimmed from the end, so the earliest bars are the ones
                            // kept.
                            while (part.bars.size > barsPerPartVal)
                                part.bars.removeAt(part.bars.size - 1)
                        } else {
                            // Padding bars are plain, non-custom bars with default details.
                            while (part.bars.size < barsPerPartVal) {
                                val bar = Bar()
                                bar.isCustom = false
                                bar.repeat = 1
                                part.bars.add(bar)
                            }
                        }
                        // ensure all repeats are 1
                        for (index in part.bars.indices)
                            // After resizing, the list length equals the wanted count, so each
                            // repeat is set to 1. For example, repeats 2,2 with a target of 3
                            // becomes three bars with repeat 1.
                            part.bars[index].repeat = 1
                    }
                }
                // Without a custom bar, tidyBars collapses the part back into one bar whose repeat
                // is the count, so padded plain parts end as a single bar.
                part.tidyBars()
                // ensure every bar has the same BPM as the tune
                for (index in part.bars.indices)
                    // Only bpm is overwritten; the other fields of each bar's details are kept.
                    part.bars[index].customDetails.bpm = barDetails.bpm

                if (repeatPartsVal) {
                    // 2 for every repeat (e.g. 'A' will be |A||A|)
                    part.repeat = 2
                } else {
                    part.repeat = 1
                }
            }
        }

        companion object
    }

    @Serializable
    data class Part(
        var name: String = "",
        var repeat: Int = 1,
        var bars: ArrayList<Bar> = ArrayList()) {

        // Calculate total number of bars (based on the repeats of each bar)
        fun calcNumBars(): Int {
            var numBars = 0
            for (bar in bars) {
                // An empty bar list counts 0, and a bar with repeat 0 adds nothing.
                numBars += bar.repeat
            }
            return numBars
        }

        /**
         * Reverses the collapsing done by tidyBars. For example, bars with repeats 3 and 1 become
         * four bars, each with repeat 1, and a bar with repeat 0 vanishes. Each copy is a CBOR
         * deep copy, so editing one copy's details leaves its siblings alone.
         */
        fun inflateBars() {
            // Expand each repeated bar into one bar per repeat
            val newBars = bars.flatMap { bar ->
                val copies = mutableListOf<Bar>()
                for(i in 0 until bar.repeat) {
                    val copyBar = bar.deepCopy()
                    copyBar.repeat = 1
                    copies.add(copyBar)
                }
                copies
            }
            // The new list is built before clearing, and the same ArrayList instance is refilled,
            // so other holders of the list see the new bars.
            bars.clear()
            bars.addAll(newBars)
        }

        fun tidyBars() {
            if (bars.size < 1) {
                // no bars, do nothing
                return
            }

            // If there are no custom bars then all bars must be identical
            // Set the number of repeats for the first bar to be the number of bars in the part and remove any others
            var hasCustomBar = false
            for (bar in bars) {
                if (bar.isCustom) {
                    hasCustomBar = true
                    break
                }
            }
            // if there are no custom bars turn this into simple repeats of a single bar
            if (!hasCustomBar) {
                // The count is taken before removal, so bars with repeats 1,1,2 become one bar
                // with repeat 4. Only the first bar's details survive.
                val numBars = calcNumBars()
                bars[0].repeat = numBars
                while (bars.size > 1)
                    bars.removeAt(bars.size - 1)
            }
        }

        companion object
    }

    /**
     * tidyBars keeps a part's bars separate if any of them has isCustom set. repeat is how many
     * bars this entry counts for in calcNumBars.
     */
    @Serializable
    data class Bar(
        var isCustom: Boolean = false,
        var repeat: Int = 1,
        var customDetails: BarDetails = BarDetails()) {

        @ExperimentalSerializationApi
        fun deepCopy(): Bar {
            return Cbor.decodeFromByteArray(serializer(),
                Cbor.encodeToByteArray(serializer(), this))
        }
    }

    @Serializable
    data class BreakDetails(
        var startBeat: Int = 0,
        var numBeats: Int = 0,
        var usePrecedingTune: Boolean = false) {
        companion object
    }

    /**
     * Numbers default to zero and rhythm and tuneType to unknown, so a key missing from the input
     * decodes to these values.
     */
    @Serializable
    data class BarDetails(
        var bpm: Double = 0.0,
        var timeSignatureNumerator: Int = 0,
        var timeSignatureDenominator: Int = 0,
        var swing: Double = 0.0,
        var levels: ArrayList<Double> = ArrayList(),
        var accents: ArrayList<Boolean> = ArrayList(),
        var soundSetId: Int = 0,
        var rhythm: Rhythm = Rhythm.unknown,
        var tuneType: TuneType = TuneType.unknown) {

        @ExperimentalSerializationApi
        fun deepCopy(): BarDetails {
            return Cbor.decodeFromByteArray(serializer(),
                Cbor.encodeToByteArray(serializer(), this))
        }

        fun timeSignature(): TimeSignature {
            // A new TimeSignature is built on each call from the two stored integers.
            return TimeSignature.fromInts(timeSignatureNumerator, timeSignatureDenominator)
        }

        fun combinedTuneType(): CombinedTuneType {
            // Pairs this tuneType with the time signature derived from the same details.
            return CombinedTuneType.fromComponents(tuneType, timeSignature())
        }
    }
}
