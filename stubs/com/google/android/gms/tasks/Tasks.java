/* Stand-in for Google Play services Tasks, which Maven Central does not serve: a task that is
 * already complete and calls each listener through the executor it is given. */
package com.google.android.gms.tasks;

public final class Tasks {
    private Tasks() { }

    public static <T> Task<T> forResult(T result) { return new Task<>(result, null); }

    public static <T> Task<T> forException(Exception exception) { return new Task<>(null, exception); }
}
