/*
 * Returns a room's raw JSON text, which changes whenever that text changes.
 */
package id.fenrorel.app

internal object ChangedSignature : (IChatRoom) -> CharSequence {
    override fun invoke(room: IChatRoom): CharSequence = room.raw.toString()
}
