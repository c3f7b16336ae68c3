/*
 * Defines a single-method Binder contract, updateState, that carries two ints to a service,
 * together with its stub and proxy. The proxy writes the interface token and then the two ints in
 * order, and sends a blocking transaction. The stub checks the token, reads the ints back in the
 * same order, calls updateState, and replies with only a no-exception marker.
 */
package com.vellano.account.login;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface LoginServiceOnOtherProcess extends IInterface {
    
	public abstract static class Stub extends Binder implements LoginServiceOnOtherProcess {

        private static final String DESCRIPTOR = "com.vellano.account.login.ILoginServiceOnOtherProcess";

        public Stub() {
            // Attaching this object under DESCRIPTOR lets asInterface return the stub itself when
            // called in the same process, so those calls skip parceling.
            this.attachInterface(this, DESCRIPTOR);
        }

        /*
         * 将Binder转换成Client所需要的AIDL接口对象
         * 这里会先查询Binder是否已经关联了所需的接口对象（IInterface）如果已经关联则直接返回
         * 如果还没有则新建一个代理对象返回。创建时通过Binder来实例化一个指定的Stub.proxy对象。
         */
        public static LoginServiceOnOtherProcess asInterface(android.os.IBinder b) {
            if ((b == null)) {
                return null;
            }
            android.os.IInterface iin = b.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof LoginServiceOnOtherProcess))) {
                return ((LoginServiceOnOtherProcess) iin);
            }
            // Reached when the binder carries no local object under this descriptor, as for a
            // binder from another process.
            return new Proxy2(b);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /*
         * 该函数运行于服务端的Binder线程池中
         * 当客户端发起跨进程请求时，远程请求会通过系统底层封装后交由该函数来处理
         */
        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
        throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_updateState: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    // The ints are read in the order Proxy2.updateState writes them, userId first
                    // and then state; swapping either side swaps the two values.
                    _arg0 = data.readInt();
                    int _arg1;
                    _arg1 = data.readInt();
                    this.updateState(_arg0, _arg1);
                    // The reply holds only this marker, since updateState returns nothing.
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

		/**
		 * Client side that holds only the remote binder; each call blocks until the service has
		 * run updateState.
		 */
		private static class Proxy2 implements LoginServiceOnOtherProcess {

			private IBinder remote;
            
			Proxy2(IBinder remote) {
                        this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                        return remote;
            }

            @Override
			public void updateState(int userId, int state) throws RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(userId);
                    _data.writeInt(state);
                    remote.transact(Stub.TRANSACTION_updateState, _data, _reply, 0);
                    // Rethrows here any exception the service reported, so a failed update
                    // surfaces to the caller.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }				
			}
        }

        /**
         * Single transaction code, used by both the server switch and the proxy.
         */
        static final int TRANSACTION_updateState = (IBinder.FIRST_CALL_TRANSACTION + 0);
	}

	public void updateState(int code, int state) throws RemoteException;
    
}
