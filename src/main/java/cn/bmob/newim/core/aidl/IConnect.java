/*
 * Carries a single no-argument init call across Binder IPC. Stub is the receiving side: its
 * constructor registers it under DESCRIPTOR, and onTransact checks the interface token before
 * running the subclass's init. Callers turn an IBinder into an IConnect with asInterface. In the
 * same process it returns the Stub itself; otherwise it wraps the binder in Proxy, whose init
 * writes the token, sends TRANSACTION_init and rethrows any remote exception.
 */
package cn.bmob.newim.core.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IConnect extends IInterface {
    abstract class Stub extends Binder implements IConnect {
        private static final String DESCRIPTOR = "cn.bmob.newim.core.aidl.IConnect";
        /**
         * FIRST_CALL_TRANSACTION is the first code free for user calls, so this cannot clash with
         * the INTERFACE_TRANSACTION case handled in onTransact.
         */
        static final int TRANSACTION_init = FIRST_CALL_TRANSACTION;

        private static class Proxy implements IConnect {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            public void init() throws RemoteException {
                // Both parcels come from a pool and are recycled in the finally block, so they go
                // back even when transact throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Flags 0 makes the call wait for the reply, so readException can rethrow a
                    // remote failure.
                    this.mRemote.transact(Stub.TRANSACTION_init, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public Stub() {
            // Registering here is what lets queryLocalInterface in asInterface find this object in
            // the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IConnect asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof IConnect)) {
                return new Proxy(obj);
            }
            return (IConnect) iin;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_init:
                    // Rejects a parcel whose token is not DESCRIPTOR before init runs.
                    data.enforceInterface(DESCRIPTOR);
                    init();
                    // Pairs with readException in Proxy.init, which reads this header.
                    reply.writeNoException();
                    return true;
                // A descriptor query is answered without any token check.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

    void init() throws RemoteException;
}
