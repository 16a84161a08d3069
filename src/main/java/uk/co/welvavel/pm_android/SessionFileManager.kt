/*
 * Keeps in-memory lists of metronome sessions, loaded from bundled assets and from per-user JSON
 * files, and keeps those lists and the files in step as sessions are saved and deleted.
 * loadListings fills normalListings with default, user and shared sessions and autoListings with
 * auto-save sessions, reading the directories filesDir/<uid or anon>/<category>. A local
 * "userAuthChangedNotification" broadcast launches onUserChanged on the main dispatcher, which
 * reloads only when the user directory path differs from the one recorded at the last load.
 * finalise must be called to unregister the receiver and cancel the coroutine job. Stored file
 * names are URL-encoded with ".json" appended, and SessionId pairs such a name with a category.
 */
package uk.co.welvavel.pm_android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.net.URLDecoder
import java.net.URLEncoder
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.cbor.Cbor
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToByteArray
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import uk.co.welvavel.pm_android.MetronomeSession.Session

class SessionFileManager(
    private val accountManager: BrawAccountManager,
    private val mContext: Context
) : CoroutineScope {

    /**
     * Only isAutoSave maps to autoListings; isDefault, isUser and isShared all share
     * normalListings, so callers searching it must also check the category.
     */
    private fun listingsForCategory(category: SessionCategory) : ArrayList<SessionListing> {
        return if (category == SessionCategory.isAutoSave) autoListings else normalListings
    }

    /**
     * Parent of every coroutine launched from the receiver; finalise cancels it, and after that
     * any new launch in this scope is cancelled at once.
     */
    private var job: CompletableJob = Job()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    enum class SessionCategory {
        isDefault,
        isUser,
        isShared,
        isAutoSave;

        /**
         * These labels are for display only; kotlinx.serialization writes enum constants by their
         * names, so SessionId JSON is unaffected by them.
         */
        override fun toString(): String {
            return when(this) {
                isDefault -> "DEFAULTS"
                isUser -> "YOURS"
                isShared -> "SHARED"
                isAutoSave -> "AUTO SAVE"
            }
        }
    }

    @Serializable
    data class SessionId(
        var fileName: String = "",
        var category: SessionCategory = SessionCategory.isUser
    ) {

        /**
         * Only the file name counts, so an id with a blank name is empty whatever its category.
         */
        fun isEmpty() : Boolean {
            return (fileName.isEmpty())
        }

        fun clear() {
            fileName = ""
            category = SessionCategory.isUser
        }

        /**
         * encodeDefaults makes the default category appear too, e.g. SessionId("a.json") gives
         * {"fileName":"a.json","category":"isUser"}; on failure the empty string is returned
         * rather than null.
         */
        fun toJson() : String {
            val encodeFailure = ""
            return try {
                val json = Json { encodeDefaults = true }
                json.encodeToString(this)
            } catch (e: org.json.JSONException) {
                Log.e(TAG, "Unable to convert sessionId to JSON. Object cannot be encoded: $e")
                encodeFailure
            } catch (e: kotlinx.serialization.SerializationException) {
                Log.e(TAG, "Unable to convert sessionId to JSON. Object cannot be serialized: $e")
                encodeFailure
            }
        }

        @ExperimentalSerializationApi
        fun deepCopy() : SessionId {
            val bytes = Cbor.encodeToByteArray(this)
            return Cbor.decodeFromByteArray(bytes)
        }

        companion object {
            /**
             * Returns null instead of throwing on bad input; fields absent from the JSON take the
             * constructor defaults.
             */
            fun fromJson(jsonData: String) : SessionId? {
                try {
                    val json = Json { encodeDefaults = true }
                    return json.decodeFromString<SessionId?>(jsonData)
                } catch (e: org.json.JSONException) {
                    Log.e(TAG, "Unable to parse SessionId. Malformed JSON: $e")
                    return null
                } catch (e: kotlinx.serialization.SerializationException) {
                    Log.e(TAG, "Unable to parse SessionId. Input cannot be deserialized: $e")
                    return null
                }

            }
        }

    }

    /**
     * fileUrl is a canonical path for files on disk but the bare asset name for default sessions;
     * sessionId uses only the last path component, so both forms give a usable id.
     */
    inner class SessionListing (
        fileUrl: String,
        session: MetronomeSession.Session,
        category: SessionCategory
    ) {
        var fileUrl = ""
        var session = MetronomeSession.Session()
        var category = SessionCategory.isUser

        /**
         * Matching elsewhere relies on data class equality, so two ids match only when the name
         * and the category both agree.
         */
        fun sessionId() : SessionId {
            return SessionId(File(fileUrl).name, category)
        }

        init {
            this.fileUrl = fileUrl
            this.session = session
            this.category = category
        }
    }

    fun finalise() {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mMessageReceiver)
        job.cancel()
    }

    /**
     * Handles only the auth-change action; the reload is launched on Dispatchers.Main through this
     * scope rather than run inside onReceive.
     */
    private val mMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val notificationType = intent.action ?: run {
                Log.w(TAG, "Intent with null action")
                return
            }
            when(notificationType) {
                "userAuthChangedNotification" -> {
                    launch {
                        onUserChanged()
                    }
                }
                else -> {
                    Log.w("PMDB", "Not handling a notification!!")
                }
            }
        }
    }

    /**
     * Initializers and init blocks run in declaration order, so mMessageReceiver must stay
     * declared above this block or a null receiver would be registered.
     */
    init {
        LocalBroadcastManager.getInstance(mContext).registerReceiver(
            mMessageReceiver,
            IntentFilter("userAuthChangedNotification")
        )
    }

    var normalListings = ArrayList<SessionListing>()
    var autoListings = ArrayList<SessionListing>()
    private var lastUserUrl: String = ""

    /**
     * Both lists are cleared first so a reload never duplicates entries; defaults are loaded first
     * and so come before user and shared entries in normalListings.
     */
    fun loadListings() {

        normalListings.clear()
        autoListings.clear()

        loadDefaultListings()

        lastUserUrl = ""

        val userSaveDir = getUserSaveDir(SessionCategory.isUser)
        // Recorded so onUserChanged can tell whether the signed-in user's directory has really
        // changed.
        lastUserUrl = userSaveDir.canonicalPath
        appendToListings(userSaveDir, SessionCategory.isUser)

        val sharedSaveDir = getUserSaveDir(SessionCategory.isShared)
        appendToListings(sharedSaveDir, SessionCategory.isShared)

        val autoSaveDir = getUserSaveDir(SessionCategory.isAutoSave)
        appendToListings(autoSaveDir, SessionCategory.isAutoSave)

    }

    /**
     * Builds filesDir/<uid>/<category>, falling back to "anon" when the uid is blank; e.g. a blank
     * uid with isUser gives filesDir/anon/usersets. The parent is created before the child because
     * mkdir makes only one level.
     */
    private fun getUserSaveDir(category: SessionCategory): File {
        val user = accountManager.currentUser()
        val userString = if (user.uid().isNotBlank()) user.uid() else "anon"
        val categoryString = when (category) {
            SessionCategory.isUser -> "usersets"
            SessionCategory.isShared -> "sharedsets"
            // Defaults live in assets, not on disk, so a placeholder File is returned and no
            // directory is created.
            SessionCategory.isDefault -> return File("error")
            SessionCategory.isAutoSave -> "autosave"
        }
        val userFilesDir = mContext.filesDir
        val potentialUserDir = File(userFilesDir, userString)
        if (!potentialUserDir.exists()) {
            potentialUserDir.mkdir()
        }
        val userSaveDir = File(potentialUserDir, categoryString)
        if (!userSaveDir.exists()) {
            userSaveDir.mkdir()
        }
        return userSaveDir
    }

    /**
     * Each asset under "sessions" is decoded, sanity-checked and added to normalListings as
     * isDefault with its bare asset name as fileUrl; a decoding failure skips only that file,
     * while an IOException stops the remaining assets.
     */
    private fun loadDefaultListings() {
        val am = mContext.assets
        try {
            val files = am.list("sessions") ?: arrayOf()
            for (filename in files) {
                Log.d(TAG, filename)
                val ins = am.open("sessions/$filename")
                val isr = InputStreamReader(ins)
                val br = BufferedReader(isr)
                val sb = StringBuilder()
                var line: String? = null
                line = br.readLine()
                while (line != null) {
                    sb.append(line).append("\n")
                    line = br.readLine()
                }
                br.close()
                // Trimming every char at or below a space removes the trailing newline added by
                // the loop as well as any surrounding whitespace.
                val jsonData = sb.toString().trim { it <= ' ' }
                try {
                    val json = Json { encodeDefaults = true }
                    val session = json.decodeFromString<Session>(jsonData)
                    Session.sanityCheck(session)
                    normalListings.add(SessionListing(filename, session, SessionCategory.isDefault))
                } catch (e: org.json.JSONException) {
                    Log.e(TAG, "Unable to parse default session. Malformed JSON: $e")
                } catch (e: kotlinx.serialization.SerializationException) {
                    Log.e(TAG, "Unable to parse default session. Input cannot be deserialized: $e")
                }
            }
        } catch (e: IOException) {
            Log.e(TAG, e.message ?: "")
        }
    }

    /**
     * walk() visits the directory itself and any subdirectories recursively; only names ending in
     * ".json" are read, and each parsed session is listed under its canonical path.
     */
    private fun appendToListings(listingDir: File, category: SessionCategory) {
        listingDir.walk().forEach {
            val filename = it.name
            if (filename.endsWith(".json")) {
                val contents = it.readText()
                try {
                    val json = Json { encodeDefaults = true }
                    val session = json.decodeFromString<Session>(contents)
                    Session.sanityCheck(session)
                    // the session was restored. Add to the list
                    listingsForCategory(category).add(SessionListing(it.canonicalPath, session, category))
                    Log.d(TAG, "Loaded ${it.canonicalPath}")
                } catch (e: org.json.JSONException) {
                    Log.e(TAG, "Unable to parse session from file ${it.canonicalPath}. Malformed JSON: $e")
                } catch (e: kotlinx.serialization.SerializationException) {
                    Log.e(TAG, "Unable to parse session from file ${it.canonicalPath}. Input cannot be deserialized: $e")
                }
            }
        }
    }

    /**
     * Linear search of the category's list; the first listing whose id equals the given id wins.
     */
    fun getSession(sessionId: SessionId): Session? {
        listingsForCategory(sessionId.category).forEach {
            if (it.sessionId() == sessionId) {
                return it.session
            }
        }
        return null
    }

    /**
     * Decodes the built-in JSON default session; if decoding fails, an empty Session() is
     * returned, so the caller always receives a session.
     */
    internal fun fallbackSession() : Session {
        val defaultSession =
            """
        {
            "fileType": "MetronomeSession",
            "version": 1,
            "set": {
                "name": "Metronome",
                "masterVolume" : 2.0,
                "tunes": [
                    {
                        "name" : "",
                        "barDetails": {
                            "tuneType" : "march",
                            "bpm": 85,
                            "timeSignatureNumerator": 4,
                            "timeSignatureDenominator": 4,
                            "levels": [1.0,0.8,0.7,0,0.7],
                            "accents": [true, false, false, false, false]
                        },
                        "parts": [
                            {
                                "name": "",
                                "repeat": 1,
                                "bars": [
                                    {
                                        "isCustom": false,
                                        "repeat": 0
                                    }
                                ]
                            }
                        ]
                    }
                ]
            }
        }
        """
        var session = MetronomeSession.Session()
        try {
            val json = Json { encodeDefaults = true }
            session = json.decodeFromString<MetronomeSession.Session>(defaultSession)
            Session.sanityCheck(session)
        } catch (e: org.json.JSONException) {
            Log.e(TAG, "Unable to parse default session. Malformed JSON: $e")
            session = MetronomeSession.Session()
        } catch (e: kotlinx.serialization.SerializationException) {
            Log.e(TAG,"Unable to parse default session. Input cannot be deserialized: $e")
            session = MetronomeSession.Session()
        }
        return session
    }

    fun doesFileExist(fileName: String, category: SessionCategory): Boolean {
        return findListingForFileName(fileName, category) != null
    }

    /**
     * The caller's plain name is encoded before comparing, e.g. "My Set" is matched against
     * "My+Set.json"; the category check is needed because normalListings mixes three categories.
     */
    fun findListingForFileName(fileName: String, category: SessionCategory): SessionListing? {
        sanitizeFileName(fileName)?.let { name ->
            listingsForCategory(category).forEach {
                if (it.category == category) {
                    if (it.sessionId().fileName == name) {
                        return it
                    }
                }
            }
        }
        return null
    }

    /**
     * URLEncoder turns spaces into "+" and other reserved characters into %XX escapes, so names
     * cannot carry path separators; only an empty input yields an empty result and therefore null.
     */
    fun sanitizeFileName(fileName: String) : String? {
        val sanitized = URLEncoder.encode(fileName, "utf-8")
        if (sanitized.isNotEmpty()) {
            return "$sanitized.json"
        }
        return null
    }

    /**
     * Inverse of sanitizeFileName: "My+Set.json" decodes back to "My Set".
     */
    fun undoFileNameSanitization(sanitizedFileName: String) : String {
        return URLDecoder.decode(sanitizedFileName.removeSuffix(".json"), "utf-8")
    }

    companion object {

        private const val TAG = "SFM"

        private const val autoSaveFilename = "auto.json"

        /**
         * Fixed id for the auto-save file, built afresh on each read so callers can mutate it
         * without changing other copies.
         */
        val autoSaveSessionId
            get() = SessionId(autoSaveFilename, SessionCategory.isAutoSave)

        private const val editSessionFilename = "editsession.json"

        val editSessionId
            get() = SessionId(editSessionFilename, SessionCategory.isAutoSave)

    }

    /**
     * Writes the session under the encoded name and updates the in-memory listing; the passed
     * session is mutated (cloudId, saveId) and returned. Returns null for defaults, an unencodable
     * name, an unserializable session or a failed id generation.
     */
    fun save(
        fileName: String,
        session: Session,
        category: SessionCategory,
        useIncomingCloudId: Boolean,
        cloudIdGenerator: uk.co.welvavel.pm_android.CloudIdGeneratorInterface
    ) : Session? {

        if (category == SessionCategory.isDefault) {
            return null
        }

        val saveDir = getUserSaveDir(category)
        val sanitizedFilename = sanitizeFileName(fileName) ?: run {
            Log.d(TAG, "ERROR - could not make a safe set name from $fileName")
            return null
        }
        val saveFile = File(saveDir, sanitizedFilename)
        val fileExists = doesFileExist(fileName, category)
        var isModifyingSharedSession = false

        // For local user saves the incoming cloudId is cleared so that it is either inherited from
        // the file being overwritten or freshly generated below.
        if (category == SessionCategory.isUser && !useIncomingCloudId) {
            session.headers.cloudId = ""
        }

        // Are we saving over the top of an existing file?
        if (fileExists) {
            val existingSession = getSession(SessionId(sanitizedFilename, category)) ?: run {
                Log.e(TAG, "We failed to get an existing session")
                null
            }
            if (existingSession != null) {
                // For shared sessions the new and stored JSON are compared, and only a real
                // difference marks the save as a modification that triggers a broadcast; identical
                // content sends nothing.
                if (category == SessionCategory.isShared) {
                    session.toJson()?.let { newJson ->
                        val originalJson = existingSession.toJson()
                        if (originalJson != null) {
                            isModifyingSharedSession = originalJson != newJson
                        } else {
                            isModifyingSharedSession = true
                            Log.w(TAG, "Existing session was invalid. We will overwrite it")
                        }
                    } ?: run {
                        Log.w(TAG, "Session to save was invalid")
                        return null
                    }
                    Log.d(TAG, "Any (diff) updates to the existing shared session = $isModifyingSharedSession")
                }
                // Overwriting keeps the existing file's cloudId, so the saved document keeps its
                // identity.
                if (category == SessionCategory.isUser && !useIncomingCloudId) {
                    session.headers.cloudId = existingSession.headers.cloudId
                }
            }
            Log.d(TAG, "Overwriting existing session $fileName")
        } else {
            Log.d(TAG, "Creating new session $fileName")
        }

        // A blank cloudId here means a new file or a stored one without an id; saving stops if the
        // generator gives null or blank.
        if (session.headers.cloudId.isBlank()) {
            val generatedId = cloudIdGenerator.generateNewSessionDocumentId()
            if (generatedId.isNullOrBlank()) {
                Log.e(TAG, "ERROR - unable to generate new document ID. Aborting save")
                return null
            } else {
                session.headers.cloudId = generatedId
                Log.d(TAG, "Generated new cloudId ${session.headers.cloudId})")
            }
        } else {
            Log.d(TAG, "Used existing cloudId ${session.headers.cloudId}")
        }

        // saveId increments only on local user saves, e.g. 3 becomes 4; saves that use an incoming
        // id keep their saveId.
        if (category == SessionCategory.isUser && !useIncomingCloudId) {
            session.headers.saveId += 1
        }

        val jsonData = session.toJson() ?: run {
            Log.e(TAG, "Unable to convert session to save to json: $session")
            return null
        }

        // The file is written before the lists change, so an exception here leaves the in-memory
        // listings untouched.
        saveFile.writeText(jsonData)

        val newListing = SessionListing(saveFile.canonicalPath, session, category)

        Log.d(TAG, "New listing session id = ${newListing.sessionId()}")

        val listingList = listingsForCategory(category)
        // Now add the listing, replacing the old one if appropriate
        var replacedExisting = false
        // Replacing in place keeps the listing's position; a new id is appended at the end.
        for (i in 0 until listingList.size) {
            if (listingList[i].sessionId() == newListing.sessionId()) {
                listingList[i] = newListing
                replacedExisting = true
                break
            }
        }
        if (!replacedExisting) {
            listingList.add(newListing)
        }
        if (isModifyingSharedSession) {
            // Listeners receive the SessionId as JSON in the "sessionIdJson" extra and can rebuild
            // it with SessionId.fromJson.
            val intent = Intent("sharedSessionUpdatedNotification")
            intent.putExtra("sessionIdJson", newListing.sessionId().toJson())
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent)
        }
        return session
    }

    /**
     * Takes the plain name and encodes it the same way save does; an empty name does nothing.
     */
    fun delete(fileName: String, category: SessionCategory) {
        sanitizeFileName(fileName)?.let { sanitizedFilename ->
            delete(SessionId(sanitizedFilename, category))
        }
    }

    /**
     * Default listings are skipped, so asset-backed sessions are never removed; removing inside
     * the index loop is fine because the loop breaks at once.
     */
    fun delete(sessionId: SessionId) {
        var foundFileUrl = ""
        val listingList = listingsForCategory(sessionId.category)
        for (i in 0 until listingList.size) {
            if (listingList[i].category != SessionCategory.isDefault) {
                if (listingList[i].sessionId() == sessionId) {
                    foundFileUrl = listingList[i].fileUrl
                    listingList.removeAt(i)
                    break
                }
            }
        }
        if (foundFileUrl.isNotEmpty()) {
            val status = File(foundFileUrl).delete()
            if (status) {
                Log.d(TAG, "Deleted $foundFileUrl from filesystem")
            } else {
                Log.w(TAG, "Failed to delete $foundFileUrl from filesystem")
            }
        } else {
            // Also reached when no listing matched the id, since foundFileUrl stays empty.
            Log.w(TAG, "Deleted a session with id $sessionId, but the file url was empty")
        }
    }

    /**
     * Runs on the main dispatcher via launch; comparing canonical paths avoids a full reload when
     * the broadcast fires but the uid, and so the directory, is unchanged.
     */
    private fun onUserChanged() {
        val userSaveDir = getUserSaveDir(SessionCategory.isUser)
        if (lastUserUrl == userSaveDir.canonicalPath) {
            // double check we have a different user directory
            return
        }
        Log.d(TAG, "User change detected. Refreshing session listings")
        loadListings()
    }

    /**
     * Searches only normalListings, so defaults and shared sessions can match but auto-saves
     * cannot; the first listing with that cloudId is returned.
     */
    fun findUserSession(withCloudId: String) : SessionListing? {
        normalListings.forEach {
            if (it.session.headers.cloudId == withCloudId) {
                return it
            }
        }
        return null
    }


}
