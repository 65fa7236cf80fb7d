// Stand-in for Google Play services (not served here): the pending result of a call, completed
// once with a result or an exception.
package com.google.android.gms.tasks;

public final class Task {
    private boolean complete;
    private Object result;
    private Exception exception;

    /**
     * This stub has no completion listeners, unlike Play services' Task, so callers can only poll
     * isComplete.
     */
    public synchronized boolean isComplete() {
        return complete;
    }

    public synchronized Object getResult() {
        return result;
    }

    public synchronized Exception getException() {
        return exception;
    }

    public synchronized void setResult(Object result) {
        finish();
        this.result = result;
    }

    public synchronized void setException(Exception exception) {
        finish();
        this.exception = exception;
    }

    private void finish() {
        if (complete) {
            throw new IllegalStateException("Task is already complete");
        }
        complete = true;
    }
}
