/*
 * Formats one byte as two lowercase hex digits, for example 10 → "0a" and -1 → "ff".
 */
package id.fenrorel.app

object ShaHexFormatter : (Byte) -> CharSequence {
  override fun invoke(it: Byte): CharSequence = "%02x".format(it)
}
