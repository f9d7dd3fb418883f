/*
 * Starts the whole application on a random port and posts an empty body to
 * /products/quantityUpdate. The test passes only if the answer is 200, which shows that the
 * context starts and the route is mapped.
 */
package com.raldaTra.sellerCenterFormatter.sellercenterformatter;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;

// The application starts with its embedded Tomcat and the in-memory database.
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class SellerCenterFormatterApplicationTests {

    @Autowired
    TestRestTemplate restTemplate;

    @Test
    void startsAndAnswersOverHttp() {
        // TestRestTemplate resolves the relative path against the random port.
        assertThat(restTemplate.postForEntity("/products/quantityUpdate", null, String.class).getStatusCode())
                .isEqualTo(HttpStatus.OK);
    }
}
