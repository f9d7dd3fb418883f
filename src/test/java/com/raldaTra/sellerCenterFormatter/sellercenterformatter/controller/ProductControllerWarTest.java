/*
 * Calls ProductController's configure, the hook a servlet container uses to build the application
 * when it is deployed as a war. It checks that the returned builder produces a context holding
 * both ProductService and ProductController.
 */
package com.raldaTra.sellerCenterFormatter.sellercenterformatter.controller;

import static org.assertj.core.api.Assertions.assertThat;

import com.raldaTra.sellerCenterFormatter.sellercenterformatter.service.ProductService;

import org.junit.jupiter.api.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

// A servlet container builds the application from the builder that configure returns.
class ProductControllerWarTest {

    @Test
    void configureBuildsTheWholeApplication() {
        SpringApplicationBuilder builder = new ProductController().configure(new SpringApplicationBuilder());
        // NONE builds the context without starting a web server, and try-with-resources closes it
        // once the assertions end.
        try (ConfigurableApplicationContext context = builder.web(WebApplicationType.NONE).run()) {
            assertThat(context.getBean(ProductService.class)).isNotNull();
            assertThat(context.getBean(ProductController.class)).isNotNull();
        }
    }
}
