/*
 * Describes an allow-list as a tree: each host holds API paths, each path holds query keys, and
 * each key holds the values accepted for it. Every level is a plain mutable holder whose lists
 * start empty; the add methods append without checking for duplicates, and the setters replace the
 * list reference outright.
 */
package com.xiaomi.appuniverse.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 受信任的主机 / API / 参数配置数据结构
 */
public class TrustHostApiConfig {

    /**
     * 受信任的主机列表
     */
    private List<TrustHostBean> trustHosts = new ArrayList<>();

    /**
     * 受信任的 API 主机
     */
    public static class TrustHostBean {

        public TrustHostBean(String host) {
            this.host = host;
        }

        /**
         * 主机
         */
        private String host;

        /**
         * Returned directly by getTrustApis, so callers can change this host's API list in place.
         */
        private List<TrustApiBean> trustApis = new ArrayList<>();

        /**
         * 受信任的API接口
         */
        public static class TrustApiBean {

            public TrustApiBean(String api) {
                this.api = api;
            }

            /**
             * 受信任 API 路径
             */
            private String api;
            /**
             * Returned directly by getTrustKeys, so callers can change this API's key list in
             * place.
             */
            private List<KeyBean> trustKeys = new ArrayList<>();

            /**
             * 受信任的 querykey.
             */
            public static class KeyBean {

                public KeyBean(String key) {
                    this.key = key;
                }

                /**
                 * 受信任的 query key
                 */
                private String key;

                /**
                 * 受信任的 key的 value
                 */
                private List<String> trustParams = new ArrayList<>();

                /**
                 * Appends the value as given, so the same value can appear more than once.
                 */
                public void addTrustParams(String value) {
                    trustParams.add(value);
                }

                public String getKey() {
                    return key;
                }

                public List<String> getTrustParams() {
                    return trustParams;
                }

                public void setKey(String key) {
                    this.key = key;
                }

                /**
                 * Replaces the list itself, so later addTrustParams calls write into the list the
                 * caller passed.
                 */
                public void setTrustParams(List<String> trustParams) {
                    this.trustParams = trustParams;
                }
            }

            public void addTrustKey(KeyBean key) {
                trustKeys.add(key);
            }

            public String getApi() {
                return api;
            }

            public List<KeyBean> getTrustKeys() {
                return trustKeys;
            }

            public void setApi(String api) {
                this.api = api;
            }

            public void setTrustKeys(List<KeyBean> trustKeys) {
                this.trustKeys = trustKeys;
            }
        }

        public void addTrustApi(TrustApiBean apiBean) {
            trustApis.add(apiBean);
        }

        public String getHost() {
            return host;
        }

        public List<TrustApiBean> getTrustApis() {
            return trustApis;
        }


        public void setHost(String host) {
            this.host = host;
        }

        public void setTrustApis(List<TrustApiBean> trustApis) {
            this.trustApis = trustApis;
        }
    }

    public void addTrustHost(TrustHostBean host) {
        trustHosts.add(host);
    }

    public List<TrustHostBean> getTrustHosts() {
        return trustHosts;
    }

    /**
     * Replaces the host list by reference; later addTrustHost calls write into the list passed
     * here.
     */
    public void setTrustHosts(List<TrustHostBean> trustHosts) {
        this.trustHosts = trustHosts;
    }
}
