/*
 * Spring Data JPA repository for Product rows keyed by Integer id, with single-row lookups by
 * seller SKU and by shop SKU derived from the method names.
 */
package com.raldaTra.sellerCenterFormatter.sellercenterformatter.repository;

import com.raldaTra.sellerCenterFormatter.sellercenterformatter.domain.Product;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.stereotype.Repository;

@Repository
@EnableJpaRepositories
public interface ProductRepository
        extends JpaRepository<Product, Integer> {
    @Override
    List<Product> findAll();

    /**
     * Each lookup returns an empty Optional when no row matches and throws when more than one row
     * matches.
     */
    Optional<Product> findBySellerSku(String sellerSku);
    Optional<Product> findByShopSku(String shopSku);
}
