/*
 * A goal event for a viewed product list, carrying an optional list id and the products shown. The
 * constructors and the add methods append to an owned product list. setListId keeps the earlier id
 * when given null, and getSemanticAttributes emits the id as productListID alongside the products.
 */
package io.jalvato.ecommerce;

import androidx.annotation.NonNull;

import io.jalvato.internal.ObjectUtils;
import io.jalvato.internal.Param;
import io.jalvato.statistics.events.GoalEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ProductListViewEvent extends GoalEvent {

    private String listId;
    private List<Product> products = new ArrayList<>();


    /**
     * products must not be null, since addAll throws; its entries are copied without the isEmpty
     * filter that the add methods apply.
     */
    public ProductListViewEvent(String listId, @NonNull List<Product> products) {
        super("jalvato.ecommerce.productList.viewed");
        this.listId = listId;
        this.products.addAll(products);
    }

    public ProductListViewEvent(String listId, Product product) {
        this(listId, Collections.singletonList(product));
    }

    public ProductListViewEvent() {
        this(null, Collections.emptyList());
    }

    /**
     * Skips products ObjectUtils.isEmpty rejects and returns this for chaining.
     */
    public ProductListViewEvent addProduct(Product product){
        if (!ObjectUtils.isEmpty(product)){
            this.products.add(product);
        }
        return this;
    }

    public ProductListViewEvent addProducts(List<Product> products){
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

    public ProductListViewEvent setListId(String listId) {
        if (listId != null) {
            this.listId = listId;
        }
        return this;
    }

    @Override
    protected Param getSemanticAttributes() {
        return new Param()
                .maybePut("productListID", listId)
                .put("products", products);
    }
}
