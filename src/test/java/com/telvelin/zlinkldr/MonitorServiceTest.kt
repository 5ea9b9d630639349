package com.telvelin.zlinkldr

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioAttributes
import android.media.AudioManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(RobolectricTestRunner::class)
class MonitorServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private val cameras = shadowOf(app.getSystemService(Context.CAMERA_SERVICE) as CameraManager)
    private val audio = shadowOf(app.getSystemService(Context.AUDIO_SERVICE) as AudioManager)

    private fun addCamera(id: String, facing: Int, flash: Boolean) {
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(chars).set(CameraCharacteristics.LENS_FACING, facing)
        shadowOf(chars).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash)
        cameras.addCamera(id, chars)
    }

    /** A torch that was never set reads as off. */
    private fun torchOn(id: String) = runCatching { cameras.getTorchMode(id) }.getOrDefault(false)

    private fun play(vararg usages: Int) {
        audio.setActivePlaybackConfigurationsFor(
            usages.map { AudioAttributes.Builder().setUsage(it).build() }, true
        )
        shadowOf(app.mainLooper).idle()
    }

    private fun notificationText() = (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        .activeNotifications.single { it.id == MonitorService.NOTIF_ID }
        .notification.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    /** Starts MonitorService as the system would, with the intent that MainActivity sends at launch. */
    private fun startFromActivity(): MonitorService {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val intent = shadowOf(app).nextStartedService
        return Robolectric.buildService(MonitorService::class.java, intent).create().startCommand(0, 1).get()
    }

    @Test
    fun foregroundNotificationOpensMainActivity() {
        val service = startFromActivity()

        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(MonitorService.NOTIF_ID, shadowOf(service).lastForegroundNotificationId)
        assertEquals(MonitorService.CHANNEL_ID, notification.channelId)
        assertEquals("Monitorando reprodução de áudio", notificationText())
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
    }

    @Test
    fun torchFollowsMediaAndGameAudioOnBackCameraWithFlash() {
        addCamera("0", CameraCharacteristics.LENS_FACING_FRONT, true)
        addCamera("1", CameraCharacteristics.LENS_FACING_BACK, false)
        addCamera("2", CameraCharacteristics.LENS_FACING_BACK, true)
        val service = startFromActivity()

        play(AudioAttributes.USAGE_MEDIA)
        assertTrue(torchOn("2"))
        assertFalse(torchOn("0"))
        play()
        assertFalse(torchOn("2"))
        play(AudioAttributes.USAGE_ALARM, AudioAttributes.USAGE_VOICE_COMMUNICATION)
        assertFalse(torchOn("2"))
        play(AudioAttributes.USAGE_ALARM, AudioAttributes.USAGE_GAME)
        assertTrue(torchOn("2"))

        val stop = Intent(app, MonitorService::class.java)
            .putExtra(MonitorService.EXTRA_ACTION, MonitorService.ACTION_STOP_MONITOR)
        service.onStartCommand(stop, 0, 2)
        assertFalse(torchOn("2"))
        assertEquals("Monitoramento desativado", notificationText())

        // Started again while the game still plays, the torch comes back on.
        val start = Intent(app, MonitorService::class.java)
            .putExtra(MonitorService.EXTRA_ACTION, MonitorService.ACTION_START_MONITOR)
        service.onStartCommand(start, 0, 3)
        assertTrue(torchOn("2"))
    }

    @Test
    fun stickyRestartResumesAndDestroyTurnsTorchOff() {
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK, true)
        PrefsHelper.setMonitorActive(app, true)
        // A sticky restart: a new service with a null intent.
        val controller = Robolectric.buildService(MonitorService::class.java).create()
        controller.get().onStartCommand(null, Service.START_FLAG_RETRY, 1)

        play(AudioAttributes.USAGE_MEDIA)
        assertTrue(torchOn("0"))

        controller.destroy()
        assertFalse(torchOn("0"))
        assertFalse(PrefsHelper.isMonitorActive(app))
    }
}
