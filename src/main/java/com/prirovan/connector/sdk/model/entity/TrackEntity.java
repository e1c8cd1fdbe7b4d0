package com.prirovan.connector.sdk.model.entity;

import com.prirovan.connector.sdk.util.ModelPrinter;

public class TrackEntity<T extends Enum<T>> extends ManagerEntity<T> {

    /**
     * The fields of a tracking event. Each constant is a single shared instance, so the value from
     * initValue is shared by every user of that constant.
     */
    public enum Event {
        URL("url"),
        REFERRER("referrer"),
        CMS_ID("cms_id"),
        CONTENT_ID("content_id"),
        SESSION_ID("session_id"),
        SERVICE_ID("service_id"),
        ORIGIN("origin"),
        ACTION("action"),
        CHANNEL("channel"),
        DOC_TYPE("doc_type");

        private String key;
        private String value;

        Event(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        /**
         * Stores the value and returns the constant for chaining.
         */
        public Event initValue(String value) {
            this.value = value;
            return this;
        }
    }

    /**
     * Stream states of a tracking id in the answer to sent events; these four ask for fresh device
     * data.
     */
    public enum StreamStatus {
        CREATED("created"),
        INACTIVE("inactive"),
        UNKNOWN("unknown"),
        UNKNOWN_DEVICE("unknown_device");

        private String value;

        StreamStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
