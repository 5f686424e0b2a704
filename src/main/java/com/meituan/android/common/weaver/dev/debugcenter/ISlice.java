/*
 * Defines a cross-process Binder interface for driving an on-screen overlay: showing and hiding
 * it, highlighting cells with a bit mask, passing four bounds and sending a time value. Callers
 * obtain an ISlice from Stub.asInterface, which returns the in-process object directly or wraps a
 * remote binder in Proxy. Proxy writes the interface token and the arguments into a Parcel and
 * sends them under a transaction code. Stub.onTransact, on the receiving side, checks the token,
 * reads the arguments in the same order and calls the concrete implementation. One process-wide
 * default implementation can be registered, and Proxy uses it only when the remote transact
 * returns false.
 */
package com.meituan.android.common.weaver.dev.debugcenter;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every method returns nothing, but Proxy calls still wait for the reply because they pass flags
 * 0, so a remote exception surfaces to the caller as RemoteException or a rethrown runtime
 * exception.
 */
public interface ISlice extends IInterface {
    void hide() throws RemoteException;

    void show() throws RemoteException;

    void update18Grids(int left, int top, int right, int bottom) throws RemoteException;

    /**
     * The mask travels as a single int, so only 32 bits are available to the receiving side.
     */
    void updateGrids(int mask) throws RemoteException;

    void updateStartEvent(long time) throws RemoteException;

    /**
     * No-op implementation whose asBinder returns null, suitable as a fallback passed to
     * setDefaultImpl.
     */
    public static class Default implements ISlice {
        public IBinder asBinder() {
            return null;
        }

        public void hide() throws RemoteException {
        }

        public void show() throws RemoteException {
        }

        public void update18Grids(int left, int top, int right, int bottom) throws RemoteException {
        }

        public void updateGrids(int mask) throws RemoteException {
        }

        public void updateStartEvent(long time) throws RemoteException {
        }
    }

    public static abstract class Stub extends Binder implements ISlice {
        /**
         * Written first into every request and checked by enforceInterface on receipt; both ends
         * must hold the identical string or enforceInterface throws SecurityException.
         */
        private static final String DESCRIPTOR = "com.meituan.android.common.weaver.dev.debugcenter.ISlice";
        /**
         * Codes must match between Proxy and onTransact; only equality matters, so the numbering
         * need not follow declaration order, and all start at 1, the first user transaction code.
         */
        public static final int TRANSACTION_hide = 2;
        public static final int TRANSACTION_show = 1;
        public static final int TRANSACTION_update18Grids = 5;
        public static final int TRANSACTION_updateGrids = 4;
        public static final int TRANSACTION_updateStartEvent = 3;

        public static class Proxy implements ISlice {
            /**
             * Static, so it is shared by every Proxy in the process and can be set only once
             * through setDefaultImpl.
             */
            public static ISlice sDefaultImpl;
            private IBinder mRemote;

            public Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public void hide() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    // When transact returns true, or when no default is set, the reply's exception
                    // header is read, rethrowing anything the remote side wrote; only a false
                    // return with a registered default routes the call to the default locally.
                    if (this.mRemote.transact(TRANSACTION_hide, obtain, obtain2, 0) || Stub.getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        Stub.getDefaultImpl().hide();
                    }
                } finally {
                    // Recycling in finally returns both pooled parcels even when transact or
                    // readException throws.
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            public void show() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    if (this.mRemote.transact(TRANSACTION_show, obtain, obtain2, 0) || Stub.getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        Stub.getDefaultImpl().show();
                    }
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            public void update18Grids(int left, int top, int right, int bottom) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    // The write order must match the four readInt calls in onTransact, or the
                    // receiver gets the values shifted.
                    obtain.writeInt(left);
                    obtain.writeInt(top);
                    obtain.writeInt(right);
                    obtain.writeInt(bottom);
                    if (this.mRemote.transact(TRANSACTION_update18Grids, obtain, obtain2, 0) || Stub.getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        Stub.getDefaultImpl().update18Grids(left, top, right, bottom);
                    }
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            public void updateGrids(int mask) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    obtain.writeInt(mask);
                    if (this.mRemote.transact(TRANSACTION_updateGrids, obtain, obtain2, 0) || Stub.getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        Stub.getDefaultImpl().updateGrids(mask);
                    }
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            public void updateStartEvent(long time) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    // Paired with readLong in onTransact; writing an int here would desynchronise
                    // the parcel.
                    obtain.writeLong(time);
                    if (this.mRemote.transact(TRANSACTION_updateStartEvent, obtain, obtain2, 0) || Stub.getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        Stub.getDefaultImpl().updateStartEvent(time);
                    }
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }

        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface find this object in the same
            // process, so asInterface can skip Proxy and its parcel round trip.
            attachInterface(this, DESCRIPTOR);
        }

        public static ISlice asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            // A binder from a Stub in this process yields itself; a binder from another process
            // yields null here and is wrapped in a new Proxy.
            IInterface localInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            return (localInterface == null || !(localInterface instanceof ISlice)) ? new Proxy(iBinder) : (ISlice) localInterface;
        }

        public static ISlice getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        public static boolean setDefaultImpl(ISlice iSlice) {
            // Only the first non-null registration succeeds; a second call or a null argument
            // returns false and leaves the stored value unchanged.
            if (Proxy.sDefaultImpl != null || iSlice == null) {
                return false;
            }
            Proxy.sDefaultImpl = iSlice;
            return true;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_show) {
                data.enforceInterface(DESCRIPTOR);
                show();
                reply.writeNoException();
                return true;
            } else if (code == TRANSACTION_hide) {
                data.enforceInterface(DESCRIPTOR);
                hide();
                reply.writeNoException();
                return true;
            } else if (code == TRANSACTION_updateStartEvent) {
                data.enforceInterface(DESCRIPTOR);
                updateStartEvent(data.readLong());
                reply.writeNoException();
                return true;
            } else if (code == TRANSACTION_updateGrids) {
                data.enforceInterface(DESCRIPTOR);
                updateGrids(data.readInt());
                reply.writeNoException();
                return true;
            } else if (code == TRANSACTION_update18Grids) {
                data.enforceInterface(DESCRIPTOR);
                // Java evaluates arguments left to right, so the four readInt calls fill left,
                // top, right and bottom in the order Proxy wrote them.
                update18Grids(data.readInt(), data.readInt(), data.readInt(), data.readInt());
                reply.writeNoException();
                return true;
            } else if (code != INTERFACE_TRANSACTION) {
                return super.onTransact(code, data, reply, flags);
            } else {
                reply.writeString(DESCRIPTOR);
                return true;
            }
        }
    }
}
