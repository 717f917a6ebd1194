/* Stand-in for Firebase, which Maven Central does not serve: one app per name, made from the
 * options it is given. */
package com.google.firebase;

public class FirebaseNetworkException extends FirebaseException {
    public FirebaseNetworkException(String message) { super(message); }
}
