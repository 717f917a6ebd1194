/* Stand-in for Firebase Authentication, which Maven Central does not serve: it signs in the user
 * named by the stand-in Google ID token, tells its listeners on the main thread, and gives ID tokens
 * that the stand-in server (standin.StandInServer) maps back to the uid. */
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthException extends FirebaseException {
    private final String errorCode;

    public FirebaseAuthException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() { return errorCode; }
}
