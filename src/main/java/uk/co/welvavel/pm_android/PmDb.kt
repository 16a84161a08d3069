/*
 * Keeps a signed-in user's metronome sessions in step between Cloud Firestore and the local store
 * in SessionFileManager. The user's own sessions are documents under pmUserData/{uid}/sessions,
 * each holding the session JSON and a timestamp; saveSession writes them, downloadMySessions pulls
 * them down and deleteSharedSession removes one. Sharing is recorded per recipient under
 * pmSharedSets/{encoded email}/sharers/{sharer uid} as a list of set ids. updateSetShares adds and
 * removes these entries by diffing old and new recipient lists, while a snapshot listener on the
 * current user's own entry fetches newly shared sessions and drops revoked ones. App broadcasts
 * drive the listener and the post-sign-in download, and failed fetches set retrySharedSets so
 * refreshListenersIfRequired can re-attach the listener later.
 */
package uk.co.welvavel.pm_android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Source

import java.net.URLEncoder

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

import org.json.JSONException

/**
 * Collection names of the shared-set and user-data trees; the queries below spell the same names
 * out as literals.
 */
const val sharedSetsCollection = "pmSharedSets"
const val sharedSetsSharersCollection = "sharers"

const val userDataCollection = "pmUserData"
const val userDataSessionsCollection = "sessions"


/**
 * Coroutines launched from the broadcast receiver run in this scope. Implementing
 * CloudIdGeneratorInterface is why this object is passed to sfm.save.
 */
class PmDb (_bam : BrawAccountManager, _sfm : SessionFileManager,
        context: Context) : CoroutineScope, CloudIdGeneratorInterface {

    private val bam : BrawAccountManager = _bam
    private val sfm : SessionFileManager = _sfm

    /**
     * One job backs the scope; cancelling it in finalise cancels every coroutine launched here,
     * including a pending delayed download.
     */
    private var job : CompletableJob = Job()

    /**
     * Every launch in this class runs on the main thread, the same thread the Firestore callbacks
     * use.
     */
    override val coroutineContext: CoroutineContext = Dispatchers.Main + job

    companion object {
        const val TAG = "PMDB"

        fun applyEmailEncoding(email: String) : String {
            val encodeValue = URLEncoder.encode(email, "utf-8")
            return encodeValue.replace("%2B", "+")
        }
    }

    /**
     * Cancels the scope: coroutines already launched stop at their next suspension point, and
     * later launches on this scope start already cancelled.
     */
    fun finalise() {
        job.cancel()
    }

    /**
     * Shape of a session document in Firestore. Default values give the class a no-argument
     * constructor, which toObject needs to build it from a snapshot.
     */
    data class Session(
            var sessionJson: String = "",
            var lastUpdated: Timestamp = Timestamp.now()
    ) {
        companion object {
            /**
             * Checks only that both fields are present, not their types or contents. Callers run
             * it before using toObject, so a document missing a field is skipped instead of
             * quietly taking the defaults.
             */
            internal fun hasRequiredKeys(data: Map<String, Any?>) : Boolean
            {
                return (data.containsKey("sessionJson")
                        && data.containsKey("lastUpdated"))
            }
        }
    }

    /**
     * Builds the map written by set(); declared inside PmDb, so it can only be called within this
     * class. saveSession replaces the lastUpdated entry afterwards.
     */
    fun Session.toMap() : HashMap<String, Any?> {
        val dictionary = HashMap<String, Any?>()
        dictionary["sessionJson"] = this.sessionJson
        dictionary["lastUpdated"] = this.lastUpdated
        return dictionary
    }

    fun SetShares.toMap() : HashMap<String, Any?> {
        val dictionary = HashMap<String, Any?>()
        dictionary["setIds"] = this.setIds
        return dictionary
    }

    /**
     * Contents of one sharers document: the cloud ids of the sets one sharer has shared with one
     * recipient.
     */
    data class SetShares(
            val setIds: List<String> = emptyList()
    ) {
        companion object {
            internal fun hasRequiredKeys(data: Map<String, Any?>): Boolean {
                if (!data.containsKey("setIds")) {
                    return false
                }
                return true
            }
        }
    }

    /**
     * Reads every document under the current user's sessions collection once and decodes each. It
     * saves into the local user category any session that is missing locally or has a higher
     * saveId than the local copy. A document is skipped when fields are missing, the JSON does not
     * decode, or its headers.cloudId differs from the document id.
     */
    fun downloadMySessions() {
        val user = bam.currentUser()
        if (!user.isActive()) {
            Log.d(PmDb.TAG, "Error: trying to download my sessions with no current user")
            return
        }
        Log.d(PmDb.TAG, "Attempting to fetch all my sessions")
        val sessionColRef = bam.db
                .collection("pmUserData").document(user.uid()).collection("sessions")
        // The callbacks run on the main thread after the read completes, so this method returns
        // before any session is saved.
        sessionColRef.get()
                .addOnSuccessListener { document ->
                    if (document != null) {
                        Log.d(PmDb.TAG, "Retrieved ${document.count()} my sessions")
                        for (fbSession in document) {
                            if (!fbSession.exists()) {
                                Log.w(PmDb.TAG, "Session doc does not exist. Thought it would! ${fbSession.id} => ${fbSession.data}")
                                continue
                            }
                            Log.d(PmDb.TAG, "${fbSession.id} => ${fbSession.data}")
                            val fbSessionData = fbSession.data
                            if (!PmDb.Session.hasRequiredKeys(fbSessionData)) {
                                Log.w(PmDb.TAG, "Error: Invalid PmDb::Session Json data in my session ${fbSession.id} => ${fbSession.data}")
                                continue
                            }
                            val fbSessionObj = fbSession.toObject(PmDb.Session::class.java)
                            val s = MetronomeSession.Session.fromJson(fbSessionObj.sessionJson)
                            if (s == null) {
                                Log.w(PmDb.TAG, "Error: Invalid Metronome::Session json data in my session ${fbSession.id} => ${fbSession.data}")
                                continue
                            }
                            Log.d(PmDb.TAG, "WOO!")
                            val sessionCloudId = s.headers.cloudId
                            // The local lookup below is keyed by cloudId, so a session whose id
                            // disagrees with its document would match the wrong entry or none.
                            if (sessionCloudId != fbSession.id) {
                                Log.w(PmDb.TAG, "Error: My session has mismatched cloudId with document Id. cloudId : ${sessionCloudId}, docId:${fbSession.id}")
                                continue
                            }
                            // See if we already have the same session in our local db.
                            val existingListing = sfm.findUserSession(sessionCloudId)
                            var shouldSave = false
                            if (existingListing != null) {
                                // For example, a cloud saveId of 5 against a local 3 saves the
                                // cloud copy, while equal ids, or a newer local copy, leave the
                                // local one alone.
                                if (s.headers.saveId > existingListing.session.headers.saveId) {
                                    Log.d(PmDb.TAG, "This session is newer in the cloud. Updating local version")
                                    shouldSave = true
                                    // Nuke the old one first to guard against it saving under a different name
                                    if (s.set.name != existingListing.session.set.name) {
                                        Log.w(PmDb.TAG, "The local session has a different name (${existingListing.session.set.name}). Nuking this first before saving to prevent duplicates.")
                                        sfm.delete(existingListing.sessionId())
                                    }
                                } else {
                                    Log.d(PmDb.TAG, "This session is up to date locally. Skipping update")
                                }
                            } else {
                                Log.d(PmDb.TAG, "This session does not exist locally. Saving.")
                                shouldSave = true
                            }
                            if (shouldSave) {
                                val setName = s.set.name
                                // A second check, by name: another user set with the same name but
                                // a different cloudId would clash with the file about to be
                                // written, so it is deleted first and the cloud copy wins.
                                val existingSetName = sfm.findListingForFileName(setName, SessionFileManager.SessionCategory.isUser)
                                if (existingSetName != null && existingSetName.session.headers.cloudId != s.headers.cloudId) {
                                    Log.w(PmDb.TAG, "Warning: a local set already exists with the same name (${setName}), but different cloud Id. Nuking this first before saving.")
                                    sfm.delete(existingSetName.sessionId())
                                }
                                sfm.save(setName, s, SessionFileManager.SessionCategory.isUser, true, this)
                            }
                        }
                    } else {
                        Log.w(PmDb.TAG, "Null result in getting sessions collection")
                    }
                }
                .addOnFailureListener { e ->
                    Log.w(PmDb.TAG, "Error getting my session documents: ", e)
                }
    }

    /**
     * document() creates a reference with a new random id on the client, without any network call
     * or write. The id can therefore be stored in a session before it is first saved. Returns null
     * when no user is active.
     */
    override fun generateNewSessionDocumentId() : String? {
        val user = bam.currentUser()
        if (!user.isActive()) {
            return null
        }
        val nextDocument = bam.db
                .collection("pmUserData").document(user.uid()).collection("sessions")
                .document()
        val cloudId = nextDocument.id
        return cloudId
    }

    /**
     * Returns true as soon as the write has been started for a session that has a cloudId, not
     * when the write succeeds. Returns false when no user is active, the session does not
     * serialise, or the cloudId is blank. The existing document is read first so its previous
     * sharedWith list can be diffed against the new one after the write.
     */
    fun saveSession(metronomeSession : MetronomeSession.Session) : Boolean {
        val user = bam.currentUser()
        if (!user.isActive()) {
            Log.d(PmDb.TAG, "Error: trying to save session to cloud with no current user")
            return false
        }
        val jsonData = metronomeSession.toJson()
        if (jsonData == null) {
            return false
        }
        val timeStamp = Timestamp.now()
        val newCloudSession = PmDb.Session(
                jsonData,
                timeStamp
        )
        val newSessionDictionary = newCloudSession.toMap()
        // Replaces the client time with the server timestamp sentinel, so the stored lastUpdated
        // is set by the server on write.
        newSessionDictionary["lastUpdated"] = FieldValue.serverTimestamp()
        var sessionDocRef : DocumentReference
        if (!metronomeSession.headers.cloudId.isBlank()) {
            val cloudId = metronomeSession.headers.cloudId
            Log.d(PmDb.TAG, "Attempting to update cloud session with id $cloudId")
            sessionDocRef = bam.db
                    .collection("pmUserData").document(user.uid()).collection("sessions")
                    .document(cloudId)
            sessionDocRef.get()
                    .addOnSuccessListener { doc ->
                        var newEmails = HashSet<String>()
                        var existingCloudSessionSharedEmails = HashSet<String>()
                        // If the existing document cannot be decoded, both sets stay empty, no
                        // share changes are made and only the session is overwritten.
                        if (doc != null && doc.exists()) {
                            val data = doc.data
                            if (data != null) {
                                if (PmDb.Session.hasRequiredKeys(data)) {
                                    val cloudData = doc.toObject(PmDb.Session::class.java)
                                    if (cloudData != null) {
                                        val deserialisedCloudData = MetronomeSession.Session.fromJson(cloudData.sessionJson)
                                        if (deserialisedCloudData != null) {
                                            newEmails = metronomeSession.headers.sharedWith.toHashSet()
                                            existingCloudSessionSharedEmails = deserialisedCloudData.headers.sharedWith.toHashSet()
                                        } else {
                                            Log.w(PmDb.TAG, "Problem decoding cloud session json")
                                        }
                                    } else {
                                        Log.w(PmDb.TAG, "Problem decoding cloud data")
                                    }
                                } else {
                                    Log.w(PmDb.TAG, "Cloud data missing required keys")
                                }
                            } else {
                                Log.w(PmDb.TAG, "Null data in cloud doc")
                            }
                        } else {
                            Log.d(PmDb.TAG, "Document does not exist (We are creating a new cloud session")
                            // With no previous document, every listed email counts as newly added.
                            newEmails = metronomeSession.headers.sharedWith.toHashSet()
                            existingCloudSessionSharedEmails = HashSet<String>()
                        }
                        sessionDocRef.set(newSessionDictionary)
                                .addOnSuccessListener {
                                    Log.d(PmDb.TAG, "Cloud Session write OK with ID: $cloudId")
                                    // Share documents are touched only after the session write
                                    // succeeds, and only when either list is non-empty.
                                    if (newEmails.size > 0 || existingCloudSessionSharedEmails.size > 0) {
                                        updateSetShares(newEmails, existingCloudSessionSharedEmails, cloudId, user.uid())
                                    }
                                }
                                .addOnFailureListener { e ->
                                    Log.w(PmDb.TAG, "Error writing cloud session for id $cloudId: $e")
                                }
                    }
            return true
        } else {
            Log.d(PmDb.TAG, "ERROR: Attempting to create new cloud session with no cloud id")
            return false
        }
    }

    /**
     * Set when a shared-session fetch or local save fails; refreshListenersIfRequired clears it
     * and re-attaches the listener.
     */
    var retrySharedSets = false
    /**
     * Non-null while the shared-sets listener is attached; onUserChanged checks it to avoid
     * attaching twice.
     */
    private var sharedSetsCollectionListener : ListenerRegistration? = null

    private fun isValidEmail(enteredEmail: String): Boolean {
        val EMAIL_ADDRESS: String = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,64}"
        return Regex(EMAIL_ADDRESS).matches(enteredEmail)
    }

    /**
     * Returns a new set holding each email after BrawUser.sanitizeEmail, dropping those that then
     * fail isValidEmail; two inputs that sanitise to the same value become one entry.
     */
    private fun sanitizeEmailSet(emailSet: HashSet<String>) : HashSet<String> {
        val sanitizedSet = HashSet<String>()
        for (email in emailSet) {
            val trimmedEmail = BrawUser.sanitizeEmail(email)
            if (!isValidEmail(trimmedEmail)) {
                Log.d(PmDb.TAG, "skipping invalid email ${trimmedEmail}")
                continue
            }
            sanitizedSet.add(trimmedEmail)
        }
        return sanitizedSet
    }

    /**
     * Diffs two recipient lists for one session. Emails only in newEmails get sessionDocumentId
     * added to their sharers/{sharerId} document, emails only in existingEmails get it removed,
     * and emails in both are left alone. For example, new {a, b} and existing {b, c} add to a and
     * remove from c. Each write is started separately and its result is only logged.
     */
    fun updateSetShares(newEmails : HashSet<String>,
                        existingEmails : HashSet<String>,
                        sessionDocumentId : String, sharerId : String) {
        // Remove any invalid emails
        val sanitizedNewEmails = sanitizeEmailSet(newEmails)
        val sanitizedExistingEmails = sanitizeEmailSet(existingEmails)

        // Remove any self sharing attempts (for whatever reason)
        sanitizedNewEmails.remove(bam.currentUser().email())

        // Calculate and make new added shares
        for (shareDestForEmail in sanitizedNewEmails) {
            if (!sanitizedExistingEmails.contains(shareDestForEmail)) {
                val docIdEncoding = PmDb.applyEmailEncoding(shareDestForEmail)
                Log.d(PmDb.TAG, "Attempting to add share to $shareDestForEmail")

                val shareDestForEmailDocRef = bam.db
                    .collection("pmSharedSets").document(docIdEncoding).collection("sharers")
                    .document(sharerId)
                // arrayUnion adds the id only if it is not already in the array, so repeating a
                // share leaves one copy. update fails when the document does not exist, and the
                // fallback below relies on that.
                shareDestForEmailDocRef.update("setIds", FieldValue.arrayUnion(sessionDocumentId))
                    .addOnSuccessListener {
                        Log.d(PmDb.TAG, "Share added update ok for $shareDestForEmail")
                    }
                    .addOnFailureListener { _ ->
                        // Assume it does not exist. Create it
                        val shareDataDictionary = SetShares(listOf(sessionDocumentId))
                        // Any failure of the update lands here, and set writes a document holding
                        // only this one id.
                        shareDestForEmailDocRef.set(shareDataDictionary.toMap())
                            .addOnSuccessListener {
                                Log.d(PmDb.TAG, "Set share creation OK with ID: $shareDestForEmail")
                            }
                            .addOnFailureListener { e ->
                                Log.d(PmDb.TAG, "Error writing set share for id $shareDestForEmail: $e")
                            }
                    }
            }
        }

        // Removed shares
        for (shareDestForEmail in sanitizedExistingEmails) {
            if (!sanitizedNewEmails.contains(shareDestForEmail)) {
                val docIdEncoding = PmDb.applyEmailEncoding(shareDestForEmail)
                Log.d(PmDb.TAG, "Attempting to remove share to $shareDestForEmail")

                val shareDestForEmailDocRef = bam.db
                    .collection("pmSharedSets").document(docIdEncoding).collection("sharers")
                    .document(sharerId)
                // arrayRemove drops every copy of the id. A missing document has nothing to
                // remove, so there is no fallback, and failures are only logged.
                shareDestForEmailDocRef.update("setIds", FieldValue.arrayRemove(sessionDocumentId))
                    .addOnSuccessListener {
                        Log.d(PmDb.TAG, "Share remove update OK with ID: $shareDestForEmail")
                    }
                    .addOnFailureListener { e ->
                        Log.d(PmDb.TAG, "Share remove update failed with ID $shareDestForEmail: $e")
                    }
            }
        }
    }

    /**
     * Called from the auth-change broadcast: attaches the shared-sets listener for an active user,
     * and detaches it when the current user is not active.
     */
    fun onUserChanged() {
        if (bam.currentUser().isActive()) {
            if (sharedSetsCollectionListener == null) {
                setupSharedSetsCollectionListener()
            }
        } else {
            removeSharedSetsListener()
        }
    }

    /**
     * Detaching comes first because setupSharedSetsCollectionListener overwrites the registration
     * field without removing an old one.
     */
    private fun refreshListeners() {
        removeSharedSetsListener()
        setupSharedSetsCollectionListener()
    }

    /**
     * The flag is cleared before refreshing, so one recorded failure causes one refresh. The new
     * listener's first snapshot reports every existing sharers document as ADDED, so all shared
     * sets are checked again.
     */
    fun refreshListenersIfRequired() {
        if (retrySharedSets) {
            retrySharedSets = false
            refreshListeners()
        }
    }

    /**
     * Listens to pmSharedSets/{encoded own email}/sharers, where each document id is the uid of
     * someone sharing with this user. For each added or modified document, every listed set not
     * yet stored locally is fetched. Every local shared session from that sharer whose cloudId is
     * no longer listed is deleted.
     */
    private fun setupSharedSetsCollectionListener() {
        val user = bam.currentUser()
        if (!user.isActive()) {
            return
        }
        Log.d(PmDb.TAG, "Adding shared sets listener")
        val safeEncodedKey = PmDb.applyEmailEncoding(user.email())
        // An empty key cannot form a document path, so no listener is attached.
        if (safeEncodedKey.length == 0) {
            Log.d(PmDb.TAG, "ERROR - invalid email address key for shared sets: ${user.email()}")
            return
        }
        val sharedSetsColRef = bam.db.collection("pmSharedSets").document(safeEncodedKey).collection("sharers")
        // The callback runs on the main thread for the initial state and for each later change,
        // until remove() is called.
        sharedSetsCollectionListener = sharedSetsColRef.addSnapshotListener { snapshot, e ->
            Log.d(PmDb.TAG, "GOT a shared sets collection change!")
            if (e != null) {
                Log.w(PmDb.TAG, "Listen failed.", e)
                return@addSnapshotListener
            }
            if (snapshot == null) {
                Log.d(PmDb.TAG, "null snapshot")
                return@addSnapshotListener
            }

            for (dc in snapshot.documentChanges) {
                val fbSharers = dc.document
                if (dc.type == DocumentChange.Type.ADDED || dc.type == DocumentChange.Type.MODIFIED) {
                    Log.d(PmDb.TAG, "UPDATE Got added/modified sharers collection doc with (user) ID ${fbSharers.id}")
                    val sharerUserId = fbSharers.id
                    // toObject runs before the key check; a document missing setIds still decodes,
                    // with the default empty list, and the check below rejects it.
                    val fbSetShares = fbSharers.toObject(SetShares::class.java)
                    val data = fbSharers.data
                    if (SetShares.hasRequiredKeys(data)) {
                        // Look for new shared sets
                        val sharedSetIds = fbSetShares.setIds.toSet()
                        for (setId in sharedSetIds) {
                            // Shared sessions are stored locally under the sharer's Firestore
                            // document path, pmUserData/{sharer uid}/sessions/{set id}, so the
                            // same string serves as the local name and as the fetch path.
                            val sessionPath = bam.db
                                .collection("pmUserData").document(sharerUserId).collection("sessions")
                                .document(setId)
                            if (!sfm.doesFileExist(sessionPath.path, SessionFileManager.SessionCategory.isShared)) {
                                Log.d(PmDb.TAG, "New shared session detected: ${sessionPath.path} - fetching it")
                                fetchSharedSession(sessionPath)
                            }
                        }
                        // Check for removed sessions
                        val removeSharedSet = mutableSetOf<SessionFileManager.SessionId>()
                        // Ids are collected first and deleted after the scan, so the listings are
                        // not changed while they are being iterated.
                        for (sessionListing in sfm.normalListings) {
                            val isSessionShared = sessionListing.category == SessionFileManager.SessionCategory.isShared
                            val isSessionFromThisUser = sessionListing.session.headers.ownerId == sharerUserId
                            if (isSessionShared && isSessionFromThisUser) {
                                if (!sharedSetIds.contains(sessionListing.session.headers.cloudId)) {
                                    Log.d(PmDb.TAG, "Session ${sessionListing.session.headers.cloudId}) is no longer shared by user $sharerUserId. Removing it from local cache")
                                    removeSharedSet.add(sessionListing.sessionId())
                                }
                            }
                        }
                        for (sessionIdToRemove in removeSharedSet) {
                            sfm.delete(sessionIdToRemove)
                        }
                    } else {
                        Log.d(PmDb.TAG, "Error decoding set share after sharers update")
                    }
                }
                else {
                    // A removed sharers document is only logged here.
                    Log.d(PmDb.TAG, "UPDATE Got removed sharers collection doc with (user) ID ${fbSharers.id}")
                }
            }
        }
    }

    /**
     * Only logs when no listener is attached; clearing the field lets onUserChanged attach a fresh
     * one later.
     */
    private fun removeSharedSetsListener() {
        Log.d(PmDb.TAG, "Removing shared sets listener")
        if (sharedSetsCollectionListener != null) {
            sharedSetsCollectionListener?.remove()
            sharedSetsCollectionListener = null
        }
    }

    /**
     * Deletes one of the current user's own session documents, first withdrawing it from every
     * recipient listed in the stored copy's sharedWith. Does nothing for an inactive user or a
     * blank id.
     */
    fun deleteSharedSession(cloudId: String) {
        val user = bam.currentUser()
        if (!user.isActive()) {
            return
        }
        if (cloudId.isBlank()) {
            return
        }
        val sessionDocRef = bam.db
                .collection("pmUserData").document(user.uid()).collection("sessions")
                .document(cloudId)
        sessionDocRef.get()
                .addOnCompleteListener(OnCompleteListener<DocumentSnapshot?> { task ->
                    if (task.isSuccessful) {
                        val doc = task.result
                        if (doc != null && doc.exists()) {
                            val data = doc.data
                            if (data != null) {
                                if (PmDb.Session.hasRequiredKeys(data)) {
                                    val cloudData = doc.toObject(PmDb.Session::class.java)
                                    if (cloudData != null) {
                                        val deserialisedCloudData = MetronomeSession.Session.fromJson(cloudData.sessionJson)
                                        if (deserialisedCloudData != null) {
                                            val existingCloudSessionSharedEmails = HashSet<String>()
                                            val newEmails = deserialisedCloudData.headers.sharedWith.toHashSet()
                                            if (existingCloudSessionSharedEmails.size > 0 || newEmails.size > 0) {
                                                // With an empty new list and the stored sharedWith
                                                // as the old list, updateSetShares removes this id
                                                // from every recipient and adds none. The size check
                                                // therefore reduces to sharedWith being non-empty.
                                                updateSetShares(existingCloudSessionSharedEmails, newEmails, cloudId, user.uid())
                                            }

                                        }
                                    }
                                }
                            }
                        }
                    }
                    Log.d(PmDb.TAG, "Deleting session with id ${cloudId}")
                    // Runs whether or not the read succeeded or decoded, and is issued right after
                    // the removals are started, without waiting for them.
                    sessionDocRef.delete()
                            .addOnSuccessListener { _ -> Log.d(PmDb.TAG, "Session ${cloudId} successfully removed") }
                            .addOnFailureListener { e -> Log.d(PmDb.TAG, "Error deleting session $cloudId: $e") }
        })
    }

    /**
     * Public entry point taking a full document path string, the same form used as a local
     * shared-session name.
     */
    fun fetchSharedSession(sessionPath: String) {
        val sessionDocRef = bam.db.document(sessionPath)
        fetchSharedSession(sessionDocRef)
    }

    /**
     * Reads from the server only, so a client-cached copy is not taken as current. A missing
     * document deletes the local copy, and a valid one goes to updateSharedSession. A failed read
     * or a failed save sets retrySharedSets.
     */
    private fun fetchSharedSession(sessionDocRef: DocumentReference) {
        // Brute force it and bypass the cache
        sessionDocRef.get(Source.SERVER)
                .addOnSuccessListener { doc ->
                    if (doc != null) {
                        if (doc.exists()) {
                            Log.d(PmDb.TAG, "Got the shared session with docref path ${sessionDocRef.path}")
                            val data = doc.data
                            if (data == null) {
                                Log.d(PmDb.TAG, "No data for the shared session document!")
                                return@addOnSuccessListener
                            }
                            val changedCloudSession = doc.toObject(PmDb.Session::class.java)
                            if (PmDb.Session.hasRequiredKeys(data) && changedCloudSession != null) {
                                Log.d(PmDb.TAG, "Decoded changed shared session OK")
                                try {
                                    val json = Json {
                                        // Encode properties with default values:
                                        encodeDefaults = true
                                    }
                                    // Decodes the embedded JSON with kotlinx.serialization; a
                                    // malformed string raises SerializationException, caught
                                    // below, and the session is skipped.
                                    val sessionFromData: MetronomeSession.Session = json.decodeFromString(changedCloudSession.sessionJson)
                                    MetronomeSession.Session.sanityCheck(sessionFromData)
                                    // Stores the document's lastUpdated on the session before it
                                    // is saved locally.
                                    sessionFromData.headers.lastCloudUpdate = changedCloudSession.lastUpdated.toDate()
                                    val sessionDocRefPath = sessionDocRef.path
                                    if (!updateSharedSession(sessionDocRefPath, sessionFromData))
                                    {
                                        // A false return means there is no active user or the
                                        // local save failed; the flag makes a later refresh try
                                        // again.
                                        retrySharedSets = true
                                    }
                                } catch (e: JSONException) {
                                    Log.e(PmDb.TAG, "Unable to parse shared session. Malformed JSON: $e")
                                } catch (e: SerializationException) {
                                    Log.e(PmDb.TAG, "Unable to parse shared session. Input cannot be deserialized: $e")
                                }
                            } else {
                                Log.d(PmDb.TAG, "ERROR - unable to decode changed shared session. Data:$data")
                            }
                        } else {
                            val sessionDocRefPath = sessionDocRef.path
                            // The owner's document is gone, so the local copy stored under the
                            // same path is removed.
                            sfm.delete(sessionDocRefPath, SessionFileManager.SessionCategory.isShared)
                            Log.d(PmDb.TAG, "Shared session document ${sessionDocRef.path} does not exist. Removed from local cache")
                        }
                    } else {
                        Log.d(PmDb.TAG, "Null doc in fetch shared session")
                    }
                }
                .addOnFailureListener { exception ->
                    Log.d(PmDb.TAG, "shard session get failed with ", exception)
                    // A failed read leaves local data as it is and marks the listener for refresh.
                    retrySharedSets = true
                }
    }

    /**
     * Returns false only when no user is active or the save fails, so only those cases trigger a
     * retry; deleting the local copy counts as success.
     */
    private fun updateSharedSession(fileName: String, session: MetronomeSession.Session) : Boolean {
        // Bug out now if our application user is not signed in
        val user = bam.currentUser()
        if (!user.isActive()) {
            Log.d(PmDb.TAG, "ERROR updating shared session: user is inactive")
            return false
        }

        // Double check we're still shared properly
        if (session.headers.isShared) {
            var userHasAccess = false
            // Access is granted when any sharedWith entry, after BrawUser.sanitizeEmail, exactly
            // equals the user's email.
            for (sharedWithEmail in session.headers.sharedWith) {
                if (BrawUser.sanitizeEmail(sharedWithEmail) == user.email()) {
                    userHasAccess = true
                    break
                }
            }
            if (userHasAccess) {
                // Saved under the document path in the shared category, the same key that
                // doesFileExist and delete use elsewhere in this class.
                val savedFile = sfm.save(fileName, session, SessionFileManager.SessionCategory.isShared, false, this)
                if (savedFile == null) {
                    Log.e(PmDb.TAG, "ERROR: Failed to save our new shared session")
                    return false
                }
                Log.d(PmDb.TAG, "WOOT! Saved our new shared session ")
            }
            else {
                sfm.delete(fileName, SessionFileManager.SessionCategory.isShared)
                Log.d(PmDb.TAG, "Session is shared, but we are no longer authorised. Removed from local cache")
            }
        } else {
            // A session whose owner has turned sharing off is removed locally, even if a sharers
            // list still names it.
            sfm.delete(fileName, SessionFileManager.SessionCategory.isShared)
            Log.d(PmDb.TAG, "Session is no longer shared. Removed from local cache")
        }

        return true
    }

    /**
     * Receives the two local broadcasts registered in init, among them the one OnboardingActivity
     * sends after sign-in. The work is launched into this scope, so it runs on the main thread and
     * stops when finalise cancels the job.
     */
    private val mMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action == null) {
                Log.w(PmDb.TAG, "Intent with null action")
                return
            }
            when (action) {
                "userAuthChangedNotification" -> {
                    Log.d(PmDb.TAG, "Noticed an auth changed")
                    launch { onUserChanged() }
                }
                "userSignInNotification" -> {
                    Log.d(PmDb.TAG, "Noticed a sign in")
                    launch {
                        // Waits 15 seconds (15000 ms) before the download; cancelling the job
                        // during the wait drops the download.
                        delay(15000)
                        downloadMySessions()
                    }
                }
                else -> {
                    Log.w(PmDb.TAG, "Not handling a notification!!")
                }
            }
        }
    }

    /**
     * LocalBroadcastManager delivers only broadcasts sent within this app process; one receiver
     * handles both actions.
     */
    init {
        LocalBroadcastManager.getInstance(context).registerReceiver(
            mMessageReceiver, IntentFilter("userAuthChangedNotification")
        )
        LocalBroadcastManager.getInstance(context).registerReceiver(
                mMessageReceiver, IntentFilter("userSignInNotification")
        )
    }
}
