/*
 * Declares the JNI methods that MetronomeEngine calls; they are implemented in the native library
 * loaded by the companion initialiser.
 */
package uk.co.welvavel.pm_android

// JNI bridge to the native metronome code
class MetronomeManagerInterface {

    private var sessionNotes: String? = null
    private var nextSessionNotes: String? = null
    private var currentSession: String? = null

    external fun addSoundSample(soundId: Int, samples: FloatArray, numSamples: Int)
    external fun setSession(jsonSessionData: String): Int
    external fun prepareSessionUpdate(updateParams: SessionUpdateParams): Int
    external fun toggleBuffers()
    external fun clear()
    external fun getSoundBuffer(startFrame: Long, numFrames: Int): FloatArray?
    external fun stringFromJNI(): String
    external fun getSessionNotes(): String
    external fun getNextSessionNotes(): String
    external fun getCurrentSession(): String

    companion object {
        private const val TAG = "MMI"
        /**
         * The companion initialiser runs when the class is first initialised, before any instance
         * exists, so the library is loaded before any external method can be called.
         */
        init {
            // Load the native library backing the external methods
            System.loadLibrary("native-lib")
        }
    }
}
