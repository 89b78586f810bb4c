/*
 * A chainable product builder for purchase events. Each setter ignores null and returns this.
 * toJson writes only the fields that were set, under the server's key names.
 */
package io.jalvato.ecommerce;

import io.jalvato.internal.JsonConvertible;
import io.jalvato.internal.Param;

import org.json.JSONObject;

/**
 * A product in an e-commerce event. Setters ignore null; unset fields are left out of the JSON.
 */
public class Product implements JsonConvertible {
    private String id;
    private String name;
    /**
     * A Number, so both whole and decimal prices are accepted.
     */
    private Number price;
    private String currency;
    private Integer quantity;
    private Integer position;

    public Product setId(String id) {
        // Passing null keeps the earlier value rather than clearing it.
        if (id != null) this.id = id;
        return this;
    }

    public Product setName(String name) {
        if (name != null) this.name = name;
        return this;
    }

    public Product setPrice(Number price) {
        if (price != null) this.price = price;
        return this;
    }

    public Product setCurrency(String currency) {
        if (currency != null) this.currency = currency;
        return this;
    }

    public Product setQuantity(Integer quantity) {
        if (quantity != null) this.quantity = quantity;
        return this;
    }

    public Product setPosition(Integer position) {
        if (position != null) this.position = position;
        return this;
    }

    @Override
    public JSONObject toJson() {
        // Example: the coat in ExampleActivity gives productID "p-1", name "Coat", price 120,
        // currency "EUR" and quantity 1, with no position key.
        return new Param()
                .maybePut("productID", id)
                .maybePut("name", name)
                .maybePut("price", price)
                .maybePut("currency", currency)
                .maybePut("quantity", quantity)
                .maybePut("position", position)
                .toJson();
    }
}
