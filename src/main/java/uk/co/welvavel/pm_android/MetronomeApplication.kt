package uk.co.welvavel.pm_android

import android.app.Application
import android.content.Context

/**
 * Static class to provide application and context to various hangers-on using the application.
 */
class MetronomeApplication: Application() {

    /**
     * Runs before any activity, so the statics and theme colours are ready before MenuActivity
     * reads them.
     */
    override fun onCreate() {
        super.onCreate()
        // Set up the application statics
        app = this
        appContext = this.applicationContext
        // Load the theme colours
        BrawTheme.getInstance().loadColors(this)
    }


    companion object {
        // The application statics
        lateinit var app: Application
        /**
         * Reading either property before onCreate throws UninitializedPropertyAccessException.
         * Only this class can assign appContext.
         */
        lateinit var appContext: Context; private set
    }
}
