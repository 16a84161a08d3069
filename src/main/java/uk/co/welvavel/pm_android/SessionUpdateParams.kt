/*
 * Holds a partial set of playback session settings, where each update flag says whether its paired
 * value should be applied. combineSessionUpdates folds a newer update into this one. Flagged
 * values from the newer object overwrite this object's values and set the matching flag, while
 * unflagged ones leave current state alone, so several updates can pile up before use. Merging
 * only ever sets flags to true, never clears them, and it never touches tuneIndex, partIndex or
 * barIndex.
 */
package uk.co.welvavel.pm_android

data class SessionUpdateParams(
    var updateBpmFactor: Boolean = false,
    var updateVolume: Boolean = false,
    var updateAccents: Boolean = false,
    var updateSwing: Boolean = false,
    var updateTimeSig: Boolean = false,
    var updateRhythm: Boolean = false,
    var updateTuneType: Boolean = false,
    var updateBaseBpm: Boolean = false,
    var updateDebug: Boolean = false,
    var updateDotCutFactor: Boolean = false,
    var updateSoundSetId: Boolean = false,
    var updateSetName: Boolean = false,
    var tuneIndex: Int = -1,
    var partIndex: Int = -1,
    var barIndex: Int = -1,
    var bpmFactor: Double = 1.0,
    var masterVolume: Double = 1.0,
    var volumeLevels: DoubleArray = DoubleArray(NUM_VOLUME_LEVELS),
    var accent: BooleanArray = BooleanArray(NUM_ACCENTS),
    var swing: Double = 1.0,
    var timeSignatureNumerator: Int = 4,
    var timeSignatureDenominator: Int = 4,
    var rhythm: Int = 0,
    var tuneType: Int = 0,
    var baseBpm: Double = 120.0,
    var debugVal: Double = 0.0,
    var dotCutFactor: Double = 0.5,
    var soundSetId: Int = 0,
    var setName: String = ""
) {
    /**
     * The later update wins on conflicts. For example, if this holds updateSwing with swing 0.6
     * and newUpdate flags only bpmFactor 1.5, the result has both flags true, swing still 0.6 and
     * bpmFactor 1.5.
     */
    fun combineSessionUpdates(newUpdate: SessionUpdateParams) {
        // Update fields only if they are marked as updated in the newUpdate parameter
        if (newUpdate.updateBpmFactor) {
            updateBpmFactor = true
            bpmFactor = newUpdate.bpmFactor
        }
        if (newUpdate.updateVolume) {
            updateVolume = true
            masterVolume = newUpdate.masterVolume
            // Volume and levels share one flag, and the array reference is taken rather than
            // copied, so later writes to newUpdate's array show here too.
            volumeLevels = newUpdate.volumeLevels // Replace the entire array
        }
        if (newUpdate.updateAccents) {
            updateAccents = true
            accent = newUpdate.accent // Replace the entire array
        }
        if (newUpdate.updateSwing) {
            updateSwing = true
            swing = newUpdate.swing
        }
        // Numerator and denominator move as a pair, so 3/4 fully replaces 4/4 and the two halves
        // never mix.
        if (newUpdate.updateTimeSig) {
            updateTimeSig = true
            timeSignatureNumerator = newUpdate.timeSignatureNumerator
            timeSignatureDenominator = newUpdate.timeSignatureDenominator
        }
        if (newUpdate.updateRhythm) {
            updateRhythm = true
            rhythm = newUpdate.rhythm
        }
        if (newUpdate.updateTuneType) {
            updateTuneType = true
            tuneType = newUpdate.tuneType
        }
        if (newUpdate.updateBaseBpm) {
            updateBaseBpm = true
            baseBpm = newUpdate.baseBpm
        }
        if (newUpdate.updateDebug) {
            updateDebug = true
            debugVal = newUpdate.debugVal
        }
        if (newUpdate.updateDotCutFactor) {
            updateDotCutFactor = true
            dotCutFactor = newUpdate.dotCutFactor
        }
        if (newUpdate.updateSoundSetId) {
            updateSoundSetId = true
            soundSetId = newUpdate.soundSetId
        }
        if (newUpdate.updateSetName) {
            updateSetName = true
            setName = newUpdate.setName
        }
    }

    companion object {
        /**
         * These sizes apply only to the default arrays, and merged arrays keep whatever length
         * newUpdate supplies.
         */
        const val NUM_VOLUME_LEVELS = 5
        const val NUM_ACCENTS = 5
    }
}
