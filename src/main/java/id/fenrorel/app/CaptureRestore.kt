package id.fenrorel.app

import java.io.File
import java.nio.file.Files
import java.util.UUID

/** Typed recovery policy. No arbitrary path or MIME value can influence what process death restores. */
object CaptureRestore {
    /**
     * The 36-character slot fits UUID text, and the pattern allows no separator or dot segment.
     */
    val NAME = Regex("^(capture|overtime|overtime_video)_[0-9a-f-]{36}\\.(jpg|mp4)$")
    const val NOTE_MAX = 4_000
    const val DIR = "task-evidence"
    // Drafts older than one hour are no longer fresh.
    const val DRAFT_TTL_MS = 60L * 60 * 1000
    fun dir(cacheDir: File) = File(cacheDir, DIR)
    fun validName(name: String?) = name != null && NAME.matches(name)
    /**
     * The !! holds because validName has already rejected null.
     */
    fun photoName(name: String?) = validName(name) && name!!.endsWith(".jpg")
    fun captureFile(dir: File, name: String?): File? {
        if (!validName(name)) return null
        val file = File(dir, name!!)
        // Canonical parent proves this is a direct child; `..`, separators, control characters, and
        // absolute paths all fail the typed-name rule. Symbolic links are rejected as well.
        val inside = runCatching { file.canonicalFile.parentFile == dir.canonicalFile }.getOrDefault(false)
        if (!inside) return null
        // Checked on the unresolved path, since canonicalFile follows links.
        if (Files.isSymbolicLink(file.toPath())) return null
        return file
    }
    /**
     * Keeps only existing regular .jpg files, in first-seen order; videos and duplicates are
     * dropped.
     */
    fun restorable(dir: File, names: List<String>?) = names.orEmpty().distinct()
        .mapNotNull { captureFile(dir, it)?.takeIf { f -> photoName(it) && f.isFile } }
    /**
     * Videos are deleted too, but only regular files that pass captureFile.
     */
    fun discard(dir: File, names: List<String>?) = names.orEmpty().forEach {
        captureFile(dir, it)?.takeIf(File::isFile)?.delete()
    }
    /**
     * Returns a mutable ArrayList of distinct valid photo names.
     */
    fun snapshotNames(names: List<String>) = names.filter(::photoName).distinct().toCollection(ArrayList())
    /** Gives a file a capture name unless it already has a valid photo name; keeps the original if renaming fails. */
    fun named(prepared: File): File = if (photoName(prepared.name)) prepared else {
        val canonical = File(prepared.parentFile, "capture_${UUID.randomUUID()}.jpg")
        // On failure the old name, which is not a photo name, is kept, so restorable will skip
        // that file.
        if (prepared.renameTo(canonical)) canonical else prepared
    }
    /** Drafts restore only for the same positive company and user ids. */
    fun scopeMatches(savedCompany: Long, savedUser: Long, company: Long, user: Long) =
        savedCompany > 0 && savedUser > 0 && savedCompany == company && savedUser == user
    /** Truncates the note to NOTE_MAX characters. */
    fun clampNote(note: String?) = note.orEmpty().let { if (it.length > NOTE_MAX) it.substring(0, NOTE_MAX) else it }
    /**
     * A draft is fresh only when it was saved at a positive time no later than now and at most ttl ago.
     * -1 (no draft saved) is never fresh.
     */
    fun draftFresh(savedAt: Long, now: Long, ttl: Long = DRAFT_TTL_MS): Boolean = savedAt > 0 && now >= savedAt && now - savedAt <= ttl

    /**
     * Whether the singleshot content lock may be skipped this launch: only after a restore with the same id,
     * within five minutes of the start and with fewer than two stops.
     */
    fun skipLockAfterRestore(restored: Boolean, arrivedSameId: Boolean, startedAt: Long, stops: Int, now: Long): Boolean =
        restored && arrivedSameId && now >= startedAt && now - startedAt <= ExternalReturnGrace.GRACE_MS &&
            stops in 0 until 2
}
