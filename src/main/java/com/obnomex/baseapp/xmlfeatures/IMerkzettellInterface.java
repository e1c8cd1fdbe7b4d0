/*
 * Defines a Binder IPC contract for article marks: adding, removing and checking marks, read flags
 * and a mark count per issue. It also holds the two ends that carry the calls between processes.
 * Stub receives: onTransact matches the transaction code, checks the interface token, reads the
 * arguments in a fixed order, calls the abstract method and writes a no-exception header followed
 * by one int. RemoteProxy sends: each method writes the token and the arguments in that same
 * order, transacts and reads the reply back. asInterface chooses between the two, and Default is a
 * no-op implementation that setDefaultImpl can install as a fallback.
 */
package com.obnomex.baseapp.xmlfeatures;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMerkzettellInterface extends IInterface {
    /**
     * Base class that a service subclasses to serve the methods; it registers itself under
     * DESCRIPTOR so lookups in the same process find it.
     */
    public abstract class Stub extends Binder implements IMerkzettellInterface
    {
        /**
         * Interface token written by every proxy call and checked by enforceInterface; onTransact
         * and asInterface spell out the same string literally, so every copy must change together.
         */
        private static final String DESCRIPTOR = "com.obnomex.baseapp.xmlfeatures.IMerkzettellInterface";
        /**
         * Codes are not in declaration order (removeMerk is 2, getMerkNumber is 7); sender and
         * receiver only have to agree on each number, and renumbering breaks any peer built
         * against the old values.
         */
        static final int TRANSACTION_addMerk = 1;
        static final int TRANSACTION_getMerkNumber = 7;
        static final int TRANSACTION_hasMerk = 3;
        static final int TRANSACTION_isArticleRead = 4;
        static final int TRANSACTION_markArticleRead = 5;
        static final int TRANSACTION_markArticleUnread = 6;
        static final int TRANSACTION_removeMerk = 2;

        public Stub()
        {
            // Binding this object to DESCRIPTOR is what lets queryLocalInterface return it in the
            // same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IMerkzettellInterface asInterface(IBinder obj)
        {
            if (obj == null)
            {
                return null;
            }
            else
            {
                // A binder from the same process yields the stub itself, so calls skip
                // marshalling; any other binder, including one whose local interface has a
                // different type, is wrapped in a new proxy.
                IInterface iinterface = obj.queryLocalInterface("com.obnomex.baseapp.xmlfeatures.IMerkzettellInterface");
                if (iinterface != null && (iinterface instanceof IMerkzettellInterface))
                {
                    return (IMerkzettellInterface)iinterface;
                }
                else
                {
                    return new RemoteProxy(obj);
                }
            }
        }

        /**
         * The fallback lives in RemoteProxy's static field and is null until setDefaultImpl
         * installs one; proxies use it only when a transaction is not handled.
         */
        public static IMerkzettellInterface getDefaultImpl()
        {
            return RemoteProxy.defaultImpl;
        }

        public static boolean setDefaultImpl(IMerkzettellInterface impl)
        {
            // Only the first non-null implementation is kept
            if (RemoteProxy.defaultImpl == null && impl != null) {
                RemoteProxy.defaultImpl = impl;
                return true;
            }
            // False both for null and for any call after one is set, so the result tells whether
            // this call installed it.
            return false;
        }

        public IBinder asBinder()
        {
            return this;
        }

        /**
         *
         * @param code  The action to perform.  This should
         * be a number between {@link #FIRST_CALL_TRANSACTION} and
         * {@link #LAST_CALL_TRANSACTION}.
         * @param data  Marshalled data being received from the caller.
         * @param reply If the caller is expecting a result back, it should be marshalled
         * in to here.  This is marked as an output parameter because Parcel
         * objects can't easily be passed as return values in an AIDL interface.
         * @param flags Additional operation flags.  Either 0 for a normal
         * RPC, or {@link #FLAG_ONEWAY} for a one-way RPC.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            // Each case must read arguments in exactly the order RemoteProxy writes them, because
            // a mismatch reads the wrong values without error. Booleans go back as 1 or 0, and
            // unknown codes fall through to Binder's own handling.
            switch (code)
            {
                // A descriptor query is answered with the interface name and skips the token
                // check.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString("com.obnomex.baseapp.xmlfeatures.IMerkzettellInterface");
                    return true;
                }case TRANSACTION_addMerk:
                {
                    // enforceInterface throws SecurityException if the token at the head of the
                    // parcel does not match, so the method is never called.
                    data.enforceInterface("com.obnomex.baseapp.xmlfeatures.IMerkzettellInterface");
                    String _arg0;
                    _arg0 = data.readString();
                    int _arg1;
                    _arg1 = data.readInt();
                    int _arg2;
                    _arg2 = data.readInt();
                    long _arg3;
                    _arg3 = data.readLong();
                    boolean _result = addMerk(_arg0, _arg1, _arg2, _arg3);
                    // writeNoException comes before the result so that the proxy's readException
                    // finds the status header first.
                    reply.writeNoException();
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_removeMerk:
                {
                    data.enforceInterface("com.obnomex.baseapp.xmlfeatures.IMerkzettellInterface");
                    String _arg0;
                    _arg0 = data.readString();
                    int _arg1;
                    _arg1 = data.readInt();
                    boolean _result = removeMerk(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_hasMerk:
                {
                    // hasMerk reads int, int, String, unlike the methods that start with a string.
                    data.enforceInterface("com.obnomex.baseapp.xmlfeatures.IMerkzettellInterface");
                    int _arg0;
                    _arg0 = data.readInt();
                    int _arg1;
                    _arg1 = data.readInt();
                    String _arg2;
                    _arg2 = data.readString();
                    boolean _result = hasMerk(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_isArticleRead:
                {
                    data.enforceInterface("com.obnomex.baseapp.xmlfeatures.IMerkzettellInterface");
                    String _arg0;
                    _arg0 = data.readString();
                    boolean _result = isArticleRead(_arg0);
                    reply.writeNoException();
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_markArticleRead:
                {
                    data.enforceInterface("com.obnomex.baseapp.xmlfeatures.IMerkzettellInterface");
                    String _arg0;
                    _arg0 = data.readString();
                    int _arg1;
                    _arg1 = data.readInt();
                    boolean _result = markArticleRead(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_markArticleUnread:
                {
                    data.enforceInterface("com.obnomex.baseapp.xmlfeatures.IMerkzettellInterface");
                    String _arg0;
                    _arg0 = data.readString();
                    int _arg1;
                    _arg1 = data.readInt();
                    boolean _result = markArticleUnread(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(((_result)?(1):(0)));
                    return true;
                }
                case TRANSACTION_getMerkNumber:
                {
                    data.enforceInterface("com.obnomex.baseapp.xmlfeatures.IMerkzettellInterface");
                    int _arg0;
                    _arg0 = data.readInt();
                    // The count goes back as a plain int, not as a 0/1 flag.
                    int _result = getMerkNumber(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                default:
                {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Client-side wrapper around the remote binder; every call is a synchronous transaction
         * (flags 0) that blocks until the reply arrives.
         */
        private static class RemoteProxy implements IMerkzettellInterface
        {
            private IBinder remote;
            //PRAGMA MARK - Constructor
            RemoteProxy(IBinder remote)
            {
                this.remote = remote;
            }

            //PRAGMA MARK - Public
            public static IMerkzettellInterface defaultImpl;
            @Override
            public boolean addMerk(String articleId, int issueId, int pageId, long timestamp) throws RemoteException
            {
                // Parcels come from a pool and are recycled in finally, also on the early fallback
                // return and when an exception is thrown.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(articleId);
                    _data.writeInt(issueId);
                    _data.writeInt(pageId);
                    _data.writeLong(timestamp);
                    // transact returns false when the remote side did not handle the code; only
                    // then, and only if a default is set, the call goes to the default
                    // implementation instead of reading the reply.
                    boolean _status = this.remote.transact(TRANSACTION_addMerk, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null)
                    {
                        return Stub.getDefaultImpl().addMerk(articleId, issueId, pageId, timestamp);
                    }
                    // Rethrows an exception that the remote side wrote into the reply, before the
                    // result is read.
                    _reply.readException();
                    // Any non-zero int counts as true.
                    _result = (0 != _reply.readInt());
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean removeMerk(String merkId, int pdfDocumentId) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(merkId);
                    _data.writeInt(pdfDocumentId);
                    // Writes string then int, matching the removeMerk case in onTransact.
                    boolean _status = this.remote.transact(TRANSACTION_removeMerk, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null)
                    {
                        return Stub.getDefaultImpl().removeMerk(merkId, pdfDocumentId);
                    }
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean hasMerk(int pdfDocumentId, int pageId, String merkId) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Order int, int, String must match the hasMerk case; the names differ from
                    // the interface declaration, but only position is marshalled.
                    _data.writeInt(pdfDocumentId);
                    _data.writeInt(pageId);
                    _data.writeString(merkId);
                    boolean _status = this.remote.transact(TRANSACTION_hasMerk, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null)
                    {
                        return Stub.getDefaultImpl().hasMerk(pdfDocumentId, pageId, merkId);
                    }
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean isArticleRead(String merkId) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(merkId);
                    // Same fallback and reply handling as addMerk; a single string is the whole
                    // payload after the token.
                    boolean _status = this.remote.transact(TRANSACTION_isArticleRead, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null)
                    {
                        return Stub.getDefaultImpl().isArticleRead(merkId);
                    }
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean markArticleRead(String articleId, int issueId) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(articleId);
                    _data.writeInt(issueId);
                    // Same argument order as markArticleUnread: article string, then issue int.
                    boolean _status = this.remote.transact(TRANSACTION_markArticleRead, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null)
                    {
                        return Stub.getDefaultImpl().markArticleRead(articleId, issueId);
                    }
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public boolean markArticleUnread(String merkId, int issueId) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(merkId);
                    _data.writeInt(issueId);
                    boolean _status = this.remote.transact(TRANSACTION_markArticleUnread, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null)
                    {
                        return Stub.getDefaultImpl().markArticleUnread(merkId, issueId);
                    }
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int getMerkNumber(int issueId) throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(issueId);
                    boolean _status = this.remote.transact(TRANSACTION_getMerkNumber, _data, _reply, 0);
                    if (!_status && Stub.getDefaultImpl() != null)
                    {
                        return Stub.getDefaultImpl().getMerkNumber(issueId);
                    }
                    _reply.readException();
                    // Unlike the boolean methods, the int is returned as read.
                    _result = _reply.readInt();
                }
                finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public IBinder asBinder()
            {
                // Returns the wrapped binder, not this proxy, so asInterface on it builds a fresh
                // proxy.
                return this.remote;
            }
        }
    }

    /**
     * Argument order here sets the wire order the proxy and onTransact share: string, two ints,
     * then a long.
     */
    boolean addMerk(String articleId, int issueId, int pageId, long ts) throws RemoteException;

    boolean removeMerk(String articleId, int issueId) throws RemoteException;

    /**
     * Parameter names differ between this declaration, the proxy and the Default class; only
     * position matters across the binder.
     */
    boolean hasMerk(int issueId, int page, String location) throws RemoteException;

    boolean isArticleRead(String articleId) throws RemoteException;

    boolean markArticleRead(String articleId, int issueId)throws RemoteException;

    boolean markArticleUnread(String articleId, int issueId)throws RemoteException;

    /**
     * No-op implementation: each boolean method returns false, getMerkNumber returns 0 and
     * asBinder returns null, so it has no binder of its own.
     */
    public static class Default implements IMerkzettellInterface
    {
        @Override
        public boolean addMerk(String articleId, int issueId, int pageId, long ts) throws RemoteException
        {
            return false;
        }

        @Override
        public boolean removeMerk(String merkId, int issueId) throws RemoteException
        {
            return false;
        }

        @Override
        public boolean hasMerk(int issueId, int page, String location) throws RemoteException
        {
            return false;
        }

        @Override
        public boolean isArticleRead(String articleId) throws RemoteException
        {
            return false;
        }

        @Override
        public boolean markArticleRead(String articleId, int issueId) throws RemoteException
        {
            return false;
        }

        @Override
        public boolean markArticleUnread(String merkId, int issueId) throws RemoteException
        {
            return false;
        }

        @Override
        public int getMerkNumber(int issueId) throws RemoteException
        {
            return 0;
        }

        @Override
        public IBinder asBinder()
        {
            return null;
        }
    }

    /**
     * The only method of the contract that returns a number instead of a success flag.
     */
    int getMerkNumber(int issueId) throws RemoteException;
}
