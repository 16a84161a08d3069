/*
 * Groups the app's fixed strings and numbers into nested objects: preference keys with their
 * defaults, tuning values, broadcast notification names, intent extra keys, unit conversion
 * factors and an activity request code. SettingsKey and SettingsDefault use matching member names,
 * so a key is paired with its default by name, and the type of each default sets the type the
 * setting is read as. All members are compile-time constants and hold no state.
 */
package uk.co.welvavel.pm_android

object Constants {

//region Preferences

    /// Key constants for User Settings
    object SettingsKey {

        const val current_session = "current_session"
        const val vibrate_phone = "vibrate_phone"
        const val use_editsession = "use_editsession"
        const val editsession_dirty = "editsession_dirty"
        const val last_frame_pos = "last_frame_pos"
        const val use_hc_theme = "use_hc_theme"
        const val dot_cut = "dot_cut"
        const val portrait_only = "portrait_only"
        const val keep_screen_on = "keep_screen_on"
        const val ask_for_usage = "ask_for_usage"
        const val last_prompt_usage_s = "last_prompt_usage_s"
        const val unlock_cache = "unlock_cache"
        const val pmlockcache = "pmlockcache"
        const val profcache = "profcache"
        const val show_onboarding = "show_onboarding"
        const val use_autosave = "use_autosave"
        const val last_verified_email = "last_verified_email"
        const val user_email = "user_email"
    }

    /**
     * dot_cut is a Float and last_prompt_usage_s is a Double, so each must be read and written
     * with those types to match its default.
     */
    object SettingsDefault {

        const val current_session = ""
        const val vibrate_phone = false
        const val use_editsession = false
        const val editsession_dirty = false
        const val use_autosession = false
        const val last_frame_pos = 0
        const val use_hc_theme = false
        const val dot_cut = 0.1f
        const val portrait_only = true
        const val keep_screen_on = true
        const val ask_for_usage = true
        const val last_prompt_usage_s = 0.0
        const val unlock_cache = false
        const val pmlockcache = 0
        const val profcache = false
        const val show_onboarding = true
        const val use_autosave = false
        const val last_verified_email = ""
        const val user_email = ""
    }

//endregion


    object Configuration {
        const val masterVolume = 2.0


        /**
         * The _s suffix marks seconds. Multiplied by SI.ms_in_s it gives 0.5 × 1000 = 500
         * milliseconds.
         */
        const val bpmUpdateDelay_s = 0.5
    }

    /**
     * Each value is spelled the same as its member name, which keeps the names distinct within
     * this object.
     */
    object NotificationNames {
        const val sessionUpdatedNotification = "sessionUpdatedNotification"
        const val sessionLoadedNotification = "sessionLoadedNotification"
        const val addNewSetNotification = "addNewSetNotification"
        const val userSignInNotification = "userSignInNotification"
        const val sharedSessionUpdatedNotification = "sharedSessionUpdatedNotification"
        const val userAuthChangedNotification = "userAuthChangedNotification"
        const val userDetailsChangedNotification = "userDetailsChangedNotification"
        const val userUsageChangedNotification = "userUsageChangedNotification"
        const val premiumPlayLimitBreachedNotification = "premiumPlayLimitBreachedNotification"
        const val discardChangesPromptNotification = "discardChangesPromptNotification"
        const val barChangedNotification = "barChangedNotification"
        const val playStateChangedNotification = "playStateChangedNotification"
    }

    /**
     * EditAccentsActivity reads tuneIndex, partIndex and barIndex from its launch intent, using -1
     * when an extra is absent.
     */
    object IntentExtraKeys {
        const val sessionName = "sessionName"
        const val sessionIdJson  = "sessionIdJson"
        const val sessionNotes = "sessionNotes"
        const val startFromLastPage = "startFromLastPage"
        const val tuneIndex = "tuneIndex"
        const val partIndex = "partIndex"
        const val barIndex = "barIndex"
        const val isPlaying = "isPlaying"
    }

	//region SI Prefixes
    object SI 
    {
		// These are factors for converting from seconds. Multiply seconds by one of them, or
		// divide the smaller unit by it. For example, 0.25 s × us_in_s = 250,000 µs. All of them
		// are Doubles, so the results stay floating point.
		const val ms_in_s = 1_000.0
		const val us_in_s = 1_000_000.0
		const val ns_in_s = 1_000_000_000.0
	}

	//endregion

    object ActivityResultRequestCode {
        /**
         * An activity uses its request codes to tell returning results apart, so this value must
         * not clash with any other code handled by the same activity.
         */
        const val CONTACT_REQUEST_CODE = 7001
    }

}
