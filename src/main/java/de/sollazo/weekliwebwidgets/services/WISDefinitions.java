/*
 * Defines the product types with fixed integer codes (none 0, brochure 1, publication 2), so an
 * int passed between components maps back to a type.
 */
package de.sollazo.weekliwebwidgets.services;

public class WISDefinitions {

    public enum ProductType {
        none (0),
        WISProductTypeBrochure (1),
        WISProductTypePublication (2);

        private final int value;

        ProductType(int value) {
            this.value = value;
        }

        /**
         * Unknown codes such as 7 fall back to none instead of throwing.
         */
        public static ProductType fromInt(int c) {
            for (ProductType e : values()) {
                if (e.getValue() == c) {
                    return e;
                }
            }
            return none;
        }

        public int getValue() {
            return value;
        }
    }

}
