/*
 * A goal event for viewed product details that carries only a product list. The constructors, the
 * add methods and the deprecated setters all append to that list, and getSemanticAttributes
 * exposes it under "products".
 */
package io.jalvato.ecommerce;

import androidx.annotation.NonNull;

import io.jalvato.internal.ObjectUtils;
import io.jalvato.internal.Param;
import io.jalvato.statistics.events.GoalEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProductDetailsViewEvent extends GoalEvent {

    /**
     * Owned list; lists from callers and constructors are copied in, so immutable inputs stay
     * untouched.
     */
    private List<Product> products = new ArrayList<>();


    public ProductDetailsViewEvent(@NonNull List<Product> products) {
        super("jalvato.ecommerce.product.viewed");
        this.products.addAll(products);
    }

    public ProductDetailsViewEvent(Product product) {
        this(Collections.singletonList(product));
    }

    public ProductDetailsViewEvent() {
        this(Collections.emptyList());
    }

    /**
     * Unlike addProduct, this appends without filtering, so a null product is added as is.
     */
    @Deprecated
    public void setProduct(Product product) {
        this.products.add(product);
    }

    @Deprecated
    public void setProducts(List<Product> products) {
        // A null list makes addAll throw NullPointerException, whereas addProducts returns
        // quietly.
        this.products.addAll(products);
    }

    public ProductDetailsViewEvent addProduct(Product product){
        if (!ObjectUtils.isEmpty(product)){
            this.products.add(product);
        }
        return this;
    }

    /**
     * Null or empty input returns unchanged; entries ObjectUtils.isEmpty rejects are skipped one
     * by one.
     */
    public ProductDetailsViewEvent addProducts(List<Product> products){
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

    @Override
    protected Param getSemanticAttributes() {
        return new Param()
                .put("products", products);
    }
}
