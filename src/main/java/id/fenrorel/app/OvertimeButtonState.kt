/*
 * Holds whether the photo and the video buttons are enabled.
 */
package id.fenrorel.app

data class OvertimeButtonState(
    val photo: Boolean,
    val video: Boolean,
)
