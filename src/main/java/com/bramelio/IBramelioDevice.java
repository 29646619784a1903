/*
 * Declares a Binder IPC contract with writeToFile and readToFile, plus the Stub and Proxy that
 * carry calls between processes. A service extends Stub, whose onTransact reads each call's
 * arguments in the order the Proxy wrote them, runs the method and writes the reply. asInterface
 * returns the object itself when it is local to the process and otherwise wraps the binder in a
 * Proxy.
 */
package com.bramelio;

import android.os.IBinder;
import android.os.IInterface;

public interface IBramelioDevice extends IInterface
{
  //Local-side IPC implement stub class
  public static abstract class Stub extends android.os.Binder implements com.bramelio.IBramelioDevice
  {
    /**
     * Interface token: Stub registers under it, the proxy writes it first in each request, and
     * enforceInterface checks it, so both sides must use the same string.
     */
    private static final java.lang.String DESCRIPTOR = "com.bramelio.IBramelioDevice";
    /** Construct the stub at attach it to the interface. */
    public Stub()
    {
      this.attachInterface(this, DESCRIPTOR);
    }
    /**
     * Cast an IBinder object into an com.bramelio.IBramelioDevice interface,
     * generating a proxy if needed.
     */
    public static com.bramelio.IBramelioDevice asInterface(android.os.IBinder obj)
    {
      if ((obj==null)) {
        return null;
      }
      // Yields the registered Stub only for a binder local to this process; for a remote binder it
      // is null and a Proxy is built instead.
      android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if (((iin!=null)&&(iin instanceof com.bramelio.IBramelioDevice))) {
        return ((com.bramelio.IBramelioDevice)iin);
      }
      com.bramelio.IBramelioDevice.Stub.Proxy proxy = new com.bramelio.IBramelioDevice.Stub.Proxy();
      proxy.mRemote = obj;
      return proxy;
    }
    @Override public final android.os.IBinder asBinder()
    {
      return this;
    }
    @Override public final boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      switch (code)
      {
        case INTERFACE_TRANSACTION:
        {
          reply.writeString(DESCRIPTOR);
          return true;
        }
        case TRANSACTION_writeToFile:
        {
          // After the token check, file and data are read in the same order the proxy wrote them.
          data.enforceInterface(DESCRIPTOR);
          java.lang.String _arg0;
          _arg0 = data.readString();
          java.lang.String _arg1;
          _arg1 = data.readString();
          this.writeToFile(_arg0, _arg1);
          // The proxy's readException consumes this header before anything else in the reply.
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_readToFile:
        {
          data.enforceInterface(DESCRIPTOR);
          // the caller sends an argument that is read but not used
          data.readString();
          java.lang.String _result = this.readToFile();
          reply.writeNoException();
          reply.writeString(_result);
          return true;
        }
      }
      return super.onTransact(code, data, reply, flags);
    }
    public static class Proxy implements com.bramelio.IBramelioDevice
    {
      public android.os.IBinder mRemote;
      @Override public final android.os.IBinder asBinder()
      {
        return mRemote;
      }
      @Override public final void writeToFile(java.lang.String file, java.lang.String data) throws android.os.RemoteException
      {
        android.os.Parcel _data = android.os.Parcel.obtain();
        android.os.Parcel _reply = android.os.Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(file);
          _data.writeString(data);
          mRemote.transact(Stub.TRANSACTION_writeToFile, _data, _reply, 0);
          _reply.readException();
        }
        finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public java.lang.String readToFile() {
		return null;
	}
    }
    /**
     * Proxy and Stub must agree on these codes: writeToFile is FIRST_CALL_TRANSACTION and
     * readToFile the next value.
     */
    static final int TRANSACTION_writeToFile = (IBinder.FIRST_CALL_TRANSACTION + 0);
    static final int TRANSACTION_readToFile = (IBinder.FIRST_CALL_TRANSACTION + 1);
  }
  public void writeToFile(java.lang.String file, java.lang.String data) throws android.os.RemoteException;
  public java.lang.String readToFile();
}
