package uk.co.welvavel.pm_android

class BpmTapper {
    private val maxTapSpan = 5
    private val minTapSpan = 2
    private val maxTimeBetweenTaps_s = 3

    /**
     * Ring buffer holding the most recent tap times, in seconds. firstTapPos marks the oldest tap
     * of the current run.
     */
    private var taps: Array<Double> = Array(maxTapSpan) { 0.0 }
    private var tapPos: Int = 0
    private var firstTapPos: Int = 0
    private var numTaps = 0
    private var lastTapTime_s: Double = 0.0

    fun tap() : Double {
        val currentTime_s = System.currentTimeMillis() / Constants.SI.ms_in_s
        val timeSinceLastTap_s = currentTime_s - lastTapTime_s

        taps[tapPos] = currentTime_s
        val lastTapPos = tapPos
        tapPos = (tapPos + 1) % taps.size
        ++numTaps
        if (numTaps > maxTapSpan) {
            numTaps = maxTapSpan
            firstTapPos = (firstTapPos + 1) % taps.size
        }

        var bpm = 0.0
        // On the first call lastTapTime_s is 0, so the gap is huge. The run resets and 0 is
        // returned.
        if (timeSinceLastTap_s < maxTimeBetweenTaps_s) {
            if (numTaps >= minTapSpan) {
                val timespan_s = currentTime_s - taps[firstTapPos]
                // Averages the numTaps - 1 gaps. For example, 5 taps spanning 2 s give 4 gaps of
                // 0.5 s, which is 120 bpm.
                bpm = 60 / (timespan_s / (numTaps - 1))
            }
        } else {
            // reset: this tap becomes the first of a new run
            numTaps = 1
            // lastTapPos is the slot just written, so the new run starts at this tap.
            firstTapPos = lastTapPos
        }
        lastTapTime_s = currentTime_s
        return bpm
    }
}
