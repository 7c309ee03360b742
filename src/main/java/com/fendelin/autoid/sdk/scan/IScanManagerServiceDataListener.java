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
        static final int TRANSACTION_onDataReceived = 1;

        private static class Proxy implements IScanManagerServiceDataListener {
            public static IScanManagerServiceDataListener sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            public void onDataReceived(DecodeResult decodeResult) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (decodeResult != null) {
                        obtain.writeInt(1);
                        decodeResult.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    if (this.mRemote.transact(1, obtain, obtain2, 0) || Stub.getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        Stub.getDefaultImpl().onDataReceived(decodeResult);
                    }
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }

        public static boolean setDefaultImpl(IScanManagerServiceDataListener iScanManagerServiceDataListener) {
            if (Proxy.sDefaultImpl == null && iScanManagerServiceDataListener != null) {
                Proxy.sDefaultImpl = iScanManagerServiceDataListener;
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

        public static IScanManagerServiceDataListener asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IScanManagerServiceDataListener)) {
                return new Proxy(iBinder);
            }
            return (IScanManagerServiceDataListener) queryLocalInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            if (i != 1) {
                if (i != 1598968902) {
                    return super.onTransact(i, parcel, parcel2, i2);
                }
                parcel2.writeString(DESCRIPTOR);
                return true;
            }
            parcel.enforceInterface(DESCRIPTOR);
            onDataReceived(parcel.readInt() != 0 ? (DecodeResult) DecodeResult.CREATOR.createFromParcel(parcel) : null);
            parcel2.writeNoException();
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
