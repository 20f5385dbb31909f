package id.fenrorel.app

/** Password hanya disimpan sebagai char[] untuk kebutuhan pembersihan memori. */
class LoginSecret {
    private var chars: CharArray? = null
    fun keep(value: String) { wipe(); chars = value.toCharArray() }
    /**
     * Returns the password at most once, because the char array is wiped right after the copy is
     * made.
     */
    fun take(): String? = chars?.let { String(it) }.also { wipe() }
    fun present(): Boolean = chars != null
    fun wipe() { chars?.fill('\u0000'); chars = null }
}
