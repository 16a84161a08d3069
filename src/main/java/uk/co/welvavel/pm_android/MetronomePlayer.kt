/*
 * Streams a metronome session as mono float PCM to an Android AudioTrack and tracks which session
 * frame is currently audible. A background thread started by startAudio owns the track: it renders
 * buffers from the engine, writes them, and refreshes an AudioTimestamp reference that
 * currentFrame extrapolates from. play, stop and seek only set shared fields (startRequested,
 * mShouldContinue, nextBufferFrame, playbackOffset), which the loop picks up on its next pass.
 * Session swaps run on a single-thread executor and remap the play position onto the matching bar
 * of the new notes under mNextBufferFrameLock. State changes bump changeId and are announced
 * through LocalBroadcastManager intents.
 */
package uk.co.welvavel.pm_android

import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTimestamp
import android.media.AudioTrack
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class MetronomePlayer(private var mContext: Context?) {
    var activelyPlaying = false
    /**
     * Counter bumped on every play, stop, seek, session set, swap and loop stop, so a reader can
     * detect any change by comparing it with a saved value.
     */
    var changeId: Long = 0
    /**
     * Seconds on the System.nanoTime clock at which the audio loop accepted the last start
     * request.
     */
    var playStartTime_s: Double = 0.0
    /**
     * Track playback head position when session audio first reached the track, subtracted in
     * currentFrame; -1 while not actively playing.
     */
    var playSessionStartOffset: Int = -1
    /**
     * Set true only by the audio loop when it accepts a start request, and cleared by stop, by
     * reaching the end frame, or when the loop exits.
     */
    private var mShouldContinue: Boolean = false
    /**
     * Ends the audio loop on its next pass, after which the thread pauses, flushes and releases
     * the track.
     */
    private var mStopAudio: Boolean = false
    // Set from startAudio until the new thread has made its track, so a second call in between
    // starts no second thread.
    private var mStartingAudio: Boolean = false
    /**
     * While playing, the session frame just past the last buffer handed to the track; while
     * stopped, the position playback resumes from.
     */
    var lastPlayedFrame: Int = -1
    /**
     * Set by play and cleared by the audio loop when it takes the new start frame, a one-shot
     * handshake between the two threads.
     */
    var startRequested: Boolean = false
        private set

    /**
     * Guards creating and releasing audioTrack and reading the timestamp reference in
     * currentFrame.
     */
    private val mAudioTrackLock = Object()
    /**
     * Guards nextBufferFrame and playbackOffset, which the audio loop, seek and the session swap
     * all change.
     */
    private val mNextBufferFrameLock = Object()

    private var mCurrentUpdateParams: SessionUpdateParams = SessionUpdateParams()
    private val sessionUpdateExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Swaps to the prepared session without moving the listener's place in the music: it finds the
     * bar and fractional position at nextBufferFrame, toggles engine buffers, then locates the bar
     * with the same set, tune, part and bar indices in the new notes. For example, with
     * playbackOffset 0, a swap at frame 5000 that is 40% through a bar maps to 40% through the
     * matching new bar, say frame 6200, so newFrame 6201 and playbackOffset becomes 1201.
     */
    private val mUpdateSessionTask: Runnable = Runnable {
        engine.prepareSessionUpdate(mCurrentUpdateParams)
        updatingSession = true
        preparingSessionUpdate = false
        val updateFrame: Int
        Log.d(TAG, "swapping session")

        synchronized(mNextBufferFrameLock) {
            updateFrame = nextBufferFrame
            // Frames written since play was pressed, independent of session position; kept
            // constant across the swap.
            val playbackFrame = updateFrame - playbackOffset
            val updateFrameF = updateFrame.toDouble()
            val currBar =
                getBar(updateFrameF) ?: run {
                    updatingSession = false
                    Log.w(TAG, "Null swap bar when trying to update session")
                    return@Runnable
                }
            // Fraction of the current bar already written, for example (5000 - 4600) / 1000 = 0.4.
            val currBarPlayedF = (updateFrameF - currBar.beatFrames[0]) / currBar.numFrames
            // -1 unless the last bar repeats without end; used only when the matched bar repeats
            // without end.
            val currRepeat = getLastBarRepeatNo(updateFrameF)

            engine.toggleBuffers()

            // Called again after the remap below; this call makes sessionEndFrame reflect the new
            // notes straight after toggling.
            updateSessionEndFrame()

            // Find the new bar that corresponds to the last bar before the swap
            var newFrame = 0
            for (bar in engine.sessionNotes.bars) {
                if (bar.setRepeatIndex == currBar.setRepeatIndex && bar.tuneIndex == currBar.tuneIndex &&
                    bar.tuneRepeatIndex == currBar.tuneRepeatIndex && bar.partIndex == currBar.partIndex &&
                    bar.partRepeatIndex == currBar.partRepeatIndex && bar.barIndex == currBar.barIndex
                ) {
                    // A bar with no beat frames is treated as starting at frame 0.
                    var newStartFrame = if (bar.beatFrames.size > 0) bar.beatFrames[0] else 0.0
                    if (bar.infiniteRepeat) {
                        newStartFrame += currRepeat * bar.numFrames
                    }
                    newStartFrame += currBarPlayedF * bar.numFrames
                    // One is added before truncating so a position on a bar boundary lands past
                    // it, where getBar's inclusive test would otherwise match the previous bar; if
                    // no bar matches, newFrame stays 0.
                    newFrame = (newStartFrame + 1).toInt()
                    break
                }
            }
            // Chosen so that newFrame minus playbackOffset still equals the frames written since
            // play, keeping currentFrame continuous across the swap.
            playbackOffset = newFrame - playbackFrame

            nextBufferFrame = newFrame
            lastPlayedFrame = nextBufferFrame
            updateSessionEndFrame()
        }
        changeId++
        updatingSession = false
        if (mContext != null) {
            val intent = Intent("sessionUpdatedNotification")
            LocalBroadcastManager.getInstance(mContext!!).sendBroadcast(intent)
        }
    }

    /**
     * True while the swap task runs; together with preparingSessionUpdate it makes updateSession
     * refuse a second request.
     */
    var updatingSession: Boolean = false
    var preparingSessionUpdate: Boolean = false
    private var engine: MetronomeEngine = MetronomeEngine()
    /**
     * Exclusive end frame of the session when the last bar is finite, 0 when the last bar repeats
     * without end, and -1 when there are no bars.
     */
    var sessionEndFrame: Int = 0
    private var sessionHeaders: MetronomeSession.Headers = MetronomeSession.Headers()

    val shouldBePlaying: Boolean
        get() = mShouldContinue

    // Asynchronous sample writing
    private var audioTrack: AudioTrack? = null
    /**
     * Buffer size in frames, which for mono is also the sample count per write.
     */
    private var audioTrackBufferSize: Int = 0

    /**
     * Session frame of the next sample to be rendered and written.
     */
    private var nextBufferFrame: Int = 0

    /**
     * Returns the frame to restart from after a stop: the start of the bar holding
     * lastPlayedFrame, or 0 when there is no session or playback has passed the end.
     */
    fun barStartForNextStartFrame(): Int {
        if (sessionEndFrame < 1 || lastPlayedFrame >= sessionEndFrame) {
            return 0
        }
        val currBar: SessionNotes.Bar? = getBar(lastPlayedFrame.toDouble())
        // At a bar's exact start frame getBar returns the previous bar, since its end equals this
        // start; one frame in selects the bar itself.
        return currBar?.let { (it.barStartFrame() + 1).toInt() } ?: 0
    }

    private var validReference = false
    private var audioTimestampReference: AudioTimestamp = AudioTimestamp()
    /**
     * Session frame minus frames written since play, moved by seek and by session swaps.
     */
    private var playbackOffset: Int = 0
    /**
     * Difference in frames between the old reference extrapolated to now and a newly fetched one,
     * blended out by currentFrame.
     */
    private var audioTimestampReferenceJump: Double = 0.0
    private var audioTimestampReferenceUpdateTime_ns: Long = 0

    var mSessionName: String = ""

    /**
     * Estimates the audible session frame by extrapolating the last AudioTimestamp with the
     * elapsed System.nanoTime, adding playbackOffset and removing the head position at which
     * session audio started. After a reference jump, the jump is faded out over 2 s: a 100-frame
     * jump 0.5 s after the update subtracts 100 * 1.5 / 2 = 75 frames, and none after 2 s. Without
     * a valid reference, or when not playing, it returns lastPlayedFrame.
     */
    val currentFrame: Int
        get() {
            synchronized(mAudioTrackLock) {
                if (validReference && mShouldContinue && activelyPlaying) {
                    val currTime = System.nanoTime()
                    val timeDiff = (currTime - audioTimestampReference.nanoTime).toDouble() / Constants.SI.ns_in_s
                    val time_sinceLastRefUpdate_s =
                        (currTime - audioTimestampReferenceUpdateTime_ns).toDouble() / Constants.SI.ns_in_s

                    val jumpCorrection: Double
                    if (time_sinceLastRefUpdate_s <= 2.0) {
                        jumpCorrection =
                            audioTimestampReferenceJump * ((2.0 - time_sinceLastRefUpdate_s) / 2.0)
                    } else {
                        jumpCorrection = 0.0
                    }

                    val currentFrameC =
                        playbackOffset + audioTimestampReference.framePosition + timeDiff * SAMPLE_RATE -
                                playSessionStartOffset - jumpCorrection
                    return currentFrameC.toInt()
                } else {
                    return lastPlayedFrame
                }
            }
        }

    init {
        // Zero the reference time until the audio thread sets it
        audioTimestampReference.nanoTime = 0
    }

    /**
     * Playback and the audio thread are stopped first, then queued session updates get up to 5 s to
     * finish before being cancelled.
     */
    fun finalise() {
        // Stopping first lets the audio loop send its stopped broadcast while mContext is still
        // set.
        stop()
        stopAudio()
        try {
            println("attempt to shutdown executor")
            sessionUpdateExecutor.shutdown()
            sessionUpdateExecutor.awaitTermination(5, TimeUnit.SECONDS)
        } catch (e: InterruptedException) {
            System.err.println("tasks interrupted")
        } finally {
            if (!sessionUpdateExecutor.isTerminated) {
                System.err.println("cancel non-finished tasks")
            }
            sessionUpdateExecutor.shutdownNow()
            println("executor shutdown finished")
        }
        engine.finalise()
        // Dropping the context stops any further broadcasts.
        mContext = null
    }

    /**
     * Loads a new session into the engine and resets position state; not intended for use while
     * playing, since it rebuilds the engine rather than using the swap path.
     */
    fun setSession(session: MetronomeSession.Session) {
        engine.clear()
        sessionHeaders = MetronomeSession.Headers() // This deals with clearing any local metadata
        playbackOffset = 0
        // -1 marks no session while the engine is being rebuilt.
        sessionEndFrame = -1
        lastPlayedFrame = -1

        // Find the required sound sets
        val soundSetIds = HashSet<Int>()
        // Collects every sound set used by any tune or custom bar so the engine can prepare them
        // before setupSession.
        for (tune in session.set.tunes) {
            soundSetIds.add(tune.barDetails.soundSetId)
            for (part in tune.parts) {
                for (bar in part.bars) {
                    if (bar.isCustom) {
                        soundSetIds.add(bar.customDetails.soundSetId)
                    }
                }
            }
            // Tunes with a break, or a break starting before beat zero, also need sound set 2.
            if (tune.breakDetails.numBeats > 0 || tune.breakDetails.startBeat < 0) {
                soundSetIds.add(2)
            }
        }
        engine.setSoundSets(soundSetIds)
        engine.setupSession(session)
        sessionHeaders = session.headers.deepCopy()
        updateSessionEndFrame()
        lastPlayedFrame = 0
        changeId++
    }

    /**
     * Toggles: a second call while playing only stops. Otherwise it ensures the audio thread
     * exists and queues a start at startFrame, clamped to 0, which the loop applies on its next
     * pass.
     */
    internal fun play(startFrame: Int, sessionName: String) {
        mSessionName = sessionName
        if (mShouldContinue) {
            // Acts as a toggle
            stop()
            return
        }

        startAudio()
        nextBufferFrame = Math.max(0, startFrame)
        // Zero frames written yet, so offset equals the start frame.
        playbackOffset = nextBufferFrame
        playSessionStartOffset = -1
        Log.d(TAG, "Play at $nextBufferFrame")
        lastPlayedFrame = -1
        startRequested = true
        changeId++
    }

    /**
     * Only clears the flag; the audio loop notices it, silences output and sends the stopped
     * broadcast.
     */
    fun stop() {
        mShouldContinue = false
        changeId++
    }

    /**
     * Creates the audio thread only if no track exists and none is being created, so repeated
     * calls share one thread.
     */
    fun startAudio() {
        synchronized(mAudioTrackLock) {
            if (audioTrack == null && !mStartingAudio) {
                mStartingAudio = true
                mStopAudio = false
                validReference = false
                playAudio()
            }
        }
    }

    fun stopAudio() {
        mStopAudio = true
    }

    /**
     * Runs the streaming loop on a new thread; the loop keeps writing, silence when stopped, until
     * mStopAudio is set, so the track stays open between plays.
     */
    private fun playAudio() {
        // Stream the audio on a separate thread
        val playThread = object : Thread() {
            override fun run() {
                val sampleType = AudioFormat.ENCODING_PCM_FLOAT

                audioTrackBufferSize = AudioTrack.getMinBufferSize(
                    SAMPLE_RATE,
                    AudioFormat.CHANNEL_OUT_MONO, sampleType
                )
                // Falls back to two seconds of mono samples when the minimum size query fails.
                if (audioTrackBufferSize == AudioTrack.ERROR || audioTrackBufferSize == AudioTrack.ERROR_BAD_VALUE) {
                    audioTrackBufferSize = SAMPLE_RATE * 2
                }

                synchronized(mAudioTrackLock) {
                    // Create a new AudioTrack
                    val audioAttributes =
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build()

                    val audioFormat =
                        AudioFormat.Builder()
                            .setSampleRate(SAMPLE_RATE)
                            .setEncoding(sampleType)
                            .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                            .build()
                    audioTrack =
                        AudioTrack(
                            audioAttributes,
                            audioFormat,
                            audioTrackBufferSize,
                            AudioTrack.MODE_STREAM,
                            AudioManager.AUDIO_SESSION_ID_GENERATE
                        )
                    // Cleared inside the lock so startAudio sees either a track or the starting
                    // flag, never neither.
                    mStartingAudio = false
                }
                try {
                    audioTrack!!.play()
                } catch (e: IllegalStateException) {
                    Log.w(TAG, "Unable to play: $e")
                }

                Log.v(TAG, "Audio streaming started at frame $nextBufferFrame")

                // Local copies of the end and position, refreshed when a start is taken and on
                // each rendered buffer.
                var stopFrame = sessionEndFrame

                // Start here; reset when a start is requested
                var frameNo = nextBufferFrame

                val nullSoundBuffer = FloatArray(audioTrackBufferSize)
                for (i in nullSoundBuffer.indices) {
                    nullSoundBuffer[i] = 0f
                }

                val startTime = System.nanoTime()
                // Each pass writes one buffer, blocking until the track accepts it, so the loop is
                // paced by playback speed.
                while (!mStopAudio) {
                    if (startRequested) {
                        startRequested = false
                        frameNo = nextBufferFrame
                        stopFrame = sessionEndFrame
                        mShouldContinue = true
                        playStartTime_s = System.nanoTime().toDouble() / 1000000000.0
                    }
                    // A zero stop frame means the session repeats without end
                    val infiniteSession = stopFrame == 0
                    // A sessionEndFrame of -1 (no bars) also counts as stopped, since any frame is
                    // at or past it.
                    val isStopped =
                        (!infiniteSession && frameNo >= stopFrame) || !mShouldContinue

                    val readSampleBuffer: FloatArray
                    var samplesRead = audioTrackBufferSize
                    if (isStopped) {
                        readSampleBuffer = nullSoundBuffer
                    } else {
                        synchronized(mNextBufferFrameLock) {
                            // A seek or session swap since the last pass moved nextBufferFrame.
                            frameNo = nextBufferFrame
                            val samplesRequested: Long
                            // With a finite end, the read is trimmed to the remaining frames: with
                            // end 10000, frameNo 9000 and a 4000-frame buffer, only 1000 are read.
                            if (stopFrame > 0) {
                                samplesRequested = stopFrame - frameNo.toLong()
                            } else {
                                samplesRequested = audioTrackBufferSize.toLong()
                            }

                            if (samplesRequested >= audioTrackBufferSize) {
                                readSampleBuffer =
                                    engine.getBuffer(frameNo, audioTrackBufferSize)
                                samplesRead = audioTrackBufferSize // Read limited to sample buffer size
                                if (readSampleBuffer.size != audioTrackBufferSize) {
                                    val warning = String.format(
                                        "Unexpected C++ sample buffer size of %d",
                                        readSampleBuffer.size
                                    )
                                    Log.w(TAG, warning)
                                }
                            } else {
                                // Read the remainder of the stop frame
                                samplesRead = samplesRequested.toInt()
                                readSampleBuffer = engine.getBuffer(frameNo, samplesRead)
                            }
                            // Advanced before writing; a short write is corrected below.
                            nextBufferFrame += samplesRead
                            // Picks up an end frame changed by a session swap during this pass.
                            stopFrame = sessionEndFrame
                        }
                    }

                    // On the first non-silent buffer, the current head position marks where
                    // session audio begins in the track, before this buffer is written.
                    if (!isStopped && !activelyPlaying) {
                        Log.d(TAG, "Start playing session in audio loop")
                        playSessionStartOffset = audioTrack!!.playbackHeadPosition
                        activelyPlaying = true

                        val intent = Intent("playStateChangedNotification")
                        intent.putExtra("isPlaying", true)
                        intent.putExtra("sessionName", mSessionName)
                        if (mContext != null) {
                            LocalBroadcastManager.getInstance(mContext!!).sendBroadcast(intent)
                        }
                    }

                    val written: Int =
                        audioTrack!!.write(
                            readSampleBuffer,
                            0,
                            samplesRead,
                            AudioTrack.WRITE_BLOCKING
                        )

                    // A short write would leave nextBufferFrame ahead of the audio, so only the
                    // frames written are counted; silence written while stopped was never counted,
                    // and an error code counts as none written.
                    if (!isStopped && written != samplesRead) {
                        Log.d(TAG, "Audio write wrote less than expected. Expected $samplesRead, wrote $written")
                        synchronized(mNextBufferFrameLock) {
                            nextBufferFrame -= samplesRead
                            nextBufferFrame += Math.max(written, 0)
                        }
                    }

                    // The reference is refreshed when invalid or older than
                    // referenceUpdatePeriod_s, polling getTimestamp every 10 ms for up to 5 s.
                    val currTime = System.nanoTime()
                    val timeSinceLastRefreshS =
                        (currTime - audioTimestampReference.nanoTime).toDouble() / Constants.SI.ns_in_s
                    if (!validReference || timeSinceLastRefreshS > referenceUpdatePeriod_s) {
                        // Get a timestamp now
                        validReference = false
                        var retValue = false
                        val reference = AudioTimestamp()
                        while (!retValue) {
                            retValue = audioTrack!!.getTimestamp(reference)
                            if (!retValue) {
                                Thread.sleep(10)

                                if ((System.nanoTime() - currTime).toDouble() / Constants.SI.ns_in_s > 5) {
                                    Log.e(TAG, "Reference time not appearing!")
                                    break
                                }
                            }
                            Log.d(TAG, "Ref update: $retValue")
                            if (retValue) {
                                // A zero nanoTime means no earlier reference, so no jump is
                                // measured on the first one.
                                if (audioTimestampReference.nanoTime > 0) {
                                    // These are measured against different clocks so shouldn't be direct compared
                                    val clockA_LastDiff_s =
                                        (currTime -
                                                audioTimestampReference.nanoTime).toDouble() / Constants.SI.ns_in_s
                                    val clockA_framesSinceLastRef =
                                        clockA_LastDiff_s * SAMPLE_RATE
                                    val clockA_framesSinceLastRefActual =
                                        audioTimestampReference.framePosition +
                                                clockA_framesSinceLastRef
                                    val clockB_NextFrameDiff_s =
                                        (currTime -
                                                reference.nanoTime).toDouble() / Constants.SI.ns_in_s
                                    val clockB_currFrame =
                                        reference.framePosition + clockB_NextFrameDiff_s * SAMPLE_RATE
                                    // Both estimates are taken at currTime, so the difference is
                                    // how far the new reference disagrees with the old one
                                    // extrapolated.
                                    audioTimestampReferenceJump =
                                        clockB_currFrame - clockA_framesSinceLastRefActual
                                    audioTimestampReferenceUpdateTime_ns = System.nanoTime()
                                    Log.d(TAG, "Reference jump=$audioTimestampReferenceJump")
                                }
                                audioTimestampReference = reference
                            }
                        }
                        // If polling timed out the reference stays invalid and currentFrame falls
                        // back to lastPlayedFrame until a later pass succeeds.
                        validReference = retValue
                        // Automatically stop after a number of hours
                        if ((System.nanoTime() - startTime).toDouble() / Constants.SI.ns_in_s / 3600 > 12) {
                            Log.w(TAG, "Automatically stopping stream after 12 hours")
                            mStopAudio = true
                        }
                    }

                    if (activelyPlaying) {
                        frameNo = nextBufferFrame
                        // Tracks frames written, which run ahead of what is audible by the track's
                        // buffered audio.
                        lastPlayedFrame = nextBufferFrame
                        if (!infiniteSession && frameNo >= stopFrame) {
                            Log.d(TAG, "End of set detected in audio loop")
                            mShouldContinue = false
                        }
                    }

                    // Handles both a manual stop and reaching the end: resets the start offset,
                    // bumps changeId and broadcasts the stopped state once.
                    if (activelyPlaying && !mShouldContinue) {
                        Log.d(TAG, "Stop playing session in audio loop")
                        activelyPlaying = false
                        // An endless session restarts from the beginning
                        lastPlayedFrame = if (infiniteSession) 0 else barStartForNextStartFrame()
                        playSessionStartOffset = -1
                        changeId++

                        if (mContext != null) {
                            val intent = Intent("playStateChangedNotification")
                            intent.putExtra("isPlaying", false)
                            LocalBroadcastManager.getInstance(mContext!!).sendBroadcast(intent)
                        }
                    }
                } // while loop

                mShouldContinue = false
                val stopReqPlayheadPosition = frameNo
                // Under the lock so startAudio cannot see a half-released track; clearing the
                // reference makes the next thread start without a jump measurement.
                synchronized(mAudioTrackLock) {
                    audioTrack!!.pause()
                    audioTrack!!.flush()
                    audioTrack!!.release()
                    audioTrack = null
                    validReference = false
                    audioTimestampReference.nanoTime = 0
                }

                Log.v(TAG, "Audio streaming finished. Samples written: $stopReqPlayheadPosition")
            }
        }
        playThread.start()
    }

    /**
     * While playing, moves the write position and adjusts playbackOffset so frames written since
     * play stay unchanged; for example offset 0, nextBufferFrame 5000, seek to 1000 gives offset
     * -4000. Audio already buffered in the track still plays first. When stopped, only the resume
     * point changes.
     */
    fun seek(toFrame: Int) {
        if (shouldBePlaying) {
            synchronized(mNextBufferFrameLock) {
                playbackOffset = toFrame - (nextBufferFrame - playbackOffset)
                nextBufferFrame = toFrame
            }
        } else {
            lastPlayedFrame = toFrame
        }
        changeId++
    }

    /**
     * Returns the first bar, in list order, whose end frame is at or past containingFrame. Past
     * the last bar, an endlessly repeating last bar yields a shifted copy: with first beat 1000,
     * 400 frames per bar and frame 2300, barRepeat is 3 and the copy's beats move by 1200,
     * covering 2200 to 2600. Otherwise null.
     */
    fun getBar(containingFrame: Double): SessionNotes.Bar? {
        for (bar in engine.sessionNotes.bars) {
            if (containingFrame <= bar.beatFrames[0] + bar.numFrames) {
                return bar
            }
        }
        // Create an artificial bar at the end if required
        if (engine.sessionNotes.bars.size > 0) {
            val bar = engine.sessionNotes.bars[engine.sessionNotes.bars.size - 1]
            if (bar.infiniteRepeat) {
                val offset = containingFrame - bar.beatFrames[0]
                val barRepeat = (offset / bar.numFrames).toInt()
                var newFirstBeatFrame = bar.beatFrames[0] + barRepeat * bar.numFrames
                newFirstBeatFrame -= bar.beatFrames[0]
                val newBar = bar.deepCopy()
                for (i in 0..<newBar.numBeats) {
                    newBar.beatFrames[i] = bar.beatFrames[i] + newFirstBeatFrame
                }
                return newBar
            }
        }
        return null
    }

    /**
     * Rejects a request while another is preparing or swapping, logging a warning, and otherwise
     * queues the swap task on the single-thread executor.
     */
    fun updateSession(updateParams: SessionUpdateParams) {
        if (updatingSession || preparingSessionUpdate) {
            Log.w(TAG, "REENTRY in updateSession")
            return
        }
        preparingSessionUpdate = true
        mCurrentUpdateParams = updateParams

        sessionUpdateExecutor.submit(mUpdateSessionTask)
    }

    /**
     * Number of whole repeats of an endlessly repeating last bar completed at forFrame, or -1 when
     * the last bar is finite or there are no bars.
     */
    private fun getLastBarRepeatNo(forFrame: Double): Int {
        if (engine.sessionNotes.bars.size > 0) {
            val bar = engine.sessionNotes.bars[engine.sessionNotes.bars.size - 1]
            if (bar.infiniteRepeat && bar.beatFrames.size > 0) {
                val offset = forFrame - bar.beatFrames[0]
                return (offset / bar.numFrames).toInt()
            }
        }
        return -1
    }

    /**
     * The engine's session with a copy of the locally held headers attached; null when the engine
     * returns none.
     */
    val currentSession: MetronomeSession.Session?
        get() {
            val session = engine.fetchCurrentSession()
            session?.headers = sessionHeaders.deepCopy()
            return session
        }

    /**
     * Headers are copied in and out so callers never share the stored instance.
     */
    fun updateSessionHeaders(headers: MetronomeSession.Headers) {
        sessionHeaders = headers.deepCopy()
    }

    fun getSessionHeaders(): MetronomeSession.Headers {
        return sessionHeaders.deepCopy()
    }

    /**
     * Passes a one-element set to the engine's setSoundSets.
     */
    fun addSoundSet(soundSetId: Int) {
        val soundSetIds = HashSet<Int>()
        soundSetIds.add(soundSetId)
        engine.setSoundSets(soundSetIds)
    }

    val sessionNotes: SessionNotes.Notes
        get() = engine.sessionNotes

    /**
     * Sets sessionEndFrame from the last bar: its first beat plus its length, 0 if it repeats
     * without end, or -1 with no bars.
     */
    private fun updateSessionEndFrame() {
        sessionEndFrame = -1
        if (engine.sessionNotes.bars.size > 0) {
            val bar = engine.sessionNotes.bars[engine.sessionNotes.bars.size - 1]
            sessionEndFrame = if (!bar.infiniteRepeat) (bar.beatFrames[0] + bar.numFrames).toInt() else 0
        }
    }

    companion object {
        private const val TAG = "MP"
        /**
         * Used both for the track format and for converting seconds to frames.
         */
        private const val SAMPLE_RATE = 44100
        private const val referenceUpdatePeriod_s = 10.0
    }
}
