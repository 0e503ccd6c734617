package com.google.android.gms.gcm;

/**
 * Stand-in for Play services' one-off task (not served). The execution window is kept, but the
 * stand-in scheduler runs the task at once.
 */
public class OneoffTask extends Task {

    final long windowStart, windowEnd;

    private OneoffTask(Builder builder) {
        super(builder.service, builder.tag, builder.requiredNetwork, builder.requiresCharging);
        windowStart = builder.windowStart;
        windowEnd = builder.windowEnd;
    }

    public static class Builder {
        private Class<? extends GcmTaskService> service;
        private String tag;
        private int requiredNetwork = NETWORK_STATE_CONNECTED;
        private boolean requiresCharging;
        private long windowStart, windowEnd;

        public Builder setService(Class<? extends GcmTaskService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setExecutionWindow(long windowStartSeconds, long windowEndSeconds) {
            windowStart = windowStartSeconds;
            windowEnd = windowEndSeconds;
            return this;
        }

        public Builder setRequiredNetwork(int requiredNetwork) {
            this.requiredNetwork = requiredNetwork;
            return this;
        }

        public Builder setRequiresCharging(boolean requiresCharging) {
            this.requiresCharging = requiresCharging;
            return this;
        }

        /**
         * This stub's build checks nothing, whereas Play services throws IllegalArgumentException
         * when the service, tag or execution window is missing.
         */
        public OneoffTask build() {
            return new OneoffTask(this);
        }
    }
}
