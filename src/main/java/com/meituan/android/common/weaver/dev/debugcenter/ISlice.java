package com.meituan.android.common.weaver.dev.debugcenter;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISlice extends IInterface {
    void hide() throws RemoteException;

    void show() throws RemoteException;

    void update18Grids(int i, int i2, int i3, int i4) throws RemoteException;

    void updateGrids(int i) throws RemoteException;

    void updateStartEvent(long j) throws RemoteException;

    public static class Default implements ISlice {
        public IBinder asBinder() {
            return null;
        }

        public void hide() throws RemoteException {
        }

        public void show() throws RemoteException {
        }

        public void update18Grids(int i, int i2, int i3, int i4) throws RemoteException {
        }

        public void updateGrids(int i) throws RemoteException {
        }

        public void updateStartEvent(long j) throws RemoteException {
        }
    }

    public static abstract class Stub extends Binder implements ISlice {
        private static final String DESCRIPTOR = "com.meituan.android.common.weaver.dev.debugcenter.ISlice";
        public static final int TRANSACTION_hide = 2;
        public static final int TRANSACTION_show = 1;
        public static final int TRANSACTION_update18Grids = 5;
        public static final int TRANSACTION_updateGrids = 4;
        public static final int TRANSACTION_updateStartEvent = 3;

        public static class Proxy implements ISlice {
            public static ISlice sDefaultImpl;
            private IBinder mRemote;

            public Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "com.meituan.android.common.weaver.dev.debugcenter.ISlice";
            }

            public void hide() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.meituan.android.common.weaver.dev.debugcenter.ISlice");
                    if (this.mRemote.transact(2, obtain, obtain2, 0) || Stub.getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        Stub.getDefaultImpl().hide();
                    }
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            public void show() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.meituan.android.common.weaver.dev.debugcenter.ISlice");
                    if (this.mRemote.transact(1, obtain, obtain2, 0) || Stub.getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        Stub.getDefaultImpl().show();
                    }
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            public void update18Grids(int i, int i2, int i3, int i4) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.meituan.android.common.weaver.dev.debugcenter.ISlice");
                    obtain.writeInt(i);
                    obtain.writeInt(i2);
                    obtain.writeInt(i3);
                    obtain.writeInt(i4);
                    if (this.mRemote.transact(5, obtain, obtain2, 0) || Stub.getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        Stub.getDefaultImpl().update18Grids(i, i2, i3, i4);
                    }
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            public void updateGrids(int i) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.meituan.android.common.weaver.dev.debugcenter.ISlice");
                    obtain.writeInt(i);
                    if (this.mRemote.transact(4, obtain, obtain2, 0) || Stub.getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        Stub.getDefaultImpl().updateGrids(i);
                    }
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            public void updateStartEvent(long j) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.meituan.android.common.weaver.dev.debugcenter.ISlice");
                    obtain.writeLong(j);
                    if (this.mRemote.transact(3, obtain, obtain2, 0) || Stub.getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        Stub.getDefaultImpl().updateStartEvent(j);
                    }
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISlice asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.meituan.android.common.weaver.dev.debugcenter.ISlice");
            return (queryLocalInterface == null || !(queryLocalInterface instanceof ISlice)) ? new Proxy(iBinder) : (ISlice) queryLocalInterface;
        }

        public static ISlice getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        public static boolean setDefaultImpl(ISlice iSlice) {
            if (Proxy.sDefaultImpl != null || iSlice == null) {
                return false;
            }
            Proxy.sDefaultImpl = iSlice;
            return true;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            String str = "com.meituan.android.common.weaver.dev.debugcenter.ISlice";
            if (i == 1) {
                parcel.enforceInterface(str);
                show();
                parcel2.writeNoException();
                return true;
            } else if (i == 2) {
                parcel.enforceInterface(str);
                hide();
                parcel2.writeNoException();
                return true;
            } else if (i == 3) {
                parcel.enforceInterface(str);
                updateStartEvent(parcel.readLong());
                parcel2.writeNoException();
                return true;
            } else if (i == 4) {
                parcel.enforceInterface(str);
                updateGrids(parcel.readInt());
                parcel2.writeNoException();
                return true;
            } else if (i == 5) {
                parcel.enforceInterface(str);
                update18Grids(parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readInt());
                parcel2.writeNoException();
                return true;
            } else if (i != 1598968902) {
                return super.onTransact(i, parcel, parcel2, i2);
            } else {
                parcel2.writeString(str);
                return true;
            }
        }
    }
}
