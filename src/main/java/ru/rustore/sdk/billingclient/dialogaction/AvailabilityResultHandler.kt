/*
 * Runs when an error dialog's action fires, ignores the dialog state, sends the stored
 * availability result back to the activity's caller with RESULT_OK, and closes the activity.
 */
package ru.rustore.sdk.billingclient.dialogaction

import android.app.Activity
import android.content.Intent
import ru.rustore.sdk.billingclient.presentation.RuStoreBillingClientActivity
import ru.rustore.sdk.billingclient.availability.PurchaseAvailabilityResult
import ru.rustore.sdk.billingclient.dialogstate.ErrorDialogState

internal class AvailabilityResultHandler(
    private val activity: RuStoreBillingClientActivity,
    private val purchaseAvailabilityResult: PurchaseAvailabilityResult
) : (ErrorDialogState) -> Unit {

    override fun invoke(it: ErrorDialogState) {
        with(activity) {
            // The result is set before finish() so that it is delivered when the activity closes.
            setResult(
                Activity.RESULT_OK,
                Intent().putExtra("PURCHASE_AVAILABILITY_RESULT_KEY", purchaseAvailabilityResult)
            )

            finish()
        }
    }
}
