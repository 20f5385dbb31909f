/*
 * Shows a failed PIN submission as an error, with the message built by KspPin.serverError.
 */
package id.fenrorel.app

internal class PinSubmitError(private val screens: KspScreens) : (ApiReply) -> Unit {
    override fun invoke(r: ApiReply) = screens.error(KspPin.serverError(r))
}
