/*
 * Defines the Binder callback through which a scanner service hands decode results to a listener,
 * possibly across processes. Proxy marshals each call as an interface token, a presence flag and,
 * when present, the parcelled DecodeResult, and Stub.onTransact reads them back in that same order
 * before calling the listener's onDataReceived. asInterface picks between the caller's own object
 * and a Proxy. A process-wide default implementation, registered once through setDefaultImpl,
 * takes the call only when the remote side reports it did not handle the transaction. Default is a
 * no-op listener.
 */
package com.fendelin.autoid.sdk.scan;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IScanManagerServiceDataListener extends IInterface {
    void onDataReceived(DecodeResult decodeResult) throws RemoteException;

    abstract class Stub extends Binder implements IScanManagerServiceDataListener {
        private static final String DESCRIPTOR = "com.fendelin.autoid.sdk.scan.IScanManagerServiceDataListener";
        /**
         * Transaction code shared by Proxy and onTransact; both sides must use the same value or
         * the call falls through to Binder.onTransact.
         */
        static final int TRANSACTION_onDataReceived = 1;

        private static class Proxy implements IScanManagerServiceDataListener {
            /**
             * Static, so one default serves every Proxy in the process; it is set only through
             * setDefaultImpl.
             */
            public static IScanManagerServiceDataListener sDefaultImpl;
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

            public void onDataReceived(DecodeResult decodeResult) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The 1/0 flag tells the receiver whether a DecodeResult follows, so a null
                    // argument arrives as null instead of an object read from missing data.
                    if (decodeResult != null) {
                        data.writeInt(1);
                        decodeResult.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // A false return from transact means the remote did not handle the code; only
                    // then, and only if a default is registered, is the call run locally.
                    // Otherwise readException rethrows any exception the remote wrote into the
                    // reply.
                    if (this.mRemote.transact(TRANSACTION_onDataReceived, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        Stub.getDefaultImpl().onDataReceived(decodeResult);
                    }
                } finally {
                    // Both parcels are recycled in finally, so they go back to the pool even when
                    // transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        public static boolean setDefaultImpl(IScanManagerServiceDataListener impl) {
            // Only the first non-null implementation is kept; any later call, or a null argument,
            // returns false and changes nothing.
            if (Proxy.sDefaultImpl == null && impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IScanManagerServiceDataListener getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * In the same process queryLocalInterface returns the Stub itself, so calls skip
         * parcelling; any other binder is wrapped in a Proxy.
         */
        public static IScanManagerServiceDataListener asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (!(local instanceof IScanManagerServiceDataListener)) {
                return new Proxy(binder);
            }
            return (IScanManagerServiceDataListener) local;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION is answered with the descriptor; any other unknown code is
            // left to Binder.
            if (code != TRANSACTION_onDataReceived) {
                if (code != INTERFACE_TRANSACTION) {
                    return super.onTransact(code, data, reply, flags);
                }
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Checks the token the Proxy wrote first, before the flag and result are read.
            data.enforceInterface(DESCRIPTOR);
            onDataReceived(data.readInt() != 0 ? DecodeResult.CREATOR.createFromParcel(data) : null);
            reply.writeNoException();
            return true;
        }
    }

    public static class Default implements IScanManagerServiceDataListener {
        public IBinder asBinder() {
            return null;
        }

        public void onDataReceived(DecodeResult decodeResult) throws RemoteException {
        }
    }
}
