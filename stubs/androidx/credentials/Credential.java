/* Stand-in for androidx.credentials (Credential Manager), which Maven Central does not serve: a
 * sign-in request is answered with a Google ID token credential for the first "com.google" account
 * in the device AccountManager, or NoCredentialException when there is none. */
package androidx.credentials;

import android.os.Bundle;

public abstract class Credential {
    private final String type;
    private final Bundle data;

    protected Credential(String type, Bundle data) {
        this.type = type;
        this.data = data;
    }

    public String getType() { return type; }

    public Bundle getData() { return data; }
}
