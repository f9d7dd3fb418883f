/*
 * JPA entity that maps a seller SKU and its quantity to a row of the JumiaDecathlonProduct table,
 * keyed by an Integer id.
 */
package com.raldaTra.sellerCenterFormatter.sellercenterformatter.domain;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "JumiaDecathlonProduct")
public class DecathlonProduct {
    /**
     * No generation strategy is declared, so the application must assign the id before saving. The
     * two-argument constructor leaves it null.
     */
    @Id
    private Integer decathlonProductId;
    private String sellerSku;
    /**
     * Quantity is held as a String, so setting it applies no numeric check.
     */
    private String quantity;

    //Default Constructor
    public DecathlonProduct(){}

    public DecathlonProduct(Integer decathlonProductId, String sellerSku, String quantity) {
        this.decathlonProductId = decathlonProductId;
        this.sellerSku = sellerSku;
        this.quantity = quantity;
    }

    public DecathlonProduct(String sellerSku, String quantity) {
        this.sellerSku = sellerSku;
        this.quantity = quantity;
    }

    //Getter, Setter and toString
    public Integer getDecathlonProductId() {
        return decathlonProductId;
    }

    public void setDecathlonProductId(Integer decathlonProductId) {
        this.decathlonProductId = decathlonProductId;
    }

    public String getSellerSku() {
        return sellerSku;
    }

    public void setSellerSku(String sellerSku) {
        this.sellerSku = sellerSku;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    @Override
    public String toString() {
        return "DecathlonProduct{" +
                "id=" + decathlonProductId +
                ", sellerSku='" + sellerSku + '\'' +
                ", quantity='" + quantity + '\'' +
                '}';
    }
}
