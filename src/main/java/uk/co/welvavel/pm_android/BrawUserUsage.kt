/*
 * Holds a user's accumulated usage and its timestamps, following the same pattern: hasRequiredKeys
 * screens a snapshot, toMap builds the map for writing, and toString formats a log line.
 */
package uk.co.welvavel.pm_android

import com.google.firebase.Timestamp
import com.google.firebase.firestore.DocumentSnapshot
import java.util.Locale

data class BrawUserUsage(
    var totalUsage_s: Double = 0.0,
    var lastUpdate:                Timestamp? = null,
    var premiumStartUsage:              Timestamp? = null
) {

    companion object {
        /**
         * Returns false for a missing document or one lacking totalUsage_s or lastUpdate;
         * premiumStartUsage is not required.
         */
        internal fun hasRequiredKeys(snapshot: DocumentSnapshot): Boolean {
            val data = snapshot.data ?: return false
            if (!data.containsKey("totalUsage_s") || !data.containsKey("lastUpdate"))
                return false
            return true
        }
    }

    /**
     * %f prints six decimals, so 12.5 appears as 12.500000, or 12,500000 under a comma-decimal
     * locale.
     */
    override fun toString(): String = "BrawUserUsage(" + String.format( Locale.getDefault(),
        "totalUsage_s:%f, lastUpdate:%s, premiumStartUsage:%s)",
        totalUsage_s, lastUpdate?.toString() ?: "null", premiumStartUsage?.toString() ?: "null"
    )

    fun toMap(): HashMap<String, Any?> {
        var map = HashMap<String, Any?>()

        map["totalUsage_s"] = totalUsage_s
        map["lastUpdate"] = lastUpdate
        map["premiumStartUsage"] = premiumStartUsage

        return map
    }

}
