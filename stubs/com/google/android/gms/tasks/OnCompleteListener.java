/* Stand-in for Google Play services Tasks, which Maven Central does not serve: a task that is
 * already complete and calls each listener through the executor it is given. */
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
