/*
 * JPA entity for one row of the merged output, stored in the MergedAndUpdatedProduct table with
 * seller SKU, shop SKU, quantity and name all kept as text. The database fills the id from an
 * identity column on insert, so an instance built with the four-argument constructor has a null id
 * until it is saved. Fields have only getters, so values are fixed at construction.
 */
package com.raldaTra.sellerCenterFormatter.sellercenterformatter.domain;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "MergedAndUpdatedProduct")
public class MergedAndUpdatedProduct {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer mergedAndUpdatedProductId;
    private String sellerSku;
    private String shopSku;
    private String quantity;
    private String name;

    //Default Constructor
    public MergedAndUpdatedProduct(){}

    public MergedAndUpdatedProduct(String sellerSku, String shopSku, String quantity, String name) {
        this.sellerSku = sellerSku;
        this.shopSku = shopSku;
        this.quantity = quantity;
        this.name = name;
    }

    //Getters
    public Integer getMergedAndUpdatedProductId() {
        return mergedAndUpdatedProductId;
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
