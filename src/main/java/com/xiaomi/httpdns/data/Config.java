/*
 * Holds the SDK's settings (background update, debug mode, a strategy code, default hosts, a
 * country code and a preload switch), set through public fields and setters or through the nested
 * Builder, whose build() copies its six fields into a new Config.
 */
package com.xiaomi.httpdns.data;

import androidx.annotation.Keep;

@Keep
public class Config {

    /**
     * The no-arg constructor leaves strategy at 0, which equals STRATEGY_DEFAULT.
     */
    public static final int STRATEGY_DEFAULT = 0;
    public static final int STRATEGY_AUTO = 1;

    public boolean isBackgroundUpdate = false;
    public boolean isDebug = false;
    public int strategy;
    public String[] hosts;
    public String country = "CN";
    public boolean enablePreload = true;

    public Config() {}

    public boolean isBackgroundUpdate() {
        return isBackgroundUpdate;
    }

    public boolean isDebug() {
        return isDebug;
    }

    public String[] getDefaultHosts() {
        return hosts;
    }

    public int getStrategy() {
        return strategy;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public boolean isEnablePreload() {
        return enablePreload;
    }

    public void setEnablePreload(boolean enablePreload) {
        this.enablePreload = enablePreload;
    }

    @Keep
    public static class Builder {
        public boolean isBackgroundUpdate;
        public boolean isDebug;
        public String[] hosts;
        public int strategy;
        public String country;
        public boolean enablePreload;

        /**
         * These defaults match Config's field initialisers, so new Builder().build() and new
         * Config() agree on all six fields, with hosts null in both.
         */
        public Builder() {
            isBackgroundUpdate = false;
            isDebug = false;
            strategy = STRATEGY_DEFAULT;
            country = "CN";
            enablePreload = true;
        }

        public Builder backgroundUpdate(boolean isBackgroundUpdate) {
            this.isBackgroundUpdate = isBackgroundUpdate;
            return this;
        }

        /**
         * The array reference is stored as given, so later changes to the caller's array show
         * through every Config built from it.
         */
        public Builder coreHosts(String[] coreHosts) {
            this.hosts = coreHosts;
            return this;
        }

        public Builder strategy(int strategy) {
            this.strategy = strategy;
            return this;
        }

        public Builder debug(boolean isDebug) {
            this.isDebug = isDebug;
            return this;
        }

        public Builder country(String country) {
            this.country = country;
            return this;
        }

        public Builder enablePreload(boolean enablePreload) {
            this.enablePreload = enablePreload;
            return this;
        }

        /**
         * Each call returns a new Config, so one Builder can produce several instances that share
         * the same hosts array.
         */
        public Config build() {
            Config config = new Config();
            config.isBackgroundUpdate = isBackgroundUpdate;
            config.isDebug = isDebug;
            config.hosts = hosts;
            config.strategy = strategy;
            config.country = country;
            config.enablePreload = enablePreload;
            return config;
        }
    }
}
