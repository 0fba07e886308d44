// Stand-in for Play services' Task (a sign-in service, not served here): an outcome that is already known.
package com.google.android.gms.tasks;

public class Task<TResult> {
    private final TResult m_result;

    public Task(TResult result) {
        m_result = result;
    }

    public boolean isSuccessful() {
        return m_result != null;
    }

    public TResult getResult() {
        if (m_result == null) {
            throw new IllegalStateException("The task failed");
        }
        return m_result;
    }
}
