/*
 * Gives controllers a one-call shutdown: each call asks ShutdownManager to close the Spring
 * context with exit code -1.
 */
package com.raldaTra.sellerCenterFormatter.sellercenterformatter.service;

import com.raldaTra.sellerCenterFormatter.sellercenterformatter.component.ShutdownManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ShutdownService {

    @Autowired
    private ShutdownManager shutdownManager;

    public void shutdown(){
        shutdownManager.initiateShutdown(-1);
    }
}
