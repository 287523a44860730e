/*
 * A hand-written Binder contract between a client and the processing service, with two calls:
 * enqueue hands over a request and a callback and gets back an index, and releaseCallback later
 * passes that same index back. The stub runs on the service side, reads the call number and parcel
 * in onTransact and dispatches to the abstract methods. asInterface hands same-process callers the
 * local object and gives remote callers a proxy that writes the same parcel layout and calls
 * transact. Call numbers 1 and 2, and the order of values in each parcel, must agree between proxy
 * and stub.
 */
package pelravel.realhdrcamera.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ClientToService extends IInterface {
    /**
     * The returned number is the slot the service gave this job; keep it, since releaseCallback
     * needs the same value.
     */
    public int enqueue(ProcessRequest req, ServiceToClient client) throws RemoteException;
    public void releaseCallback(int position) throws RemoteException;

    abstract class ClientToServiceStub extends Binder implements ClientToService {
        public ClientToServiceStub()
        {
            // Registering the descriptor lets queryLocalInterface find this object when the caller
            // is in the same process, so asInterface can skip the proxy.
            this.attachInterface(this, "pelravel.realhdrcamera.service.ClientToService");
        }

        /**
         * A null binder gives null; a local implementation is returned cast as it is; any other
         * binder is wrapped in a proxy that marshals each call.
         */
        public static ClientToService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface("pelravel.realhdrcamera.service.ClientToService");
                return (((iin != null) && (iin instanceof ClientToService)) ? (ClientToService) iin : new ClientToServiceProxy(obj));
            }
        }

        @Override
        public IBinder asBinder()
        {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            // Each case reads the parcel in exactly the order the proxy wrote it; a mismatch would
            // shift every following value.
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString("pelravel.realhdrcamera.service.ClientToService");
                    return true;
                }
                case 1: {
                    data.enforceInterface("pelravel.realhdrcamera.service.ClientToService");
                    ProcessRequest req;
                    // The proxy writes 1 before a request's fields and 0 alone for a null request,
                    // so a 0 flag yields a null request with nothing more to read.
                    if (0 != data.readInt()) {
                        req = ProcessRequest.CREATOR.createFromParcel(data);
                    } else {
                        req = null;
                    }
                    ServiceToClient callback;
                    // A null binder in the parcel comes back as a null callback through
                    // asInterface.
                    callback = ServiceToClient.ServiceToClientStub.asInterface(data.readStrongBinder());

                    int result = enqueue(req, callback);

                    // The proxy calls readException before readInt, so the no-exception marker
                    // must go first.
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }

                case 2: {
                    data.enforceInterface("pelravel.realhdrcamera.service.ClientToService");
                    int position = data.readInt();

                    releaseCallback(position);

                    reply.writeNoException();
                    return true;
                }
                // Unknown codes, including system ones, are left to the Binder base class.
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }


        private static class ClientToServiceProxy implements ClientToService {
            private IBinder remote;

            ClientToServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder()
            {
                return remote;
            }

            public int enqueue(ProcessRequest req, ServiceToClient callback) throws RemoteException
            {
                // Pooled parcels must be recycled; the finally block does so even when transact or
                // readException throws.
                Parcel parcel = Parcel.obtain();
                Parcel parcelReply = Parcel.obtain();
                int result;

                try {
                    parcel.writeInterfaceToken("pelravel.realhdrcamera.service.ClientToService");
                    if (req != null)
                    {
                        parcel.writeInt(1);
                        req.writeToParcel(parcel, 0);
                    }
                    else
                    {
                        parcel.writeInt(0);
                    }

                    parcel.writeStrongBinder((callback != null) ? callback.asBinder(): null);

                    // Flags 0 make this a blocking call that waits for the reply; readException
                    // rethrows any exception the service reported before the result is read.
                    this.remote.transact(1, parcel, parcelReply, 0);
                    parcelReply.readException();
                    result = parcelReply.readInt();
                } finally {
                    parcelReply.recycle();
                    parcel.recycle();
                }

                return result;
            }

            public void releaseCallback(int position) throws RemoteException {

                Parcel parcel = Parcel.obtain();
                Parcel parcelReply = Parcel.obtain();

                try {
                    parcel.writeInterfaceToken("pelravel.realhdrcamera.service.ClientToService");
                    // Only the index is sent; the service clears the callback stored at that slot.
                    parcel.writeInt(position);
                    this.remote.transact(2, parcel, parcelReply, 0);
                    parcelReply.readException();
                } finally {
                    parcelReply.recycle();
                    parcel.recycle();
                }
            }
        }
    }
}
