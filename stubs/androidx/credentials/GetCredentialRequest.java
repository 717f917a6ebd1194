/* Stand-in for androidx.credentials (Credential Manager), which Maven Central does not serve: a
 * sign-in request is answered with a Google ID token credential for the first "com.google" account
 * in the device AccountManager, or NoCredentialException when there is none. */
package androidx.credentials;

import java.util.ArrayList;
import java.util.List;

public final class GetCredentialRequest {
    private final List<CredentialOption> options;

    private GetCredentialRequest(List<CredentialOption> options) { this.options = options; }

    public List<CredentialOption> getCredentialOptions() { return options; }

    public static final class Builder {
        private final List<CredentialOption> options = new ArrayList<>();

        public Builder addCredentialOption(CredentialOption option) {
            options.add(option);
            return this;
        }

        public GetCredentialRequest build() { return new GetCredentialRequest(new ArrayList<>(options)); }
    }
}
