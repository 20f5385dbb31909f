/*
 * Wraps host.canSelf as a String-to-Boolean function, checking whichever permission the caller
 * passes.
 */
package id.fenrorel.app

internal class OvertimeUploadFileCheck(
    private val host: MainActivity,
) : (String) -> Boolean {
    override fun invoke(permission: String): Boolean = host.canSelf(permission)
}
