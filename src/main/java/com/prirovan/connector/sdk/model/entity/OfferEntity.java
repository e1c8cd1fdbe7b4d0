/*
 * Offer entity listing the keys that its Offer constants format as "key=value" text, with toString
 * printing the whole object through ModelPrinter.
 */
package com.prirovan.connector.sdk.model.entity;

import com.prirovan.connector.sdk.util.ModelPrinter;

public class OfferEntity<T extends Enum<T>> extends ManagerEntity<T> {

    public enum Offer {
        REFERRER("referrer"),
        ORIGIN("origin"),
        MODE("mode"),
        STORE("store"),
        DEVICE_CLASS("device_class"),
        OS_TYPE("os_type"),
        APP_ID("app_id"),
        OWNED_OFFER_ID("owned_offer_ID");

        private String key;
        private String value;

        Offer(String key) {
            this.key = key;
        }

        public String getValue() {
            return value;
        }

        /**
         * Overwrites the value held on the single enum constant, so a later call replaces it for
         * every user of that constant; MODE.initValue("x") gives "mode=x".
         */
        public Offer initValue(String value) {
            this.value = String.format(key + "=%s", value);
            return this;
        }
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }
}
