package com.alibaba.sdk.android.push.noonesdk;

import android.app.Application;

/**
 * Stand-in for the Alibaba Cloud push SDK's init settings (a service, not rebuilt here).
 */
public class PushInitConfig {

    final String appKey;
    final String appSecret;

    private PushInitConfig(Builder builder) {
        appKey = builder.appKey;
        appSecret = builder.appSecret;
    }

    public static class Builder {
        private String appKey;
        private String appSecret;

        /**
         * The stand-in's cloud needs no application.
         */
        public Builder application(Application application) {
            return this;
        }

        public Builder appKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder appSecret(String appSecret) {
            this.appSecret = appSecret;
            return this;
        }

        public PushInitConfig build() {
            return new PushInitConfig(this);
        }
    }
}
