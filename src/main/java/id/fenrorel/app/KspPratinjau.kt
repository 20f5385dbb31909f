/*
 * Declares KspPratinjau as an AppCompatTextView subclass with no behaviour of its own.
 */
package id.fenrorel.app

import android.content.Context
import androidx.appcompat.widget.AppCompatTextView

class KspPratinjau(c: Context) : AppCompatTextView(c)
