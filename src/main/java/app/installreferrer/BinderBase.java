package app.installreferrer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Service-side base of the install referrer binder interface: the binder is its own interface.
 */
public class BinderBase extends Binder implements IInterface {

    protected BinderBase() {
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
