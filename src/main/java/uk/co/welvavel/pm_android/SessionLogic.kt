/*
 * Turns a single user change to a metronome session into a SessionUpdateParams. That change can be
 * tune type and time signature, swing, rhythm, volume level or accents, and only the update flags
 * of the fields that must change are set. Whenever a new setting would leave rhythm or swing
 * invalid, the helper predicates are used to adjust the rhythm or swing that depends on it. Where
 * one change needs another, such as raising the rhythm volume after a rhythm change, the
 * sub-result is merged in with combineSessionUpdates. The object holds no state, so callers pass
 * in the current rhythm, swing, tune type, time signature and levels on every call.
 */
package uk.co.welvavel.pm_android

import android.util.Log

import kotlin.math.min

import uk.co.welvavel.pm_android.MetronomeSession.Rhythm
import uk.co.welvavel.pm_android.MetronomeSession.TuneType

object SessionLogic {
    private const val TAG = "SL"

    /**
     * Builds the set of rhythms valid for a time signature and tune type. For example, 4/4 march
     * gives dotCut, twoEighths, fourSixteenths and dotCutSixteenths, while 4/4 strathspey gives
     * only dotCut. An unknown time signature gives an empty set.
     */
    fun rhythmsCombinedTuneType(combinedTuneType: CombinedTuneType): HashSet<Rhythm> {
        val rhythms = HashSet<Rhythm>()
        when (combinedTuneType.timeSig) {
            TimeSignature.ts_2_2 -> {
                rhythms.add(Rhythm.quarterNote)
                rhythms.add(Rhythm.fourEighths)
                rhythms.add(Rhythm.dotCut)
            }
            TimeSignature.ts_2_4,
            TimeSignature.ts_3_4,
            TimeSignature.ts_4_4,
            TimeSignature.ts_5_4 -> {
                rhythms.add(Rhythm.dotCut)
                if (combinedTuneType.tuneType != TuneType.strathspey) {
                    rhythms.add(Rhythm.twoEighths)
                    rhythms.add(Rhythm.fourSixteenths)
                    if (combinedTuneType.tuneType == TuneType.march || combinedTuneType.tuneType == TuneType.hornpipe) {
                        rhythms.add(Rhythm.dotCutSixteenths)
                    }
                }
            }
            TimeSignature.ts_6_8,
            TimeSignature.ts_9_8,
            TimeSignature.ts_12_8 -> {
                rhythms.add(Rhythm.threeEighths)
                rhythms.add(Rhythm.quarterEighth)
            }
            else -> {}
        }
        return rhythms
    }

    fun updatesForCombinedTuneType(newCombined: CombinedTuneType, currRhythm: Rhythm, currBpm: Double): SessionUpdateParams {
        val params = SessionUpdateParams()

        // Time Signature, TuneType + BPM affect BPM and Could affect Rhythm and Swing
        params.updateTimeSig = true
        params.timeSignatureNumerator = newCombined.timeSig.numerator()
        params.timeSignatureDenominator = newCombined.timeSig.denominator()

        params.updateTuneType = true
        params.tuneType = newCombined.tuneType.cppOrdinal()

        // A bpm of zero or less leaves both the base bpm and the factor untouched.
        if (newCombined.bpm() > 0) {
            params.updateBaseBpm = true
            params.baseBpm = newCombined.bpm()

            // The factor is the current bpm divided by the new base, so base times factor still
            // equals the current bpm; for example, 90 / 60 gives 1.5.
            val newFactor = currBpm / params.baseBpm
            params.updateBpmFactor = true
            params.bpmFactor = newFactor
        }

        // Check rhythm and swing are still valid after going through this
        val includedRhythms = rhythmsCombinedTuneType(newCombined)
        // Rhythm.unknown is never in the set, so a current unknown rhythm, or any rhythm the new
        // type excludes, resets the rhythm to unknown and turns swing off.
        if (!includedRhythms.contains(currRhythm)) {
            params.updateRhythm = true
            params.rhythm = Rhythm.unknown.cppOrdinal()

            params.updateSwing = true
            params.swing = SwingSetting.Off.ratio()
        }

        return params
    }

    /**
     * This when has no else branch, so adding a TimeSignature constant stops it compiling until
     * that constant is handled here.
     */
    fun swingAllowedForTimeSig(timeSig: TimeSignature): Boolean {
        return when (timeSig) {
            TimeSignature.ts_2_2,
            TimeSignature.ts_2_4,
            TimeSignature.ts_3_4,
            TimeSignature.ts_4_4,
            TimeSignature.ts_5_4 -> true
            TimeSignature.unknown,
            TimeSignature.ts_6_8,
            TimeSignature.ts_9_8,
            TimeSignature.ts_12_8 -> false
        }
    }

    fun swingAllowedForRhythm(rhythm: Rhythm, tuneType: TuneType): Boolean {
        return when (rhythm) {
            // With no rhythm set, swing is allowed only for strathspey; with dotCut, it is allowed
            // for strathspey or reel.
            Rhythm.unknown -> tuneType == TuneType.strathspey
            Rhythm.dotCut -> tuneType == TuneType.strathspey || tuneType == TuneType.reel
            Rhythm.quarterNote,
            Rhythm.twoEighths,
            Rhythm.fourSixteenths,
            Rhythm.fourEighths,
            Rhythm.dotCutSixteenths -> true
            Rhythm.threeEighths,
            Rhythm.quarterEighth -> false
        }
    }

    /**
     * A rhythm level below 0.1 is treated as unset and raised to 0.75. The size check keeps the
     * index in range, and in every other case a fresh SessionUpdateParams is returned with no
     * field set.
     */
    fun applyVolUpdateForRhythm(levels: ArrayList<Double>): SessionUpdateParams {
        // Previously not-set so need to adjust volume
        if (levels.size > SoundIndex.rhythm.ordinal && levels[SoundIndex.rhythm.ordinal] < 0.1) {
            return updatesForSoundLevel(SoundIndex.rhythm, 0.75, levels)
        }
        return SessionUpdateParams()
    }

    fun updatesForSoundLevel(index: SoundIndex, level: Double, existingLevels: ArrayList<Double>): SessionUpdateParams {
        val params = SessionUpdateParams()

        // With fewer than three levels, an error is logged and params is returned without the
        // volume flag.
        if (existingLevels.size < 3) {
            Log.e(TAG, "ERROR Invalid number of levels")
            return params
        }

        // All three existing levels are copied first, so the volume update carries the full set
        // with only the requested index changed.
        params.volumeLevels[SoundIndex.accent.ordinal] = existingLevels[SoundIndex.accent.ordinal]
        params.volumeLevels[SoundIndex.mainBeat.ordinal] = existingLevels[SoundIndex.mainBeat.ordinal]
        params.volumeLevels[SoundIndex.rhythm.ordinal] = existingLevels[SoundIndex.rhythm.ordinal]

        params.updateVolume = true
        params.volumeLevels[index.ordinal] = level

        return params
    }

    fun updatesForSwing(newSwing: SwingSetting,
                        currTuneType: TuneType,
                        currRhythm: Rhythm,
                        currTimeSig: TimeSignature,
                        currLevels: ArrayList<Double>): SessionUpdateParams {
        val params = SessionUpdateParams()

        // Off and Unknown both write the Off ratio and return at once, skipping the time signature
        // and rhythm checks.
        when (newSwing) {
            SwingSetting.Off,
            SwingSetting.Unknown -> {
                params.updateSwing = true
                params.swing = SwingSetting.Off.ratio()
                return params
            }
            else -> {}
        }

        // For 6/8, 9/8, 12/8 or an unknown time signature, the requested swing is dropped and
        // nothing is updated.
        if (!swingAllowedForTimeSig(currTimeSig)) {
            // Swing not allowed for this - ignore
            params.updateSwing = false
            return params
        }

        // Need to apply swing
        params.updateSwing = true
        params.swing = newSwing.ratio()

        // Now see if rhythm is consistent
        if (!swingAllowedForRhythm(currRhythm, currTuneType)) {
            // Not allowed for this rhythm - what to do?
            when (currTimeSig) {
                TimeSignature.ts_2_2 -> {
                    params.updateRhythm = true
                    params.rhythm = Rhythm.quarterNote.cppOrdinal()
                    val updates = applyVolUpdateForRhythm(currLevels)
                    params.combineSessionUpdates(updates)
                }
                TimeSignature.ts_2_4,
                TimeSignature.ts_3_4,
                TimeSignature.ts_4_4,
                TimeSignature.ts_5_4 -> {
                    // Two possibilities - strathspey or twoEighths
                    if (currTuneType == TuneType.strathspey) {
                        params.updateRhythm = true
                        params.rhythm = Rhythm.unknown.cppOrdinal()
                    } else {
                        // 2nd / 4th are twoEighths
                        params.updateRhythm = true
                        params.rhythm = Rhythm.twoEighths.cppOrdinal()
                        val updates = applyVolUpdateForRhythm(currLevels)
                        params.combineSessionUpdates(updates)
                    }
                }
                else -> {
                    // No change for 6/8, 9/8, 12/8
                }
            }
        }

        return params
    }

    fun updatesForRhythm(newRhythm: Rhythm, currSwing: SwingSetting, currTuneType: TuneType, currLevels: ArrayList<Double>): SessionUpdateParams {
        val params = SessionUpdateParams()

        params.updateRhythm = true
        params.rhythm = newRhythm.cppOrdinal()

        // Swing still applicable
        if (currSwing != SwingSetting.Off && !swingAllowedForRhythm(newRhythm, currTuneType)) {
            // Off, swing not allowed
            params.updateSwing = true
            params.swing = SwingSetting.Off.ratio()
        }
        // Need to apply any volume change?
        if (newRhythm != Rhythm.unknown) {
            val updates = applyVolUpdateForRhythm(currLevels)
            params.combineSessionUpdates(updates)
        }

        return params
    }

    fun updatesForAccent(values: List<Boolean>): SessionUpdateParams {
        val params = SessionUpdateParams()

        // Copies only as many values as the shorter of the two lists holds, so extra inputs are
        // ignored and missing ones keep params' existing entries.
        val valuesToCopy = min(values.size, params.accent.size)

        params.updateAccents = true
        for (i in 0 until valuesToCopy) {
            params.accent[i] = values[i]
        }

        return params
    }
}
