/*
 * Deferred action that passes the channelId fixed at construction to host.openWaChannel.
 */
package id.fenrorel.app

internal class OpenWaChannelAction(
    private val host: MainActivity,
    private val channelId: Long,
) : () -> Unit {
    override fun invoke() {
        host.openWaChannel(channelId)
    }
}
