/*
 * Holds one user's profile and entitlement flags as stored in a Firestore document.
 * hasRequiredKeys screens a snapshot before it is mapped into this class, toMap builds the field
 * map for writing back, and toString gives a one-line log form.
 */
package uk.co.welvavel.pm_android

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.PropertyName
import java.util.Locale

/**
 * Every parameter has a default, so Kotlin also generates the no-argument constructor that
 * Firestore's toObject mapping needs; the PropertyName annotations keep the Boolean getter
 * isBetaTester() stored as isBetaTester rather than betaTester.
 */
data class BrawUserDetails(
    @get:PropertyName("isBetaTester")
    @set:PropertyName("isBetaTester")
    var isBetaTester: Boolean = false,

    var lastKnownEmail:         String = "",
    var debug:                  String = "",
    var created:                Timestamp? = null,

    var firstName:              String = "",
    var lastName:               String = "",
    var registrationSource:     String = "",

    var btUser:                 Boolean = false,
    var btPremium:              Boolean = false,
    var btSubscription:         Boolean = false,
    var btSubscriptionEnd:      Timestamp? = null,

    var pmUser:                 Boolean = false,
    var pmPremium:              Boolean = false,
    var pmLock:                 Long = 0,

    var pmPremiumAndroid:       Boolean = false,

) {

    companion object {
        /**
         * Only checks that both keys exist, so a key stored with a null value still passes; a
         * missing document has null data and returns false.
         */
        internal fun hasRequiredKeys(snapshot: DocumentSnapshot): Boolean {
            val data = snapshot.data ?: return false
            if (!data.containsKey("lastKnownEmail") || !data.containsKey("created"))
                return false
            return true
        }
    }

    /**
     * Formatting follows the device's default locale, and null timestamps print as the word null.
     */
    override fun toString(): String = "BrawUserDetails(" + String.format( Locale.getDefault(),
        "isBetaTester:%b, lastKnownEmail:%s, debug:%s, created:%s, firstName:%s, " +
                "lastName:%s, registrationSource:%s, btUser:%b, btPremium:%b, btSubscription:%b, " +
                "btSubscriptionEnd:%s, pmUser:%b, pmPremium:%b, pmLock:%d, pmPremiumAndroid:%b)",
                isBetaTester, lastKnownEmail, debug, created?.toString() ?: "null", firstName,
                lastName, registrationSource, btUser, btPremium, btSubscription,
                btSubscriptionEnd?.toString() ?: "null", pmUser, pmPremium, pmLock, pmPremiumAndroid
        )

    /**
     * Keys repeat the stored field names, and null timestamps stay in the map as null entries, so
     * even a default instance yields both keys hasRequiredKeys looks for.
     */
    fun toMap(): HashMap<String, Any?> {
        var map = HashMap<String, Any?>()

        map["isBetaTester"] = isBetaTester
        map["lastKnownEmail"] = lastKnownEmail
        map["debug"] = debug
        map["created"] = created
        map["firstName"] = firstName
        map["lastName"] = lastName
        map["registrationSource"] = registrationSource
        map["btUser"] = btUser
        map["btPremium"] = btPremium
        map["btSubscription"] = btSubscription
        map["btSubscriptionEnd"] = btSubscriptionEnd
        map["pmUser"] = pmUser
        map["pmPremium"] = pmPremium
        map["pmLock"] = pmLock
        map["pmPremiumAndroid"] = pmPremiumAndroid

        return map
    }

}
