/*
 * Plays sent and received chat sounds only for the room scope most recently entered. enter sets
 * that scope and, on first use, builds a two-stream SoundPool that loads both clips. cue claims a
 * key of scope, message and direction from the ledger, throttles received sounds, then plays at
 * once if the clip is loaded or leaves a single pending play for the load-complete listener. Each
 * play also requires the user setting, the chat notification channel, interruption filter and
 * ringer state to permit sound.
 */
package id.fenrorel.app

import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.os.SystemClock

object ChatSounds {
    data class Scope(val company: Long, val user: Long, val room: Long)

    private val ledger = ChatCueLedger()
    private var active: Scope? = null
    /**
     * Only the latest play awaiting a load is kept; a new cue replaces it and enter or leave
     * clears it.
     */
    private var pending: Pair<Int, () -> Unit>? = null
    private var lastReceived = 0L
    private var pool: SoundPool? = null
    private var sentId = 0
    private var receivedId = 0
    private val ready = mutableSetOf<Int>()

    private fun prefs(c: Context) = c.applicationContext.getSharedPreferences("cygap_chat_audio", Context.MODE_PRIVATE)
    fun enabled(c: Context) = prefs(c).getBoolean("enabled", true)
    fun toggle(c: Context) { prefs(c).edit().putBoolean("enabled", !enabled(c)).apply() }

    fun enter(c: Context, company: Long, user: Long, room: Long) {
        active = Scope(company, user, room); pending = null
        // The pool is created once and reused across rooms; later calls only change the scope.
        if (pool != null) return
        val app = c.applicationContext
        pool = SoundPool.Builder().setMaxStreams(2).setAudioAttributes(AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build().apply {
            // Status 0 means the clip loaded; the pending play runs only if it targets this
            // sample.
            setOnLoadCompleteListener { _, id, status -> if (status == 0) {
                ready += id; val next = pending ?: return@setOnLoadCompleteListener
                if (next.first == id) { pending = null; next.second() }
            } }
            sentId = load(app, R.raw.cygap_chat_sent, 1); receivedId = load(app, R.raw.cygap_chat_received, 1)
        }
    }

    fun leave() { active = null; pending = null }
    fun isActive(company: Long, user: Long, room: Long) = active == Scope(company, user, room)

    fun sent(c: Context, company: Long, user: Long, room: Long, message: Long) = cue(c, Scope(company, user, room), message, true)
    fun received(c: Context, company: Long, user: Long, room: Long, message: Long) = cue(c, Scope(company, user, room), message, false)

    private fun allowed(c: Context): Boolean = enabled(c) && PhoneNotifications.enabled(c, IChatRealtime.CHANNEL) && run {
        val nm = c.getSystemService(NotificationManager::class.java)
        val channel = nm.getNotificationChannel(IChatRealtime.CHANNEL) ?: return false
        val audio = c.getSystemService(AudioManager::class.java)
        channel.sound != null && channel.importance >= NotificationManager.IMPORTANCE_DEFAULT &&
            nm.currentInterruptionFilter == NotificationManager.INTERRUPTION_FILTER_ALL &&
            audio.ringerMode == AudioManager.RINGER_MODE_NORMAL && audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION) > 0
    }

    private fun cue(c: Context, scope: Scope, message: Long, sent: Boolean) {
        val claimed = active == scope && ledger.claim("${scope.company}:${scope.user}:${scope.room}:$message:$sent")
        if (!claimed) return
        val now = SystemClock.elapsedRealtime()
        // Received cues within 250 ms of the last played one are dropped, e.g. cues at 0 ms and
        // 200 ms sound once.
        if (!sent && now - lastReceived < 250L) return
        if (!sent) lastReceived = now
        val app = c.applicationContext; val sound = if (sent) sentId else receivedId
        fun play() {
            // Rechecked at play time because a deferred play may run after leaving the room or 800
            // ms or more after the cue.
            if (active != scope || SystemClock.elapsedRealtime() - now >= 800L || !allowed(app) || sound !in ready) return
            pool?.play(sound, 0.65f, 0.65f, 1, 0, 1f)
        }
        if (sound in ready) { play(); return }
        pending = sound to ::play
    }
}
