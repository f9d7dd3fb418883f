/*
 * JPA entity for one imported Seller Center row in the SellerCenterProduct table, holding seller
 * SKU, shop SKU, quantity and name as text. Unlike the merged entity, its id is whatever the
 * caller passes to the five-argument constructor. JPA uses the no-argument constructor when it
 * loads rows.
 */
package com.raldaTra.sellerCenterFormatter.sellercenterformatter.domain;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "SellerCenterProduct")
public class Product {
    // Assigned by the importers (0, 1, 2 ...), so no generated value.
    @Id
    private Integer productId;
    private String sellerSku;
    private String shopSku;
    private String quantity;
    private String name;

    //Default Constructor
    public Product(){}

    public Product(Integer productId, String sellerSku, String shopSku, String quantity, String name) {
        this.productId = productId;
        this.sellerSku = sellerSku;
        this.shopSku = shopSku;
        this.quantity = quantity;
        this.name = name;
    }

    //Getters
    public Integer getProductId() {
        return productId;
    }

    public String getSellerSku() {
        return sellerSku;
    }

    public String getShopSku() {
        return shopSku;
    }

    public String getQuantity() {
        return quantity;
    }

    public String getName() {
        return name;
    }
}
