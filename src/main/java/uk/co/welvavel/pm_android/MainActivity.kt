/*
 * Hosts the metronome screen and routes user input to a bound MetronomeService, whose appManager
 * holds playback and session state. onStart starts and binds the service. On connection, mService
 * and mBound are set, a poll listener is registered that pushes beat indexes into the view group,
 * and audio is started. onStop stops the service only when playback is not wanted, then unbinds.
 * Local broadcasts, registered in onResume and removed in onPause, drive session refreshes, the
 * discard and upgrade prompts and new-set creation. The save, overwrite and discard dialog
 * completions chain into one another and share saveFileDialog's value and
 * appManager.pendingSessionId.
 */
package uk.co.welvavel.pm_android

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import com.firebase.ui.auth.IdpResponse
import com.google.firebase.analytics.FirebaseAnalytics
import uk.co.welvavel.common.AppTheme
import uk.co.welvavel.common.BrawDialog
import uk.co.welvavel.common.MessageDialog
import uk.co.welvavel.common.TextEntryDialog

/**
 * As the InstanceProvider, this activity is handed to the view group in onCreate, which then
 * reaches the AppManager through getAppManager and gets null whenever the service is not bound.
 */
class MainActivity : AppCompatActivity(), AppManager.InstanceProvider {

    /**
     * The three dialogs are built and configured in onCreate; they are lateinit, so any completion
     * or handler that uses them before onCreate would throw.
     */
    private lateinit var saveFileDialog: TextEntryDialog
    private lateinit var confirmOverwriteDialog: MessageDialog
    private lateinit var discardChangesDialog: MessageDialog

    /**
     * Assigned in onCreate; several handlers instead look up the same R.id.metronomeViewGroup with
     * findViewById, which reaches the same view.
     */
    internal lateinit var mMetronomeViewGroup: MetronomeViewGroup
    private lateinit var mFirebaseAnalytics: FirebaseAnalytics
    /**
     * Stops a second onboarding launch between resumes, since both onResume and the auth-changed
     * broadcast call showOnboardingIfRequired; onResume resets it.
     */
    private var mLaunchedOnboarding = false

    internal var bpmFactor = 1.0

    /**
     * One tapper lives for the whole activity, so consecutive taps on the tap button are measured
     * against each other.
     */
    internal val bpmTapper = BpmTapper()
    /**
     * Set true only after the binder is cast and a non-null service is stored; cleared on
     * disconnect and in onStop. Most handlers check it before touching mService.
     */
    internal var mBound = false
    internal var mService: MetronomeService? = null
    /**
     * Dispatches on the broadcast action; every branch returns, and an intent with no action is
     * logged and ignored.
     */
    private val mMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action ?: run {
                Log.w(TAG, "Intent with null action")
                return
            }

            when (action) {
                "userAuthChangedNotification" -> {
                    // Onboarding is checked 100 ms later on the receiving thread's looper rather
                    // than inline in onReceive.
                    Handler().postDelayed({
                        Log.d(TAG, "Noticed an auth changed")
                        showOnboardingIfRequired()
                    }, 100)
                    return
                }
                "playStateChangedNotification" -> {
                    // A missing extra counts as not playing.
                    val isPlaying = intent.getBooleanExtra("isPlaying", false)
                    mMetronomeViewGroup.gaugeView.setIsPlaying(isPlaying)
                    return

                }
                "discardChangesPromptNotification" -> {
                    Log.d(TAG, "Asked to display discard changes")
                    // The confirm path loads appManager.pendingSessionId, so that id must already
                    // point at the wanted session when this broadcast arrives.
                    discardChangesDialog.showMe(onConfirmDiscardChangesCompletion)
                    return
                }
                "sessionLoadedNotification" -> {
                    updateSessionInfo()
                    return
                }
                "sessionUpdatedNotification" -> {
                    updateSessionInfo()
                    return
                }
                "premiumPlayLimitBreachedNotification" -> {
                    // The upgrade screen is shown only to a locked user; if no service is
                    // connected the broadcast is dropped.
                    mService?.let {svc ->
                        if (!svc.appManager.isUnlocked()) {
                            svc.appManager.showUpgrade(this@MainActivity)
                        }
                    }

                    return
                }
                "sharedSessionUpdatedNotification" -> {
                    // A missing extra is passed on as an empty string; when fromJson gives back
                    // null, no toast is shown.
                    val sessionIdJson = intent.getStringExtra("sessionIdJson") ?: ""
                    SessionFileManager.SessionId.fromJson(sessionIdJson)?.let { sessionId ->
                        mService?.let {svc ->
                            // Is this the session currently open?
                            if (sessionId == svc.appManager.currentSeshId) {
                                // The toast appears only when the updated session equals the open
                                // one (currentSeshId); other shared sessions change silently.
                                Toast.makeText(this@MainActivity, "This shared session has been updated\n" +
                                        "Please open it again to refresh", Toast.LENGTH_LONG).show()
                            }

                        }
                    }

                    return
                }
                "addNewSetNotification" -> {
                    createNewSet()
                    return
                }
                else -> {
                    // Only the eight actions above are registered in onResume, so this branch just
                    // logs.
                    Log.w(TAG, "Not handling a notification!!")
                    return
                }
            }
        }
    }

    companion object {
        private const val TAG = "MA"
        /**
         * The only request code that onActivityResult reacts to.
         */
        private const val RC_SIGN_IN = 2123
    }

    private val mConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            Log.d(TAG, "onServiceConnected")
            // We've bound to MetronomeService, cast the IBinder and get the service instance
            val binder = service as MetronomeService.LocalBinder
            mService = binder.getService()
            mService?.let {mSrv ->
                mSrv.apply {
                    // The listener is registered before mBound becomes true, and it checks mBound,
                    // so any poll landing between these two lines is ignored.
                    appManager.registerOnMetronomePollListener(mMetronomePollListener)
                    mBound = true
                    Log.d(TAG, "Bound to service")
                }

                // Runs the activity's own setup (audio start, user checks, onboarding, session
                // info), which needs mBound already true.
                this@MainActivity.onServiceConnected()
            } ?: run {
                Log.e(TAG, "Error binding to service (null)")
            }
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            // Only mBound is cleared here; with it false, the guarded handlers do nothing until
            // the service binds again.
            mBound = false
            Log.d(TAG, "Service disconnected")
        }
    }

    private val mMetronomePollListener = object : AppManager.OnMetronomePollListener {
        override fun onMetronomePoll(currentBeatIndex: Int) {
            // Polls can still arrive after unbinding, so the beat index reaches the view group
            // only while bound.
            if (mBound) {
                mService?.appManager?.let {
                    mMetronomeViewGroup.onMetronomePoll(currentBeatIndex, it)
                }

            }
        }
    }

    private val menuButtonHandler = View.OnClickListener {
        // Opens the menu without needing the service.
        val intent = Intent(this, MenuActivity::class.java)
        startActivity(intent)
    }

    private val modeButtonHandler = View.OnClickListener {
        getAppManager()?.let {appMan ->

            if (mMetronomeViewGroup.modeButton.pressedState == ModeButton.StateSetting.advanced) {

                // Reload the last session if nothing has been changed
                if (!appMan.sessionModified && !appMan.lastSessionId.isEmpty()) {
                    appMan.loadSession(appMan.lastSessionId, true)
                } else {
                    // Go to open dialog
                    openSessionListing()
                }

            } else {
                // Switch to basic from advanced
                if (appMan.sessionModified) {
                    // The discard confirmation loads this pending id; openEditAfterOpen is not set
                    // here, so confirming does not open the editor.
                    appMan.pendingSessionId = SessionFileManager.SessionId("createBasicFromAdvanced", SessionFileManager.SessionCategory.isUser)
                    discardChangesDialog.showMe(onConfirmDiscardChangesCompletion)
                } else {
                    // With nothing to lose, the switch happens immediately without a prompt.
                    appMan.basicFromAdvanced()
                }
            }
        }
    }

    private val playButtonHandler = object : View.OnTouchListener {
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            // Play is toggled on press, not release; returning false from every branch lets the
            // view's own touch handling run too.
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    togglePlayState()
                    mMetronomeViewGroup.gaugeView.setIsGaugeButtonPressed(true)
                    return false
                }
                MotionEvent.ACTION_UP -> {
                    // performClick is fired on release, and a review is requested then;
                    // requestReview only acts when the metronome is neither playing nor starting,
                    // so it follows a stop, not a start.
                    v.performClick()
                    mMetronomeViewGroup.gaugeView.setIsGaugeButtonPressed(false)
                    requestReview()
                    return false
                }
                MotionEvent.ACTION_CANCEL -> {
                    // A cancelled gesture only clears the pressed look; it does not undo the
                    // toggle made on ACTION_DOWN.
                    mMetronomeViewGroup.gaugeView.setIsGaugeButtonPressed(false)
                    return false
                }
            }
            return false
        }
    }

    private val mOpenSessionListener = View.OnClickListener {
        openSessionListing()
    }

    private val mSaveSessionListener = View.OnClickListener {
        doSave()
    }

    /**
     * Only the rhs button saves. An empty name or a missing binding ends the save silently, with
     * no message.
     */
    private val mSaveDialogCompletion = BrawDialog.CompletionFunctor { button ->
        if (button == BrawDialog.ButtonChoice.rhs) {
            val sessionName = saveFileDialog.value

            if (sessionName.isEmpty()) {
                return@CompletionFunctor
            }

            if (!mBound) {
                return@CompletionFunctor
            }

            mService?.let { service ->
                // Does a set with this name already exist?
                if (service.appManager.sfm.doesFileExist(sessionName, SessionFileManager.SessionCategory.isUser)) {
                    confirmOverwriteDialog.theMessage = "A file with the name \"$sessionName\" already exists:\n\nOverwrite, or save as a new set?"
                    confirmOverwriteDialog.showMe(onConfirmOverwriteCompletion)
                    return@CompletionFunctor
                }

                Log.d(TAG, "Go for save new session!")
                // A review request follows each successful new save.
                service.appManager.saveCurrentSession(sessionName)
                requestReview()
            }
        }

    }

    /**
     * rhs overwrites under the same name; middle reopens the save dialog through doSave, which
     * resets the field to the current session name; lhs does nothing.
     */
    private val onConfirmOverwriteCompletion = BrawDialog.CompletionFunctor { button ->
        if (button == BrawDialog.ButtonChoice.rhs) {
            Log.d(TAG, "Go for overwrite!")
            val sessionName = saveFileDialog.value
            if (sessionName.isEmpty()) {
                return@CompletionFunctor
            }

            if (!mBound) {
                return@CompletionFunctor
            }

            mService?.let { service ->
                service.appManager.saveCurrentSession(sessionName)
                requestReview()
            }

        } else if (button == BrawDialog.ButtonChoice.middle) {
            Log.d(TAG, "Go back to save as!")
            doSave()
        }
    }

    /**
     * Set by createNewSet before the discard prompt. On confirm, the pending session is loaded and
     * the editor is opened, with the flag cleared first; on cancel the flag is cleared.
     */
    private var openEditAfterOpen = false
    /**
     * rhs is the CONTINUE button; any other button counts as cancel.
     */
    internal val onConfirmDiscardChangesCompletion = BrawDialog.CompletionFunctor { button ->
        if (button == BrawDialog.ButtonChoice.rhs) {
            Log.d(TAG, "Go for discard!")

            mService?.let {service ->
                // If it's a shared session, re-fetch it to undo any mods
                if (service.appManager.pendingSessionId.category == SessionFileManager.SessionCategory.isShared) {
                    // For a shared session, the sanitized file name is turned back into the stored
                    // name, and the shared copy is fetched again before the pending session is
                    // loaded.
                    val unsanitizedName = service.appManager.sfm.undoFileNameSanitization(service.appManager.pendingSessionId.fileName)
                    service.appManager.pmDb.fetchSharedSession(unsanitizedName)
                }
                // Loads whatever pendingSessionId holds, whether that is a session picked
                // elsewhere or the createBasicFromAdvanced id set by this activity.
                service.appManager.loadSession(service.appManager.pendingSessionId, true)

                if (openEditAfterOpen) {
                    openEditAfterOpen = false
                    // Marks the new set as modified before the editor opens, as createNewSet does
                    // on its no-prompt path.
                    service.appManager.sessionModified = true
                    editButtonPressed()
                }
            }
        } else {
            // A cancelled prompt drops the pending new set, so a later discard opens no editor.
            openEditAfterOpen = false
        }
    }

    /**
     * These screen launchers work without a bound service.
     */
    private val mTuneTypeListener = View.OnClickListener {
        val intent = Intent(this, TuneTypePickerActivity::class.java)
        startActivity(intent)
    }

    private val mLevelListener = View.OnClickListener {
        val intent = Intent(this, LevelActivity::class.java)
        startActivity(intent)
    }
    private val mPulsingListener = View.OnClickListener {
        val intent = Intent(this, PulsingActivity::class.java)
        startActivity(intent)
    }
    private val mRhythmListener = View.OnClickListener {
        val intent = Intent(this, RhythmActivity::class.java)
        startActivity(intent)
    }

    private val mAccentsListener = View.OnClickListener {
        val intent = Intent(this, AccentsActivity::class.java)
        startActivity(intent)
    }

    private val mSoundListener = View.OnClickListener {
        val intent = Intent(this, SoundActivity::class.java)
        startActivity(intent)
    }

    private val mOnTapListener = object : View.OnTouchListener {
        override fun onTouch(view: View, event: MotionEvent): Boolean {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Blink the slider bar to give visual feedback that a tap has been received
                    findViewById<MetronomeViewGroup>(R.id.metronomeViewGroup).slider.colorBar = BrawTheme.getInstance().color(AppTheme.Element.lightText)
                    findViewById<MetronomeViewGroup>(R.id.metronomeViewGroup).slider.invalidate()
                    Handler().postDelayed({
                        findViewById<MetronomeViewGroup>(R.id.metronomeViewGroup).slider.colorBar = BrawTheme.getInstance().color(AppTheme.Element.darkText)
                        findViewById<MetronomeViewGroup>(R.id.metronomeViewGroup).slider.invalidate()
                    }, 100)

                    // Only a positive tempo from the tapper is applied; results of zero or below
                    // leave playback alone.
                    val bpm = bpmTapper.tap()
                    if (bpm > 0) {
                        if (mBound) {
                            mService?.let { service ->

                                // Seek to just after the first beat of the current bar
                                service.appManager.currentBar?.let {
                                    if (it.beatFrames.size > 0) {
                                        // Seeks one frame past the bar's first beat before the
                                        // tempo changes; for example, beatFrames[0] = 44100.0
                                        // gives seek(44101). Bars with no beat frames skip the
                                        // seek.
                                        val firstBeatFrame = (it.beatFrames[0] + 1).toInt()
                                        service.appManager.metronome.seek(firstBeatFrame)
                                    }
                                }


                                // The tempo is applied only while bound with a connected service;
                                // otherwise the tap only blinks the slider.
                                service.appManager.setCustomBpm(bpm, true)
                            }
                        }
                    }
                    return false
                }
            }

            return false
        }
    }

    private val minusButtonHandler = View.OnClickListener {
        if (mBound) {
            mService?.let { service ->
                findViewById<MetronomeViewGroup>(R.id.metronomeViewGroup).setSliderGracePeriod()
                findViewById<MetronomeViewGroup>(R.id.metronomeViewGroup).sliderBpm = findViewById<MetronomeViewGroup>(R.id.metronomeViewGroup).sliderBpm - 1
                service.appManager.setCustomBpm(findViewById<MetronomeViewGroup>(R.id.metronomeViewGroup).sliderBpm.toDouble(), true)

            }
        }
    }

    private val plusButtonHandler = View.OnClickListener {
        if (mBound) {
            mService?.let { service ->
                findViewById<MetronomeViewGroup>(R.id.metronomeViewGroup).setSliderGracePeriod()
                findViewById<MetronomeViewGroup>(R.id.metronomeViewGroup).sliderBpm = findViewById<MetronomeViewGroup>(R.id.metronomeViewGroup).sliderBpm + 1
                service.appManager.setCustomBpm(findViewById<MetronomeViewGroup>(R.id.metronomeViewGroup).sliderBpm.toDouble(), true)

            }
        }
    }

    private val mEditSessionListener = View.OnClickListener {
        editButtonPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Portrait is locked unless the portrait_only preference has been set to false; a missing
        // preference counts as true.
        if (PreferenceManager.getDefaultSharedPreferences(this)
                        .getBoolean("portrait_only", true)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // Whenever the fullscreen bit is clear, meaning the system bars have come back, immersive
        // mode is applied again.
        window.decorView.setOnSystemUiVisibilityChangeListener { visibility ->
            if (0 == visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) {
                hideStatusBar()
            }
        }

        setContentView(R.layout.activity_main)

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

        mMetronomeViewGroup = findViewById(R.id.metronomeViewGroup)

        // Gives the view group its route to the AppManager through getAppManager.
        mMetronomeViewGroup.appManagerProvider = this
        mMetronomeViewGroup.menuButton.setOnClickListener(menuButtonHandler)
        mMetronomeViewGroup.modeButton.setOnClickListener(modeButtonHandler)
        mMetronomeViewGroup.gaugeView.playButton.setOnTouchListener(playButtonHandler)
        mMetronomeViewGroup.buttonPanelView.tuneTypeButton.setOnClickListener(mTuneTypeListener)
        mMetronomeViewGroup.buttonPanelView.levelButton.setOnClickListener(mLevelListener)
        mMetronomeViewGroup.buttonPanelView.pulsingButton.setOnClickListener(mPulsingListener)
        mMetronomeViewGroup.buttonPanelView.rhythmButton.setOnClickListener(mRhythmListener)
        mMetronomeViewGroup.buttonPanelView.accentsButton.setOnClickListener(mAccentsListener)
        mMetronomeViewGroup.buttonPanelView.soundButton.setOnClickListener(mSoundListener)
        mMetronomeViewGroup.buttonPanelView.openButton.setOnClickListener(mOpenSessionListener)
        mMetronomeViewGroup.buttonPanelView.editButton.setOnClickListener(mEditSessionListener)
        mMetronomeViewGroup.buttonPanelView.saveButton.setOnClickListener(mSaveSessionListener)
        mMetronomeViewGroup.gaugeView.tapButton.setOnTouchListener(mOnTapListener)
        mMetronomeViewGroup.minusButton.setOnClickListener(minusButtonHandler)
        mMetronomeViewGroup.plusButton.setOnClickListener(plusButtonHandler)

        // Dialogs are built once here with the shared theme; the messages and completions they
        // show are set later, when each is opened.
        saveFileDialog = TextEntryDialog(BrawTheme.getInstance(), this, this)
        saveFileDialog.titleText = getString(R.string.save)
        saveFileDialog.promptTextView.text = getString(R.string.saveas)
        saveFileDialog.buttons = BrawDialog.Buttons.lhsAndRhs

        confirmOverwriteDialog = MessageDialog(BrawTheme.getInstance(), this, this)
        confirmOverwriteDialog.customContentHeight = true
        confirmOverwriteDialog.titleText = getString(R.string.confirm_overwrite)
        confirmOverwriteDialog.buttons = BrawDialog.Buttons.lhsMiddleRhs
        confirmOverwriteDialog.lhsButtonText = "CANCEL"
        confirmOverwriteDialog.middleButtonText = "SAVE AS"
        confirmOverwriteDialog.rhsButtonText = "OVERWRITE"

        discardChangesDialog = MessageDialog(BrawTheme.getInstance(), this, this)
        discardChangesDialog.customContentHeight = true
        discardChangesDialog.titleText = getString(R.string.unsaved_changes)
        discardChangesDialog.buttons = BrawDialog.Buttons.lhsAndRhs
        discardChangesDialog.lhsButtonText = "CANCEL"
        discardChangesDialog.rhsButtonText = "CONTINUE"
        discardChangesDialog.theMessage = "You have unsaved changes\n\nDo you wish to continue and discard your changes?"



        // Requests any missing permissions with request code 100; the result is not used in
        // onCreate.
        checkPermissions()

        Log.d(TAG, "onCreate mainactivity threadid " + Thread.currentThread().id)
    }

    /**
     * Returns null unless bound with a connected service.
     */
    override fun getAppManager(): AppManager? {
        if (mBound) {
            mService?.appManager?.let { appMan ->
                return appMan
            }

        }
        return null
    }

    /**
     * Listener refresh happens only while bound, but the listing screen opens either way.
     */
    private fun openSessionListing() {
        if (mBound) {
            mService?.let { service ->
                service.appManager?.let { appMan ->
                    appMan.pmDb?.let {db ->
                        db.refreshListenersIfRequired()
                    }
                }
            }
        }
        val intent = Intent(this, SessionsListingActivity::class.java)
        startActivity(intent)
    }

    override fun onStart() {
        super.onStart()

        // Starting the service as well as binding keeps it running after unbinding until onStop
        // calls stopService.
        startService(Intent(this, MetronomeService::class.java))

        // Bind to MetronomeService
        val intent = Intent(this, MetronomeService::class.java)
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onStop() {
        super.onStop()

        Log.d(TAG, "onStop")

        // If playback should continue, audio and the service keep running in the background;
        // otherwise both are stopped. The poll listener is removed in both cases.
        if (mBound) {
            mService?.appManager?.let {
                if (!it.metronome.shouldBePlaying) {
                    it.metronome.stopAudio()
                    stopService(Intent(this, MetronomeService::class.java))
                }
                mService?.appManager?.deregisterOnMetronomePollListener(
                        mMetronomePollListener)
            }
        }
        unbindService(mConnection)
        // Cleared after unbinding so no handler uses the service until the next connection sets it
        // again.
        mBound = false
    }

    override fun onResume() {
        super.onResume()

        Log.d(TAG, "onResume")

        // Lets each resume check for onboarding once more.
        mLaunchedOnboarding = false
        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this)

        // The screen stays on by default; onPause always clears the flag, so it is set again on
        // every resume.
        if (sharedPrefs.getBoolean("keep_screen_on", true)) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        // The standard theme unless use_hc_theme is on; the shared theme is set before the view
        // group redraws with it.
        var theme = AppTheme.Name.Standard
        if (sharedPrefs.getBoolean("use_hc_theme", false)) {
            theme = AppTheme.Name.HighContrast
        }
        BrawTheme.getInstance().setTheme(theme)
        mMetronomeViewGroup.updateTheme()

        // All eight actions go to the same receiver, and only while resumed, so broadcasts sent
        // while paused are missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mMessageReceiver, IntentFilter("userAuthChangedNotification"))
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mMessageReceiver, IntentFilter("playStateChangedNotification"))
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, IntentFilter("discardChangesPromptNotification"))

        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, IntentFilter("sessionLoadedNotification"))
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, IntentFilter("sessionUpdatedNotification"))
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, IntentFilter("premiumPlayLimitBreachedNotification"))
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, IntentFilter("sharedSessionUpdatedNotification"))
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, IntentFilter("addNewSetNotification"))



        // On a resume with the service already bound; on a first bind, onServiceConnected makes
        // these same two calls.
        if (mBound) {
            mService?.let {service ->
                service.appManager.checkUserDetails()
                service.appManager.applyPendingSessionEdits()
            }
        }

        // Does nothing while unbound; onServiceConnected calls it again once binding completes.
        showOnboardingIfRequired()
    }

    override fun onPause() {
        super.onPause()

        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        Log.d(TAG, "onPause")
        // One call removes the receiver from all eight filters.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver)

    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        Log.d(TAG, "FOCUS CHANGED")

        if (hasFocus) {
            hideStatusBar()
        }
    }

    private fun hideStatusBar() {
        // Hides both status and navigation bars, lets content lay out beneath them, and lets a
        // swipe show them only briefly.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    private fun updateTheme() {
        mMetronomeViewGroup.updateTheme()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Results that arrive while unbound are dropped, including sign-in results.
        if (!mBound) { return }

        if (requestCode == RC_SIGN_IN) {
            val response = IdpResponse.fromResultIntent(data)
            if (resultCode == Activity.RESULT_OK) {
                Log.d(TAG, "signed in (via GUI)")
                // Success is announced to other components as userSignInNotification.
                val intent = Intent("userSignInNotification")
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
                return
            } else {
                // A null response is logged as a cancel; otherwise the response's error is logged.
                if (response == null) {
                    Log.d(TAG, "GUI sign in failed (user canceled)")
                } else {
                    Log.d(TAG, "GUI sign in failed: " + (response.error?.toString() ?: ""))
                }
                return
            }
        }
    }

    /**
     * Delegates to appManager.play() and is ignored while unbound.
     */
    private fun togglePlayState() {
        if (mBound) {
            mService?.let { service ->
                service.appManager.play()
            }
        }
    }

    private fun doSave() {
        if (!mBound) {return}

        mService?.let { service ->

            if (service.appManager.isUnlocked()) {
                saveFileDialog.value = service.appManager.currentSessionName
                saveFileDialog.showMe(mSaveDialogCompletion)
            } else {
                service.appManager.showUpgrade(this)
            }
        }
    }

    private fun requestReview() {
        mService?.let { service ->
            if (!service.appManager.metronome.shouldBePlaying && !service.appManager.metronome.startRequested) {
                service.appManager.bam.requestReviewIfAppropriate(this)
            }
        }
    }

    internal fun showOnboardingIfRequired() {
        // Only one onboarding launch per resume.
        if (mLaunchedOnboarding) { return }

        if (mBound && mService != null) {
            val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this)

            val manual = sharedPrefs.getBoolean("show_onboarding", true)

            // Onboarding shows when the show_onboarding preference is on (true when missing) or
            // the current user is not active. The manual flag is cleared so it shows only once;
            // for example, first run opens it at the start, and later runs with an inactive user
            // open it with startFromLastPage = true.
            if (manual || !mService!!.appManager.bam.currentUser().isActive()) {
                Log.d(TAG, "Showing onboarding. Manual = $manual")

                if (manual) {
                    sharedPrefs.edit {
                        putBoolean("show_onboarding", false)
                    }
                }
                mLaunchedOnboarding = true
                val intent = Intent(this, OnboardingActivity::class.java)
                intent.putExtra("startFromLastPage", !manual)
                startActivity(intent)
            }
        }
    }

    /**
     * Order: start audio, check user details, apply pending edits, then onboarding and session
     * display, which rely on the state set up before them.
     */
    private fun onServiceConnected() {
        if (mBound) {
            mService?.let {service ->


                service.appManager.metronome.startAudio()

                service.appManager.checkUserDetails()
                service.appManager.applyPendingSessionEdits()
            }
        }
        showOnboardingIfRequired()

        updateSessionInfo()
    }

    internal fun updateSessionInfo() {
        if (mBound) {
            mService?.let { service ->
                findViewById<MetronomeViewGroup>(R.id.metronomeViewGroup).updateSessionNotes(service.appManager.getSessionNotes())

                // A metronome set puts the mode button in the basic state, and anything else puts
                // it in advanced, which modeButtonHandler then branches on.
                mMetronomeViewGroup.modeButton.state = if (service.appManager.isAMetronomeSet) ModeButton.StateSetting.basic else ModeButton.StateSetting.advanced

                mMetronomeViewGroup.updateSessionInfo()
            }
        }
    }

    private fun checkPermissions(): Boolean {
        // The five permissions checked here; only those not yet granted are requested.
        val permissions =
                arrayListOf<String>(
                        Manifest.permission.FOREGROUND_SERVICE,
                        Manifest.permission.VIBRATE,
                        Manifest.permission.INTERNET,
                        Manifest.permission.ACCESS_NETWORK_STATE,
                        Manifest.permission.WAKE_LOCK)

        val missingPermissions = ArrayList<String>()
        permissions.forEach { perm ->
            if (ContextCompat.checkSelfPermission(
                            this,
                            perm
                    ) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(perm)
            }
        }
        if (missingPermissions.isNotEmpty()) {
            Log.d(TAG, "Permissions required: " + missingPermissions)

            val permissionArray = missingPermissions.toTypedArray()

            // Request the missing runtime permissions
            ActivityCompat.requestPermissions(
                    this,
                    permissionArray,
                    100
            )
            // False means a request was sent; true means all five were already granted.
            return false
        }
        return true
    }

    /**
     * A new edit session is created on the AppManager before the editor opens; nothing happens
     * while unbound.
     */
    internal fun editButtonPressed() {
        if (mBound) {
            mService?.let { service ->
                service.appManager.createNewEditSession()
                val intent = Intent(this, EditSessionActivity::class.java)
                startActivity(intent)
            }
        }
    }

    /**
     * With unsaved changes, the flag and the createBasicFromAdvanced pending id are set and then
     * the discard prompt is broadcast, which this activity's own receiver shows only while
     * resumed; confirming loads the pending set and opens the editor. With no changes, the same
     * outcome is reached at once.
     */
    internal fun createNewSet() {
        if (mBound) {
            mService?.appManager?.let{ appMan ->
                if (appMan.sessionModified) {
                    openEditAfterOpen = true
                    appMan.pendingSessionId = SessionFileManager.SessionId("createBasicFromAdvanced", SessionFileManager.SessionCategory.isUser)
                    val intent = Intent("discardChangesPromptNotification")
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
                } else {

                    appMan.basicFromAdvanced()
                    appMan.sessionModified = true
                    editButtonPressed()
                }
            }
        }
    }
}
