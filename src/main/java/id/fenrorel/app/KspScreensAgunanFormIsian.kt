/*
 * Holds one form card's layout, a selection, three text fields, a changeable optional foto string
 * and a key.
 */
package id.fenrorel.app

import android.widget.EditText
import android.widget.LinearLayout
import java.util.UUID

/**
 * Unless a kunci is passed in, each instance gets a new random UUID string as its key.
 */
class KspScreensAgunanFormIsian(
    val kartu: LinearLayout,
    val jenis: NativeForm.Selection,
    val desk: EditText,
    val nilai: EditText,
    val nomor: EditText,
    var foto: String?,
    val kunci: String = UUID.randomUUID().toString()
)
