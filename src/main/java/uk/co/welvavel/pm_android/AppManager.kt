/*
 * Coordinates metronome playback, session loading and saving, premium unlock state and user
 * settings for the app. A Handler-driven main loop runs every 10 ms on the creating thread. Each
 * tick it reads the metronome's frame, refreshes the cached bar when the frame leaves it, enforces
 * the free play limit, fires beat events and polls the visualiser listener. Setters gather changes
 * in pendingSessionUpdate, and applyPendingSession pushes them to the metronome either at once or
 * through a single delayed handler. The current session id, autosave and edit-session flags, lock
 * caches and last frame live in default SharedPreferences. The constructor restores them, and
 * finalise writes them back and stops the loop, so finalise must run before the instance is
 * dropped.
 */
package uk.co.welvavel.pm_android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.view.Gravity

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager

import kotlin.math.max
import kotlin.math.min

import uk.co.welvavel.common.AppTheme
import uk.co.welvavel.common.BrawDialog
import uk.co.welvavel.common.MessageDialog
import uk.co.welvavel.common.Utils
import uk.co.welvavel.common.iab.v2.BillingRepository
import uk.co.welvavel.common.iab.v2.localdb.AugmentedSkuDetails
import uk.co.welvavel.common.iab.v2.localdb.FullUnlock

/**
 * Must be built on a thread with a Looper, because the no-argument Handler() constructors used
 * here bind to the current thread's Looper and LiveData.observe must be called on the main thread.
 */
class AppManager(private var mContext: Context, private val mLifecycleOwner:LifecycleOwner) {

    /**
     * Passed into sfm and pmDb, and asked for the current user when saving, loading and checking
     * ownership.
     */
    var bam = BrawAccountManager(mContext)

    var currentSessionName = ""
    /**
     * Id of the stored file behind the current session, persisted as JSON under "current_session"
     * by setCurrentSessionId.
     */
    var currentSeshId = SessionFileManager.SessionId("", SessionFileManager.SessionCategory.isUser)
    /**
     * Together with currentBarStartFrame this forms the half-open frame window [start, end) of the
     * cached bar, and the main loop refreshes the bar once the frame leaves it.
     */
    private var currentBarEndFrame = 1.0
    private var currentBarStartFrame = -1.0
    /**
     * Last metronome.changeId seen, so a mismatch forces a bar refresh even when the frame is
     * still inside the cached window.
     */
    private var metronomeChangeId: Long = -1
    /**
     * Incremented on every bar refresh, so readers can compare it with a saved value to detect a
     * new bar.
     */
    var barChangeId: Long = -1
    private var currentSoundSetId = -1
    /**
     * Monotonic time in seconds of the last onBeat, used to drop beats that arrive within 0.1 s of
     * the previous one.
     */
    private var lastBeatTime_s = -1.0
    /**
     * Collects changes from the setters until applyPendingSession copies it and resets it to
     * defaults.
     */
    private var pendingSessionUpdate = SessionUpdateParams()
    /**
     * Non-null while a delayed apply is outstanding, so triggerUpdateHandler will not schedule a
     * second one.
     */
    private var sessionUpdateHandler: Handler? = null
    var currentBar: SessionNotes.Bar? = null
    /**
     * Frame seen on the previous tick; -1 marks a backwards jump, which suppresses beat detection
     * for that tick.
     */
    private var lastFrame = 0.0
    /**
     * A single Runnable instance, so removeCallbacks in finalise can cancel the posted tick.
     */
    private val mMainLoopRunnable = Runnable { mainLoop() }

    private var vibratePhone = false
    /**
     * Each value is the isShared state last seen; a true entry makes the next save push to pmDb
     * even after sharing is switched off.
     */
    var turnOffSharing:HashMap<String,Boolean> = hashMapOf() // Add cloud id (string) for sessions where we need to turn off sharing

    /**
     * Copied from the active session and used by applyPendingSession to choose which tune index to
     * send.
     */
    var isAMetronomeSet = false

    var currentFrame = 0.0
    /**
     * Kept within [0.01, 0.99] and written into every session that is loaded or built here.
     */
    private var dotCutProportion = 0.1

    /**
     * Holds the target while the discard prompt is shown; the fileName createBasicFromAdvanced
     * routes loadSession to basicFromAdvanced.
     */
    var pendingSessionId = SessionFileManager.SessionId("", SessionFileManager.SessionCategory.isUser)
    /**
     * Session that was active before basicFromAdvanced replaced it; cleared on each normal load.
     */
    var lastSessionId = SessionFileManager.SessionId("", SessionFileManager.SessionCategory.isUser)

    var editSession:MetronomeSession.Session? = null // only loaded here on boot when in the middle of editing
    var editSessionDirty = false

    /**
     * Derived from the bar's bpmFactor on each bar refresh, or set directly by setBpmLevel and
     * setCustomBpm.
     */
    var speedLevel = BpmLevel.Level5
    private var mMetronomePollListener: OnMetronomePollListener? = null //TODO: fix multithreading

    /**
     * Used by checkUserDetails to skip calls that come within 0.2 s of the previous one.
     */
    private var lastUserDetailsCheck_s = 0.0
    /**
     * Filled by the SKU details observer and stays null until the store returns the unlock SKU,
     * which showUpgrade checks.
     */
    private var premiumSku: AugmentedSkuDetails?= null
    /**
     * Frame passed to the last play(); the main loop ignores metronome frames at or below it, then
     * resets it to -1. Example: play from 480, then reports of 480 or less are skipped and 481 is
     * accepted.
     */
    private var playStartFrame = -1
    private var vibrator: Vibrator
    /**
     * Seeded from the "profcache" and "pmlockcache" preferences so isUnlocked can answer before
     * billing or the account respond.
     */
    private var isPremium:Boolean
    private var pmLock:Long
    /**
     * Activity that the upgrade dialog's completion callback uses to launch billing or show the
     * store error.
     */
    private var upgradeActivity: Activity? = null

    var sfm: SessionFileManager
    var ssm: SoundSetManager
    var pmDb: PmDb
    var billing: BillingRepository

    private var mainLoopHandler: Handler
    var metronome: MetronomePlayer
    private val inAppSkuDetails: LiveData<List<AugmentedSkuDetails>>
    private val fullUnlockLiveData: LiveData<FullUnlock>
    /**
     * True when the session has unsaved changes; finalise autosaves on true, and loadSession
     * prompts on true unless forced.
     */
    var sessionModified = false

    /// Interfaces

    interface InstanceProvider {
        /**
         * May return null, so callers must handle an absent manager.
         */
        fun getAppManager(): AppManager?
    }

    /**
     * Receives, every tick when the metronome is not updating its session, the index of the beat
     * hit on that tick or -1.
     */
    interface OnMetronomePollListener {
        fun onMetronomePoll(currentBeatIndex: Int)
    }

    /**
     * Order matters: the caches come first; sfm listings load before any session is read;
     * updateFromSettings runs before loadEditSession and loadSession so they get the clamped dot
     * cut; the metronome exists before the loop and the session load.
     */
    init {

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext)

        // The lock caches are stored as Int and Boolean, so pmLock goes through toInt on the way
        // back in updateLockCaches.
        isPremium = sharedPref.getBoolean("profcache", false)
        pmLock = sharedPref.getInt("pmlockcache", 0).toLong()

        sfm = SessionFileManager(bam, mContext)
        sfm.loadListings()

        ssm = SoundSetManager()
        ssm.getSoundSets() // Preload

        pmDb = PmDb(bam, sfm, mContext)

        // Obtained as a shared instance from the application object, with the SKU lists declared
        // in the companion.
        billing = BillingRepository.getInstance(MetronomeApplication.app,
            inAppSkus,
            subSkus,
            consumableSkus)
        billing.startDataSourceConnections()

        inAppSkuDetails = billing.inappSkuDetailsListLiveData
        // Scans each update for the unlock SKU and keeps the first match for showUpgrade.
        inAppSkuDetails.observe(mLifecycleOwner, androidx.lifecycle.Observer { skuDetailsList ->

            skuDetailsList?.let{Log.d(TAG, "In app sku details live data update: $it")}

            for (details in skuDetailsList) {
                if(details.sku == "uk.co.welvavel.pipersmetronome.unlock.android") {
                    premiumSku = details
                    break
                }
            }
        })

        // Must be set before updateFromSettings, since updateVibrationSetting calls hasVibrator on
        // it.
        vibrator = mContext.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        updateFromSettings()

        fullUnlockLiveData = billing.fullUnlockLiveData
        // A null unlock counts as not entitled; setPremiumStatus acts only when the value actually
        // changes.
        fullUnlockLiveData.observe(mLifecycleOwner, androidx.lifecycle.Observer { newValue ->

            if(newValue!=null) {

                Log.d(TAG, "Full unlock live data update, got entitled: $newValue")
                setPremiumStatus(newValue.entitled)
            } else {
                Log.d(TAG, "Full unlock live data update with empty unlock")
                setPremiumStatus(false)
            }
        })

        metronome = MetronomePlayer(mContext)
        clearPendingSessionUpdate()

        mainLoopHandler = Handler()
        // Starts the loop; each mainLoop call reschedules itself.
        scheduleNextMainLoop()

        loadEditSession()

        // Try loading autosave session
        var useAutoSave = true
        // This flag is set by finalise when it autosaved unsaved changes; the autosave copy is
        // then loaded and sessionModified stays true so the user is still prompted before losing
        // it.
        val autoSaveFlag = sharedPref.getBoolean("use_autosave", false)
        val loadSessionId: SessionFileManager.SessionId
        if(autoSaveFlag) {
            Log.d(TAG, "Using auto save")
            loadSessionId = SessionFileManager.autoSaveSessionId
        }
        else {
            Log.d(TAG, "Not using auto save (using last user save")
            // Without autosave, reopens the user session whose id was last persisted, or an empty
            // id if none.
            loadSessionId = getCurrentSessionId()
            useAutoSave = false
        }

        // Not forced, but sessionModified is still false here, so no discard prompt can fire.
        loadSession(loadSessionId, false)
        sessionModified = useAutoSave

        // Restores the frame position written by finalise, offset by one frame.
        metronome.seek(sharedPref.getInt("last_frame_pos", 0) + 1)

        Log.d(TAG, "AppManager thread id "+Thread.currentThread().id)
    }

    companion object {

        private const val TAG = "AM"
        /**
         * Interval of each main loop tick.
         */
        private const val mainLoopInterval_ms = 10
        /**
         * Locked users are stopped after 180 seconds of continuous play.
         */
        private const val premiumPlayLimit_s = 180.0
        val inAppSkus:ArrayList<String> = arrayListOf("uk.co.welvavel.pipersmetronome.unlock.android")
        val subSkus:ArrayList<String> = arrayListOf()
        val consumableSkus:ArrayList<String> = arrayListOf()

        /**
         * Sentinel fileName that loadSession reads from pendingSessionId to build a basic session.
         */
        const val createBasicFromAdvanced = "createBasicFromAdvanced"
    }

    //// Premium/Unlocks

    private fun setPremiumStatus(value:Boolean) {
        if(value!=isPremium) {
            isPremium = value
            updateLockCaches()
            checkUserDetails()
        }
    }

    /**
     * Writes pmLock, isPremium and the derived isUnlocked() result in a single preferences edit.
     */
    private fun updateLockCaches() {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext)
        with (sharedPref.edit()) {
            putInt("pmlockcache", pmLock.toInt())
            putBoolean("profcache", isPremium)
            putBoolean("unlock_cache", isUnlocked())
            apply()
        }
    }

    //// Main Loop

    private fun scheduleNextMainLoop() {

        mainLoopHandler.postDelayed(mMainLoopRunnable, mainLoopInterval_ms.toLong())
    }

    /**
     * The autosave runs before metronome.finalise because saveCurrentSession reads
     * metronome.currentSession; the loop is then cancelled and every component released, with
     * billing connections closed last.
     */
    fun finalise() {

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext)
        with (sharedPref.edit())
        {
            // The use_autosave value chosen here is read by the next constructor to decide which
            // session to reopen.
            if(sessionModified) {
                Log.d(TAG, "Auto save triggered...")
                saveCurrentSession(currentSessionName, true)
                putBoolean("use_autosave", true)
            } else {
                Log.d(TAG, "No changes. Auto save skipped.")
                putBoolean("use_autosave", false)
            }

            saveEditSession()

            // Truncates the fractional frame; the constructor seeks to this value plus one.
            putInt("last_frame_pos", currentFrame.toInt())
            apply()
        }

        mainLoopHandler.removeCallbacks(mMainLoopRunnable)
        metronome.finalise()
        sfm.finalise()
        ssm.finalise()
        bam.finalise()
        pmDb.finalise()
        billing.endDataSourceConnections()
    }

    /**
     * One tick: follows the metronome's frame, refreshes bar data on bar changes, detects beats
     * and polls the listener.
     */
    private fun mainLoop() {

        // Frame position
        var beatIndex: Int? = null
        val mc = metronome.currentFrame
        val playStartPos = playStartFrame
        // A frame of -1 means the metronome is not reporting a position; frames at or before the
        // play() start frame are treated as stale.
        if(mc>-1 && (playStartPos < 0 || mc > playStartPos)) {
            playStartFrame = -1
            currentFrame = mc.toDouble()
            // A backwards jump (seek or restart) sets lastFrame to -1 so no beat is matched across
            // the jump on this tick.
            if (lastFrame > currentFrame) {
                lastFrame = -1.0
            }

            // Bar details
            if (currentFrame >= currentBarEndFrame || currentFrame < currentBarStartFrame ||
                metronomeChangeId != metronome.changeId) {

                metronomeChangeId = metronome.changeId
                currentBar = metronome.getBar(currentFrame)
                currentBar?.let {
                    currentBarStartFrame = it.beatFrames[0]
                    currentBarEndFrame = currentBarStartFrame + it.numFrames
                    speedLevel = BpmLevel.fromBpmFactor(it.bpmFactor)

                    if (it.soundSetId != currentSoundSetId) {
                        currentSoundSetId = it.soundSetId
                    }
                }

                // The limit is only checked on bar refresh, so playback stops at the first bar
                // boundary after 180 s.
                if(!isUnlocked() && metronome.shouldBePlaying) {

                    // Check for free user play limit
                    val nt_s = System.nanoTime() / 1e9
                    if (nt_s - metronome.playStartTime_s > premiumPlayLimit_s) {
                        metronome.stop()
                        // Send user notification
                        val intent = Intent("premiumPlayLimitBreachedNotification")
                        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent)
                        metronome.playStartTime_s = nt_s + 5 // Any subsequent plays will be blocked
                        Log.d(TAG, "Premium play limit breached")
                    }
                }

                // Every refresh counts as a bar change, including ones caused only by a metronome
                // changeId mismatch.
                barChangeId++

                val intent = Intent("barChangedNotification")
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent)
            }

            // Beat event
            if (metronome.activelyPlaying && metronome.shouldBePlaying) {
                // Skip beats fired too close in time to the previous one
                val now_s = System.nanoTime() / Constants.SI.ns_in_s
                // Beats need lastFrame above -1, so no beat fires on the tick right after a
                // backwards jump.
                if (lastFrame > -1 && !Utils.closeTo(now_s, lastBeatTime_s, 0.1)) {
                    currentBar?.let {
                        for (i in 0 until it.numBeats) { //scan back by 1 to account for floating frame positon
                            val targFrame = it.beatFrames[i]
                            // Example: lastFrame 100 and currentFrame 110 make the range [99,
                            // 110], so a beat at 99.5 fires. Only the first matching beat fires on
                            // a tick.
                            if (targFrame >= (lastFrame-1) && targFrame <= currentFrame) {
                                lastBeatTime_s = now_s
                                onBeat(i)
                                beatIndex = i
                                break
                            }
                        }
                    }
                }
            }
            lastFrame = currentFrame
        } else {
            // While no valid frame is reported, lastFrame resets to 0 so detection restarts
            // cleanly on the next valid frame.
            lastFrame = 0.0
        }

        // Poll visualiser
        if(!metronome.updatingSession) {
            mMetronomePollListener?.onMetronomePoll(beatIndex ?: -1)
        }

        scheduleNextMainLoop()
    }

    /**
     * Uses a 100 ms one-shot at amplitude 255 on API 26 and above, and the older 80 ms duration
     * call below that.
     */
    private fun onBeat(beatIndex:Int) {

        if (vibratePhone) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(100, 255))
            } else {
                vibrator.vibrate(80)
            }

        }
        Log.d(TAG, "Beat ${beatIndex+1}")
    }

    ////  Polling registration

    fun registerOnMetronomePollListener(listener: OnMetronomePollListener) {
        mMetronomePollListener = listener
    }

    /**
     * Clears the listener only when it is the registered one, so a stale screen cannot remove a
     * newer listener.
     */
    fun deregisterOnMetronomePollListener(listener: OnMetronomePollListener) {
        if(listener == mMetronomePollListener) {
            mMetronomePollListener = null
        }
    }

    //// Session control

    private fun clearPendingSessionUpdate() {
        pendingSessionUpdate = SessionUpdateParams()
    }

    /**
     * Only the first request's delay counts. Example: setAccents schedules 500 ms, and a 100 ms
     * request 200 ms later is ignored, so both changes go out together at 500 ms.
     */
    private fun triggerUpdateHandler(delay_ms:Long) {
        if (sessionUpdateHandler==null) {
            sessionUpdateHandler = Handler()
            sessionUpdateHandler?.postDelayed( {
                onSessionUpdateHandler()
            }, delay_ms)
        }
    }

    /**
     * Clears the marker before applying so applyPendingSession can schedule a retry.
     */
    private fun onSessionUpdateHandler() {
        sessionUpdateHandler = null
        applyPendingSession()
    }

    /**
     * Retries every 100 ms while the metronome is still busy, and edits made in the meantime keep
     * merging into the pending update.
     */
    private fun applyPendingSession() {

        // Wait for previous change to take
        if(metronome.updatingSession || metronome.preparingSessionUpdate) {
            triggerUpdateHandler(100)
            return
        }

        pendingSessionUpdate.masterVolume = Constants.Configuration.masterVolume
        // A copy is sent and the original reset, so edits made during the update go into the next
        // batch.
        val sessionUpdateCopy = pendingSessionUpdate.copy()
        clearPendingSessionUpdate()
        // Sets use -1 for all three indices; otherwise the tune index comes from the current bar,
        // or 0 when there is no bar yet.
        if(isAMetronomeSet) {
            sessionUpdateCopy.tuneIndex = -1
            sessionUpdateCopy.partIndex = -1
            sessionUpdateCopy.barIndex = -1
        }
        else {
            currentBar?.let {
                sessionUpdateCopy.tuneIndex = it.tuneIndex
            } ?: run {
                sessionUpdateCopy.tuneIndex = 0
            }
            sessionUpdateCopy.partIndex = -1
            sessionUpdateCopy.barIndex = -1
        }

        metronome.updateSession(sessionUpdateCopy)

        // Only the listed content flags mark the session modified; a name-only update does not.
        sessionModified = sessionModified || sessionUpdateCopy.updateAccents || sessionUpdateCopy.updateSwing ||
                sessionUpdateCopy.updateTimeSig || sessionUpdateCopy.updateRhythm || sessionUpdateCopy.updateTuneType ||
                sessionUpdateCopy.updateBaseBpm || sessionUpdateCopy.updateBpmFactor || sessionUpdateCopy.updateDotCutFactor || sessionUpdateCopy.updateSoundSetId
    }

    /**
     * Derives the base BPM from the bar and sends a new factor. Example: a bar at 90 bpm with
     * factor 0.9 gives base 100, so newBpm 95 gives factor 0.95. It does nothing when no bar is
     * known.
     */
    fun setCustomBpm(newBpm:Double, quickChange:Boolean) {

        currentBar?.let {
            val baseBpm = it.bpm / it.bpmFactor
            val newFactor = newBpm/baseBpm
            speedLevel = BpmLevel.fromBpmFactor(newFactor)
            pendingSessionUpdate.updateBpmFactor = true
            pendingSessionUpdate.bpmFactor = newFactor
            val changeFreq = if(quickChange) {
                 0.1
            }
            else {
                Constants.Configuration.bpmUpdateDelay_s
            }
            // A quick change waits 100 ms; otherwise it waits the configured delay, so drag
            // updates are batched.
            triggerUpdateHandler((changeFreq*Constants.SI.ms_in_s).toLong())
        }
    }

    /**
     * A user save that always goes through the non-autosave path.
     */
    fun saveCurrentSession(withName:String) {
        saveCurrentSession(withName, false)
    }

    /**
     * Returns without saving when the user is inactive. It renames the live session and stamps the
     * owner, then writes it either as a user file or under the autosave file. In both cases the
     * current id points to the user file named withName.
     */
    private fun saveCurrentSession(withName:String, isAutosave:Boolean) {

        // Don't save if user not active
        val user = bam.currentUser()
        if(!user.isActive()) {
            Log.d(TAG, "ERROR saving - user is not active")
            return
        }

        var nameMod = false

        val session = metronome.currentSession

        session?.let {

            // Update name if required
            if(it.set.name != withName) {
                nameMod = true
                it.set.name = withName
            }

            // Update headers
            it.headers.ownerEmail = user.email()
            it.headers.ownerId = user.uid()

            val category = if(isAutosave) {
                SessionFileManager.SessionCategory.isAutoSave
            } else {
                SessionFileManager.SessionCategory.isUser
            }
            val saveName = if(isAutosave) {
                // Turns the stored autosave file name back into the name form that sfm.save takes
                // as its first argument.
                sfm.undoFileNameSanitization(SessionFileManager.autoSaveSessionId.fileName)
            } else {
                withName
            }
            val newSession = sfm.save(saveName, it, category, false, pmDb)

            newSession?.let {ns->

                val sessionSaveName = sfm.sanitizeFileName(withName)

                sessionSaveName?.let {
                    setCurrentSessionId(SessionFileManager.SessionId(it, SessionFileManager.SessionCategory.isUser))

                } ?: run {
                    Log.e( TAG, "ERROR forming session id")
                    setCurrentSessionId(SessionFileManager.SessionId("", SessionFileManager.SessionCategory.isUser))
                    nameMod = false
                }

                val cloudId = ns.headers.cloudId

                // Save to the cloud
                var wasShared = turnOffSharing[cloudId]
                // A cloud id with no entry counts as not previously shared.
                if(wasShared==null) {
                    wasShared = false
                }

                // Autosaves never go to pmDb; user saves go there when the session is shared now
                // or was shared when last seen, so unsharing is also sent.
                if(!isAutosave && (ns.headers.isShared || wasShared)) {
                    pmDb.saveSession(ns)
                    turnOffSharing[cloudId] = ns.headers.isShared
                }

                metronome.updateSessionHeaders(ns.headers)

                // Remove flag for the auto saved settings
                if(!isAutosave) {
                    removeAutosaveFlag()
                }

                sessionModified = false
                if(nameMod) {
                    updateSessionName(withName)
                }
            }
        }
    }

    /**
     * Stops the next launch from reopening the autosave file.
     */
    private fun removeAutosaveFlag() {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext)
        with (sharedPref.edit()) {
            putBoolean("use_autosave", false)
            apply()
        }
    }

    /**
     * Stores a deep copy so later in-place changes to the argument, such as clear(), leave the
     * current id intact.
     */
    private fun setCurrentSessionId(sessionId: SessionFileManager.SessionId) {
        currentSeshId = sessionId.deepCopy()
        val serialSessionId = currentSeshId.toJson()
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext)
        with (sharedPref.edit()) {
            putString("current_session", serialSessionId)
            apply()
        }
    }

    /**
     * Falls back to an empty user id when the key is missing or the JSON yields no id.
     */
    private fun getCurrentSessionId(): SessionFileManager.SessionId {

        var serialisedSessionId:SessionFileManager.SessionId? =null
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext)
        sharedPref.getString("current_session", "")?.let {

            serialisedSessionId = SessionFileManager.SessionId.fromJson(it)
        }

        serialisedSessionId?.let {
            return it
        } ?: run {

            return SessionFileManager.SessionId("", SessionFileManager.SessionCategory.isUser)
        }
    }

    /**
     * Shared by the load paths to install a session and broadcast sessionLoadedNotification.
     */
    private fun setMetronomeSession(sesh: MetronomeSession.Session) {

        // Update file editor with new session
        isAMetronomeSet = sesh.isAMetronomeSet
        currentSessionName = sesh.set.name
        metronome.setSession(sesh)

        val intent = Intent("sessionLoadedNotification")
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent)
    }

    /**
     * Applied straight away, although applyPendingSession may defer it while the metronome is
     * busy.
     */
    private fun updateSessionName(withName:String) {

        pendingSessionUpdate.setName = withName
        pendingSessionUpdate.updateSetName = true
        applyPendingSession()
        currentSessionName = withName
    }

    /**
     * Loads a session by id and uses the fallback session when the lookup fails. It overrides the
     * dot cut, and clears sharing on sessions owned by another user so they cannot be re-shared as
     * their own.
     */
    private fun setSession(sessionId: SessionFileManager.SessionId) {

        currentSessionName = ""
        isAMetronomeSet = false

        // Load the requested session
        var loadedSess = sfm.getSession(sessionId)?.deepCopy()

        // Loading the autosave keeps the current id on the persisted user session, so a later save
        // goes to that file.
        currentSeshId = if (sessionId.category == SessionFileManager.SessionCategory.isAutoSave) {
            getCurrentSessionId()
        } else {
            sessionId.deepCopy()
        }

        // Clean up the session
        if (loadedSess==null) {
            Log.d(TAG, "ERROR - unable to load session with id: $sessionId. Using fallback")
            loadedSess = sfm.fallbackSession()
        }

        loadedSess.set.dotCutFactor = dotCutProportion // update the dot cut

        val user = bam.currentUser()
        // An empty ownerId is treated as the current user's own session.
        if (loadedSess.headers.ownerId != user.uid()
            && loadedSess.headers.ownerId != "") {
            loadedSess.headers.isShared = false
            loadedSess.headers.sharedWith.clear()
            loadedSess.headers.sharedWithCache.clear()
        }

        setMetronomeSession(loadedSess)
        Log.d(TAG, "Loaded session with cloud id ${loadedSess.headers.cloudId}")
        if (loadedSess.headers.cloudId.isNotBlank()) {
            turnOffSharing[loadedSess.headers.cloudId] = loadedSess.headers.isShared
        }
    }

    /**
     * With unsaved changes and no force, it stores the target and broadcasts a discard prompt
     * after 500 ms, then returns without loading.
     */
    fun loadSession(sessionId: SessionFileManager.SessionId, force: Boolean) {

        val idToLoad = sessionId.deepCopy()

        if(!force && sessionModified) {

            // Prompt user for discard of unsaved changes
            pendingSessionId = idToLoad

            val handler = Handler()
            handler.postDelayed({

                val intent = Intent("discardChangesPromptNotification")
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent)

                Log.d(TAG, "Asked to load with a modified session - asking for confirmation")

            }, 500)
            return
        }

        // Special request to create basic session from advanced
        if(pendingSessionId.fileName == createBasicFromAdvanced) {
            basicFromAdvanced()
        }
        else {

            // Playback is stopped around the switch and restarted from frame 0 under the new
            // session name.
            val shouldBePlaying = metronome.shouldBePlaying
            if (shouldBePlaying) {
                metronome.stop()
            }

            setSession(idToLoad)
            sessionModified = false
            lastSessionId.clear()

            if (shouldBePlaying) {
                metronome.play(0, currentSessionName)
            }
            setCurrentSessionId(currentSeshId)
            // Loading anything other than the autosave drops the autosave flag.
            if(idToLoad != SessionFileManager.autoSaveSessionId) {
                removeAutosaveFlag()
            }
        }

        // Reached on every non-prompt path, so a stored target or sentinel is used only once.
        pendingSessionId.clear()
    }

    /**
     * Replaces the session with a one-tune, one-part, one-bar session copied from the current
     * bar's settings and saves the previous id in lastSessionId. It does nothing when no bar is
     * known.
     */
    fun basicFromAdvanced() {

        currentBar?.let { bar ->

            val shouldBePlaying = metronome.shouldBePlaying
            if (shouldBePlaying) {
                metronome.stop()
            }

            lastSessionId = currentSeshId.deepCopy()

            val sessionName = "Metronome"
            val session = MetronomeSession.Session()
            session.set.name = sessionName
            session.set.dotCutFactor = dotCutProportion
            session.set.masterVolume = Constants.Configuration.masterVolume

            val tune = MetronomeSession.Tune()
            tune.name = ""
            tune.repeat = 1
            tune.bpmFactor = bar.bpmFactor
            val tuneType = MetronomeSession.TuneType.safeValueOf(bar.tuneType) ?: MetronomeSession.TuneType.march
            // Intro tune types, and unknown names, become march in the basic session.
            tune.barDetails.tuneType = if (tuneType == MetronomeSession.TuneType.intro) MetronomeSession.TuneType.march else tuneType
            // Stores the base BPM with the factor kept on the tune. Example: 90 bpm at factor 0.9
            // stores 100, and 100 × 0.9 reproduces 90.
            tune.barDetails.bpm = bar.bpm/bar.bpmFactor
            tune.barDetails.timeSignatureNumerator = bar.timeSignatureNumerator
            tune.barDetails.timeSignatureDenominator = bar.timeSignatureDenominator
            tune.barDetails.swing = bar.swing
            tune.barDetails.levels = bar.volumes
            tune.barDetails.accents = bar.accents
            tune.barDetails.soundSetId = bar.soundSetId
            tune.barDetails.rhythm = MetronomeSession.Rhythm.safeValueOf(bar.rhythm) ?: MetronomeSession.Rhythm.unknown

            val part = MetronomeSession.Part()
            part.name = ""
            part.repeat = 1
            val innerBar = MetronomeSession.Bar()
            innerBar.isCustom = false
            innerBar.repeat = 0
            part.bars.add(innerBar)
            tune.parts.add(part)
            session.set.tunes.add(tune)

            setMetronomeSession(session)
            sessionModified = false

            if (shouldBePlaying) {
                metronome.play(0, "Metronome")
            }

            pendingSessionId.clear()

            val sessionSaveName = sfm.sanitizeFileName(sessionName)
            sessionSaveName?.let {
                setCurrentSessionId(SessionFileManager.SessionId(it, SessionFileManager.SessionCategory.isUser))
            } ?: run {
                Log.d(TAG, "ERROR forming basic session id")
                setCurrentSessionId(SessionFileManager.SessionId("", SessionFileManager.SessionCategory.isUser))
            }
        }
    }

    /**
     * Asks SessionLogic for the full set of changes a combined tune type implies from the current
     * rhythm and BPM, and applies them at once.
     */
    fun setCombinedTuneType(newCombined: CombinedTuneType) {

        // TODO: move all this logic somewhere more sensible
        currentBar?.let {
            val rhythm = MetronomeSession.Rhythm.safeValueOf(it.rhythm) ?: MetronomeSession.Rhythm.unknown
            val updateParams = SessionLogic.updatesForCombinedTuneType(newCombined, rhythm, it.bpm)
            pendingSessionUpdate.combineSessionUpdates(updateParams)
            applyPendingSession()
        }
    }

    /**
     * Applies at once; the factor comes from the chosen level.
     */
    fun setBpmLevel(level: BpmLevel) {

        speedLevel = level
        pendingSessionUpdate.bpmFactor = level.bpmFactor()
        pendingSessionUpdate.updateBpmFactor = true
        applyPendingSession()

    }

    /**
     * Returns true only when SessionLogic accepts the swing for the current tune type, rhythm,
     * time signature and volumes; otherwise, or with no bar, nothing changes.
     */
    fun setSwing(newSwing: SwingSetting): Boolean {

        currentBar?.let {

            val tuneType = MetronomeSession.TuneType.safeValueOf(it.tuneType) ?: MetronomeSession.TuneType.unknown
            val rhythm = MetronomeSession.Rhythm.safeValueOf(it.rhythm) ?: MetronomeSession.Rhythm.unknown

            val timeSig = TimeSignature.fromInts(it.timeSignatureNumerator, it.timeSignatureDenominator)
            val updateParams = SessionLogic.updatesForSwing(newSwing, tuneType, rhythm, timeSig, it.volumes)

            // Only do something if value is valid
            if(updateParams.updateSwing) {

                pendingSessionUpdate.combineSessionUpdates(updateParams)
                applyPendingSession()
                return true
            }
        }

        return false
    }

    /**
     * Keeps the bar's swing and tune type while SessionLogic works out the rhythm change.
     */
    fun setRhythm(newRhythm: MetronomeSession.Rhythm) {

        currentBar?.let {

            val swingSetting = SwingSetting.fromRatio(it.swing)
            val tuneType = MetronomeSession.TuneType.safeValueOf(it.tuneType) ?: MetronomeSession.TuneType.unknown

            val updateParams = SessionLogic.updatesForRhythm(newRhythm, swingSetting, tuneType, it.volumes)
            pendingSessionUpdate.combineSessionUpdates(updateParams)
            applyPendingSession()
        }
    }

    /**
     * Rejected lists are logged and ignored; valid ones apply after 500 ms so rapid toggles merge.
     */
    fun setAccents(values: List<Boolean>) {

        val updateParams = SessionLogic.updatesForAccent(values)

        if(!updateParams.updateAccents) {

            Log.d(TAG, "ERROR - invalid param passed to setAccent")
            return
        }

        pendingSessionUpdate.combineSessionUpdates(updateParams)
        triggerUpdateHandler(500)
    }

    /**
     * With applyNow false the level stays pending until some later apply sends it.
     */
    fun updateSoundLevel(index: SoundIndex, level: Double, applyNow: Boolean) {

        currentBar?.let {
            val updateParams = SessionLogic.updatesForSoundLevel(index, level, it.volumes)
            pendingSessionUpdate.combineSessionUpdates(updateParams)

            if (applyNow) {
                triggerUpdateHandler(500)
            }
        }
    }

    /**
     * Adds the sound set to the metronome before the update refers to it.
     */
    fun setSoundSet(soundSetId: Int) {

        pendingSessionUpdate.soundSetId = soundSetId
        pendingSessionUpdate.updateSoundSetId = true
        metronome.addSoundSet(soundSetId)
        applyPendingSession()
    }

    fun getSessionNotes(): SessionNotes.Notes {
        return metronome.sessionNotes
    }

    fun updateVibrationSetting() {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext)
        val vPhone = sharedPref.getBoolean("vibrate_phone", false)
        // Vibration needs both hardware support and the preference.
        vibratePhone = vibrator.hasVibrator() && vPhone
    }

    private fun updateFromSettings() {

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext)

        // Example: a stored 1.5 becomes 0.99 and 0.0 becomes 0.01.
        dotCutProportion = max(0.01, min(0.99, sharedPref.getFloat("dot_cut", 0.1f).toDouble()))

        updateVibrationSetting()
    }

    fun getCurrentBarStartFrame(): Int {

        return metronome.barStartForNextStartFrame()
    }

    /**
     * Clamps to [0.01, 0.99] and ignores changes within 0.01. Example: from 0.10, a value of 0.105
     * is ignored and 0.2 is applied. The preference itself is not written.
     */
    fun setDotCutFactor(dc: Double) {
        val newValue = max(0.01, min(0.99, dc))

        if(!Utils.closeTo(dotCutProportion, newValue, 0.01)) {
            dotCutProportion = newValue
            pendingSessionUpdate.updateDotCutFactor = true
            pendingSessionUpdate.dotCutFactor = dotCutProportion
            applyPendingSession()
        }
    }

    /**
     * Writes the defaults and reloads them, so the dot cut and vibration fields follow at once.
     */
    fun resetSettings() {

        val sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext)
        with (sharedPref.edit()) {
            putBoolean("use_hc_theme", false)
            putBoolean("vibrate_phone", false)
            putBoolean("keep_screen_on", true)
            putFloat("dot_cut", 0.1f)
            apply()
        }

        updateFromSettings()
    }

    /**
     * Records the start frame so the main loop skips stale frames until playback passes it.
     */
    fun play() {

        val startBar = getCurrentBarStartFrame()
        playStartFrame = startBar
        metronome.play(startBar, currentSessionName)
    }

    ////////////////// Billing and user

    fun showUpgrade(activity: Activity) {

        upgradeActivity = activity
        val dialog = MessageDialog(BrawTheme.getInstance() as AppTheme, activity, activity)
        dialog.messageTextGravity = Gravity.CENTER_VERTICAL
        dialog.customContentHeight = true
        dialog.titleText = "Are you ready to take your piping to the next level?"
        dialog.buttons = BrawDialog.Buttons.lhsAndRhs
        dialog.lhsButtonText = "NOT YET"
        dialog.rhsButtonText = "UNLOCK"
        dialog.theMessage =
            "• Powerful, easy-to-use, intuitive visual display\n\n" +
            "• Pre-programmed tune presets for every type of pipe tune \n\n" +
            "• Speed levels to measure your progress \n\n" +
            "• Advanced rhythmic patterns and beat accents for each tune type \n\n" +
            "• Choose your level of pulsing for perfect expression  \n\n" +
            "• Create custom sets with multiple tunes any type of introduction including pipe style band attacks \n\n" +
            "• No more annoying pop up messages"

        val onUpgradeDialogCompletion = object : BrawDialog.CompletionFunctor {

            override fun onComplete(button: BrawDialog.ButtonChoice) {
                if (button==BrawDialog.ButtonChoice.rhs) {
                    Log.d(TAG, "Go for upgrade!")
                    upgradeActivity?.let {act ->
                        val sd = premiumSku
                        if (sd==null) {

                            // No sku details available from the store
                            val dialog = MessageDialog(BrawTheme.getInstance() as AppTheme, act, act)
                            dialog.customContentHeight = true
                            dialog.titleText = "Unable to contact Google Play Store"
                            dialog.buttons = BrawDialog.Buttons.rhs
                            dialog.rhsButtonText = "OK"
                            dialog.theMessage = "Unable to contact the Google Play Store.\n\n" +
                                "Please check your internet access, and that you have the Google Play Store installed."
                            dialog.showMe()
                        } else {
                            if(!act.isFinishing || !act.isDestroyed) {
                                billing.launchBillingFlow(act, sd)
                            }
                        }
                    }
                }
            }
        }
        dialog.showMe(onUpgradeDialogCompletion)
    }

    /**
     * Throttled to one run per 0.2 s. For an active user with details, it sets the account's flags
     * and adopts a changed pmLock, refreshing the caches.
     */
    fun checkUserDetails() {

        val nowS = System.nanoTime()/1e9
        if(nowS - lastUserDetailsCheck_s < 0.2) {
            return
        }
        lastUserDetailsCheck_s = nowS

        val user = bam.currentUser()
        if (user.isActive()) {

            user.details?.let {

                if(!it.pmUser) {
                    bam.setPmUser(user.uid())
                }

                if(isPremium && !it.pmPremiumAndroid) {
                    bam.setPmPremiumAndroid(user.uid())
                }

                if(it.pmLock != pmLock) {
                    Log.d(TAG, "pmLock updated to ${it.pmLock}")
                    pmLock = it.pmLock
                    updateLockCaches()
                }
            }
        }
    }

    /**
     * Unlocked by a premium purchase or by any positive pmLock.
     */
    fun isUnlocked():Boolean {

        var unlocked = false
        if(isPremium) {
            unlocked = true
        }
        else if(pmLock > 0) {

            unlocked = true
        }

        return unlocked
    }

    //// Edit session save

    fun createNewEditSession() {
        editSession = metronome.currentSession?.deepCopy()
        editSessionDirty = false
    }

    /**
     * Also clears the stored flag so the next launch does not restore an edit session.
     */
    private fun clearEditSession() {
        editSession = null
        editSessionDirty = false
        removeEditSessionFlag()
    }

    // Commit the pending session edits to Metronome and allow user to save via the file manager
    fun applyPendingSessionEdits() {

        if(!editSessionDirty) {
            Log.d(TAG, "No edits to the pending edit session, ignoring")
            clearEditSession()
        } else {

            editSession?.let { es ->

                if(es.set.tunes.isEmpty()) {
                    Log.d(TAG, "No tunes in pending session, ignoring")
                    clearEditSession()
                } else {
                    Log.d(TAG, "Applying pending session edits")

                    for (tune in es.set.tunes) {
                        for (part in tune.parts) {
                            part.tidyBars()
                        }
                    }

                    isAMetronomeSet = es.isAMetronomeSet
                    currentSessionName = es.set.name

                    metronome.setSession(es)

                    sessionModified = true // prompt on navigate away (normal save so don't worry about autosave here

                    val sessionSaveName = sfm.sanitizeFileName(currentSessionName)
                    sessionSaveName?.let {
                        setCurrentSessionId(SessionFileManager.SessionId(it, SessionFileManager.SessionCategory.isUser))
                    }
                    clearEditSession()
                }
            }
        }
    }

    /**
     * Stores the edit session under the edit-session id; the restore flags are set only when the
     * save returns a session.
     */
    private fun saveEditSession() {

        if(editSession == null) {
            Log.d(TAG, "Ignoring live edit session")
            removeEditSessionFlag()
            return
        }

        Log.d(TAG, "Saving live edit session")

        val editSessionId = SessionFileManager.editSessionId
        editSession?.let {

            val session = sfm.save(sfm.undoFileNameSanitization(editSessionId.fileName), it, editSessionId.category, false, pmDb)
            session?.let {
                val sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext)
                with (sharedPref.edit())
                {
                    putBoolean("use_editsession", true)
                    putBoolean("editsession_dirty", editSessionDirty)
                    apply()
                }
            }
        }
    }

    private fun removeEditSessionFlag() {

        Log.d(TAG, "Remove live edit flag")
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext)
        with (sharedPref.edit())
        {
            putBoolean("use_editsession", false)
            apply()
        }
    }

    /**
     * Restores the edit session only when the flag is set and the file loads; otherwise it clears
     * the state. The current dot cut is applied to it.
     */
    private fun loadEditSession() {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(mContext)
        if (!sharedPref.getBoolean("use_editsession",false)) {
            clearEditSession()
        } else {
            Log.d(TAG, "Loading live edit session")
            var loadedSess = sfm.getSession(SessionFileManager.editSessionId)?.deepCopy()
            loadedSess?.let {
                it.set.dotCutFactor = dotCutProportion
                editSession = it
                editSessionDirty = sharedPref.getBoolean("editsession_dirty",false)
            } ?: run {
                Log.d(TAG, "ERROR - unable to load the auto saved edit session")
                clearEditSession()
            }
        }
    }
}
