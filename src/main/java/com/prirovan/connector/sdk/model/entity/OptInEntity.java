package com.prirovan.connector.sdk.model.entity;

import com.prirovan.connector.sdk.util.ModelPrinter;

public class OptInEntity<T extends Enum<T>> extends ManagerEntity<T> {

    /**
     * Filters of an opt-in request. Each constant is a single shared instance, so the value from
     * initValue is shared by every user of that constant.
     */
    public enum Retrieve {
        KEY("key");

        private String key;
        private String value;

        Retrieve(String key) {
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
        public Retrieve initValue(String value) {
            this.value = value;
            return this;
        }
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
