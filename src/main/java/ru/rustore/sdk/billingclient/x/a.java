/*
 * Declares a Binder interface with one remote call, plus a client proxy that writes the call's
 * arguments into a Parcel and sends them through a wrapped IBinder.
 */
package ru.rustore.sdk.billingclient.x;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import ru.rustore.sdk.billingclient.h.a$a;

public interface a extends IInterface {
    void a(String value, boolean enabled, a$a callback) throws RemoteException;

    abstract class a_2 extends Binder implements a {
        public static final int a = 0;

        public final static class a_3 implements a {

            public final IBinder a;

            public a_3(IBinder binder) {
                this.a = binder;
            }

            @Override
            public final void a(String value, boolean enabled, a$a callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("ru.vk.store.provider.paytoken.PayTokenProvider");
                    data.writeString(value);
                    // The boolean goes as int 1 or 0; the write order here must match the order
                    // the receiving side reads in.
                    data.writeInt(enabled ? 1 : 0);
                    data.writeStrongInterface(callback);
                    // Code 1 picks the remote method; flags 0 make the call block until a reply
                    // arrives, and readException below rethrows any remote error on this side.
                    this.a.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final IBinder asBinder() {
                return this.a;
            }
        }


    }
}
