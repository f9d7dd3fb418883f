/*
 * Spring Data JPA repository for DecathlonProduct rows keyed by Integer id. Each finder's query
 * comes from its method name, so renaming a method changes its query.
 */
package com.raldaTra.sellerCenterFormatter.sellercenterformatter.repository;

import com.raldaTra.sellerCenterFormatter.sellercenterformatter.domain.DecathlonProduct;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.stereotype.Repository;

@Repository
@EnableJpaRepositories
public interface DecathlonProductRepository
        extends JpaRepository<DecathlonProduct, Integer> {
    @Override
    List<DecathlonProduct> findAll();

    @Override
    Optional<DecathlonProduct> findById(Integer id);

    /**
     * Returns an empty Optional for an unknown SKU. If more than one row has this SKU, Spring Data
     * throws instead of choosing one.
     */
    Optional<DecathlonProduct> findBySellerSku(String sellerSku);

    /**
     * Limits the result to the first match, so duplicate SKUs raise no error. With no ordering
     * given, which duplicate comes back is not fixed.
     */
    Optional<DecathlonProduct> findTopBySellerSku(String sellerSku);
    Optional<DecathlonProduct> findBottomBySellerSku(String sellerSku);
}
