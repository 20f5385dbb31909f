/*
 * Flags a device clock over five whole minutes off server time, either way.
 */
package id.fenrorel.app

import java.time.Duration
import java.time.Instant

object KspDeviceTime {
    fun melenceng(server: Instant, hp: Instant) = Duration.between(server, hp).abs().toMinutes() > 5
}
