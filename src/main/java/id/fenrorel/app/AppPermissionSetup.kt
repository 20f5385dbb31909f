/*
 * Shows a full-screen, non-cancelable dialog that has the user grant location, camera, microphone
 * and notification access before the app continues. start either shows the dialog or calls ready
 * right away, based on current grants plus a "reviewed" flag in private preferences. Runtime
 * prompts go out through the request callback, and refresh rebuilds the cards only while the
 * dialog is showing, so it can be called after results arrive. The enter button is the only path
 * that saves the flag, dismisses the dialog and calls ready, and close just drops the dialog.
 */
package id.fenrorel.app

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.Toast
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

internal class AppPermissionSetup(
    private val activity: MainActivity,
    private val ui: NativeUi,
    private val request: (Array<String>) -> Unit,
    private val ready: () -> Unit
) {
    /**
     * Holds only the "reviewed" flag. Once it is set, start skips the dialog while complete()
     * stays true, but a revoked permission brings the dialog back.
     */
    private val prefs = activity.getSharedPreferences("permission-setup", Context.MODE_PRIVATE)
    private var dialog: Dialog? = null
    private var scrollView: ScrollView? = null
    /**
     * True only while a dialog exists and is on screen. It gates refresh and decides whether show
     * must call Dialog.show again.
     */
    val active: Boolean
        get() = dialog?.isShowing == true

    private fun allowed(permission: String) = ContextCompat.checkSelfPermission(
        activity,
        permission
    ) == PackageManager.PERMISSION_GRANTED

    /**
     * Location is checked by the fine permission alone, and both location permissions are added
     * when it is missing, so a user with only approximate location is asked again.
     * POST_NOTIFICATIONS is a runtime permission only from API 33, so below that it is never
     * listed. Example: on API 34 with only camera granted, the list is coarse, fine, record audio,
     * post notifications.
     */
    fun missing(): List<String> = buildList {
        if (!allowed(
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        ) {
            add(Manifest.permission.ACCESS_COARSE_LOCATION)
            add(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        if (!allowed(Manifest.permission.CAMERA)) add(Manifest.permission.CAMERA)
        if (!allowed(Manifest.permission.RECORD_AUDIO)) add(Manifest.permission.RECORD_AUDIO)
        if (Build.VERSION.SDK_INT >= 33 && !allowed(
                Manifest.permission.POST_NOTIFICATIONS
            )
        ) {
            add(Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    /**
     * Notifications can be disabled at the system level even with nothing missing, for example
     * below API 33 or after the user turns them off, so missing() can be empty while this is
     * false.
     */
    fun complete(): Boolean = missing().isEmpty() &&
        NotificationManagerCompat.from(activity).areNotificationsEnabled()

    fun start() {
        // Shows the dialog until access is complete and the user has also confirmed it once.
        if (!complete() || !prefs.getBoolean("reviewed", false)) show() else ready()
    }

    fun refresh() {
        if (active) render()
    }

    fun show() {
        // No dialog is built for a finishing or destroyed activity, since its window could no
        // longer be attached.
        if (activity.isFinishing || activity.isDestroyed) return
        // The dialog is reused across show calls. Back press and outside touches cannot dismiss
        // it.
        if (dialog == null) dialog = Dialog(activity).apply {
            setCancelable(
                false
            )
            setCanceledOnTouchOutside(false)
        }
        // If the dialog is already showing, only render runs, so the content is rebuilt without
        // showing it again. The window is sized to full screen after show().
        if (!active) {
            dialog!!.show()
            dialog!!.window?.let {
                it.setBackgroundDrawableResource(
                    android.R.color.white
                )
                it.setLayout(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            }
        }
        render()
    }

    private fun settings() {
        val intent = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + activity.packageName)
        )
        // If no activity handles the settings intent, a long toast with the manual settings path
        // is shown instead of letting the exception escape.
        runCatching { activity.startActivity(intent) }.onFailure {
            Toast.makeText(
                activity,
                "Buka Setelan Android → Aplikasi → CyGap → Izin",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Rebuilds the whole content and replaces the dialog's content view on every call, so each
     * card reflects current grants. The old scroll offset is read first and restored in a posted
     * callback, after the new view is laid out.
     */
    private fun render() {
        val previousScroll = scrollView?.scrollY ?: 0
        val b = ui.col()
        b.setPadding(
            ui.dp(22),
            ui.dp(28),
            ui.dp(22),
            ui.dp(28)
        )
        b.setBackgroundColor(
            0xfff3f7fa.toInt()
        )
        val scroll = ScrollView(activity).apply {
            isFillViewport = true; addView(
            b
        )
        }
        dialog?.setContentView(scroll)
        scrollView = scroll
        // Keep the scroll position across re-renders
        scroll.post { scroll.scrollTo(0, previousScroll) }
        ui.add(
            b,
            ui.text(
                "Siapkan CyGap",
                27f,
                ui.black,
                true
            )
        )
        ui.add(
            b,
            ui.text(
                "Lengkapi izin sebelum masuk",
                17f,
                ui.red,
                true
            ),
            top = 8
        )
        ui.add(
            b,
            ui.text(
                "Tinjau setiap akses di bawah. Android tetap meminta persetujuan Anda; memberi izin tidak langsung mengaktifkan kamera, rekaman, atau jejak lokasi.",
                14f,
                ui.muted
            ),
            top = 12
        )
        // Each card shows a green status when enabled and an amber one otherwise. It gets an allow
        // button only when access is still needed and an action is given, then it is appended to
        // b.
        fun row(
            title: String,
            description: String,
            enabled: Boolean,
            action: (() -> Unit)? = null
        ) {
            val c = ui.card(); c.background = ui.shape(
                0xffffffff.toInt(),
                18,
                0xffe6edf2.toInt()
            ); ui.add(c, ui.text(title, 17f, ui.black, true)); ui.add(
                c,
                ui.text(description, 14f, ui.muted),
                top = 8
            ); ui.add(
                c,
                ui.text(
                    if (enabled) "✓ Siap" else "Perlu diizinkan",
                    13f,
                    if (enabled) 0xff197450.toInt()
                    else 0xff956000.toInt(),
                    true
                ),
                top = 9
            ); if (!enabled && action != null) ui.add(
                c,
                ui.button(
                    "Izinkan",
                    false,
                    action
                ),
                top = 9
            ); ui.add(
                b,
                c,
                top = 12
            )
        }
        row(
            "Lokasi akurat",
            "Untuk memvalidasi lokasi absensi dan laporan tugas. Jejak lokasi latar belakang diaktifkan terpisah saat tugas memerlukannya.",
            allowed(Manifest.permission.ACCESS_FINE_LOCATION)
        ) {
            request(arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION))
        }
        row(
            "Kamera",
            "Untuk verifikasi wajah, absensi, dan mengambil bukti foto pekerjaan.",
            allowed(Manifest.permission.CAMERA)
        ) { request(arrayOf(Manifest.permission.CAMERA)) }
        row(
            "Mikrofon",
            "Persiapan akses audio. Izin ini tidak menjalankan perekaman; layar persiapan tidak mengambil atau mengirim suara.",
            allowed(Manifest.permission.RECORD_AUDIO)
        ) { request(arrayOf(Manifest.permission.RECORD_AUDIO)) }
        // This status follows the system-level notification switch, not the permission alone.
        row(
            "Notifikasi",
            "Untuk pemberitahuan pesan, perubahan jadwal, dan pekerjaan. Bunyi mengikuti pengaturan kanal serta mode suara HP.",
            NotificationManagerCompat.from(activity).areNotificationsEnabled()
        ) {
            // A runtime prompt is possible only on API 33+ while the permission is ungranted.
            // Otherwise, on older versions or when it is granted but notifications are off, only
            // app settings can turn notifications on.
            if (Build.VERSION.SDK_INT >= 33 && !allowed(Manifest.permission.POST_NOTIFICATIONS)) {
                request(
                    arrayOf(
                        Manifest.permission.POST_NOTIFICATIONS
                    )
                )
            } else {
                settings()
            }
        }
        // The files card has no status or button because no storage permission is requested.
        val files = ui.card(); files.background = ui.shape(0xffffffff.toInt(), 18, 0xffe6edf2.toInt())
        ui.add(
            files,
            ui.text(
                "File & foto",
                17f,
                ui.black,
                true
            )
        )
        ui.add(
            files,
            ui.text(
                "Siap melalui pemilih file Android. Saat melampirkan, pilih file yang ingin dikirim; aplikasi hanya mendapat akses ke pilihan Anda. Tidak ada izin seluruh penyimpanan yang perlu diaktifkan.",
                14f,
                ui.muted
            ),
            top = 8
        )
        ui.add(b, files, top = 12)
        // This value only picks the label. The click handler checks complete() again because
        // grants may change between render and tap.
        val enabled = complete()
        ui.add(
            b,
            ui.button(
                if (enabled) "Masuk aplikasi" else "Izinkan akses yang diperlukan"
            ) {
                if (complete()) {
                    // The flag is saved first. The dialog is then dropped so a later show builds a
                    // fresh one, and ready runs last.
                    prefs.edit().putBoolean("reviewed", true)
                        .apply(); dialog?.dismiss(); dialog = null; ready()
                } else {
                    val remaining = missing()
                    // An empty list here means only notifications are off, which no permission
                    // request can fix, so settings opens instead.
                    if (remaining.isEmpty()) settings() else request(remaining.toTypedArray())
                }
            }, top = 20
        )
        ui.add(
            b,
            ui.button(
                "Buka pengaturan aplikasi",
                false
            ) { settings() }, top = 10
        )
        ui.add(
            b,
            ui.text(
                "Jika pernah memilih Jangan izinkan, aktifkan kembali melalui pengaturan. " +
                    "Pilih lokasi Akurat. Akses dapat dicabut kapan saja di Android.",
                12f,
                ui.muted
            ),
            top = 12
        )
        // Finishes the activity while leaving the reviewed flag unset.
        ui.add(
            b,
            ui.button(
                "Tutup aplikasi",
                false
            ) { activity.finish() }, top = 12
        )
    }

    /**
     * Dismisses and forgets the dialog without saving the flag or calling ready.
     */
    fun close() {
        dialog?.dismiss(); dialog = null
    }
}
