/*
 * Starts the application: SpringApplication.run builds the Spring context from this class's
 * auto-configuration and component scan.
 */
package com.raldaTra.sellerCenterFormatter.sellercenterformatter;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class SellerCenterFormatterApplication {

	public static void main(String[] args) {
		SpringApplication.run(SellerCenterFormatterApplication.class, args);
	}


}
