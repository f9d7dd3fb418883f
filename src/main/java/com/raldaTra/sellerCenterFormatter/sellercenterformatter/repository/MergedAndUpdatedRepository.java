/*
 * Spring Data JPA repository for MergedAndUpdatedProduct rows keyed by Integer id. It redeclares
 * findAll and findById from JpaRepository and adds a seller-SKU lookup derived from the method
 * name.
 */
package com.raldaTra.sellerCenterFormatter.sellercenterformatter.repository;

import com.raldaTra.sellerCenterFormatter.sellercenterformatter.domain.MergedAndUpdatedProduct;
import com.raldaTra.sellerCenterFormatter.sellercenterformatter.domain.Product;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.stereotype.Repository;

@Repository
@EnableJpaRepositories
public interface MergedAndUpdatedRepository
        extends JpaRepository<MergedAndUpdatedProduct, Integer> {
    /**
     * Loads every row into one list in a single call.
     */
    @Override
    List<MergedAndUpdatedProduct> findAll();

    @Override
    Optional<MergedAndUpdatedProduct> findById(Integer id);

    Optional<Product> findBySellerSku(String sellerSku);
}
