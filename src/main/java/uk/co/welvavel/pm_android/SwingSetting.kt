/*
 * Models a swing amount as Off, ten levels or Unknown, and converts each level to and from an
 * integer ordinal and a lengthening ratio. The ratio is piecewise. Levels up to the transition
 * level scale linearly to the maximum normal extension, and higher levels scale against the
 * half-beat extension. fromRatio inverts ratio and fromOrdinal inverts swingOrdinal, so a level
 * can be stored as a number and restored later.
 */
package uk.co.welvavel.pm_android

import androidx.core.math.MathUtils
import kotlin.math.roundToInt

enum class SwingSetting {
    Unknown,
    Off,
    Level1,
    Level2,
    Level3,
    Level4,
    Level5,
    Level6,
    Level7,
    Level8,
    Level9,
    Level10;

    fun description(): String {
        return when(this) {
            Unknown -> "UNKNOWN"
            Off -> "OFF"
            Level1 -> "LEVEL 1"
            Level2 -> "LEVEL 2"
            Level3 -> "LEVEL 3"
            Level4 -> "LEVEL 4"
            Level5 -> "LEVEL 5"
            Level6 -> "LEVEL 6"
            Level7 -> "LEVEL 7"
            Level8 -> "LEVEL 8"
            Level9 -> "LEVEL 9"
            Level10 -> "LEVEL 10"
        }
    }

    fun swingOrdinal() : Int {
        return when(this) {
            Unknown -> -1
            Off -> 0
            Level1 -> 1
            Level2 -> 2
            Level3 -> 3
            Level4 -> 4
            Level5 -> 5
            Level6 -> 6
            Level7 -> 7
            Level8 -> 8
            Level9 -> 9
            Level10 -> 10
        }
    }

    /**
     * Unknown maps to 1.0, the same as Off. For example, Level7 gives 1 + 7/7 × 0.10 = 1.10.
     * Level8 switches branch and gives 1 + 0.8 × 1/3 ≈ 1.267, and Level10 gives 4/3.
     */
    fun ratio(): Double {
        return if (this == Unknown){
            1.000
        } else {
            if (swingOrdinal() <= transitionLevel) {
                1.0 + swingOrdinal() / transitionLevel.toDouble() * maxNormalExtension
            } else {
                1.0 + (swingOrdinal() / 10.0) * halfBeatExtension
            }
        }
    }

    companion object {
        const val halfBeatSize = 1.0 // quavers in a half beat
        const val maxNormalExtension = 0.10
        const val halfBeatExtension = halfBeatSize / 3.0 // i.e. beat is tripped so that ratio is 2:1
        const val transitionLevel = 7

        /**
         * Ratios under 1 give Off, and the clamp keeps the result within Off..Level10, so Unknown
         * is never returned. The 0.001 slack keeps 1.10 in the first branch despite floating-point
         * error. For example, 1.05 gives 0.05 × 7 / 0.10 = 3.5, which rounds up to 4 (Level4), and
         * 1.2667 gives 0.2667 × 30 ≈ 8 (Level8).
         */
        fun fromRatio(ratio: Double) : SwingSetting {
            if (ratio < 1.000) {
                return Off
            }
            val lengthenedFraction = if (ratio <= 1.0+maxNormalExtension + 0.001){
                (ratio - 1.0) * transitionLevel / maxNormalExtension
            } else {
                (ratio - 1.0) * 10 / halfBeatExtension
            }
            val ordinal = MathUtils.clamp(lengthenedFraction.roundToInt(), 0, 10)
            return fromOrdinal(ordinal)
        }

        /**
         * Any ordinal outside -1..10 falls back to Unknown.
         */
        fun fromOrdinal(ordinal: Int) : SwingSetting {
            return when(ordinal) {
                -1 -> Unknown
                0 -> Off
                1 -> Level1
                2 -> Level2
                3 -> Level3
                4 -> Level4
                5 -> Level5
                6 -> Level6
                7 -> Level7
                8 -> Level8
                9 -> Level9
                10 -> Level10
                else -> Unknown
            }
        }

    }
}
