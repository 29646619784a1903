/*
 * Declares a Binder IPC contract for reading and writing named nodes, plus readToFile and
 * writeToFile. On the service side Stub.onTransact maps codes 1 to 4 to those methods, reading
 * arguments in the order the Proxy writes them; on the client side Proxy sends readBackNode as
 * code 1 and writeForBackNode as code 3. asInterface returns the local object for an in-process
 * binder and a Proxy otherwise, and Default answers each call with null or nothing.
 */
package com.weldazo;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMmiDevice extends IInterface
{
    static abstract class Stub extends Binder implements IMmiDevice
    {
        /**
         * Cast an IBinder object into an com.weldazo.IMmiDevice interface,
         * generating a proxy if needed.
         */
        public static IMmiDevice asInterface(IBinder binder)
        {
            if ((binder == null))
            {
                return null;
            }
            // A non-null result means the binder is a Stub in this process, so calls go straight
            // to it without parceling.
            IInterface local = binder.queryLocalInterface("com.weldazo.IMmiDevice");
            if ((local != null) && ((local instanceof IMmiDevice)))
            {
                return (IMmiDevice) local;
            }
            Proxy proxy = new Proxy();
            proxy.mRemote = binder;
            return proxy;
        }

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub()
        {
            // The same descriptor string is written by the proxy and checked by enforceInterface
            // in onTransact; every copy of it must match or calls are rejected.
            attachInterface(this, "com.weldazo.IMmiDevice");
        }

        public final IBinder asBinder()
        {
            return this;
        }

        public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code)
            {
                default:
                    return super.onTransact(code, data, reply, flags);
                // Answers this code with the descriptor string alone, with no exception header in
                // front of it.
                case 1598968902:
                    reply.writeString("com.weldazo.IMmiDevice");
                    return true;
                case 1:
                    data.enforceInterface("com.weldazo.IMmiDevice");
                    String readNode = data.readString();
                    String readResult = readBackNode(readNode);
                    // The header goes first because the proxy calls readException before
                    // readString; the result follows it.
                    reply.writeNoException();
                    reply.writeString(readResult);
                    return true;
                case 2:
                    data.enforceInterface("com.weldazo.IMmiDevice");
                    String unusedArg = data.readString();
                    String fileContent = readToFile();
                    reply.writeNoException();
                    reply.writeString(fileContent);
                    return true;
                case 3:
                    data.enforceInterface("com.weldazo.IMmiDevice");
                    String writeNode = data.readString();
                    String writeValue = data.readString();
                    writeForBackNode(writeNode, writeValue);
                    reply.writeNoException();
                    return true;
                // This case has no statements, so code 4 leaves the switch and runs the lines
                // below; every other case returns inside the switch, so only code 4 gets there.
                case 4:
            }
            // transaction 4: both arguments are read but not used
            data.enforceInterface("com.weldazo.IMmiDevice");
            String file = data.readString();
            String content = data.readString();
            writeToFile();
            reply.writeNoException();
            return true;


        }

        public static class Proxy implements IMmiDevice
        {
            public IBinder mRemote;

            public final IBinder asBinder()
            {
                return this.mRemote;
            }

            public final String readBackNode(String node) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.weldazo.IMmiDevice");
                    data.writeString(node);
                    // Flags of 0 make a two-way call that blocks until the service has written its
                    // reply.
                    this.mRemote.transact(1, data, reply, 0);
                    reply.readException();
                    String result = reply.readString();
                    return result;
                } finally
                {
                    // Recycling in finally returns both parcels to the pool even when transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }

            }

            public String readToFile()
            {
                return null;
            }

            public final void writeForBackNode(String node, String value) throws RemoteException
            {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try
                {
                    data.writeInterfaceToken("com.weldazo.IMmiDevice");
                    data.writeString(node);
                    // Node then value, matching the order in which case 3 of onTransact reads
                    // them.
                    data.writeString(value);
                    this.mRemote.transact(3, data, reply, 0);
                    reply.readException();
                } finally
                {
                    reply.recycle();
                    data.recycle();
                }


            }

            public void writeToFile()
            {
            }
        }
    }

    public String readBackNode(String node) throws RemoteException;

    public String readToFile();

    public void writeForBackNode(String node, String value) throws RemoteException;

    public void writeToFile();

    /**
     * Fallback implementation with no binder behind it: asBinder is null, reads return null and
     * writes do nothing.
     */
    class Default implements IMmiDevice
    {
        @Override
        public void writeToFile()
        {

        }

        @Override
        public final IBinder asBinder()
        {
            return null;
        }

        @Override
        public final String readBackNode(String value)
        {
            return null;
        }

        @Override
        public String readToFile()
        {
            return null;
        }

        @Override
        public final void writeForBackNode(String key, String value)
        {

        }
    }
}
