/*
 * Gathers PIN digits one key press at a time in a fixed six-slot buffer. push takes digits only
 * until the buffer is full, pop and clear blank the slots they free, reveal copies just the
 * entered part, and masked and toString show only the count.
 */
package id.fenrorel.app

class KspPinInput {
    private val digits = CharArray(KspPin.LENGTH)
    var length: Int = 0
        private set

    val complete: Boolean get() = length == KspPin.LENGTH

    fun push(c: Char): Boolean {
        if (c !in '0'..'9' || complete) return false
        digits[length++] = c
        return true
    }

    fun pop() {
        if (length > 0) {
            length--
            digits[length] = '\u0000'
        }
    }

    fun clear() {
        digits.fill('\u0000')
        length = 0
    }

    fun reveal(): CharArray = digits.copyOf(length)

    fun masked(): String {
        return ("●".repeat(length) + "○".repeat(KspPin.LENGTH - length))
    }

    override fun toString(): String = "KspPinInput(length=$length)"
}
