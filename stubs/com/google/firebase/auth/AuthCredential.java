/* Stand-in for Firebase Authentication, which Maven Central does not serve: it signs in the user
 * named by the stand-in Google ID token, tells its listeners on the main thread, and gives ID tokens
 * that the stand-in server (standin.StandInServer) maps back to the uid. */
package com.google.firebase.auth;

public final class AuthCredential {
    private final String idToken;

    AuthCredential(String idToken) { this.idToken = idToken; }

    String idToken() { return idToken; }
}
