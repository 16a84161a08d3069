package uk.co.welvavel.pm_android

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager

import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration

const val testingPrefix: String = ""

/**
 * The same prefix goes in front of every collection name, so all three change together.
 */
const val usersCollection: String = testingPrefix + "users"

const val premiumUsersCollection: String = testingPrefix + "pmPremiumUsers"

const val userUsageCollection: String = testingPrefix + "pmUserUsage"

/**
 * Owns the account shared by the company's apps: a FirebaseApp of its own, its sign-in and its
 * Firestore. Keeps one BrawUser in step with the signed-in user, its details and its usage, and
 * sends userAuthChangedNotification whenever who is signed in, or their verification, changes.
 */
class BrawAccountManager(context: Context) {

    private val mContext = context.applicationContext

    val brawCloudApp: FirebaseApp = FirebaseApp.getApps(mContext).firstOrNull { it.name == brawCloudAppName }
            ?: FirebaseApp.initializeApp(mContext,
                    FirebaseOptions.Builder().setApplicationId(mContext.packageName).build(), brawCloudAppName)

    private val auth = FirebaseAuth.getInstance(brawCloudApp)

    val db: FirebaseFirestore = FirebaseFirestore.getInstance(brawCloudApp)

    private val user = BrawUser()

    // The user and verification last announced, so only real changes are broadcast.
    private var knownUid: String? = null
    private var knownVerified = false
    private var reloading = false

    private var detailsListener: ListenerRegistration? = null
    private var usageListener: ListenerRegistration? = null

    private val authStateListener = FirebaseAuth.AuthStateListener { a -> userChanged(a.currentUser) }

    init {
        // The account signed in before this start is known at once (the listener tells of it later),
        // so the set store and the autosave are read from its folder.
        user.user = auth.currentUser
        auth.addAuthStateListener(authStateListener)
    }

    /**
     * While the signed-in email waits for verification, each call reloads the account (one at a
     * time), so the user is active once they have followed the emailed link.
     */
    fun currentUser(): BrawUser {
        val fbUser = user.user
        if (fbUser != null && !fbUser.isEmailVerified && !reloading) {
            reloading = true
            fbUser.reload().addOnCompleteListener {
                reloading = false
                if (user.user === fbUser) {
                    userChanged(fbUser)
                }
            }
        }
        return user
    }

    fun signOut() {
        auth.signOut()
    }

    fun setPmUser(uid: String) {
        db.collection(usersCollection).document(uid).update("pmUser", true)
                .addOnFailureListener { e -> Log.w(TAG, "Error setting pmUser for $uid", e) }
    }

    fun setPmPremiumAndroid(uid: String) {
        db.collection(usersCollection).document(uid).update("pmPremiumAndroid", true)
                .addOnFailureListener { e -> Log.w(TAG, "Error setting pmPremiumAndroid for $uid", e) }
        db.collection(premiumUsersCollection).document(uid).set(mapOf("pmPremiumAndroid" to true))
                .addOnFailureListener { e -> Log.w(TAG, "Error adding $uid to premium users", e) }
    }

    /**
     * Asks for a store review once the account's usage has grown by reviewPromptUsage_s since the
     * last time it asked, unless the user said never. A review opens the app's store page, as the
     * menu's review item does.
     */
    fun requestReviewIfAppropriate(activity: Activity) {
        val usage = user.usage ?: return
        val prefs = PreferenceManager.getDefaultSharedPreferences(mContext)
        if (!prefs.getBoolean("ask_for_usage", true)) {
            return
        }
        if (usage.totalUsage_s - prefs.getFloat("last_prompt_usage_s", 0f) < reviewPromptUsage_s) {
            return
        }
        prefs.edit().putFloat("last_prompt_usage_s", usage.totalUsage_s.toFloat()).apply()
        AlertDialog.Builder(activity)
                .setTitle("ENJOYING THE APP?")
                .setMessage("If you enjoy using the app, would you rate it on Google Play?")
                .setPositiveButton("RATE IT") { _, _ ->
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse("https://play.google.com/store/apps/details?id=uk.co.welvavel.pm_android")
                    intent.setPackage("com.android.vending")
                    try {
                        activity.startActivity(intent)
                    } catch (e: Exception) {
                        Log.e(TAG, "Probably no google play installed: $e")
                    }
                }
                .setNeutralButton("LATER", null)
                .setNegativeButton("NEVER") { _, _ -> prefs.edit().putBoolean("ask_for_usage", false).apply() }
                .show()
    }

    fun finalise() {
        auth.removeAuthStateListener(authStateListener)
        listenToAccount(null)
    }

    private fun userChanged(fbUser: FirebaseUser?) {
        user.user = fbUser
        val uid = fbUser?.uid
        val verified = fbUser?.isEmailVerified ?: false
        if (uid == knownUid && verified == knownVerified) {
            return
        }
        if (uid != knownUid) {
            listenToAccount(uid)
            if (fbUser != null) {
                // Kept after signing out, so onboarding can tell a returning user from a new one.
                PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                        .putString("user_email", fbUser.email ?: "").apply()
                if (!verified) {
                    fbUser.sendEmailVerification()
                            .addOnFailureListener { e -> Log.w(TAG, "Error sending the verification email", e) }
                }
            }
        }
        knownUid = uid
        knownVerified = verified
        Log.d(TAG, "User changed: $user")
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(Intent("userAuthChangedNotification"))
    }

    /**
     * Follows the account's details and usage documents into the BrawUser (or stops, for null).
     * Details that lack their required keys are written afresh, which the listener then reads.
     */
    private fun listenToAccount(uid: String?) {
        detailsListener?.remove()
        usageListener?.remove()
        detailsListener = null
        usageListener = null
        user.details = null
        user.usage = null
        if (uid == null) {
            return
        }
        val detailsRef = db.collection(usersCollection).document(uid)
        detailsListener = detailsRef.addSnapshotListener { snapshot, e ->
            if (e != null || snapshot == null) {
                Log.w(TAG, "Listening to user details failed", e)
                return@addSnapshotListener
            }
            if (BrawUserDetails.hasRequiredKeys(snapshot)) {
                user.details = snapshot.toObject(BrawUserDetails::class.java)
            } else {
                val details = snapshot.toObject(BrawUserDetails::class.java) ?: BrawUserDetails()
                details.lastKnownEmail = user.user?.email ?: ""
                val map = details.toMap()
                map["created"] = FieldValue.serverTimestamp()
                detailsRef.set(map)
                        .addOnFailureListener { ex -> Log.w(TAG, "Error creating user details", ex) }
            }
        }
        usageListener = db.collection(userUsageCollection).document(uid).addSnapshotListener { snapshot, e ->
            if (e != null || snapshot == null) {
                Log.w(TAG, "Listening to user usage failed", e)
                return@addSnapshotListener
            }
            user.usage = if (BrawUserUsage.hasRequiredKeys(snapshot)) snapshot.toObject(BrawUserUsage::class.java) else null
        }
    }

    companion object {
        private const val TAG = "BAM"
        private const val brawCloudAppName = "brawCloud"
        // Three hours of use between review prompts.
        private const val reviewPromptUsage_s = 3 * 3600.0
    }
}
