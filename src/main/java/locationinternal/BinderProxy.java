package locationinternal;

import android.os.IBinder;
import android.os.IInterface;

/**
 * Remote side of a binder interface: keeps the remote binder and the interface descriptor its
 * transactions are written under.
 */
public class BinderProxy implements IInterface {
    private final IBinder remote;
    private final String descriptor;

    protected BinderProxy(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    protected String getInterfaceDescriptor() {
        return descriptor;
    }
}
