/*
 * Acts on an error dialog's action in two steps: it opens the external screen that matches the
 * dialog type, then returns the stored availability result with RESULT_OK and closes the activity.
 */
package ru.rustore.sdk.billingclient.dialogaction

import android.app.Activity
import android.content.Intent
import ru.rustore.sdk.billingclient.presentation.RuStoreBillingClientActivity
import ru.rustore.sdk.billingclient.availability.PurchaseAvailabilityResult
import ru.rustore.sdk.billingclient.dialogstate.ErrorDialogState
import ru.rustore.sdk.billingclient.dialogstate.ErrorDialogType
import ru.rustore.sdk.core.util.RuStoreUtils

internal class ErrorDialogAvailabilityHandler(
    private val activity: RuStoreBillingClientActivity,
    private val purchaseAvailabilityResult: PurchaseAvailabilityResult
) : (ErrorDialogState) -> Unit {

    override fun invoke(state: ErrorDialogState) {
        with(activity) {
            // Each listed dialog type opens its own screen, either download instructions, the
            // store app or authorization, and nothing here waits for that screen to finish.
            when (state.type) {
                ErrorDialogType.DownloadRuStore ->
                    RuStoreUtils.openRuStoreDownloadInstruction(activity)

                ErrorDialogType.UpdateRuStore ->
                    RuStoreUtils.openRuStore(activity)

                ErrorDialogType.AuthorizeRuStore ->
                    RuStoreUtils.openRuStoreAuthorization(activity)
            }

            // The result is set whatever the dialog type, so the caller still receives the
            // availability result after the redirect.
            setResult(
                Activity.RESULT_OK,
                Intent().putExtra("PURCHASE_AVAILABILITY_RESULT_KEY", purchaseAvailabilityResult)
            )

            finish()
        }
    }
}
