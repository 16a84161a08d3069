/*
 * Wraps the signed-in Firebase user together with the account's details and usage, which
 * BrawAccountManager keeps filled, and turns them into the email, name and status text that the
 * account screen shows.
 */
package uk.co.welvavel.pm_android

import androidx.preference.PreferenceManager

import com.google.firebase.auth.FirebaseUser

import java.util.Locale
import java.util.regex.Pattern

    class BrawUser {
        internal var user: FirebaseUser? = null
    internal var details : BrawUserDetails? = null
        internal var usage  : BrawUserUsage? = null

        /**
         * Active and verified are the same test; both are false when there is no Firebase user.
         */
        internal fun isActive() : Boolean {
        return user?.isEmailVerified ?: false
    }
        internal fun isEmailVerified() : Boolean {
        return user?.isEmailVerified ?: false
    }
        internal fun uid() : String {
        return user?.uid ?: ""
    }
    // The returned email address should be filesystem safe (i.e. no slash characers)
        internal fun email() : String {
        // With no Firebase user it reads the "user_email" preference, which BrawAccountManager
        // writes on each sign-in, so a signed-out user keeps the last email; either way the result
        // is sanitised.
        val email : String
        if (user != null) {
            email = user?.email ?: ""
        } else {
            // fall back to email stored in the shared preferences
            val baseContext = MetronomeApplication.appContext
            val prefs = PreferenceManager.getDefaultSharedPreferences(baseContext)
            email = prefs.getString("user_email","") ?: ""
        }
        return sanitizeEmail(email)
    }
        internal fun displayName() : String {
        return user?.displayName ?: ""
    }

        /**
         * Three states: no Firebase user, an unverified email, or a verified one.
         */
        internal fun statusString() : String {
        var status = "Signed out"
        if (user != null) {
            if (user!!.isEmailVerified)
                status = "Signed in"
            else
                status = "Awaiting email verification"
        }
        return status
    }

        /**
         * Gives "user(null),BrawUserDetails(null)" when nothing is loaded; email() is only called
         * here with a user present, so its preference fallback is not reached.
         */
        override fun toString() : String {
        var res = "user(null)"
        if (user != null) {
            res = "user("
            res += String.format("uid:%s, email:%s, status:%s)", uid(), email(), statusString())
        }
        var uds = "BrawUserDetails(null)"
        if (details != null) {
            uds = details.toString()
        }
        res += "," + uds

        return res
    }

    companion object {
        fun sanitizeEmail(unstanitizedEmail : String?) : String {
            var retVal = ""
            if (unstanitizedEmail != null) {
                // exclude all unsafe chars
                val includes = "a-zA-Z0-9" + Pattern.quote("._%+-@") // as needed for a valid email
                retVal = unstanitizedEmail.replace("[^$includes]".toRegex(), "")
                retVal = retVal.toLowerCase(Locale.ROOT)
            }
            return retVal
        }
    }
}
