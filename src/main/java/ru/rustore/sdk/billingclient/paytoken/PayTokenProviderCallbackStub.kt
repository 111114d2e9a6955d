/*
 * Receives pay-token callbacks over Binder and turns each incoming transaction into a call on the
 * PayTokenCallback that a subclass must also implement. Transaction 1 carries the token string.
 * Transaction 2 carries an error code and a message, which are turned into an exception. Interface
 * queries get the descriptor back, and any other code goes to Binder's default handling.
 */
package ru.rustore.sdk.billingclient.paytoken

import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import ru.rustore.sdk.billingclient.provider.PayTokenProvider
import ru.rustore.sdk.core.exception.RuStoreApplicationBannedException
import ru.rustore.sdk.core.exception.RuStoreException
import ru.rustore.sdk.core.exception.RuStoreUserBannedException
import ru.rustore.sdk.core.exception.RuStoreUserUnauthorizedException

internal abstract class PayTokenProviderCallbackStub : Binder(),
    IInterface {

    init {
        // Registering the descriptor lets queryLocalInterface return this object to callers in the
        // same process.
        this.attachInterface(this, "ru.vk.store.provider.paytoken.PayTokenProviderCallback")
    }

    override fun asBinder(): IBinder = this

    override fun onTransact(
        code: Int,
        data: Parcel,
        reply: Parcel?,
        flags: Int
    ): Boolean {
        // Only user call codes are checked against the descriptor, so system codes such as
        // INTERFACE_TRANSACTION skip the check.
        if (code in IBinder.FIRST_CALL_TRANSACTION..IBinder.LAST_CALL_TRANSACTION) {
            data.enforceInterface("ru.vk.store.provider.paytoken.PayTokenProviderCallback")
        }

        when (code) {
            IBinder.INTERFACE_TRANSACTION -> {
                reply?.writeString("ru.vk.store.provider.paytoken.PayTokenProviderCallback")
                return true
            }

            // Pay token received
            1 -> {
                // If a subclass does not also implement PayTokenCallback, this cast throws
                // ClassCastException.
                this as PayTokenProvider.PayTokenCallback
                callback(data.readString()!!)
            }

            // Error with a code and a message
            2 -> {
                val errorCode = data.readInt()
                val errorMessage = data.readString()!!
                this as PayTokenProvider.PayTokenCallback
                errorCallback(
                    when (errorCode) {
                        1001 -> RuStoreUserUnauthorizedException()
                        1004 -> RuStoreUserBannedException()
                        1005 -> RuStoreApplicationBannedException()
                        else -> RuStoreException(errorMessage)
                    }
                )
            }

            else -> return super.onTransact(code, data, reply, flags)
        }

        reply?.writeNoException()
        return true
    }
}
