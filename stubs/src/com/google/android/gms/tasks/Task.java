/*
 * Stand-in for Google Play services' Task: a finished task that holds its result or its failure.
 * Not Google's code; written for this project from the SDK's calls.
 */
package com.google.android.gms.tasks;

public class Task<T> {
    private final T mResult;
    private final Exception mException;

    public Task(T result, Exception exception) {
        mResult = result;
        mException = exception;
    }

    public <X extends Throwable> T getResult(Class<X> exceptionType) throws X {
        if (mException != null) {
            if (exceptionType.isInstance(mException)) {
                throw exceptionType.cast(mException);
            }
            // The real Task throws RuntimeExecutionException here, not IllegalStateException.
            throw new IllegalStateException(mException);
        }
        return mResult;
    }
}
