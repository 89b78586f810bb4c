/*
 * A goal event for a completed order, carrying the products, an optional transaction id and an
 * in-app flag. Total value and currency go to the GoalEvent base as the value and a "currency"
 * custom attribute. getSemanticAttributes reports transactionID, inAppPurchased and products. All
 * setters ignore null, so earlier values survive a null argument.
 */
package io.jalvato.ecommerce;

import androidx.annotation.NonNull;

import io.jalvato.internal.ObjectUtils;
import io.jalvato.internal.Param;
import io.jalvato.statistics.events.GoalEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PurchaseEvent extends GoalEvent {

    private String transactionId;
    /**
     * Boxed, so it stays null until setInAppPurchased receives a non-null value, which keeps
     * "unset" apart from false.
     */
    private Boolean inAppPurchased;
    private List<Product> products = new ArrayList<>();


    /**
     * products must not be null, or addAll throws; the one-product constructor wraps a null
     * product into the list unchanged.
     */
    public PurchaseEvent(@NonNull List<Product> products) {
        super("jalvato.ecommerce.order.completed");
        this.products.addAll(products);
    }

    public PurchaseEvent(Product product) {
        this(Collections.singletonList(product));
    }

    public PurchaseEvent() {
        this(Collections.emptyList());
    }

    /**
     * Filtered with ObjectUtils.isEmpty, unlike the constructors.
     */
    public PurchaseEvent addProduct(Product product){
        if (!ObjectUtils.isEmpty(product)){
            this.products.add(product);
        }

        return this;
    }

    public PurchaseEvent addProducts(List<Product> products){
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

    public PurchaseEvent setTransactionId(String transactionId) {
        if (transactionId != null) {
            this.transactionId = transactionId;
        }
        return this;
    }

    public PurchaseEvent setInAppPurchased(Boolean inAppPurchased) {
        if (inAppPurchased != null) {
            this.inAppPurchased = inAppPurchased;
        }
        return this;
    }

    /**
     * A null total leaves the base value as it was rather than resetting it.
     */
    public PurchaseEvent setTotalValue(Integer value) {
        if (value != null) {
            super.setValue(value);
        }
        return this;
    }

    public PurchaseEvent setCurrency(String currency) {
        if (currency != null) {
            super.setCustomAttribute("currency", currency);
        }
        return this;
    }

    @Override
    protected Param getSemanticAttributes() {
        // The two optional fields go through maybePut, while products is always put, even when
        // empty.
        return new Param()
                .maybePut("transactionID", transactionId)
                .maybePut("inAppPurchased", inAppPurchased)
                .put("products", products);
    }
}
