// Stand-in for Google Play services (not served here): an API client. submitCall builds the
// service client with the Api's factory, binds it to the stand-in service it names and runs the
// call against it on the main looper; the returned Task completes when the call completes it, or
// with the exception the call threw.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.internal.ApiExceptionMapper;
import com.google.android.gms.common.api.internal.RemoteCallBuilder;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;
import com.google.android.gms.common.internal.service.ClientTelemetryService;
import com.google.android.gms.tasks.Task;

public class GoogleApi {
    protected final Context context;
    protected final Api api;
    protected final GoogleApiSettings options;
    protected final ApiExceptionMapper exceptionMapper;

    public GoogleApi(Context context, Api api, GoogleApiSettings options, ApiExceptionMapper exceptionMapper) {
        this.context = context;
        this.api = api;
        this.options = options;
        this.exceptionMapper = exceptionMapper;
    }

    /** method: the kind of call (read, write, best-effort write); all run alike here. */
    public Task submitCall(int method, RemoteCallBuilder call) {
        Task task = new Task();
        Looper looper = context.getMainLooper();
        GmsClient client = api.factory.buildClient(context, looper,
                new ClientSettings(context.getPackageName()), options, null, null);
        new Handler(looper).post(() -> {
            try {
                client.connect(ClientTelemetryService.bind(client.getStartServiceAction(),
                        client.getServiceDescriptor()));
                // The call's features and autoResolveMissingFeatures are never checked, and
                // exceptionMapper is never used. Play services instead fails a call whose features
                // the service lacks.
                call.call.accept(client, task);
            } catch (Exception e) {
                if (!task.isComplete()) {
                    task.setException(e);
                }
            }
        });
        return task;
    }
}
