/*
 * Entitlement entity whose Retrieve constant builds "key=value" text and whose toString prints the
 * whole object through ModelPrinter.
 */
package com.prirovan.connector.sdk.model.entity;

import com.prirovan.connector.sdk.util.ModelPrinter;

public class EntitlementEntity<T extends Enum<T>> extends ManagerEntity<T> {

    public enum Retrieve {
        STORE_ID("store_id");

        private String key;
        private String value;

        Retrieve(String key) {
            this.key = key;
        }

        public String getValue() {
            return value;
        }

        /**
         * Stores the result on the shared enum constant: initValue("42") makes getValue() return
         * "store_id=42", and before any call getValue() returns null.
         */
        public Retrieve initValue(String value) {
            this.value = String.format(key + "=%s", value);
            return this;
        }
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }

}
