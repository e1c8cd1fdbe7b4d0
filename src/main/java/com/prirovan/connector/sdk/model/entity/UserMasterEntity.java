package com.prirovan.connector.sdk.model.entity;

import com.prirovan.connector.sdk.util.ModelPrinter;

public class UserMasterEntity<T extends Enum<T>> extends ManagerEntity<T> {

    /**
     * Master data fields; the lower-cased name is the field's key. Each constant is a single
     * shared instance, so the value from initValue is shared by every user of that constant.
     */
    public enum Data {
        EMAIL,
        FIRST_NAME,
        LAST_NAME;

        private String value;

        public String getValue() {
            return value;
        }

        /**
         * Stores the value and returns the constant for chaining.
         */
        public Data initValue(String value) {
            this.value = value;
            return this;
        }
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
