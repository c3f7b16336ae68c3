/*
 * Defines a five-method read-only Binder contract for login state (logged-in flag, user id, user
 * name, token, nickname) and both ends of it. On the serving side, Stub.onTransact checks the
 * interface token, calls the matching abstract method, and writes an exception marker followed by
 * the result. On the calling side, Proxy2 writes the same token, sends the transaction code, and
 * reads the marker and then the result in that same order. The two ends agree only through the
 * shared DESCRIPTOR string and the TRANSACTION_ constants. A method can therefore be renumbered or
 * added only by changing the switch and the proxy together.
 */
package com.vellano.account.login;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface LoginService extends IInterface {

    /**
     * Server base: a concrete service extends Stub, implements the five getters, and hands itself
     * out as its IBinder through asBinder.
     */
    public static abstract class Stub extends Binder implements LoginService {

    	public Stub() {
        }

      /*
         * 将Binder转换成Client所需要的AIDL接口对象
         * 这里会先查询Binder是否已经关联了所需的接口对象（IInterface）如果已经关联则直接返回
         * 如果还没有则新建一个代理对象返回。创建时通过Binder来实例化一个指定的Stub.proxy对象。
         */
        public static LoginService asInterface(android.os.IBinder b) {
            // A null binder yields null rather than a proxy, so callers must check the result
            // before use.
            if ((b == null)) {
                return null;
            }
            android.os.IInterface iin = b.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof LoginService))) {
                return ((LoginService) iin);
            }
            return new Stub.Proxy2(b);
        }

        /*
         * 该函数运行于服务端的Binder线程池中
         * 当客户端发起跨进程请求时，远程请求会通过系统底层封装后交由该函数来处理
         */
        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws RemoteException
        {
            switch (code)
            {
                // Answers the framework's descriptor query; no token is enforced here because such
                // a request carries none.
                case INTERFACE_TRANSACTION:
                {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_isLoggedIn:
                {
                    // Throws if the caller wrote a different interface token, so a proxy for
                    // another interface cannot reach these methods by code number alone.
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = this.isLoggedIn();
                    // The no-exception marker must come before the result, because Proxy2 calls
                    // readException before it reads the value.
                    reply.writeNoException();
                    // Booleans travel as an int: true becomes 1 and false becomes 0, and the proxy
                    // maps any non-zero value back to true.
                    reply.writeInt(((_result) ? (1) : (0)));
                    return true;
                }
                case TRANSACTION_getUserId:
                {
                    data.enforceInterface(DESCRIPTOR);
                    long _result = this.getUserId();
                    reply.writeNoException();
                    reply.writeLong(_result);
                    return true;
                }
                case TRANSACTION_getUserName:
                {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getUserName();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getToken:
                {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getToken();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case TRANSACTION_getNickname2:
                {
                    data.enforceInterface(DESCRIPTOR);
                    String _result = this.getNickname();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
            }
            // Codes not handled by the switch fall through to Binder's own handling.
            return super.onTransact(code, data, reply, flags);
        }

        @Override
        public IBinder asBinder() {
        	return this;
        }
        
        /**
         * Client-side implementation that turns each method call into a synchronous transaction on
         * the remote binder; the only state it keeps is that binder.
         */
        private static class Proxy2 implements LoginService {
        	
        	private IBinder remote;

            Proxy2(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the wrapped remote binder, not this object, so passing the proxy on
                // hands over the original binder.
                return remote;
            }

            @Override
            public boolean isLoggedIn() throws RemoteException
            {
                // Parcels come from a shared pool and are returned in the finally block, even when
                // transact or readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flag 0 makes the call block until the service replies; the code must equal
                    // the Stub constant that onTransact routes to isLoggedIn.
                    remote.transact(Stub.TRANSACTION_isLoggedIn, _data, _reply, 0);
                    // Rethrows on this side any exception the service reported through its marker,
                    // before the result is read.
                    _reply.readException();
                    int _result = _reply.readInt();
                    // Example: a service returning true writes 1, so _result is 1 and this returns
                    // true.
                    return (0 != _result);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public long getUserId() throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_getUserId, _data, _reply, 0);
                    _reply.readException();
                    long _result = _reply.readLong();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getUserName() throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                // The result is declared outside the try so both parcels are recycled before the
                // value is returned.
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_getUserName, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public String getToken() throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_getToken, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

           @Override
           public String getNickname() throws RemoteException
           {
               android.os.Parcel _data = android.os.Parcel.obtain();
               android.os.Parcel _reply = android.os.Parcel.obtain();
               String _result;
               try {
                   _data.writeInterfaceToken(DESCRIPTOR);
                   // Uses the fifth code, FIRST_CALL_TRANSACTION + 4, which the Stub switch routes
                   // to getNickname.
                   remote.transact(Stub.TRANSACTION_getNickname2, _data, _reply, 0);
                   _reply.readException();
                   _result = _reply.readString();
               } finally {
                   _reply.recycle();
                   _data.recycle();
               }
               return _result;
           }
        }
    	
        /**
         * Interface token written by every proxy call and checked by every server case. Both sides
         * read this one constant, so a client holding a different string is rejected by
         * enforceInterface.
         */
        private static final String DESCRIPTOR = "com.vellano.account.login.ILoginService";

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION and follow this list, not the order of the
         * abstract methods below, where getUserName precedes getUserId.
         */
        static final int TRANSACTION_isLoggedIn = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_getUserId = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_getUserName = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_getToken = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_getNickname2 = (IBinder.FIRST_CALL_TRANSACTION + 4);
    }

    /**
     * Each call made through Proxy2 can throw RemoteException, for example when the serving
     * process has died.
     */
    public boolean isLoggedIn() throws RemoteException;
    public String getUserName() throws RemoteException;
    public long getUserId() throws RemoteException;
    public String getToken() throws RemoteException;
    public String getNickname() throws RemoteException;
    
}
