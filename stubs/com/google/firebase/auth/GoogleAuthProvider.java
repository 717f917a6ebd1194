/* Stand-in for Firebase Authentication, which Maven Central does not serve: it signs in the user
 * named by the stand-in Google ID token, tells its listeners on the main thread, and gives ID tokens
 * that the stand-in server (standin.StandInServer) maps back to the uid. */
package com.google.firebase.auth;

public final class GoogleAuthProvider {
    private GoogleAuthProvider() { }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken);
    }
}
