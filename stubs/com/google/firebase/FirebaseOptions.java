/* Stand-in for Firebase, which Maven Central does not serve: one app per name, made from the
 * options it is given. */
package com.google.firebase;

public final class FirebaseOptions {
    private final String projectId;

    private FirebaseOptions(String projectId) { this.projectId = projectId; }

    public String getProjectId() { return projectId; }

    public static final class Builder {
        private String projectId;

        public Builder setProjectId(String value) { projectId = value; return this; }
        public Builder setApiKey(String value) { return this; }
        public Builder setApplicationId(String value) { return this; }
        public FirebaseOptions build() { return new FirebaseOptions(projectId); }
    }
}
