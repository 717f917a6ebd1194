/* Stand-in for Firebase, which Maven Central does not serve: one app per name, made from the
 * options it is given. */
package com.google.firebase;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class FirebaseApp {
    public static final String DEFAULT_APP_NAME = "[DEFAULT]";
    private static final Map<String, FirebaseApp> APPS = new HashMap<>();
    private final FirebaseOptions options;

    private FirebaseApp(FirebaseOptions options) { this.options = options; }

    /**
     * Here the default app exists only after initializeApp under DEFAULT_APP_NAME; real Firebase
     * can also create it at startup from resources.
     */
    public static synchronized FirebaseApp getInstance() {
        FirebaseApp app = APPS.get(DEFAULT_APP_NAME);
        if (app == null) throw new IllegalStateException("Default FirebaseApp is not initialized.");
        return app;
    }

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options,
            String name) {
        if (APPS.containsKey(name)) throw new IllegalStateException("FirebaseApp " + name + " already exists.");
        FirebaseApp app = new FirebaseApp(options);
        APPS.put(name, app);
        return app;
    }

    public FirebaseOptions getOptions() { return options; }
}
