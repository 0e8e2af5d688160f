/*
 * Describes a purchasable product: a SKU, a type code, a display name and description, a quantity
 * and a price. toString joins these into one readable line.
 */
package com.brivovio.BrivovioAndroid.models;

import java.text.DecimalFormat;

public class Product {

    public static final String FIREBASE_CONTENT_TYPE = "product";

    public String sku;

    public enum Type {
        /**
         * Type names are the short codes that the constructor's valueOf lookup matches exactly,
         * including case.
         */
        MT("Microtransaction"),
        SS("Subscription");

        private String readableType;
        Type(String readableType) {
            this.readableType = readableType;
        }

        public String getReadableType() {
            return readableType;
        }
    }

    public Type type;

    public Integer quantity;

    // Human readable name and description of the product
    public String name;
    public String description;

    // All values are with respect to CAD
    public Double price;

    public Product(String sku, String type, String name, String description, Integer quantity, Double price) {
        this.sku = sku;
        // valueOf throws IllegalArgumentException for a string that matches no constant and
        // NullPointerException for null.
        this.type = Type.valueOf(type); // Please ensure valid non-null value is passed
        this.name = name;
        this.description = description;
        this.quantity = quantity;
        this.price = price;
    }

    @Override
    public String toString() {
        // The "#.00" pattern always prints two decimals and drops a zero before the point, so 12.5
        // gives "12.50" and 0.5 gives ".50".
        DecimalFormat df = new DecimalFormat("#.00");
        // For example, sku "a1", price 2.0, quantity 5 and name "coin" give "[a1] $2.00 CAD for 5
        // coins: " followed by the description.
        return String.format("[%s] $%s CAD for %d %ss: %s", sku, df.format(price), quantity, name, description);
    }

}
