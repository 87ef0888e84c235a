/*
 * Binder client proxy for the install-referrer service: obtainDataParcel builds a request parcel
 * stamped with the interface token, and transactAndReadReply sends it as transaction code 1 and
 * returns the reply after rethrowing any exception the remote side wrote. The caller owns the
 * returned reply, and the request parcel is recycled on every path.
 */
package app.installreferrer;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class InstallReferrerServiceProxy implements IInterface {

    private final IBinder remote;
    private final String descriptor;

    protected InstallReferrerServiceProxy(IBinder iBinder) {
        this.remote = iBinder;
        this.descriptor = "com.google.android.finsky.externalreferrer.IGetInstallReferrerService";
    }

    @Override
    public final IBinder asBinder() {
        return this.remote;
    }

    protected final Parcel obtainDataParcel() {
        Parcel obtain = Parcel.obtain();
        obtain.writeInterfaceToken(this.descriptor);
        return obtain;
    }

    protected final Parcel transactAndReadReply(Parcel parcel) throws RemoteException {
        Parcel obtain = Parcel.obtain();
        try {
            this.remote.transact(1, parcel, obtain, 0);
            obtain.readException();
            return obtain;
        } catch (RuntimeException e) {
            // No caller will receive the reply when reading it fails, so it is recycled here
            // before the exception propagates.
            obtain.recycle();
            throw e;
        } finally {
            parcel.recycle();
        }
    }
}
