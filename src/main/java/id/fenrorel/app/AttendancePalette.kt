/*
 * Maps the status strings "ontime", "late" and "absent" to ARGB colours, with one set for markers
 * and one for text. Null or any other status gets the neutral values.
 */
package id.fenrorel.app

/**
 * Warna status kehadiran, ditetapkan di satu tempat.
 */
object AttendancePalette {
  /**
   * The hex literal is larger than Int, so it is a Long, and toInt keeps its 32 ARGB bits.
   */
  val green = 0xFF19A463.toInt()
  val yellow = 0xFFF2C94C.toInt()
  val red = 0xFFDC4C56.toInt()
  val neutral = 0xFF7A8797.toInt()

  /**
   * Warna penanda untuk status kehadiran.
   */
  fun marker(status: String?): Int = when (status) {
    "ontime" -> green
    "late" -> yellow
    "absent" -> red
    else -> neutral
  }

  /**
   * Warna teks untuk status kehadiran.
   */
  fun ink(status: String?): Int = when (status) {
    "ontime" -> 0xFF087640.toInt()
    "late" -> 0xFF856000.toInt()
    "absent" -> 0xFFB52837.toInt()
    else -> 0xFF586574.toInt()
  }
}
