/*
 * Defines the binder contract through which a client drives a photo upload and reads its state:
 * start, resume, a Wi-Fi preference check, status texts, progress, and error and paused flags.
 * Stub is the serving side: it registers itself under a fixed descriptor, and onTransact unpacks
 * each numbered call, runs the matching method and writes the result into the reply. asInterface
 * hands callers either that same object, when it lives in their process, or a Proxy that packs
 * each call into a Parcel, sends it through the remote binder and reads the reply back. Both sides
 * must agree on the descriptor, the transaction numbers and the order of values in each Parcel. A
 * process-wide fallback set through setDefaultImpl answers a proxied call when the remote binder
 * reports the code as unhandled, and Default is an implementation whose methods do nothing and
 * return null, zero, false or no binder.
 */
package com.zalvono.DSfile.photobackup;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Photo Backup service
 */
public interface IPBService extends IInterface {

    /**
     * Start to upload photos
     */
    void startUpload() throws RemoteException;
    /**
     * Resume to upload photos
     */
    void resume() throws RemoteException;
    /**
     * @return String name of the service status
     */
    String getServiceStatusName() throws RemoteException;
    /**
     * @return String description of the status
     */
    String getStatusDescription() throws RemoteException;
    /**
     * @return String sub error of the status
     */
    String getStatusSubError() throws RemoteException;
    /**
     * @return upload progress
     */
    int getUploadProgress() throws RemoteException;
    /**
     * Check the Wi-Fi preference
     */
    void checkWifiPref() throws RemoteException;
    /**
     * @return true if there is error
     */
    boolean isError() throws RemoteException;
    /**
     * @return true if is upload path error
     */
    boolean isPathError() throws RemoteException;
    /**
     * @return true if the photo backup is paused
     */
    boolean isPaused() throws RemoteException;


    /**
     * Local-side IPC implementation stub class.
     */
    abstract class Stub extends Binder implements IPBService {
        /**
         * Serves both as the token written at the head of every request and as the key for the
         * local lookup in asInterface. If the two processes hold different values,
         * enforceInterface rejects every call.
         */
        private static final String DESCRIPTOR = "com.zalvono.DSfile.photobackup.IPBService";

        /** Construct the stub and attach it to the interface. */
        public Stub() {
            // Registering this object under the descriptor makes queryLocalInterface on it return
            // the object itself, so callers in the same process get direct calls with no
            // parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IPBService interface, generating a proxy if needed.
         */
        public static IPBService asInterface(IBinder obj) {
            // A null binder yields null rather than a Proxy around nothing, so callers must check
            // the result.
            if ((obj == null)) {
                return null;
            }
            // A non-null result means the binder belongs to this process. The instanceof check
            // guards against some other interface being registered under the same descriptor.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IPBService))) {
                return ((IPBService) iin);
            }
            // The binder lives in another process, or is not an IPBService here, so every call has
            // to go through a marshalling Proxy.
            return new IPBService.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            // The stub is its own binder. Proxy instead returns the remote binder it wraps.
            return this;
        }

        /** Internal transaction codes. */
        static final int TRANSACTION_startUpload = IBinder.FIRST_CALL_TRANSACTION;
        /**
         * Codes run consecutively from FIRST_CALL_TRANSACTION, e.g. isPaused is
         * FIRST_CALL_TRANSACTION + 9. Proxy and onTransact must use identical numbers, so
         * reordering or inserting an entry breaks peers that were built with the old table.
         */
        static final int TRANSACTION_resume = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getServiceStatusName = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getStatusDescription = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getStatusSubError = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getUploadProgress = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_checkWifiPref = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_isError = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_isPathError = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_isPaused = IBinder.FIRST_CALL_TRANSACTION + 9;


        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The code picks the method. Each branch reads nothing beyond the interface token,
            // because no method takes arguments.
            switch (code) {
                // This is the framework's descriptor query. It is answered before any token check,
                // since the caller sends no token for it.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                } case TRANSACTION_startUpload: {
                    // Checks the token that the proxy wrote first. A mismatch throws, and the
                    // method never runs.
                    data.enforceInterface(DESCRIPTOR);
                    this.startUpload();
                    // The no-exception header must precede the result, because the proxy's
                    // readException consumes it before readString reads the value.
                    reply.writeNoException();
                    return true;
                } case TRANSACTION_resume: {
                    data.enforceInterface(DESCRIPTOR);
                    this.resume();
                    reply.writeNoException();
                    return true;
                } case TRANSACTION_getServiceStatusName: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getServiceStatusName();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                } case TRANSACTION_getStatusDescription: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getStatusDescription();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                } case TRANSACTION_getStatusSubError: {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getStatusSubError();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                } case TRANSACTION_getUploadProgress: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = this.getUploadProgress();
                    reply.writeNoException();
                    // Progress travels as a raw int with no range applied on either side.
                    reply.writeInt(_result);
                    return true;
                } case TRANSACTION_checkWifiPref: {
                    data.enforceInterface(DESCRIPTOR);
                    this.checkWifiPref();
                    reply.writeNoException();
                    return true;
                } case TRANSACTION_isError: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean isError = this.isError();
                    reply.writeNoException();
                    // Booleans travel as int 1 or 0. The proxy treats any nonzero value as true.
                    reply.writeInt(isError ? 1 : 0);
                    return true;
                } case TRANSACTION_isPathError: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean isPathError = this.isPathError();
                    reply.writeNoException();
                    reply.writeInt(isPathError ? 1 : 0);
                    return true;
                } case TRANSACTION_isPaused: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean isPaused = this.isPaused();
                    reply.writeNoException();
                    reply.writeInt(isPaused ? 1 : 0);
                    return true;
                } default: {
                    // Unknown codes go to Binder's own handling, which returns false for codes it
                    // does not recognise. That false is what a proxy's transact reports as
                    // unhandled.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        private static class Proxy implements IPBService {

            /**
             * The only per-instance state. Every call is sent through it.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void startUpload() throws RemoteException {
                // Both parcels come from a shared pool and must go back to it. The finally block
                // recycles them even when transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token goes first because onTransact checks it before doing anything
                    // else.
                    _data.writeInterfaceToken(IPBService.Stub.DESCRIPTOR);
                    // Flags 0 makes this a two-way call that waits for the reply. The result is
                    // false when the receiving side did not handle the code.
                    boolean _status = mRemote.transact(IPBService.Stub.TRANSACTION_startUpload, _data, _reply, 0);
                    // The process-wide default answers only when the remote binder did not handle
                    // the code and a default has been set. Otherwise execution goes on to read the
                    // reply as usual.
                    if (!_status && IPBService.Stub.getDefaultImpl() != null) {
                        IPBService.Stub.getDefaultImpl().startUpload();
                        return;
                    }
                    // Rethrows any exception the serving side recorded in the reply, so a failure
                    // there surfaces here as an exception.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void resume() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IPBService.Stub.DESCRIPTOR);
                    boolean _status = mRemote.transact(IPBService.Stub.TRANSACTION_resume, _data, _reply, 0);
                    if (!_status && IPBService.Stub.getDefaultImpl() != null) {
                        IPBService.Stub.getDefaultImpl().resume();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getServiceStatusName() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IPBService.Stub.DESCRIPTOR);
                    boolean _status = mRemote.transact(IPBService.Stub.TRANSACTION_getServiceStatusName, _data, _reply, 0);
                    if (!_status && IPBService.Stub.getDefaultImpl() != null) {
                        return IPBService.Stub.getDefaultImpl().getServiceStatusName();
                    }
                    _reply.readException();
                    // Reading the header with readException first leaves the parcel positioned at
                    // the string written after writeNoException.
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getStatusDescription() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IPBService.Stub.DESCRIPTOR);
                    boolean _status = mRemote.transact(IPBService.Stub.TRANSACTION_getStatusDescription, _data, _reply, 0);
                    if (!_status && IPBService.Stub.getDefaultImpl() != null) {
                        return IPBService.Stub.getDefaultImpl().getStatusDescription();
                    }
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getStatusSubError() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IPBService.Stub.DESCRIPTOR);
                    boolean _status = mRemote.transact(IPBService.Stub.TRANSACTION_getStatusSubError, _data, _reply, 0);
                    if (!_status && IPBService.Stub.getDefaultImpl() != null) {
                        return IPBService.Stub.getDefaultImpl().getStatusSubError();
                    }
                    _reply.readException();
                    return _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getUploadProgress() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IPBService.Stub.DESCRIPTOR);
                    boolean _status = mRemote.transact(IPBService.Stub.TRANSACTION_getUploadProgress, _data, _reply, 0);
                    if (!_status && IPBService.Stub.getDefaultImpl() != null) {
                        return IPBService.Stub.getDefaultImpl().getUploadProgress();
                    }
                    _reply.readException();
                    // The int is returned exactly as the service wrote it.
                    return _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void checkWifiPref() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IPBService.Stub.DESCRIPTOR);
                    boolean _status = mRemote.transact(IPBService.Stub.TRANSACTION_checkWifiPref, _data, _reply, 0);
                    if (!_status && IPBService.Stub.getDefaultImpl() != null) {
                        IPBService.Stub.getDefaultImpl().checkWifiPref();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isError() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IPBService.Stub.DESCRIPTOR);
                    boolean _status = mRemote.transact(IPBService.Stub.TRANSACTION_isError, _data, _reply, 0);
                    if (!_status && IPBService.Stub.getDefaultImpl() != null) {
                        return IPBService.Stub.getDefaultImpl().isError();
                    }
                    _reply.readException();
                    // Decodes the 1/0 int written by onTransact. Any nonzero value counts as true.
                    return (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isPathError() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IPBService.Stub.DESCRIPTOR);
                    boolean _status = mRemote.transact(IPBService.Stub.TRANSACTION_isPathError, _data, _reply, 0);
                    if (!_status && IPBService.Stub.getDefaultImpl() != null) {
                        return IPBService.Stub.getDefaultImpl().isPathError();
                    }
                    _reply.readException();
                    return (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isPaused() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(IPBService.Stub.DESCRIPTOR);
                    boolean _status = mRemote.transact(IPBService.Stub.TRANSACTION_isPaused, _data, _reply, 0);
                    if (!_status && IPBService.Stub.getDefaultImpl() != null) {
                        return IPBService.Stub.getDefaultImpl().isPaused();
                    }
                    _reply.readException();
                    return (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Shared by every proxy in the process. It is consulted only when a transaction comes
             * back unhandled.
             */
            public static IPBService sDefaultImpl;
        }

        /**
         * Sets the process-wide fallback at most once. Returns true when it was stored and false
         * for a null argument.
         */
        public static boolean setDefaultImpl(IPBService impl) {
            // Throws on any second call, even with the same object, so the fallback cannot be
            // swapped once set.
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            // A null argument leaves the slot empty, so a later call with a real implementation
            // can still succeed.
            if ((impl != null)) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        /**
         * Returns null until setDefaultImpl has stored an implementation, which is why each proxy
         * method checks for null before using it.
         */
        public static IPBService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * Default IPC implementation class
     */
    class Default implements IPBService {
        /**
         * Starting the upload is a no-op here.
         */
        @Override
        public void startUpload() throws RemoteException {
        }
        @Override
        public void resume() throws RemoteException {
        }
        @Override
        public String getServiceStatusName() throws RemoteException {
            // All three status getters return null, so callers must handle a missing string.
            return null;
        }
        @Override
        public String getStatusDescription() throws RemoteException {
            return null;
        }
        @Override
        public String getStatusSubError() throws RemoteException {
            return null;
        }
        @Override
        public int getUploadProgress() throws RemoteException {
            // Progress reads as 0, and isError, isPathError and isPaused all read false.
            return 0;
        }
        @Override
        public void checkWifiPref() throws RemoteException {
        }
        @Override
        public boolean isError() throws RemoteException {
            return false;
        }
        @Override
        public boolean isPathError() throws RemoteException {
            return false;
        }
        @Override
        public boolean isPaused() throws RemoteException {
            return false;
        }
        @Override
        public IBinder asBinder() {
            // No binder backs this object, so it cannot be sent to another process.
            return null;
        }
    }

}
