/*
 * Enumerates the supported time signatures and derives a numerator, a denominator and a beat count
 * from each one. fromInts maps a numerator and denominator pair back to its constant.
 */
package uk.co.welvavel.pm_android

enum class TimeSignature(val description: String) {
    unknown("UNKNOWN"),
    ts_2_2("2/2"),
    ts_2_4("2/4"),
    ts_3_4("3/4"),
    ts_4_4("4/4"),
    ts_5_4("5/4"),
    ts_6_8("6/8"),
    ts_9_8("9/8"),
    ts_12_8("12/8");
    fun numerator(): Int {
            return when(this) {
                // unknown reports 1/1 with one beat, so every value these methods return is
                // nonzero.
                unknown -> 1
                ts_2_2 -> 2
                ts_2_4 -> 2
                ts_3_4 -> 3
                ts_4_4 -> 4
                ts_5_4 -> 5
                ts_6_8 -> 6
                ts_9_8 -> 9
                ts_12_8 -> 12
            }
        }
    fun denominator(): Int {
            return when(this) {
                unknown -> 1
                ts_2_2 -> 2
                ts_2_4 -> 4
                ts_3_4 -> 4
                ts_4_4 -> 4
                ts_5_4 -> 4
                ts_6_8 -> 8
                ts_9_8 -> 8
                ts_12_8 -> 8
            }
        }

    /**
     * Eighth-note signatures count one beat per three quavers, so 6/8 has 2 beats, 9/8 has 3 and
     * 12/8 has 4; the others use their numerator.
     */
    fun beatsPerBar(): Int {
            return when(this) {
                unknown -> 1
                ts_2_2 -> 2
                ts_2_4 -> 2
                ts_3_4 -> 3
                ts_4_4 -> 4
                ts_5_4 -> 5
                ts_6_8 -> 2
                ts_9_8 -> 3
                ts_12_8 -> 4
            }
        }
    companion object {
        fun fromInts (numerator: Int, denominator: Int) : TimeSignature {
            return when {
                // Only the eight listed pairs match; any other pair, such as 3/8 or 7/8, gives
                // unknown.
                numerator == 2 && denominator == 2 -> ts_2_2
                numerator == 2 && denominator == 4 -> ts_2_4
                numerator == 3 && denominator == 4 -> ts_3_4
                numerator == 4 && denominator == 4 -> ts_4_4
                numerator == 5 && denominator == 4 -> ts_5_4
                numerator == 6 && denominator == 8 -> ts_6_8
                numerator == 9 && denominator == 8 -> ts_9_8
                numerator == 12 && denominator == 8 -> ts_12_8
                else ->  unknown
            }
        }
    }
}
