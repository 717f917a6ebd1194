/* Stand-in for Firebase Authentication, which Maven Central does not serve: it signs in the user
 * named by the stand-in Google ID token, tells its listeners on the main thread, and gives ID tokens
 * that the stand-in server (standin.StandInServer) maps back to the uid. */
package com.google.firebase.auth;

public class FirebaseAuthRecentLoginRequiredException extends FirebaseAuthException {
    public FirebaseAuthRecentLoginRequiredException(String errorCode, String message) {
        super(errorCode, message);
    }
}
