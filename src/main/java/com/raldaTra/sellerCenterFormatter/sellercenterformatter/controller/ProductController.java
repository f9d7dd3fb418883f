/*
 * Exposes the formatter's HTTP endpoints and hands each one to ProductService, which does all file
 * and database work. The populate and quantity endpoints run one service step and answer OK. The
 * generate and perform-all endpoints run the service and then close the Spring context through
 * ShutdownService. Upload endpoints return whatever status the service gives. Extending
 * SpringBootServletInitializer lets the same class boot the application inside a servlet
 * container.
 */
package com.raldaTra.sellerCenterFormatter.sellercenterformatter.controller;

import com.raldaTra.sellerCenterFormatter.sellercenterformatter.SellerCenterFormatterApplication;
import com.raldaTra.sellerCenterFormatter.sellercenterformatter.service.ProductService;
import com.raldaTra.sellerCenterFormatter.sellercenterformatter.service.ShutdownService;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * The cross-origin setting allows any origin and any header, so a browser page served from another
 * host can call every endpoint here.
 */
@RestController
@CrossOrigin(origins = "*", allowedHeaders = "*")
public class ProductController extends SpringBootServletInitializer {

    /**
     * Spring injects both collaborators into their fields, so an instance built with new outside
     * the context has them null.
     */
    @Autowired
    ProductService productService;
    @Autowired
    ShutdownService shutdownService;

    /**
     * Runs when the application is deployed to an external servlet container. It points the
     * builder at the application class so the same configuration loads as when started through
     * main.
     */
    @Override
    protected SpringApplicationBuilder configure(SpringApplicationBuilder application) {
        return application.sources(SellerCenterFormatterApplication.class);
    }


    /**
     * This endpoint and the next three answer OK only after the service step returns. An
     * IOException from the service propagates instead, so no OK result is produced.
     */
    @PostMapping("products/sellerCenter/populate")
    public HttpStatus populateSellerCenterProducts() throws IOException {
        productService.sellerCenterProductList();
        return HttpStatus.OK;
    }

    @PostMapping("products/decathlon/populate")
    public HttpStatus populateDecathlonProducts() throws IOException {
        productService.decathlonSheetProductList();
        return HttpStatus.OK;
    }

    @PostMapping("products/decathlon/populate/evolved")
    public HttpStatus populateDecathlonProductsEvolved() throws IOException {
        productService.decathlonSheetProductListEvolved();
        return HttpStatus.OK;
    }

    @PostMapping("products/quantityUpdate")
    public HttpStatus updateProductQuantityData() throws IOException {
        productService.mergeProductQuantityData();
        return HttpStatus.OK;
    }

    /**
     * The service runs first with 998, then the context is closed. If generation throws, shutdown
     * is never reached and the application keeps running.
     */
    @PostMapping("products/generateFiles")
    @ResponseStatus(HttpStatus.OK)
    public void generateCsvFiles() throws IOException {
        productService.generateCsvFiles(998);
        shutdownService.shutdown();
    }

    /**
     * Same order as generateCsvFiles: the whole process must finish before the context is closed,
     * and an exception skips the shutdown.
     */
    @PostMapping("products/performAllSteps")
    public void performAllStepsToGetFiles() throws IOException {
        productService.doAllProcess(998);
        shutdownService.shutdown();
    }

    @PostMapping("products/performAllSteps/evolved")
    public void performAllStepsToGetFilesEvolved() throws IOException {
        productService.doAllProcessEvolved(998);
        shutdownService.shutdown();
    }

    /**
     * The multipart part must be named upload_file. The response has no body, and its status is
     * the HTTP status the service returns for this file name and file.
     */
    @PostMapping("decathlon/upload/{fileName}")
    public  ResponseEntity<Void> uploadDecathlonFile(@PathVariable String fileName, @RequestPart("upload_file") MultipartFile file) throws IOException {
        return ResponseEntity.status(productService.getDecathlonFile(fileName, file)).build();
    }

    @PostMapping("jumia/upload/{fileName}")
    public  ResponseEntity<Void> uploadJumiaFile(@PathVariable String fileName, @RequestPart("upload_file") MultipartFile file) throws IOException {
        return ResponseEntity.status(productService.getJumiaFile(fileName, file)).build();

    }


    // ProductService keeps the paths, writer and file list of the current run in fields, so one
    // retrieve or download runs at a time. The lock is taken here, outside the transactional service,
    // so it also covers the commit.
    @PostMapping("retrieve/jumia/{jumiaFilename}/decathlon/{decathlonFilename}")
    public synchronized HttpStatus retrieveUploadedFiles(HttpServletRequest request, @PathVariable String jumiaFilename,
                                            @PathVariable String decathlonFilename,
                                            @RequestPart("jumia_file") MultipartFile jumiaFile,
                                            @RequestPart("decathlon_file") MultipartFile decathlonFile) throws IOException {

        // Passes the request first, then each uploaded file followed by its path-variable name, in
        // the order the service's parameters expect.
        return productService.retrieveFiles(request, jumiaFile, jumiaFilename, decathlonFile, decathlonFilename);
    }

    /**
     * The body is the byte array the service builds. produces limits the mapping to clients that
     * accept application/zip and sets that content type. The response object goes to the service
     * as well.
     */
    @GetMapping(value = "download-files", produces = "application/zip")
    public synchronized byte[] downloadProcessedFiles(HttpServletResponse response) throws IOException {
        return productService.zipFiles(response);
    }

}
