/*
 * Closes the running Spring context on request by passing it to SpringApplication.exit with a
 * generator that yields the code the caller supplies.
 */
package com.raldaTra.sellerCenterFormatter.sellercenterformatter.component;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class ShutdownManager {
    @Autowired
    private ApplicationContext appContext;

    public void initiateShutdown(int returnCode){
        SpringApplication.exit(appContext, () -> returnCode);
    }
}
