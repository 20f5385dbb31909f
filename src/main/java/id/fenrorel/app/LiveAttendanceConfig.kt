/*
 * Holds a name, an action string and callbacks for capture checks, refresh and destinations.
 */
package id.fenrorel.app

data class LiveAttendanceConfig(
    val name: String,
    val action: String,
    val canCapture: () -> Boolean,
    val refresh: () -> Unit,
    val destinations: ((() -> Unit)) -> Unit
)
