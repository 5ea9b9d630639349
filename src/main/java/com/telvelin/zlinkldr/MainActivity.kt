/*
 * Shows the app's control screen, whose two switches drive two services. The monitor switch saves
 * the choice through PrefsHelper and sends a start or stop action extra to MonitorService. The
 * keep-screen-on switch sets the window's keep-screen-on flag and runs OverlayService once overlay
 * permission is held. On first creation it runs a chain that asks for notification permission,
 * then starts MonitorService if it is not running and prompts to exempt the app from battery
 * optimisation. Half a second after creation the monitor switch is re-read from MonitorService's
 * ongoing notification text, and switches set in code run their listeners again.
 */
package com.telvelin.zlinkldr

import android.Manifest
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class MainActivity : AppCompatActivity() {

    /**
     * Request codes for the notification-permission and overlay-settings results; they only need
     * to differ so each result callback can tell its own request apart.
     */
    private val PERM_REQUEST = 101
    private val OVERLAY_REQUEST_CODE = 102
    /**
     * Main-thread handler used for the delayed notification check and the delayed battery prompt.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set once the permission chain has run; as an instance field it starts false in every new
     * activity instance, so savedInstanceState is what keeps a recreated activity from repeating
     * the chain.
     */
    private var permissoesJaVerificadas = false

    private lateinit var switchKeepOn: Switch
    private lateinit var switchMonitor: Switch

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Forçar tema escuro em toda a app
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        setContentView(R.layout.activity_main)

        val title = findViewById<TextView>(R.id.txt_title)
        switchMonitor = findViewById<Switch>(R.id.switch_monitor)
        switchKeepOn = findViewById<Switch>(R.id.switch_keep_screen_on)
        val btnMin = findViewById<Button>(R.id.btn_minimize)
        val btnClose = findViewById<Button>(R.id.btn_close)

        // Animação pulsante discreta
        val glow = AnimationUtils.loadAnimation(this, R.anim.pulse_glow)
        title.startAnimation(glow)

        // Runs 500 ms later, after the listeners below are attached, so if the switch value
        // changes here the monitor listener also starts or stops the service and shows its toast.
        handler.postDelayed({
            verificarEstadoNotificacao(switchMonitor)
        }, 500)

        // Starts the chain: notification permission, then the monitor start and the
        // battery-optimisation prompt. A recreated activity (rotation, night mode) has a saved
        // state and does not start it again.
        if (!permissoesJaVerificadas && savedInstanceState == null) {
            solicitarPermissaoNotificacaoSequencial()
            permissoesJaVerificadas = true
        }

        // 🔹 Sincronizar estado do switch "Manter tela ligada" com OverlayService
        val overlayRunning = isServiceRunning(OverlayService::class.java)
        switchKeepOn.isChecked = overlayRunning
        if (overlayRunning) {
            window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        // 🔹 Listener do switch "Manter tela ligada"
        switchKeepOn.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // Without overlay permission the settings screen opens and the switch is reset;
                // onActivityResult checks the permission again when the user returns.
                if (Settings.canDrawOverlays(this)) {
                    ativarTelaLigada()
                } else {
                    solicitarPermissaoOverlay()
                    // Unchecking from inside the listener runs this listener again with false,
                    // which calls desativarTelaLigada.
                    switchKeepOn.isChecked = false
                }
            } else {
                desativarTelaLigada()
            }
        }

        // 🔹 Listener do switch de Monitoramento
        switchMonitor.setOnCheckedChangeListener { _, isChecked ->
            PrefsHelper.setMonitorActive(this, isChecked)
            // The choice is stored before the service is told; MonitorService writes the same flag
            // itself when it starts or stops monitoring.
            if (isChecked) {
                startMonitorService()
                Toast.makeText(this, "Monitoramento ativado", Toast.LENGTH_SHORT).show()
            } else {
                stopMonitorService()
                Toast.makeText(this, "Monitoramento desativado", Toast.LENGTH_SHORT).show()
            }
        }

        btnMin.setOnClickListener { moveTaskToBack(true) }

        // Sends the stop action first so monitoring is torn down and the torch switched off, then
        // stops both services and finishes every activity in the task.
        btnClose.setOnClickListener {
            stopMonitorService()
            stopService(Intent(this, MonitorService::class.java))
            stopService(Intent(this, OverlayService::class.java))
            finishAffinity()
        }
    }

    // ===== Funções de controle =====

    private fun ativarTelaLigada() {
        // The window flag only applies while this activity is showing; OverlayService is started
        // alongside it.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        startService(Intent(this, OverlayService::class.java))
        Toast.makeText(this, "Manter tela ligada ativado", Toast.LENGTH_SHORT).show()
    }

    private fun desativarTelaLigada() {
        window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        stopService(Intent(this, OverlayService::class.java))
        Toast.makeText(this, "Manter tela ligada desativado", Toast.LENGTH_SHORT).show()
    }

    /**
     * Monitoring counts as active only if the notification with NOTIF_ID is showing and its text
     * contains the enabled wording; no notification, no extras or any other text gives false, and
     * that result is also saved to PrefsHelper.
     */
    private fun verificarEstadoNotificacao(switchMonitor: Switch) {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The text must match buildNotification's enabled text exactly, or the switch reads as
        // off.
        val notif = nm.activeNotifications.find { it.id == MonitorService.NOTIF_ID }
        val ativo = notif?.notification?.extras?.getCharSequence(Notification.EXTRA_TEXT)
            ?.contains("Monitorando reprodução de áudio") == true

        switchMonitor.isChecked = ativo
        PrefsHelper.setMonitorActive(this, ativo)
    }

    private fun solicitarPermissaoNotificacaoSequencial() {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13, so older versions go
        // straight to the next steps; when a request is made, the chain continues in
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED
            ) {
                // The battery prompt waits 500 ms while the monitor is started at once.
                handler.postDelayed({ verificarOtimizacaoBateria() }, 500)
                iniciarMonitorSeNaoAtivo()
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    PERM_REQUEST
                )
            }
        } else {
            handler.postDelayed({ verificarOtimizacaoBateria() }, 500)
            iniciarMonitorSeNaoAtivo()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERM_REQUEST) {
            // An empty result array, as when the request is cancelled, counts as denied; on denial
            // the monitor is not auto-started and the battery prompt is skipped.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Permissão de notificação concedida", Toast.LENGTH_SHORT)
                    .show()
                handler.postDelayed({ verificarOtimizacaoBateria() }, 500)
                iniciarMonitorSeNaoAtivo()
            } else {
                Toast.makeText(this, "Permissão de notificação negada", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun verificarOtimizacaoBateria() {
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        // Opens the system dialog only when the app is not already exempt; any failure to start
        // it, such as no activity handling the intent, is only logged.
        if (!pm.isIgnoringBatteryOptimizations(packageName)) {
            try {
                val intent =
                    Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                        data = Uri.parse("package:$packageName")
                    }
                startActivity(intent)
                Toast.makeText(
                    this,
                    "Permita ignorar otimizações de bateria.",
                    Toast.LENGTH_LONG
                ).show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun iniciarMonitorSeNaoAtivo() {
        // Setting the switch runs its listener, which stores the flag and sends the start action a
        // second time; MonitorService ignores a start while its playback callback is already set.
        if (!isServiceRunning(MonitorService::class.java)) {
            startMonitorService()
            switchMonitor.isChecked = true
            PrefsHelper.setMonitorActive(this, true)
        }
    }

    private fun startMonitorService() {
        val intent = Intent(this, MonitorService::class.java).apply {
            putExtra(MonitorService.EXTRA_ACTION, MonitorService.ACTION_START_MONITOR)
        }
        // From Android O a service started this way must call startForeground soon after, which
        // MonitorService does in onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(intent)
        } else {
            startService(intent)
        }
    }

    /**
     * Uses startService with the stop action rather than stopService, so the service keeps running
     * and its notification switches to the disabled text.
     */
    private fun stopMonitorService() {
        val intent = Intent(this, MonitorService::class.java).apply {
            putExtra(MonitorService.EXTRA_ACTION, MonitorService.ACTION_STOP_MONITOR)
        }
        startService(intent)
    }

    // ===== Overlay Permission =====

    private fun solicitarPermissaoOverlay() {
        if (!Settings.canDrawOverlays(this)) {
            val intent = Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:$packageName")
            )
            Toast.makeText(
                this,
                "É necessário permitir sobrepor a outros apps para manter a tela ligada.",
                Toast.LENGTH_LONG
            ).show()
            // The outcome arrives in onActivityResult under OVERLAY_REQUEST_CODE.
            startActivityForResult(intent, OVERLAY_REQUEST_CODE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == OVERLAY_REQUEST_CODE) {
            // The settings screen's result code says nothing about the grant, so the permission is
            // checked again directly.
            if (Settings.canDrawOverlays(this)) {
                // The switch's listener runs ativarTelaLigada.
                switchKeepOn.isChecked = true
            } else {
                switchKeepOn.isChecked = false
                Toast.makeText(
                    this,
                    "Permissão de sobreposição não concedida. A tela não será mantida ligada.",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Matches running services by class name; getRunningServices is deprecated and from Android O
     * returns only the caller's own services, which is all this check needs.
     */
    private fun isServiceRunning(serviceClass: Class<*>): Boolean {
        val manager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        @Suppress("DEPRECATION")
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) return true
        }
        return false
    }
}
