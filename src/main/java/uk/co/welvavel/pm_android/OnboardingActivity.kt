/*
 * Runs the first-run walkthrough. It binds to MetronomeService in onStart, and only when the
 * connection arrives does it build the pages from the service's current user and put a
 * PaperOnboardingFragment into the layout. Swiping past the last page does one of two things: it
 * closes the activity when the user is already active, or it starts the FirebaseUI email sign-in
 * flow, whose result comes back through onActivityResult. A successful sign-in is announced with a
 * local broadcast and the activity finishes; a cancelled or failed one leaves it open, and
 * mComingFromSignIn makes the next rebuild start on the last page. The binding is dropped in
 * onStop and made again in onStart, so the pages are rebuilt on each new connection.
 */
package uk.co.welvavel.pm_android

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.firebase.ui.auth.AuthUI
import com.firebase.ui.auth.IdpResponse
import uk.co.welvavel.common.AppTheme
import uk.co.welvavel.common.thirdparty.paperonboarding.PaperOnboardingFragment
import uk.co.welvavel.common.thirdparty.paperonboarding.PaperOnboardingPage
import uk.co.welvavel.common.thirdparty.paperonboarding.listeners.PaperOnboardingOnRightOutListener

class OnboardingActivity : AppCompatActivity() {
    /**
     * Created anew in each setupOnboarding call; it is lateinit, so it must not be read before the
     * service has first connected.
     */
    private lateinit var onBoardingFragment: PaperOnboardingFragment
    /**
     * Set from the "startFromLastPage" extra; when true the walkthrough opens on its final page
     * instead of the first.
     */
    private var mStartFromLast = false

    /**
     * Both fields are set on the main thread by the connection callback. mBound is cleared on
     * unbind and on an unexpected disconnect, while mService keeps its last value, so callers
     * check mBound as well as null.
     */
    internal var mService: MetronomeService? = null
    internal var mBound: Boolean = false
    /**
     * Set just before launching sign-in and again when its result arrives, so a rebuild after
     * returning from the sign-in screen opens on the last page, next to the sign-in step.
     */
    private var mComingFromSignIn = false

    /**
     * Each connection, including a reconnect after onStop and onStart, stores the service and
     * rebuilds the whole walkthrough through setupOnboarding.
     */
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName,
                                        service: IBinder) // We've bound to MetronomeService, cast the IBinder and get MetronomeService instance
        {
            val binder = service as MetronomeService.LocalBinder
            mService = binder.getService()
            mBound = true

            // setupOnboarding runs here rather than in onCreate because the page list depends on
            // the user held by the service.
            setupOnboarding()
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            mBound = false
        }
    }

    companion object {
        private const val TAG = "OBA"
        /**
         * Request code passed with the sign-in intent and matched in onActivityResult.
         */
        private const val RC_SIGN_IN = 2123
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Log.d(TAG, "oncreate")

        val decorView = window.decorView
        // When the system shows the bars again, for instance after a swipe from the edge, the
        // FULLSCREEN bit is clear in the reported visibility and the bars are hidden again at
        // once.
        decorView.setOnSystemUiVisibilityChangeListener { visibility ->
            if ((visibility and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
                hideStatusBar()
        }

        setContentView(R.layout.activity_onboarding)
        // A missing extra, or no extras at all, yields false.
        mStartFromLast = intent.extras?.getBoolean("startFromLastPage", false) ?: false
    }

    override fun onStart() {
        super.onStart()

        // BIND_AUTO_CREATE starts the service if needed. The connection callback arrives later on
        // the main thread, so nothing here may assume mService is set.
        Intent(this, MetronomeService::class.java)
                .also { intent ->
                    bindService(intent, connection, Context.BIND_AUTO_CREATE)
                }
    }

    override fun onStop() {
        super.onStop()
        // Paired with the bind in onStart. mBound is cleared by hand because onServiceDisconnected
        // is not called for a normal unbind.
        unbindService(connection)
        mBound = false
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Focus returns after dialogs or other windows close, which can leave the bars visible, so
        // the flags are applied again.
        if (hasFocus)
            hideStatusBar()
    }

    private fun hideStatusBar() {
        val decorView = window.decorView
        // Hide the status bar.
        val uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY

        decorView.systemUiVisibility = uiOptions

    }

    private fun setupOnboarding() {
        Log.d(TAG, "setupOnboarding")

        // Guards against a call after unbinding; both checks must pass before the service's user
        // can be read.
        if (!mBound)
            return

        val service = mService ?: return

        val brawTheme = BrawTheme.getInstance()

        val page1 = PaperOnboardingPage("Welcome to The Piper's Metronome™",
                "The first metronome designed by pipers for the unique aspects of bagpipe music.  Packed with powerful features for musicians at every level.  Are you ready to take your playing to the next level?",
                brawTheme.color(AppTheme.Element.gaugeDarkBackground), R.drawable.onboarding_1, R.drawable.ic_braw_asset_menu, brawTheme.color(AppTheme.Element.lightText), brawTheme.color(AppTheme.Element.medText))

        val page2 = PaperOnboardingPage("Easy-to-use",
                "Achieve greater control and precision with this one-of-a-kind, totally intuitive metronome, packed with powerful tools built for all styles of bagpipe music.  The easy-to-follow, ring-style display makes playing along easy and fun.",
                brawTheme.color(AppTheme.Element.gaugeDarkBackground), R.drawable.onboarding_2, R.drawable.ic_braw_asset_menu, brawTheme.color(AppTheme.Element.lightText), brawTheme.color(AppTheme.Element.medText))

        val page3 = PaperOnboardingPage("Smart Presets",
                "Get started quickly with pre-programmed settings for every type of pipe tune and one-click speed levels tailored every tune type.  Customize everything for your own personal look and feel.",
                brawTheme.color(AppTheme.Element.gaugeDarkBackground), R.drawable.onboarding_3, R.drawable.ic_braw_asset_menu, brawTheme.color(AppTheme.Element.lightText), brawTheme.color(AppTheme.Element.medText))

        val page4 = PaperOnboardingPage("Bring out the music in your tunes",
                "Learn and master the expression of your tunes with the powerful Pulsing and Rhythm settings.  These ground-breaking tools allow you to adjust and customize the pulsing, pointing, beat-emphasis, and rhythmic stress to achieve the perfect feel for pipe style tunes, such as 2/4 marches, strathspeys, reels and more.",
                brawTheme.color(AppTheme.Element.gaugeDarkBackground), R.drawable.onboarding_4, R.drawable.ic_braw_asset_menu, brawTheme.color(AppTheme.Element.lightText), brawTheme.color(AppTheme.Element.medText))

        val page5 = PaperOnboardingPage("Build, save and share custom sets",
                "It’s easy to create sets for MSRs, Medleys, or any other combination of tunes with introductions, including pipe band style attacks.  Add your tunes and customize the transitions with time signature and tempo changes, and any number of bars or beats.  Save all of your sets and share with friends and bandmates in a single click.",
                brawTheme.color(AppTheme.Element.gaugeDarkBackground), R.drawable.onboarding_5, R.drawable.ic_braw_asset_menu, brawTheme.color(AppTheme.Element.lightText), brawTheme.color(AppTheme.Element.medText))

        val page6 = PaperOnboardingPage("Ready to get started?",
                "It's easy to get started.  Swipe to the next page and tap the red button to enter your email address to create your free account.  You'll need an account to customize and share your sets.",
                brawTheme.color(AppTheme.Element.gaugeDarkBackground), R.drawable.onboarding_6, R.drawable.ic_braw_asset_menu, brawTheme.color(AppTheme.Element.lightText), brawTheme.color(AppTheme.Element.medText))

        val page7 = PaperOnboardingPage("Ready to get started?",
                "It's easy to get started.  Swipe to the next page and tap the red button to enter your email address to log into your free account.",
                brawTheme.color(AppTheme.Element.gaugeDarkBackground), R.drawable.onboarding_6, R.drawable.ic_braw_asset_menu, brawTheme.color(AppTheme.Element.lightText), brawTheme.color(AppTheme.Element.medText))

        val page8 = PaperOnboardingPage("You're almost there!",
                "We've sent a confirmation message to your email address.  Please check your email now and tap on the link in the message. Then come back here and swipe to the next screen to log in.",
                brawTheme.color(AppTheme.Element.gaugeDarkBackground), R.drawable.onboarding_7, R.drawable.ic_braw_asset_menu, brawTheme.color(AppTheme.Element.lightText), brawTheme.color(AppTheme.Element.medText))

        // The five feature pages always come first; at most one sign-in page follows, chosen below
        // from the user's state.
        val elements = ArrayList<PaperOnboardingPage>()
        elements.add(page1)
        elements.add(page2)
        elements.add(page3)
        elements.add(page4)
        elements.add(page5)

        val currentUser = service.appManager.bam.currentUser()
        // The choice works like this: a blank email gives the sign-up page (6 pages), and a
        // present but unverified user gives the check-your-email page. Any other inactive case
        // gives the log-in page, and an active user gets no extra page, leaving 5.
        if (!currentUser.isActive())  // Either not signed in, or in process of signing up
        {
            if (currentUser.email().isBlank()) // Never signed in
            {
                elements.add(page6)
            } else if (currentUser.user != null && !currentUser.isEmailVerified()) // Signing up, but email not verified yet
            {
                elements.add(page8)
            } else  // Likely logged out, but email already used for signed in
            {
                elements.add(page7)
            }
        }

        // Index of the last page: with 6 pages this is 5, with 5 pages (active user) it is 4.
        val initialSlideNumber = if (mComingFromSignIn || mStartFromLast)
            elements.count() - 1
        else
            0

        onBoardingFragment = PaperOnboardingFragment.newInstance(
                elements, initialSlideNumber
        )

        // Called when the user swipes right past the last page. The service state is read again
        // here because the user may have signed in since the pages were built.
        onBoardingFragment.setOnRightOutListener(object : PaperOnboardingOnRightOutListener {
            override fun onRightOut() {
                val boundService = mService

                if (mBound && boundService != null) {
                    if (boundService.appManager.bam.currentUser().isActive()) {
                        // We are signed in - go back
                        backToMain()
                    } else {
                        val providers = listOf(AuthUI.IdpConfig.EmailBuilder().build())
                        // Set before the launch so the rebuild triggered by the next reconnect
                        // opens on the last page.
                        mComingFromSignIn = true
                        // Only the email provider is offered. AuthUI is obtained for the app
                        // object held by the account manager rather than the default app, and the
                        // result returns to onActivityResult with RC_SIGN_IN.
                        startActivityForResult(
                                AuthUI.getInstance(boundService.appManager.bam.brawCloudApp)
                                        .createSignInIntentBuilder()
                                        .setAvailableProviders(providers)
                                        .setTosAndPrivacyPolicyUrls("https://www.vendor.example/products/metronome/privacy/tos.html", "https://www.vendor.example/products/metronome/privacy/index.html")
                                        .build(),
                                OnboardingActivity.RC_SIGN_IN)
                    }
                } else {
                    // We're not bound to the service - just return
                    backToMain()
                }
            }
        })

        // Pop the top back stack entry
        supportFragmentManager.popBackStack()

        // Finally - set up the fragment
        val transaction = supportFragmentManager.beginTransaction()
        // Rebuilt on each service connection, replacing the previous one in the container gohere.
        transaction.replace(R.id.gohere, onBoardingFragment)
        // The commit is scheduled rather than immediate, so the fragment appears on a later
        // main-thread pass after this callback returns.
        transaction.commit()
    }

    /**
     * finish returns to whichever activity started this one; no result is set.
     */
    private fun backToMain() {
        Log.d(TAG, "Going back to main")
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        Log.d(TAG, "Activity result)")

        // The result arrives right after onStart, before the service is bound again; handling it
        // needs no service.
        when (requestCode) {
            RC_SIGN_IN -> {
                // Read before the result code is checked; it is null when the user backed out of
                // the flow.
                val response = IdpResponse.fromResultIntent(data)
                // Keeps the last-page start for the rebuild that follows when sign-in is cancelled
                // or fails and the activity stays open.
                mComingFromSignIn = true

                if (resultCode == Activity.RESULT_OK) {
                    // Successfully signed in
                    Log.d(TAG, "signed in (via GUI)")

                    // PmDb listens for this action; its receiver waits and then downloads the
                    // user's sessions from the cloud.
                    val sendIntent = Intent("userSignInNotification")
                    LocalBroadcastManager.getInstance(this).sendBroadcast(sendIntent)

                    backToMain()
                } else {
                    // Sign in failed. If response is null the user canceled the
                    // sign-in flow using the back button. Otherwise log the error.
                    if (response == null)
                        Log.d(TAG, "GUI sign in failed (user canceled)")
                    else {
                        // A response with no error object logs an empty string.
                        val errorString = response.error?.toString() ?: ""
                        Log.d(TAG, "GUI sign in failed: $errorString")
                    }
                }
            }
        }
    }

}
