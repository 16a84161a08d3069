/*
 * Names the preset tempo levels, each a fraction of a full tempo, and maps a tempo ratio back to a
 * level either by range or by nearness.
 */
package uk.co.welvavel.pm_android

import uk.co.welvavel.common.Utils

enum class BpmLevel {
    Unknown, Custom, Level1, Level2,  Level3, Level4, Level5;
    fun description() : String = when(this) {
        Unknown -> "UNKNOWN"
        Custom -> "CUSTOM"
        Level1 -> "LEVEL 1"
        Level2 -> "LEVEL 2"
        Level3 -> "LEVEL 3"
        Level4 -> "LEVEL 4"
        Level5 -> "LEVEL 5"
    }

    /**
     * Unknown, Custom and Level5 all give 1.0.
     */
    fun bpmFactor() : Double = when(this) {
        Unknown -> 1.0
        Custom -> 1.0
        Level1 -> 0.5
        Level2 -> 0.6
        Level3 -> 0.7
        Level4 -> 0.9
        Level5 -> 1.0
    }

    companion object {
        /**
         * Returns the lowest level whose factor plus 0.01 is at least the ratio, so 0.65 falls to
         * Level3 (above 0.61, at most 0.71). Anything up to 0.51 is Level1, and anything above
         * 0.91, including ratios over 1, is Level5.
         */
        fun getContainingLevel(ratio: Double) : BpmLevel {
            if (ratio <= Level1.bpmFactor() + 0.01) {
                return Level1
            } else if (ratio <= Level2.bpmFactor() + 0.01) {
                return Level2
            } else if (ratio <= Level3.bpmFactor() + 0.01) {
                return Level3
            } else if (ratio <= Level4.bpmFactor() + 0.01) {
                return Level4
            } else {
                return Level5
            }
        }

        /**
         * Ratios below 0.49 or above 1.01 are Custom at once. Otherwise the first level that
         * Utils.closeTo accepts within 0.01 wins, checked from Level5 down, and a ratio matching
         * none of them is Custom.
         */
        fun fromBpmFactor(ratio: Double) : BpmLevel {
            if (ratio < Level1.bpmFactor() - 0.01 || ratio > Level5.bpmFactor() + 0.01) {
                return Custom
            } else if (Utils.closeTo(ratio, Level5.bpmFactor(), 0.01)) {
                return Level5
            } else if (Utils.closeTo(ratio, Level4.bpmFactor(), 0.01)) {
                return Level4
            } else if (Utils.closeTo(ratio, Level3.bpmFactor(), 0.01)) {
                return Level3
            } else if (Utils.closeTo(ratio, Level2.bpmFactor(), 0.01)) {
                return Level2
            } else if (Utils.closeTo(ratio, Level1.bpmFactor(), 0.01)) {
                return Level1
            } else {
                return Custom
            }
        }
    }
}
