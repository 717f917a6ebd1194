/* Stand-in for androidx.credentials (Credential Manager), which Maven Central does not serve: a
 * sign-in request is answered with a Google ID token credential for the first "com.google" account
 * in the device AccountManager, or NoCredentialException when there is none. */
package androidx.credentials;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.Executor;

public final class CredentialManager {
    private final Context context;

    private CredentialManager(Context context) { this.context = context.getApplicationContext(); }

    public static CredentialManager create(Context context) { return new CredentialManager(context); }

    public void getCredentialAsync(Context context, GetCredentialRequest request,
            CancellationSignal cancellation, Executor executor,
            CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        // Reads the device accounts directly and answers with no account picker or consent screen,
        // unlike the real Credential Manager, which shows its own sign-in UI; the context argument
        // is ignored.
        Account[] accounts = AccountManager.get(this.context).getAccountsByType("com.google");
        for (CredentialOption option : request.getCredentialOptions()) {
            if (!(option instanceof GetSignInWithGoogleOption) || accounts.length == 0) continue;
            GetCredentialResponse response = new GetCredentialResponse(
                    GoogleIdTokenCredential.forAccount(accounts[0].name));
            executor.execute(() -> {
                if (cancellation == null || !cancellation.isCanceled()) callback.onResult(response);
            });
            return;
        }
        executor.execute(() -> callback.onError(new NoCredentialException("No credentials available")));
    }

    /**
     * Clears nothing and always reports success, whereas the real library clears the stored
     * sign-in state of its providers.
     */
    public void clearCredentialStateAsync(ClearCredentialStateRequest request,
            CancellationSignal cancellation, Executor executor,
            CredentialManagerCallback<Void, ClearCredentialException> callback) {
        executor.execute(() -> callback.onResult(null));
    }
}
