package com.telvelin.zlinkldr

import android.Manifest
import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.PowerManager
import android.provider.Settings
import android.view.WindowManager
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    private fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun nextServiceAction(): String? =
        shadowOf(app).nextStartedService?.getStringExtra(MonitorService.EXTRA_ACTION)

    private fun keepScreenOnFlag(activity: Activity) =
        activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0

    /** The README's start command: opens the app as the launcher does. */
    @Test
    fun launcherOpensMainScreenInNightMode() {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)

        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

        val title = activity.findViewById<TextView>(R.id.txt_title)
        assertEquals("Z-Link", title.text)
        assertNotNull(title.animation)
        assertEquals("Monitoramento", activity.findViewById<Switch>(R.id.switch_monitor).text)
        assertEquals("Manter tela ligada", activity.findViewById<Switch>(R.id.switch_keep_screen_on).text)
        assertEquals("Minimizar", activity.findViewById<Button>(R.id.btn_minimize).text)
        assertEquals("Fechar", activity.findViewById<Button>(R.id.btn_close).text)
        assertEquals(
            Configuration.UI_MODE_NIGHT_YES,
            activity.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        )
    }

    @Test
    fun grantedNotificationPermissionStartsMonitorThenAsksForBatteryExemption() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        val start = shadowOf(app).nextStartedService
        assertEquals(MonitorService.ACTION_START_MONITOR, start.getStringExtra(MonitorService.EXTRA_ACTION))
        assertNull(shadowOf(controller.get()).nextStartedActivity)

        // The system runs the service before the 500 ms checks; the host's frames then pass them.
        Robolectric.buildService(MonitorService::class.java, start).create().startCommand(0, 1)
        val activity = controller.start().postCreate(null).resume().visible().get()
        assertTrue(activity.findViewById<Switch>(R.id.switch_monitor).isChecked)
        val prompt = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, prompt.action)
        assertEquals("package:${app.packageName}", prompt.dataString)

        // Already exempt: no prompt.
        shadowOf(activity).clearNextStartedActivities()
        val power = app.getSystemService(Context.POWER_SERVICE) as PowerManager
        shadowOf(power).setIgnoringBatteryOptimizations(app.packageName, true)
        assertNull(shadowOf(launch()).nextStartedActivity)
    }

    @Test
    fun notificationPermissionAskedAtLaunch() {
        val activity = launch()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions.single())

        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED)
        )
        assertTrue(ShadowToast.showedToast("Permissão de notificação negada"))
        assertNull(shadowOf(app).nextStartedService)

        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED)
        )
        assertEquals(MonitorService.ACTION_START_MONITOR, nextServiceAction())
        assertTrue(activity.findViewById<Switch>(R.id.switch_monitor).isChecked)
    }

    @Test
    fun monitorSwitchSavesStateAndStartsOrStopsMonitoring() {
        val switch = launch().findViewById<Switch>(R.id.switch_monitor)

        switch.performClick()
        assertTrue(PrefsHelper.isMonitorActive(app))
        assertEquals(MonitorService.ACTION_START_MONITOR, nextServiceAction())
        assertEquals("Monitoramento ativado", ShadowToast.getTextOfLatestToast())

        switch.performClick()
        assertFalse(PrefsHelper.isMonitorActive(app))
        assertEquals(MonitorService.ACTION_STOP_MONITOR, nextServiceAction())
        assertEquals("Monitoramento desativado", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun monitorSwitchFollowsServiceNotificationAfter500ms() {
        PrefsHelper.setMonitorActive(app, true)
        Robolectric.buildService(MonitorService::class.java).create()
        val controller = Robolectric.buildActivity(MainActivity::class.java).create()
        val switch = { controller.get().findViewById<Switch>(R.id.switch_monitor) }
        assertFalse(switch().isChecked)

        controller.start().postCreate(null).resume().visible()
        assertTrue(switch().isChecked)
    }

    @Test
    fun keepScreenOnSwitchNeedsOverlayPermission() {
        val activity = launch()
        val switch = activity.findViewById<Switch>(R.id.switch_keep_screen_on)

        ShadowSettings.setCanDrawOverlays(false)
        switch.performClick()
        assertTrue(ShadowToast.showedToast("É necessário permitir sobrepor a outros apps para manter a tela ligada."))
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.action)
        assertEquals("package:${app.packageName}", request.intent.dataString)
        assertFalse(switch.isChecked)
        assertNull(shadowOf(app).nextStartedService)

        ShadowSettings.setCanDrawOverlays(true)
        switch.performClick()
        assertTrue(keepScreenOnFlag(activity))
        assertEquals(OverlayService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals("Manter tela ligada ativado", ShadowToast.getTextOfLatestToast())

        switch.performClick()
        assertFalse(keepScreenOnFlag(activity))
        assertEquals(OverlayService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals("Manter tela ligada desativado", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun returnFromOverlayPermissionScreen() {
        val activity = launch()
        val switch = activity.findViewById<Switch>(R.id.switch_keep_screen_on)
        ShadowSettings.setCanDrawOverlays(false)
        switch.performClick()
        val request = shadowOf(activity).nextStartedActivityForResult

        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertFalse(switch.isChecked)
        assertEquals(
            "Permissão de sobreposição não concedida. A tela não será mantida ligada.",
            ShadowToast.getTextOfLatestToast()
        )

        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        assertTrue(switch.isChecked)
        assertTrue(keepScreenOnFlag(activity))
        assertEquals(OverlayService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun keepScreenOnSwitchMirrorsRunningOverlayServiceAtLaunch() {
        val running = ActivityManager.RunningServiceInfo().apply {
            service = ComponentName(app, OverlayService::class.java)
        }
        shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setServices(listOf(running))

        val activity = launch()
        assertTrue(activity.findViewById<Switch>(R.id.switch_keep_screen_on).isChecked)
        assertTrue(keepScreenOnFlag(activity))
    }

    @Test
    fun minimizeMovesTaskToBack() {
        val activity = launch()
        activity.findViewById<Button>(R.id.btn_minimize).performClick()
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun closeStopsBothServicesAndFinishes() {
        val activity = launch()
        activity.findViewById<Button>(R.id.btn_close).performClick()

        assertEquals(MonitorService.ACTION_STOP_MONITOR, nextServiceAction())
        assertEquals(MonitorService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(OverlayService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertTrue(activity.isFinishing)
    }
}
