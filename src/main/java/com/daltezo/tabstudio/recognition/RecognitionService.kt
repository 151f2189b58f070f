package com.daltezo.tabstudio.recognition

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import com.daltezo.tabstudio.BuildConfig
import com.daltezo.tabstudio.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * A foreground microphone service that runs one recognition, hands its events to RecognitionEventBus and stops
 * itself after the terminal event. Stopping it stops the engine and cancels the run, which gives "stopped".
 */
class RecognitionService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var engine: ShazamRecognitionEngine? = null
    private var run: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = notification()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        if (run?.isActive != true) {
            val current = ShazamRecognitionEngine(System.getProperty(TOKEN_URL_PROPERTY) ?: BuildConfig.SHAZAM_TOKEN_URL)
            engine = current
            run = scope.launch {
                current.recognize(RecognitionAudioInput::microphone, RecognitionEventBus::emit)
                stopSelf()
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        engine?.stop()
        scope.cancel()
        super.onDestroy()
    }

    private fun notification(): Notification {
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                getString(R.string.device_recognition_channel),
                NotificationManager.IMPORTANCE_LOW,
            ),
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.device_recognition_notification))
            .setOngoing(true)
            .build()
    }

    private companion object {
        const val CHANNEL_ID = "recognition"
        const val NOTIFICATION_ID = 1
        /** The setting that points the token client at another token server, such as this machine's. */
        const val TOKEN_URL_PROPERTY = "tabstudio.tokenUrl"
    }
}
