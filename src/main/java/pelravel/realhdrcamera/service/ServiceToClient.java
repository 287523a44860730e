/*
 * Defines the callback interface a service uses to notify a client. A hand-written Binder stub
 * unpacks incoming transactions into onProcessDone and onResult calls, and a proxy packs those
 * calls into Parcels for a remote binder. Both sides rely on the same DESCRIPTOR token and
 * transaction codes.
 */
package pelravel.realhdrcamera.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ServiceToClient extends IInterface {
	public void onProcessDone() throws RemoteException;

	public void onResult(int status) throws RemoteException;
	
	
	public static abstract class ServiceToClientStub extends Binder implements ServiceToClient {
		private static final String DESCRIPTOR = "pelravel.realhdrcamera.service.ServiceToClient";

		public ServiceToClientStub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns the object itself when the binder lives in this process, so calls are direct;
		 * otherwise calls go through a proxy over IPC.
		 */
		public static ServiceToClient asInterface(IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null)) && (iin instanceof ServiceToClient)) {
				return ((ServiceToClient) iin);
			}
			return new ServiceToClient.ServiceToClientStub.ServiceToClientProxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				case INTERFACE_TRANSACTION: {
					reply.writeString(DESCRIPTOR);
					return true;
				}
				case TRANSACTION_onProcessDone: {
					// enforceInterface rejects a Parcel whose interface token differs from
					// DESCRIPTOR, which the proxy writes first.
					data.enforceInterface(DESCRIPTOR);
					this.onProcessDone();
					reply.writeNoException();
					return true;
				}
				case TRANSACTION_onResult: {
					data.enforceInterface(DESCRIPTOR);
					int status = data.readInt();
					this.onResult(status);
					reply.writeNoException();
					return true;
				}	
			}
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Codes are offsets from FIRST_CALL_TRANSACTION and must match between stub and proxy, or
		 * a call reaches the wrong method.
		 */
		static final int TRANSACTION_onProcessDone = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_onResult = IBinder.FIRST_CALL_TRANSACTION + 1;

		private static class ServiceToClientProxy implements ServiceToClient {
			private IBinder mRemote;

			ServiceToClientProxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public void onProcessDone() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					// Flag 0 makes the call synchronous, blocking until the receiver's onTransact
					// returns; readException then rethrows any exception it reported.
					mRemote.transact(TRANSACTION_onProcessDone, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void onResult(int status) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeInt(status);
					mRemote.transact(TRANSACTION_onResult, _data, _reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			
			@Override
			public IBinder asBinder() {
				return mRemote;
			}
		}
	}
}
