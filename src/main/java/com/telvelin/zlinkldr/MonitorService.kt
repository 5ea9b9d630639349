/*
 * Runs as a foreground service that turns the rear camera's torch on while media or game audio is
 * playing and off when it stops. Playback changes arrive through an audio playback callback on the
 * main-thread handler, or through a one-second poll when registration throws; both feed
 * evaluatePlaybackImmediate, which calls setFlash only when the playing state changes. Whether
 * monitoring is on is kept in PrefsHelper and the companion flag. It is read in onCreate, changed
 * by the start and stop actions in onStartCommand, and shown in the ongoing notification whose
 * text MainActivity reads back.
 */
package com.telvelin.zlinkldr

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.graphics.BitmapFactory
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.AudioPlaybackConfiguration
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

class MonitorService : Service() {

    companion object {
        const val CHANNEL_ID = "zlinkldr_channel"
        /**
         * MainActivity looks up the active notification by this id.
         */
        const val NOTIF_ID = 1337

        // Intent extras / actions (útil para controlar o serviço via Intent)
        const val EXTRA_ACTION = "extra_action"
        const val ACTION_START_MONITOR = "start_monitor"
        const val ACTION_STOP_MONITOR = "stop_monitor"

        /**
         * Process-wide mirror of the monitoring state, written alongside PrefsHelper in onCreate,
         * startMonitoring and stopMonitoring.
         */
        private var monitoringActive = false

        fun isMonitoringActive(): Boolean = monitoringActive
        fun setMonitoringActive(value: Boolean) {
            monitoringActive = value
        }
    }

    private lateinit var audioManager: AudioManager
    private var cameraManager: CameraManager? = null
    /**
     * The playback callback and the poll both run on the main looper, so lastState and flashOn are
     * only touched from one thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Last playing result seen; each evaluation compares against it so the torch changes only on
     * transitions.
     */
    private var lastState = false
    private var debounceDelay = 0L
    private var flashOn = false
    private var flashCameraId: String? = null

    private var playbackCallback: AudioManager.AudioPlaybackCallback? = null

    private val debounceRunnable = Runnable { evaluatePlaybackImmediate() }
    /**
     * Reposts itself every 1000 ms until stopMonitoring clears the handler's queue.
     */
    private val pollRunnable = object : Runnable {
        override fun run() {
            evaluatePlaybackImmediate()
            handler.postDelayed(this, 1000)
        }
    }

    override fun onCreate() {
        super.onCreate()
        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        cameraManager = getSystemService(CAMERA_SERVICE) as CameraManager

        // localiza a lente traseira com flash (para poder controlar o torch)
        flashCameraId = findFlashCameraId()

        // On Android O and later the channel must exist before startForeground posts the
        // notification, and startForeground must follow startForegroundService promptly.
        createNotificationChannel()

        val enabled = PrefsHelper.isMonitorActive(this)
        monitoringActive = enabled
        startForeground(NOTIF_ID, buildNotification(enabled))

        if (enabled) startMonitoring()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Controle explícito via Intent: se a MainActivity enviar a extra "start_monitor"
        // ou "stop_monitor", o serviço irá aplicar imediatamente.
        intent?.getStringExtra(EXTRA_ACTION)?.let { action ->
            when (action) {
                ACTION_START_MONITOR -> startMonitoring()
                ACTION_STOP_MONITOR -> stopMonitoring()
            }
        }
        // START_STICKY lets the system recreate the service after it is killed, with a null
        // intent; onCreate then restores monitoring from the saved preference.
        return START_STICKY
    }

    // ----------------------------
    // Notificação
    // ----------------------------
    private fun updateNotification(active: Boolean) {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(NOTIF_ID, buildNotification(active))
    }

    private fun buildNotification(enabled: Boolean): Notification {
        // Tapping the notification opens MainActivity; a mutability flag must be given when
        // targeting Android 12 or later.
        val intent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )

        val text = if (enabled) "Monitorando reprodução de áudio" else "Monitoramento desativado"

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher))
            .setColor(ContextCompat.getColor(this, android.R.color.holo_orange_light))
            .setContentIntent(intent)
            .setOngoing(true)
            .build()
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance keeps the persistent notification silent; lights, vibration and badge
            // are turned off as well.
            val channel = NotificationChannel(
                CHANNEL_ID,
                getString(R.string.notification_channel),
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                enableLights(false)
                enableVibration(false)
                setShowBadge(false)
                description = "Notificação persistente do monitoramento Z-Link"
            }
            val mgr = getSystemService(NotificationManager::class.java)
            mgr.createNotificationChannel(channel)
        }
    }

    // ----------------------------
    // Monitoramento de áudio / flash
    // ----------------------------
    private fun startMonitoring() {
        // Guards against registering twice, since both onCreate and a start action call this; the
        // early return also skips the notification update.
        if (playbackCallback != null) return

        playbackCallback = object : AudioManager.AudioPlaybackCallback() {
            override fun onPlaybackConfigChanged(configs: MutableList<AudioPlaybackConfiguration>) {
                evaluatePlaybackImmediate()
            }
        }

        try {
            // Passing the handler delivers the callback on the main thread.
            audioManager.registerAudioPlaybackCallback(playbackCallback!!, handler)
        } catch (e: Exception) {
            // fallback: se não puder registrar (alguns devices), fazemos poll regular
            handler.post(pollRunnable)
        }

        PrefsHelper.setMonitorActive(this, true)
        monitoringActive = true
        updateNotification(true)

        // avalia estado inicial imediatamente
        evaluatePlaybackImmediate()
    }

    /**
     * Avalia de forma imediata e atualiza o torch imediatamente.
     * Usa audioManager.activePlaybackConfigurations; em caso de erro,
     * usa audioManager.isMusicActive() como fallback.
     */
    private fun evaluatePlaybackImmediate() {
        val playing = try {
            val active = audioManager.activePlaybackConfigurations
            if (active.isEmpty()) false else {
                // Example: one USAGE_MEDIA stream next to a USAGE_NOTIFICATION stream gives true;
                // only a voice-call stream, or a stream with null attributes mapped to -1, gives
                // false.
                active.any {
                    val attrs = it.audioAttributes
                    val usage = if (attrs == null) -1 else attrs.usage
                    usage == AudioAttributes.USAGE_MEDIA || usage == AudioAttributes.USAGE_GAME
                }
            }
        } catch (e: Exception) {
            // qualquer erro não deve quebrar o serviço
            audioManager.isMusicActive
        }

        // Atualiza estado imediatamente (sem debounce)
        if (playing != lastState) {
            // Example: with lastState false, music starting gives playing true, so lastState
            // becomes true and the torch goes on; further callbacks while music plays change
            // nothing.
            lastState = playing
            setFlash(playing)
        }
    }

    /**
     * Tenta setar o torch.
     */
    private fun setFlash(enable: Boolean) {
        // Skips the camera call when the requested state is already set; flashOn is updated even
        // when no flash camera exists or setTorchMode throws, so it tracks the requested state
        // rather than the hardware.
        if (enable == flashOn) return
        flashOn = enable

        try {
            val id = flashCameraId
            if (id != null) {
                cameraManager?.setTorchMode(id, enable)
            }
        } catch (e: Exception) {
            // se por alguma razão falhar, não propagar exceção (evita crash)
        }
    }

    private fun stopMonitoring() {
        playbackCallback?.let {
            try {
                audioManager.unregisterAudioPlaybackCallback(it)
            } catch (e: Exception) {
                // ignore
            }
        }
        playbackCallback = null
        // Clears every pending runnable on this handler, which also ends the poll loop.
        handler.removeCallbacksAndMessages(null)

        // desliga flash ao parar
        setFlash(false)
        // Reset so the next startMonitoring treats current playback as a change and turns the
        // torch back on.
        lastState = false

        PrefsHelper.setMonitorActive(this, false)
        monitoringActive = false
        updateNotification(false)
    }

    override fun onDestroy() {
        // Unregisters the callback and turns the torch off before the service goes away.
        stopMonitoring()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    // ----------------------------
    // utilitário: encontra a câmera traseira que tem flash
    // ----------------------------
    private fun findFlashCameraId(): String? {
        // Returns the first camera reporting both a flash unit and a back-facing lens; a missing
        // flash entry counts as none, and no match or any exception gives null, in which case
        // setFlash never touches the camera.
        return try {
            val list = cameraManager?.cameraIdList
            if (list != null) {
                for (id in list) {
                    val chars = cameraManager?.getCameraCharacteristics(id)
                    val hasFlash = chars?.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) ?: false
                    val facing = chars?.get(CameraCharacteristics.LENS_FACING)
                    if (hasFlash && facing == CameraCharacteristics.LENS_FACING_BACK) {
                        return id
                    }
                }
            }
            null
        } catch (e: Exception) {
            null
        }
    }
}
