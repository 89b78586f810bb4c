/*
 * A goal event recording products added to a cart, built fluently. The constructors and
 * addProduct/addProducts fill the product list, and setters fill the cart id, total value and
 * currency. getSemanticAttributes turns the cart id and products into the event's attributes.
 * Every setter ignores null, so a value once set cannot be cleared.
 */
package io.jalvato.ecommerce;

import androidx.annotation.NonNull;

import io.jalvato.internal.ObjectUtils;
import io.jalvato.internal.Param;
import io.jalvato.statistics.events.GoalEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AddedToCartEvent extends GoalEvent {

    private String cartId;
    /**
     * Owned list; caller lists, including the immutable singleton and empty lists from the other
     * constructors, are copied in, not kept.
     */
    private List<Product> products = new ArrayList<>();


    /**
     * products must not be null, or addAll throws. Null entries are copied as is, unlike
     * addProduct, which skips anything ObjectUtils.isEmpty rejects.
     */
    public AddedToCartEvent(String cartId, @NonNull List<Product> products) {
        super("jalvato.ecommerce.product.addedToCart");
        this.cartId = cartId;
        this.products.addAll(products);
    }

    public AddedToCartEvent(String cartId, Product product) {
        this(cartId, Collections.singletonList(product));
    }

    public AddedToCartEvent() {
        this(null, Collections.emptyList());
    }

    public AddedToCartEvent addProduct(Product product){
        if (!ObjectUtils.isEmpty(product)){
            this.products.add(product);
        }
        return this;
    }

    public AddedToCartEvent addProducts(List<Product> products){
        if (products == null || products.isEmpty()){
            return this;
        }

        for (Product p : products) {
            if (!ObjectUtils.isEmpty(p)) {
                this.products.add(p);
            }
        }

        return this;
    }

    public AddedToCartEvent setCartId(String cartId) {
        if (cartId != null) {
            this.cartId = cartId;
        }
        return this;
    }

    /**
     * The total becomes GoalEvent's value, while the currency below is stored as a custom
     * attribute rather than a semantic one.
     */
    public AddedToCartEvent setTotalValue(Integer value) {
        if (value != null) {
            super.setValue(value);
        }
        return this;
    }

    public AddedToCartEvent setCurrency(String currency) {
        if (currency != null) {
            super.setCustomAttribute("currency", currency);
        }
        return this;
    }

    @Override
    protected Param getSemanticAttributes() {
        // cartID goes through maybePut, while products always goes through put, even when the list
        // is empty.
        return new Param()
                .maybePut("cartID", cartId)
                .put("products", products);
    }
}
