/*
 * The send is one-way, so the null result on the Task only means the record was handed to the
 * binder. A RemoteException skips setResult and leaves accept.
 */
package telemetry;

import android.os.RemoteException;

import com.google.android.gms.common.api.internal.RemoteCallBuilder;
import com.google.android.gms.common.internal.GmsClient;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.tasks.Task;

/**
 * Compiled remote calls; the index picks the body. Only index 28 is built: TelemetryClient.log's
 * call, which logs the record through the connected client's service proxy and then completes the
 * Task.
 */
public final class TelemetryLogCall implements RemoteCallBuilder.RemoteCall {

    private final Object arg;

    public TelemetryLogCall(int index, Object arg) {
        this.arg = arg;
    }

    @Override
    public void accept(GmsClient client, Task task) throws RemoteException {
        ((TelemetryServiceProxy) client.getService()).log((TelemetryData) arg);
        task.setResult(null);
    }
}
