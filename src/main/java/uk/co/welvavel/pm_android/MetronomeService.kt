/*
 * Keeps the app's audio running as a bound Android service that owns an AppManager. In-process
 * play-state broadcasts drive it: a broadcast reporting playing puts the service in the foreground
 * with an ongoing notification, and any other state takes it out again. Clients bind to it and get
 * the instance directly through LocalBinder. The receiver is registered in onCreate and
 * unregistered in onDestroy.
 */
package uk.co.welvavel.pm_android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.lifecycle.LifecycleService
import androidx.localbroadcastmanager.content.LocalBroadcastManager

class MetronomeService: LifecycleService() {


    /**
     * The same binder instance is returned from every onBind call.
     */
    private val binder = LocalBinder()
    companion object {
        private const val TAG: String = "MS"
        private const val NOTIFICATION_CHANNEL_ID: String = "PM_NOTIFICATION_CHANNEL_ID"
        private const val ONGOING_NOTIFICATION_ID: Int = 270575
    }
    /**
     * Assigned in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var appManager: AppManager
    /**
     * Only assigned on API 26 and above; on older devices it stays uninitialised.
     */
    lateinit var notificationChannel: NotificationChannel

    init {
        Log.d(TAG, "created")
    }

    private val mMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {

            when(intent.action){
                null -> Log.w(TAG, "Intent with null action")
                "playStateChangedNotification" -> {
                    // A missing extra defaults to false, so the broadcast is handled as a stop.
                    val isPlaying = intent.getBooleanExtra("isPlaying", false)
                    val sessionName = intent.getStringExtra("sessionName")?: ""
                    if (isPlaying)
                        onStartPlaying(sessionName)
                    else
                        onStopPlaying()
                }
                else -> Log.w(TAG, "Not handling a notification!!")
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "onCreate" + " threadid " + Thread.currentThread().id)

        // Creating a channel whose ID already exists does not add a duplicate, so repeated service
        // creation is harmless.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channel is not supported on pre-O  android versions
            notificationChannel = NotificationChannel(NOTIFICATION_CHANNEL_ID, "Piper's Metronome Notifications",  NotificationManager.IMPORTANCE_LOW)
            notificationChannel.description = "Notifications about the state of the Piper's Metronome app"

            val notificationManager =
                getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

            notificationManager.createNotificationChannel(notificationChannel)
        }

        appManager = AppManager(this, this)
        // LocalBroadcastManager delivers only broadcasts sent within this process.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, IntentFilter("playStateChangedNotification"))

    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "onDestroy")
        // The receiver is removed before AppManager is finalised, so no later play-state broadcast
        // calls into a service that is being torn down.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver)
        appManager.finalise()
    }

    override fun onBind(intent: Intent): IBinder? {
        super.onBind(intent)
        Log.d(TAG, "onBind")
        return binder
    }

    override fun onStartCommand(intent:Intent?, flags: Int, startId: Int): Int{
        super.onStartCommand(intent, flags, startId)
        Log.d(TAG, "onStartCommand")
        // After the system kills the service it is not recreated unless new start intents are
        // pending.
        return START_NOT_STICKY
    }

    /**
     * Hands back a direct reference, so it works only for clients running in the same process.
     */
    inner class LocalBinder() : Binder() {
        fun getService(): MetronomeService {
            // Return this service instance so clients can call its public methods
            Log.d(TAG, "getService")
            return this@MetronomeService
        }
    }

    /**
     * Builds the notification and promotes the service to the foreground; reusing one notification
     * ID means repeated starts replace the text instead of adding notifications.
     */
    fun onStartPlaying(setName: String){
        val notificationIntent = Intent(this, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(this, 0,
            notificationIntent, 0)
        val notificationText = "Piper's Metronome is currently playing $setName"
        var notification: Notification
        // On API 26 and above the builder must be given the channel ID; older versions use the
        // constructor that takes no channel.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            notification = Notification.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getText(R.string.notification_title))
                .setContentText(notificationText)
                .setSmallIcon(R.drawable.pm_transparent)
                .setContentIntent(pendingIntent)
                .setTicker(notificationText)
                .build()
        }
        else{
            notification = Notification.Builder(this)
                .setContentTitle(getText(R.string.notification_title))
                .setContentText(notificationText)
                .setSmallIcon(R.drawable.pm_transparent)
                .setContentIntent(pendingIntent)
                .setTicker(notificationText)
                .build()
        }

        startForeground(ONGOING_NOTIFICATION_ID, notification)

    }

    fun onStopPlaying(){
        // Passing true also removes the ongoing notification.
        stopForeground(true)
    }


    interface InstanceProvider{
        val service: MetronomeService?
    }
}
