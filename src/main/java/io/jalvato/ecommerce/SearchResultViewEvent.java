/*
 * A goal event for viewed search results, carrying the query text and the products shown. The
 * constructors and the add methods fill an owned product list. setQuery ignores null, and
 * getSemanticAttributes emits the query through maybePut and the products through put.
 */
package io.jalvato.ecommerce;

import androidx.annotation.NonNull;

import io.jalvato.internal.ObjectUtils;
import io.jalvato.internal.Param;
import io.jalvato.statistics.events.GoalEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchResultViewEvent extends GoalEvent {

    private String query;
    private List<Product> products = new ArrayList<>();


    /**
     * products must not be null, since addAll throws; entries are copied without the isEmpty
     * filter used by addProduct.
     */
    public SearchResultViewEvent(String query, @NonNull List<Product> products) {
        super("jalvato.ecommerce.searchResults.viewed");
        this.query = query;
        this.products.addAll(products);
    }

    public SearchResultViewEvent(String query, Product product) {
        this(query, Collections.singletonList(product));
    }

    public SearchResultViewEvent() {
        this(null, Collections.emptyList());
    }

    public SearchResultViewEvent addProduct(Product product){
        if (!ObjectUtils.isEmpty(product)){
            this.products.add(product);
        }
        return this;
    }

    /**
     * Null or empty input returns unchanged; otherwise each entry that ObjectUtils.isEmpty accepts
     * is appended in order.
     */
    public SearchResultViewEvent addProducts(List<Product> products){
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

    /**
     * Ignores null, so the query given at construction or in an earlier call is kept.
     */
    public SearchResultViewEvent setQuery(String query) {
        if (query != null) {
            this.query = query;
        }
        return this;
    }

    @Override
    protected Param getSemanticAttributes() {
        return new Param()
                .maybePut("query", query)
                .put("products", products);
    }
}
