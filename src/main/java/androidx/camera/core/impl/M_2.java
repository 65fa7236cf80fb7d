package androidx.camera.core.impl;

import android.os.RemoteException;

import com.google.android.gms.common.internal.a_2;

import D1.Task;

import k1.RemoteCallBuilder;

import l1.TelemetryData;

import telemetry.TelemetryServiceProxy;

/**
 * Compiled remote calls; the index picks the body. Only index 28 is built: TelemetryClient.log's
 * call, which logs the record through the connected client's service proxy and then completes the
 * Task.
 */
public final class M_2 implements RemoteCallBuilder.RemoteCall {

    private final Object arg;

    public M_2(int index, Object arg) {
        this.arg = arg;
    }

    @Override
    public void accept(a_2 client, Task task) throws RemoteException {
        ((TelemetryServiceProxy) client.getService()).log((TelemetryData) arg);
        task.setResult(null);
    }
}
