/* Stand-in for the Google ID library (Sign in with Google), which Maven Central does not serve:
 * its ID token names the device account, as "gid." and the base64url JSON of sub, email and name,
 * which the Firebase stand-in reads back. */
package com.google.android.libraries.identity.googleid;

import androidx.credentials.CredentialOption;

public final class GetSignInWithGoogleOption extends CredentialOption {
    private GetSignInWithGoogleOption() { }

    public static final class Builder {
        public Builder(String serverClientId) { }

        public GetSignInWithGoogleOption build() { return new GetSignInWithGoogleOption(); }
    }
}
