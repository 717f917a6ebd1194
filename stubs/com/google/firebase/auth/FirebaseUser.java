/* Stand-in for Firebase Authentication, which Maven Central does not serve: it signs in the user
 * named by the stand-in Google ID token, tells its listeners on the main thread, and gives ID tokens
 * that the stand-in server (standin.StandInServer) maps back to the uid. */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.atomic.AtomicLong;

public final class FirebaseUser {
    private static final AtomicLong ISSUED = new AtomicLong();
    private final FirebaseAuth auth;
    private final String uid;
    private final String email;
    private final String displayName;
    private final FirebaseUserMetadata metadata;
    private String token;

    FirebaseUser(FirebaseAuth auth, String uid, String email, String displayName, long signedIn) {
        this.auth = auth;
        this.uid = uid;
        this.email = email;
        this.displayName = displayName;
        metadata = new FirebaseUserMetadata(signedIn);
    }

    public String getUid() { return uid; }
    public String getEmail() { return email; }
    public String getDisplayName() { return displayName; }
    public FirebaseUserMetadata getMetadata() { return metadata; }

    /** "fb.<uid>.<serial>": the stand-in server reads the uid back from it. */
    public synchronized Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        if (token == null || forceRefresh) token = "fb." + uid + "." + ISSUED.incrementAndGet();
        return Tasks.forResult(new GetTokenResult(token));
    }

    public Task<Void> delete() {
        auth.deleted(this);
        return Tasks.forResult(null);
    }
}
