/*
 * Declares a binder interface with one call that sends a Bundle and receives a Bundle, plus a stub
 * whose asInterface gives callers either the in-process implementation or a proxy over the
 * IBinder. The proxy writes the argument into a data parcel, runs the transaction, reads the reply
 * Bundle and recycles the reply parcel before returning.
 */
package app.referrer;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import app.installreferrer.BinderBase;
import app.installreferrer.ParcelUtils;

public interface InstallReferrerService extends IInterface {
    Bundle getInstallReferrer(Bundle params) throws RemoteException;

    abstract class InstallReferrerServiceStub extends BinderBase implements InstallReferrerService {

        public static InstallReferrerService asInterface(IBinder service){
            if(service == null) return null;

            // queryLocalInterface returns an object only when the binder lives in this process and
            // was registered under this descriptor; otherwise calls go through the proxy.
            IInterface local = service.queryLocalInterface("com.google.android.finsky.externalreferrer.IGetInstallReferrerService");

            if(local instanceof InstallReferrerService){
                return (InstallReferrerService) local;
            }

            return new InstallReferrerServiceProxy(service);
        }

        public static class InstallReferrerServiceProxy extends app.installreferrer.InstallReferrerServiceProxy implements InstallReferrerService {

            InstallReferrerServiceProxy(IBinder remote) {
                super(remote);
            }

            @Override
            public final Bundle getInstallReferrer(Bundle params) throws RemoteException {
                Parcel data = obtainDataParcel();
                ParcelUtils.writeParcelable(data, params);
                Parcel result = transactAndReadReply(data);
                Bundle output = ParcelUtils.readParcelable(result, Bundle.CREATOR);
                result.recycle();
                return output;
            }

        }

    }

}
