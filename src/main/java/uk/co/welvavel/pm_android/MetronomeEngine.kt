/*
 * Connects the app's session model to the native metronome code. A session is encoded to JSON and
 * passed to native code, and the note schedule that native code returns is decoded into
 * sessionNotes. Updates happen in two steps: prepareSessionUpdate decodes the next schedule into a
 * pending field, and toggleBuffers switches the native buffers and promotes that pending schedule,
 * so prepare must run before toggle. getBuffer pulls rendered audio frames, and
 * fetchCurrentSession reads back the session that native code currently holds.
 */
package uk.co.welvavel.pm_android

import android.util.Log
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import org.json.JSONException

class MetronomeEngine {

    private val mmi: MetronomeManagerInterface = MetronomeManagerInterface()
    
    companion object {
        private const val TAG: String = "ME"
    }

    /**
     * Replaced only when a decode succeeds in setupSession, or by toggleBuffers; any failure keeps
     * the previous notes.
     */
    internal var sessionNotes = SessionNotes.Notes()
    /**
     * Filled by prepareSessionUpdate and promoted by toggleBuffers; a failed decode leaves the
     * earlier pending value in place.
     */
    private var pendingSessionNotes = SessionNotes.Notes()

    fun clear() {
        mmi.clear()
    }


    fun setupSession(session: MetronomeSession.Session) {
        Log.d(TAG, "MetronomeEngine::setupSession() called")

        var timestamp = System.currentTimeMillis()

        var jsonString = session.toJson()
        if (jsonString == null) {
            Log.e(TAG, "Invalid json")
            return
        }
        Log.d(TAG, "Session JSON encode took:" + (System.currentTimeMillis() - timestamp))


        timestamp = System.currentTimeMillis()

        // Native code reports success as 1; any other value returns before notes are fetched,
        // leaving sessionNotes unchanged.
        val retValInt = mmi.setSession(jsonString)

        Log.d(TAG, "C++ setSession took:" + (System.currentTimeMillis() - timestamp))

        if (retValInt != 1) {
            Log.e(TAG, "Unable to set sessionData to native code")
            return
        }

        timestamp = System.currentTimeMillis()

        val retValStr: String = mmi.getSessionNotes()

        Log.d(TAG, "C++ getSession took:" + (System.currentTimeMillis() - timestamp))

        try {
            timestamp = System.currentTimeMillis()
            val json = Json { encodeDefaults = true }
            sessionNotes  = json.decodeFromString(retValStr)
            Log.d(TAG, "Session Notes JSON decode took:" + (System.currentTimeMillis() - timestamp))
        }
        catch (e: JSONException){
            Log.e(TAG, "Unable to parse session notes. Malformed JSON: $e")
        }
        catch (e: SerializationException) {
            Log.e(TAG, "Unable to parse session notes. Input cannot be deserialized: $e")
        }

    }


    fun setSoundSets(soundSetIds: Set<Int>) {

        for (soundSetId in soundSetIds) {
            // 5 samples per sound set
            for (k in 0 until 5) {
                val sample: FloatArray? = SoundSetManager.loadSoundSample(soundSetId, k)
                if (sample != null) {
                    // Sample ids are the set id times 1000 plus the index, so set 3 sample 2
                    // becomes 3002; indices 0–4 keep ids from different sets apart.
                    mmi.addSoundSample(soundSetId * 1000 + k, sample, sample.size)
                } else {
                    Log.w(TAG, "Unable to load sound sample for sound set id $soundSetId")
                }
            }
        }
    }

    fun finalise() {
    }

    fun getBuffer(startFrame: Int, numFrames: Int): FloatArray {
        // When native code returns null, a zero-filled array of numFrames is returned, which plays
        // as silence.
        return mmi.getSoundBuffer(startFrame.toLong(), numFrames) ?: FloatArray(numFrames)
    }

    fun prepareSessionUpdate(updateParams: SessionUpdateParams): Boolean {
        val retVal = mmi.prepareSessionUpdate(updateParams)
        if (retVal != 1) {
            Log.e(TAG, "Unable to update session)")
            return false
        }

        val sessionNotesJson = mmi.getNextSessionNotes()

        try {
            val timestamp = System.currentTimeMillis()
            val json = Json { encodeDefaults = true }
            pendingSessionNotes  = json.decodeFromString(sessionNotesJson)
            Log.d(TAG, "Session Notes JSON decode took:" + (System.currentTimeMillis() - timestamp))
        }
        catch (e: JSONException){
            Log.e(TAG, "Unable to parse session notes. Malformed JSON: $e")
        }
        catch (e: SerializationException) {
            Log.e(TAG, "Unable to parse session notes. Input cannot be deserialized: $e")
        }

        // Only a native failure returns false; a notes decode failure is logged and still reports
        // success.
        return true
    }

    fun toggleBuffers() {
        mmi.toggleBuffers()
        sessionNotes = pendingSessionNotes
    }

    fun fetchCurrentSession(): MetronomeSession.Session? {
        val json = mmi.getCurrentSession()
        try {
            val jsonDecoder = Json { encodeDefaults = true }
            val session = jsonDecoder.decodeFromString<MetronomeSession.Session>(json)
            // A decode or parse failure in any of these steps is logged, and the method then
            // returns null.
            MetronomeSession.Session.sanityCheck(session)
            return session
        } catch (e: JSONException) {
            Log.e(TAG, "Unable to parse current session. Malformed JSON: $e")
        } catch (e: SerializationException) {
            Log.e(TAG, "Unable to parse current session. Input cannot be deserialized: $e")
        }
        return null
    }
}
