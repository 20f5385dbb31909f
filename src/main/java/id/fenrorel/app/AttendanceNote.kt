/*
 * Prepares the optional attendance note for request bodies, offline records, summaries and the
 * input form. clean trims the note and caps it at MAX code points. put and bind both go through
 * clean, so the body and the offline metadata carry the same value. read fetches a stored note and
 * line builds the in/out summary text. field builds a labelled multi-line EditText whose watcher
 * updates the counter and reports each edit through the callback.
 */
package id.fenrorel.app

import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout
import org.json.JSONException
import org.json.JSONObject

/**
 * Keterangan opsional absen: "dinas luar", "ban bocor", "rapat di kantor klien".
 */
object AttendanceNote {

  /** Batas panjang keterangan. */
  const val MAX = 255

  const val LABEL = "Keterangan (opsional)"

  const val HINT = "Contoh: dinas luar, ban bocor, rapat di kantor klien"

  /**
   * Keterangan yang sudah di-trim dan dipotong ke [MAX] code point, atau `null` bila kosong.
   */
  fun clean(raw: String?): String? {
    val v = raw?.trim().orEmpty()
    if (v.isEmpty()) return null
    // Dipotong per code point, bukan per char.
    if (v.codePointCount(0, v.length) <= MAX) return v
    // A 300-code-point note keeps its first 255 code points. offsetByCodePoints never splits a
    // surrogate pair, and the final trim removes whitespace left at the cut.
    return v.substring(0, v.offsetByCodePoints(0, MAX)).trim().ifEmpty { null }
  }

  /**
   * Menambahkan `keterangan` ke body bila keterangan tidak kosong.
   */
  @Throws(JSONException::class)
  fun put(body: JSONObject, note: String?): JSONObject = body.apply {
    // A blank or null note adds no key, so the body leaves out "keterangan" instead of sending an
    // empty value.
    clean(note)?.let { put("keterangan", it) }
  }

  /** Nilai teks `key` yang sudah di-trim, atau `null` bila tidak ada atau kosong. */
  fun read(obj: JSONObject?, key: String = "keterangan"): String? =
    (obj?.takeIf { it.has(key) && !it.isNull(key) }?.opt(key) as? String)?.trim()?.ifEmpty { null }

  /**
   * Counts UTF-16 chars of the current text, so "ban bocor" gives "9/255".
   */
  fun counter(text: CharSequence?): String = "${text?.length ?: 0}/$MAX"

  /**
   * Baris ringkasan keterangan untuk absen masuk atau pulang.
   */
  fun line(type: String, note: String?): String? {
    // A null or whitespace-only note produces no summary line.
    val n = note?.trim()?.ifEmpty { null } ?: return null
    // Any type other than "in" or "out" gets the generic prefix.
    val prefix = when (type) {
      "in" -> "Ket. masuk: "
      "out" -> "Ket. pulang: "
      else -> "Ket.: "
    }
    return prefix + n
  }

  /**
   * Mengikat keterangan ke catatan offline `offlineId`. Catatan tersimpan dengan id yang sama dipakai
   * ulang beserta keterangannya; selain itu dibuat catatan baru dari `draft`.
   */
  @Throws(JSONException::class)
  fun bind(stored: String?, offlineId: String, draft: String?): Pair<String?, String> {
    // Stored text that isn't valid JSON is treated as no stored record, not as an error.
    val meta = stored?.let { runCatching { JSONObject(it) }.getOrNull() }
    // When the ids match, the stored record wins: its "note" is cleaned again, the stored JSON is
    // returned re-serialized, and draft is ignored.
    if (meta != null && meta.optString("id") == offlineId) {
      val note = read(meta, "note")?.let { clean(it) }
      return note to meta.toString()
    }
    val note = clean(draft)
    // The "note" key is left out when the draft cleans to null. The pair returned is (note,
    // serialized metadata).
    val fresh = JSONObject().put("id", offlineId).apply { note?.let { put("note", it) } }
    return note to fresh.toString()
  }

  /**
   * Kolom keterangan beserta label dan penghitung karakternya.
   */
  fun field(ui: NativeUi, parent: LinearLayout, value: String, changed: (String) -> Unit): EditText {
    // The order of the add calls sets the layout: label, then input, then the counter below it.
    ui.add(parent, ui.text(LABEL, 12f, ui.muted, true), top = 18)
    val count = ui.text(counter(value), 11f, ui.muted).apply { gravity = Gravity.END }
    val input = ui.field(HINT, value).apply {
      isSingleLine = false
      minLines = 2
      maxLines = 4
      inputType = InputType.TYPE_CLASS_TEXT or
        InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE
      // The filter caps typed or pasted text at MAX chars.
      filters = arrayOf(InputFilter.LengthFilter(MAX))
      minHeight = ui.dp(56)
      gravity = Gravity.TOP or Gravity.START
      contentDescription = LABEL
      addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: Editable?) {
          count.text = counter(s)
          // The callback gets the raw, untrimmed text. Trimming and the code-point cap are left to
          // clean.
          changed(s?.toString().orEmpty())
        }
      })
    }
    ui.add(parent, input, top = 7)
    ui.add(parent, count, top = 4)
    return input
  }
}
