/* Stand-in for androidx.credentials (Credential Manager), which Maven Central does not serve: a
 * sign-in request is answered with a Google ID token credential for the first "com.google" account
 * in the device AccountManager, or NoCredentialException when there is none. */
package androidx.credentials;

public abstract class CredentialOption {
}
