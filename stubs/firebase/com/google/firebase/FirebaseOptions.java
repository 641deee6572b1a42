// Stand-in for Firebase's FirebaseOptions: the real SDK needs Google Play services and Google's
// push server, which this host lacks. It holds the values read from google-services.json.
package com.google.firebase;

public final class FirebaseOptions {
    private final String projectId;
    private final String gcmSenderId;
    private final String applicationId;
    private final String apiKey;

    private FirebaseOptions(Builder builder) {
        projectId = builder.projectId;
        gcmSenderId = builder.gcmSenderId;
        applicationId = builder.applicationId;
        apiKey = builder.apiKey;
    }

    public static final class Builder {
        private String projectId;
        private String gcmSenderId;
        private String applicationId;
        private String apiKey;

        public Builder setProjectId(String value) {
            projectId = value;
            return this;
        }

        public Builder setGcmSenderId(String value) {
            gcmSenderId = value;
            return this;
        }

        public Builder setApplicationId(String value) {
            applicationId = value;
            return this;
        }

        public Builder setApiKey(String value) {
            apiKey = value;
            return this;
        }

        public FirebaseOptions build() {
            return new FirebaseOptions(this);
        }
    }
}
