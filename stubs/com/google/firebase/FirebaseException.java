/* Stand-in for Firebase, which Maven Central does not serve: one app per name, made from the
 * options it is given. */
package com.google.firebase;

public class FirebaseException extends Exception {
    public FirebaseException(String message) { super(message); }
}
