/*
 * Connects Android speech recognition to the query field and its status label. It prompts the user
 * when the recognizer is ready, fills the field with the top partial and final hypotheses, and
 * shows a retry hint on any error.
 */
package id.fenrorel.app

import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer
import android.widget.EditText
import android.widget.TextView

class DengarListener(
    private val st: TextView, private val q: EditText,
) : RecognitionListener {
    override fun onReadyForSpeech(params: Bundle?) { st.text = "Silakan bicara…" }
    override fun onRmsChanged(rmsdB: Float) {}
    override fun onBufferReceived(buffer: ByteArray?) {}
    override fun onBeginningOfSpeech() {}
    override fun onEndOfSpeech() {}
    override fun onResults(results: Bundle?) {
        // Only the first hypothesis is used. A missing bundle or an empty list leaves the field
        // and the status unchanged.
        results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.let {
            q.setText(it); st.text = "Periksa teks, lalu ketuk Lanjut."
        }
    }
    override fun onPartialResults(partialResults: Bundle?) {
        // Partial results overwrite the field as they arrive, so the final result replaces them.
        partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.let { q.setText(it) }
    }
    override fun onError(errorCode: Int) { st.text = "Suara belum tertangkap. Coba lagi atau ketik." }
    override fun onEvent(eventType: Int, params: Bundle?) {}
}
