// Stand-in for Google Play services (not served here): builds the call GoogleApi.submitCall runs
// against the connected service client.
package com.google.android.gms.common.api.internal;

import android.os.RemoteException;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.internal.GmsClient;
import com.google.android.gms.tasks.Task;

public final class RemoteCallBuilder {
    /** The call: uses the connected client's service, then completes the task. */
    public interface RemoteCall {
        void accept(GmsClient client, Task task) throws RemoteException;
    }

    public int methodKey;
    public Feature[] features;
    public boolean autoResolveMissingFeatures;
    public RemoteCall call;

    public RemoteCallBuilder build() {
        if (call == null) {
            throw new IllegalArgumentException("call required");
        }
        return this;
    }
}
