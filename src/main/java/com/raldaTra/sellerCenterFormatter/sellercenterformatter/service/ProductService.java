/*
 * Loads two semicolon-separated product sheets into database tables, joins them by seller SKU, and
 * writes the joined rows back out as numbered CSV files of a fixed size. One sheet supplies seller
 * SKU, shop SKU and name; the other supplies stock quantities, and the merge takes the quantity
 * from the second and the rest from the first. Each pipeline runs in a fixed order: fill both
 * source tables, merge, then write files, because each step reads the table the one before it
 * filled. The upload path stores the two files under the web root, runs that pipeline, and records
 * the output file names in a field that zipFiles later reads to build the download. Paths, the
 * open writer and the output names live in fields of the service instance, so a later call sees
 * what an earlier one left.
 */
package com.raldaTra.sellerCenterFormatter.sellercenterformatter.service;

import com.raldaTra.sellerCenterFormatter.sellercenterformatter.domain.DecathlonProduct;
import com.raldaTra.sellerCenterFormatter.sellercenterformatter.domain.MergedAndUpdatedProduct;
import com.raldaTra.sellerCenterFormatter.sellercenterformatter.domain.Product;
import com.raldaTra.sellerCenterFormatter.sellercenterformatter.repository.DecathlonProductRepository;
import com.raldaTra.sellerCenterFormatter.sellercenterformatter.repository.MergedAndUpdatedRepository;
import com.raldaTra.sellerCenterFormatter.sellercenterformatter.repository.ProductRepository;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.transaction.Transactional;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.apache.tomcat.util.http.fileupload.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.util.FileCopyUtils;
import org.springframework.util.FileSystemUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * As a Spring service with no scope given, one instance serves every caller, so the path, writer
 * and file-name fields below are shared across calls.
 */
@Service
@Transactional
public class ProductService {

    @Autowired
    private ProductRepository productRepository;

    @Autowired
    private DecathlonProductRepository decathlonProductRepository;

    @Autowired
    private MergedAndUpdatedRepository mergedAndUpdatedRepository;

    @Autowired
    ShutdownService shutdownService;

    /**
     * Path of the listing sheet read by doAllProcess, taken from application properties.
     */
    @Value("${seller.center.path}")
    private String sellerCenterFilePath;

    /**
     * Path of the stock sheet read by doAllProcess, taken from application properties.
     */
    @Value("${decathlon.sheet.path}")
    private String decathlonSheetFilePath;

    /**
     * Set by retrieveFiles to the stored upload path before doAllProcessEvolved reads it.
     */
    private String contextJumiaFilePath;

    private String contextDecathlonFilePath;

    /**
     * Output directory for the upload pipeline; file names are appended to it directly, so it
     * needs a trailing separator, which retrieveFiles supplies.
     */
    private String mergedFilesPath;

    @Value("${stock.uploaded.files.path}")
    private String uploadPath;

    /**
     * Output directory for generateCsvFiles; file names are appended directly, so the value needs
     * a trailing separator.
     */
    @Value("${stock.processed.files.path}")
    private String processedPath;

    /**
     * Full paths of the files written by the last generateCsvFilesEvolved run, read by zipFiles;
     * starts empty.
     */
    private ArrayList<String> processedFilenames = new ArrayList<>();

    /**
     * The output file open during a generate run; kept as a field so the loop can close one file
     * and open the next, and set back to null at the end.
     */
    public Writer writer;

    public Logger log = LoggerFactory.getLogger(ProductService.class);

    public Writer getWriter() {
        return writer;
    }

    public void setWriter(Writer writer) {
        this.writer = writer;
    }

    public String getSellerCenterFilePath() {
        return sellerCenterFilePath;
    }

    public void setSellerCenterFilePath(String sellerCenterFilePath) {
        this.sellerCenterFilePath = sellerCenterFilePath;
    }

    public String getDecathlonSheetFilePath() {
        return decathlonSheetFilePath;
    }

    public void setDecathlonSheetFilePath(String decathlonSheetFilePath) {
        this.decathlonSheetFilePath = decathlonSheetFilePath;
    }

    public String getContextJumiaFilePath() {
        return contextJumiaFilePath;
    }

    public void setContextJumiaFilePath(String contextJumiaFilePath) {
        this.contextJumiaFilePath = contextJumiaFilePath;
    }

    public String getContextDecathlonFilePath() {
        return contextDecathlonFilePath;
    }

    public void setContextDecathlonFilePath(String contextDecathlonFilePath) {
        this.contextDecathlonFilePath = contextDecathlonFilePath;
    }

    public String getMergedFilesPath() {
        return mergedFilesPath;
    }

    public void setMergedFilesPath(String mergedFilesPath) {
        this.mergedFilesPath = mergedFilesPath;
    }

    public ArrayList<String> getProcessedFilenames() {
        return processedFilenames;
    }

    public void setProcessedFilenames(ArrayList<String> processedFilenames) {
        this.processedFilenames = processedFilenames;
    }

    public String getUploadPath() {
        return uploadPath;
    }

    public void setUploadPath(String uploadPath) {
        this.uploadPath = uploadPath;
    }

    public String getProcessedPath() {
        return processedPath;
    }

    public void setProcessedPath(String processedPath) {
        this.processedPath = processedPath;
    }

    /**
     * Reads the listing sheet from the configured path and replaces the product table with its
     * rows. The format takes the first line as the header and skips it. With quotes off and the
     * default comma delimiter, column 0 holds each line up to its first comma, and that text is
     * then split by hand on semicolons. Only rows whose seller and shop SKUs are both at least two
     * characters long are kept.
     */
    public void sellerCenterProductList() throws IOException {
        Reader in = new FileReader(getSellerCenterFilePath());
        String[] HEADERS = {"SellerSku", "ShopSku", "Quantity", "Name"};
        @SuppressWarnings("deprecation")

        Iterable<CSVRecord> records = CSVFormat.DEFAULT.withQuote(null).withHeader(HEADERS).withFirstRecordAsHeader().parse(in);

        List<CSVRecord> recordList = new ArrayList<CSVRecord>();
        for (CSVRecord record : records) {
            recordList.add(record);
        }

        System.out.println("CREATING SELLER CENTER PRODUCT LIST");
        List<String> sheetHeadersList = new ArrayList<String>();
        sheetHeadersList.add("SellerSku");
        sheetHeadersList.add("ShopSku");
        sheetHeadersList.add("Quantity");
        sheetHeadersList.add("Name");

        Integer listSize = recordList.size();

        List<Product> productList = new ArrayList<Product>();
        // Counts kept rows: it is passed as the id of each new Product and decides which row
        // triggers the table reset. If no row is kept, the table keeps its earlier contents.
        Integer productDatabaseId = 0;
        System.out.println("\n ---------- CREATING PRODUCTS LIST WITH NON EMPTY SELLER SKU AND SHOP SKU ----------\n");
        for (int i = 0; i < listSize; i++) {
            // Rows need no comma in their first four fields: column 0 ends at the first comma, and
            // with fewer than four semicolon pieces the index access below throws and the run
            // stops.
            String recordRow = recordList.get(i).get(0);
            // Each row needs four fields. The limit -1 keeps trailing empty fields, so a row ending
            // in an empty Name still yields four elements.
            String[] recordRowElements = recordRow.split(";", -1);
            String sellerSku = recordRowElements[0];
            String shopSku = recordRowElements[1];
            String quantity = recordRowElements[2];
            String name = recordRowElements[3];

            if (name.contains("\"")) {
                name = name.replace("\"", "");
            }
            if (sellerSku.contains("\"")) {
                sellerSku = sellerSku.replace("\"", "");
            }
            if (shopSku.contains("\"")) {
                shopSku = shopSku.replace("\"", "");
            }
            if (quantity.contains("\"")) {
                quantity = quantity.replace("\"", "");
            }

            // Every '-' is removed, not only a leading one, so "-5" is stored as "5".
            if (quantity.contains("-")) {
                quantity = quantity.replace("-", "");
            }

            // Example: seller SKU "A" with shop SKU "XY123" is dropped, since both SKUs must be
            // longer than one character.
            if (!shopSku.isEmpty() && shopSku.length() > 1 && !sellerSku.isEmpty() && sellerSku.length() > 1) {
                Product product = new Product(productDatabaseId, sellerSku, shopSku, quantity, name);
                productList.add(product);
                // The old table is cleared while handling the first row that is kept, so skipped
                // leading rows do not prevent the reset.
                if (productDatabaseId == 0 && productRepository.findAll().isEmpty()) {//If it is the first row and Database is empty, populate it
                    log.info("\n----- Seller Center product List EMPTY, \t POPULATING Seller Center Product List -----");
                    productRepository.saveAndFlush(product);
                    log.info("\nSeller Center successfully populated with Product: " + product.getSellerSku() + ": " + product.getName() + " with ID: " + product.getProductId());
                    productDatabaseId++;
                } else if (productDatabaseId == 0 && !productRepository.findAll().isEmpty()) {//If it is the first row and database is not empty, empty it and populate it with new data
                    log.info("\n----- Seller Center product List NOT EMPTY, \t REMOVING Seller Center Product List -----");
                    productRepository.deleteAll();
                    log.info("\nSeller Center product List is now EMPTY, \t POPULATING Seller Center Product List");
                    productRepository.saveAndFlush(product);
                    log.info("\nSeller Center successfully populated with Product: " + product.getSellerSku() + ": " + product.getName() + " with ID: " + product.getProductId());
                    productDatabaseId++;
                } else {
                    // Later rows are appended; saveAndFlush writes each one immediately.
                    productRepository.saveAndFlush(product);
                    log.info("\n----- Seller Center successfully populated with Product: " + product.getSellerSku() + ": " + product.getName() + " with ID: " + product.getProductId());
                    productDatabaseId++;
                }
            }
        }

        // Prints the header names, then the kept-row count, to standard output.
        for (int j = 0; j < sheetHeadersList.size(); j++) {
            System.out.print(sheetHeadersList.get(j) + "\t");
        }
        System.out.println(productList.size() + " PRODUCTS WITH NON EMPTY SELLER SKU AND SHOP");
    }

    /**
     * Same steps and rules as sellerCenterProductList, but reads the upload path set by
     * retrieveFiles instead of the configured one.
     */
    public void sellerCenterProductListEvolved() throws IOException {
        Reader in = new FileReader(getContextJumiaFilePath());
        String[] HEADERS = {"SellerSku", "ShopSku", "Quantity", "Name"};
        @SuppressWarnings("deprecation")

        Iterable<CSVRecord> records = CSVFormat.DEFAULT.withQuote(null).withHeader(HEADERS).withFirstRecordAsHeader().parse(in);

        List<CSVRecord> recordList = new ArrayList<CSVRecord>();
        for (CSVRecord record : records) {
            recordList.add(record);
        }

        System.out.println("CREATING SELLER CENTER PRODUCT LIST");
        List<String> sheetHeadersList = new ArrayList<String>();
        sheetHeadersList.add("SellerSku");
        sheetHeadersList.add("ShopSku");
        sheetHeadersList.add("Quantity");
        sheetHeadersList.add("Name");

        Integer listSize = recordList.size();

        List<Product> productList = new ArrayList<Product>();
        Integer productDatabaseId = 0;

        System.out.println("\n ---------- CREATING PRODUCTS LIST WITH NON EMPTY SELLER SKU AND SHOP SKU ----------\n");
        for (int i = 0; i < listSize; i++) {
            String recordRow = recordList.get(i).get(0);
            String[] recordRowElements = recordRow.split(";", -1);
            String sellerSku = recordRowElements[0];
            String shopSku = recordRowElements[1];
            String quantity = recordRowElements[2];
            String name = recordRowElements[3];

            if (name.contains("\"")) {
                name = name.replace("\"", "");
            }
            if (sellerSku.contains("\"")) {
                sellerSku = sellerSku.replace("\"", "");
            }
            if (shopSku.contains("\"")) {
                shopSku = shopSku.replace("\"", "");
            }
            if (quantity.contains("\"")) {
                quantity = quantity.replace("\"", "");
            }

            if (quantity.contains("-")) {
                quantity = quantity.replace("-", "");
            }

            if (!shopSku.isEmpty() && shopSku.length() > 1 && !sellerSku.isEmpty() && sellerSku.length() > 1) {
                Product product = new Product(productDatabaseId, sellerSku, shopSku, quantity, name);
                productList.add(product);
                if (productDatabaseId == 0 && productRepository.findAll().isEmpty()) {//If it is the first row and Database is empty, populate it
                    log.info("\n----- Seller Center product List EMPTY, \t POPULATING Seller Center Product List -----");
                    productRepository.saveAndFlush(product);
                    log.info("\nSeller Center successfully populated with Product: " + product.getSellerSku() + ": " + product.getName() + " with ID: " + product.getProductId());
                    productDatabaseId++;
                } else if (productDatabaseId == 0 && !productRepository.findAll().isEmpty()) {//If it is the first row and database is not empty, empty it and populate it with new data
                    log.info("\n----- Seller Center product List NOT EMPTY, \t REMOVING Seller Center Product List -----");
                    productRepository.deleteAll();
                    log.info("\nSeller Center product List is now EMPTY, \t POPULATING Seller Center Product List");
                    productRepository.saveAndFlush(product);
                    log.info("\nSeller Center successfully populated with Product: " + product.getSellerSku() + ": " + product.getName() + " with ID: " + product.getProductId());
                    productDatabaseId++;
                } else {
                    productRepository.saveAndFlush(product);
                    log.info("\n----- Seller Center successfully populated with Product: " + product.getSellerSku() + ": " + product.getName() + " with ID: " + product.getProductId());
                    productDatabaseId++;
                }
            }
        }

        for (int j = 0; j < sheetHeadersList.size(); j++) {
            System.out.print(sheetHeadersList.get(j) + "\t");
        }
        System.out.println(productList.size() + " PRODUCTS WITH NON EMPTY SELLER SKU AND SHOP");
    }

    /**
     * Reads the stock sheet from the configured path into the stock table. The first line is
     * skipped as the header, and each remaining line gives seller SKU and quantity as its first
     * two semicolon fields. Unlike the listing import, every row is kept.
     */
    public void decathlonSheetProductList() throws IOException {
        Reader in = new FileReader(getDecathlonSheetFilePath());
        String[] HEADERS = {"SellerSku", "Quantity"};

        Iterable<CSVRecord> records = CSVFormat.DEFAULT.withQuote(null).withHeader(HEADERS).withFirstRecordAsHeader().parse(in);

        List<CSVRecord> recordList = new ArrayList<CSVRecord>();
        for (CSVRecord record : records) {
            recordList.add(record);
        }

        System.out.println("WE ARE STARTING SERIOUS SHIT HERE");
        List<String> sheetHeadersList = new ArrayList<String>();
        sheetHeadersList.add("SellerSku");
        sheetHeadersList.add("Quantity");

        Integer listSize = recordList.size();

        List<DecathlonProduct> decathlonProductList = new ArrayList<DecathlonProduct>();
        // Passed as each row's id and incremented on every row.
        Integer decathlonProductDatabaseId = 0;

        System.out.println("\n ---------- CREATING DECATHLON SHEET PRODUCTS LIST ----------\n");
        for (int i = 0; i < listSize; i++) {
            String recordRow = recordList.get(i).get(0);
            String[] recordRowElements = recordRow.split(";", -1);
            String sellerSku = recordRowElements[0];
            String quantity = recordRowElements[1];

            if (sellerSku.contains("\"")) {
                sellerSku = sellerSku.replace("\"", "");
            }
            if (quantity.contains("\"")) {
                quantity = quantity.replace("\"", "");
            }
            // Negative or very low stock is reported as zero
            if (quantity.contains("-") || quantity.equals("1") || quantity.equals("2")) {
                // Only exact values match: "-3", "1" and "2" become "0", while "12" and "3" stay
                // as they are.
                quantity = "0";
            }

            DecathlonProduct decathlonProduct = new DecathlonProduct(decathlonProductDatabaseId, sellerSku, quantity);
            decathlonProductList.add(decathlonProduct);
            // Keyed on i rather than a counter, since no row is skipped here; a file with no data
            // rows leaves the stock table untouched.
            if (i == 0 && decathlonProductRepository.findAll().isEmpty()) {//If it is the first row and Database is empty, populate it
                log.info("\n----- Decathlon Sheet product List EMPTY, \t POPULATING Seller Center Product List -----");
                decathlonProductRepository.saveAndFlush(decathlonProduct);
                log.info("\nDecathlon Sheet successfully populated with Product: " + decathlonProduct.getSellerSku() + " with ID: " + decathlonProduct.getDecathlonProductId());
                decathlonProductDatabaseId++;
            } else if (i == 0 && !decathlonProductRepository.findAll().isEmpty()) {//If it is the first row and database is not empty, empty it and populate it with new data

                log.info("\n----- Decathlon Sheet product List NOT EMPTY, \t REMOVING Seller Center Product List -----");
                decathlonProductRepository.deleteAll();
                log.info("\nDecathlon Sheet product List is now EMPTY, \t POPULATING Seller Center Product List");
                decathlonProductRepository.saveAndFlush(decathlonProduct);
                log.info("\nDecathlon Sheet successfully populated with Product: " + decathlonProduct.getSellerSku() + " with ID: " + decathlonProduct.getDecathlonProductId());
                decathlonProductDatabaseId++;
            } else {
                decathlonProductRepository.saveAndFlush(decathlonProduct);
                log.info("\n----- Decathlon Sheet successfully populated with Product: " + decathlonProduct.getSellerSku() + " with ID: " + decathlonProduct.getDecathlonProductId() + " -----");
                decathlonProductDatabaseId++;
            }
        }
        for (int j = 0; j < sheetHeadersList.size(); j++) {
            System.out.print(sheetHeadersList.get(j) + "\t");
        }

        System.out.println(decathlonProductList.size() + " PRODUCTS");

    }


    /**
     * Reads the uploaded stock sheet with no header handling, so the loop skips row 0 itself. The
     * SKU and quantity come from the second and third semicolon fields, and the first field is
     * ignored. The quote stripping, zeroing and reset rules otherwise match
     * decathlonSheetProductList.
     */
    public void decathlonSheetProductListEvolved() throws IOException {
        Reader in = new FileReader(getContextDecathlonFilePath());
        Iterable<CSVRecord> columnIndexBasedRecords = CSVFormat.DEFAULT
                .parse(in);

        List<CSVRecord> columnIndexBasedRecordList = new ArrayList<CSVRecord>();

        for (CSVRecord record : columnIndexBasedRecords) {
            columnIndexBasedRecordList.add(record);
        }


        System.out.println("WE ARE STARTING SERIOUS SHIT HERE");
        List<String> sheetHeadersList = new ArrayList<String>();
        sheetHeadersList.add("SellerSku");
        sheetHeadersList.add("Quantity");

        Integer listSize = columnIndexBasedRecordList.size();

        List<DecathlonProduct> decathlonProductList = new ArrayList<DecathlonProduct>();
        Integer decathlonProductDatabaseId = 0;


        System.out.println("\n ---------- CREATING DECATHLON SHEET PRODUCTS LIST ----------\n");
        // The first line is the header row
        for (int i = 1; i < listSize; i++) {

            // Same comma rule as the other imports: column 0 ends at the first comma, so each line
            // needs at least three semicolon fields before any comma.
            String recordRow = columnIndexBasedRecordList.get(i).get(0);
            String[] recordRowElements = recordRow.split(";", -1);
            log.info("\n Checking record row value for line " + i + "\t" + columnIndexBasedRecordList.get(i).get(0) + "\t");
            String sellerSku = recordRowElements[1];
            String quantity = recordRowElements[2];

            log.info("\n Column Values \t SellerSku: " + sellerSku + "\t Quantity: " + quantity);

            if (sellerSku.contains("\"")) {
                sellerSku = sellerSku.replace("\"", "");
            }
            if (quantity.contains("\"")) {
                quantity = quantity.replace("\"", "");
            }
            // Negative or very low stock is reported as zero
            if (quantity.contains("-") || quantity.equals("1") || quantity.equals("2")) {
                quantity = "0";
            }

            DecathlonProduct decathlonProduct = new DecathlonProduct(decathlonProductDatabaseId, sellerSku, quantity);
            decathlonProductList.add(decathlonProduct);
            // Row 1 is the first data row here, so it triggers the reset; a file with only its
            // header line never reaches this and leaves the table as it was.
            if (i == 1 && decathlonProductRepository.findAll().isEmpty()) {//If it is the first row and Database is empty, populate it
                log.info("\n----- Decathlon Sheet product List EMPTY, \t POPULATING Seller Center Product List -----");
                decathlonProductRepository.saveAndFlush(decathlonProduct);
                log.info("\nDecathlon Sheet successfully populated with Product: " + decathlonProduct.getSellerSku() + " with ID: " + decathlonProduct.getDecathlonProductId());
                decathlonProductDatabaseId++;
            } else if (i == 1 && !decathlonProductRepository.findAll().isEmpty()) {//If it is the first row and database is not empty, empty it and populate it with new data

                log.info("\n----- Decathlon Sheet product List NOT EMPTY, \t REMOVING Seller Center Product List -----");
                decathlonProductRepository.deleteAll();
                log.info("\nDecathlon Sheet product List is now EMPTY, \t POPULATING Seller Center Product List");
                decathlonProductRepository.saveAndFlush(decathlonProduct);
                log.info("\nDecathlon Sheet successfully populated with Product: " + decathlonProduct.getSellerSku() + " with ID: " + decathlonProduct.getDecathlonProductId());
                decathlonProductDatabaseId++;
            } else {
                decathlonProductRepository.saveAndFlush(decathlonProduct);
                log.info("\n----- Decathlon Sheet successfully populated with Product: " + decathlonProduct.getSellerSku() + " with ID: " + decathlonProduct.getDecathlonProductId() + " -----");
                decathlonProductDatabaseId++;
            }
        }
        for (int j = 0; j < sheetHeadersList.size(); j++) {
            System.out.print(sheetHeadersList.get(j) + "\t");
        }

        System.out.println(decathlonProductList.size() + " PRODUCTS");
    }


    /**
     * Both source tables must be filled first. The merged table is emptied first, so each merge
     * holds one row per matching Seller Center row.
     */
    public void mergeProductQuantityData() throws IOException {
        System.out.println("\n---------- SETTING UPDATED QUANTITIES TO SELLER CENTER PRODUCTS ----------");
        mergedAndUpdatedRepository.deleteAll();
        // Loops over every stored listing row and looks up its stock row by seller SKU.
        List<Product> productList = productRepository.findAll();
        for (int i = 0; i < productList.size(); i++) {
            Product product = productList.get(i);
            log.info("\n----- Trying to Merge product: " + product.getName() + " of ID: " + product.getProductId() + " of SellerSku: " + product.getSellerSku() + " and quantity: " + product.getQuantity() + " with newest data -----");
            try {
                // Any exception in this block is caught below: the product is logged and left out
                // of the merged table, so there can be fewer merged rows than listing rows.
                DecathlonProduct decathlonProduct = decathlonProductRepository.findTopBySellerSku(product.getSellerSku()).get();
                // Quantity comes from the stock row; both SKUs and the name come from the listing
                // row.
                MergedAndUpdatedProduct mergedAndUpdatedProduct = new MergedAndUpdatedProduct(product.getSellerSku(), product.getShopSku(), decathlonProduct.getQuantity(), product.getName());
                mergedAndUpdatedRepository.saveAndFlush(mergedAndUpdatedProduct);
                log.info("\n----- Merged Product: " + mergedAndUpdatedProduct.getName() + " of ID: " + mergedAndUpdatedProduct.getMergedAndUpdatedProductId() + " of SellerSku: " + mergedAndUpdatedProduct.getSellerSku() + " and quantity set to: " + mergedAndUpdatedProduct.getQuantity() + " successfully created !");
            } catch (Exception e) {
                log.info("\n" + e.toString());
                log.info("\n----- FAILED to find decathlon product: " + product.getName() + " of ID: " + product.getProductId() + " of SellerSku: " + product.getSellerSku() + " and quantity: " + product.getQuantity() + " to provide it with the newest data  ! -----");
            }
        }
    }

    /**
     * Writes the merged rows to processedPath as DKT1.csv, DKT2.csv and so on, each with a header
     * line and at most linesToUpdate data rows, then calls shutdownService.shutdown().
     * linesToUpdate must be above zero, since floorDiv by zero throws, and at least one merged row
     * must exist, since the final close uses the writer the loop opened.
     */
    public void generateCsvFiles(Integer linesToUpdate) throws IOException {
        List<MergedAndUpdatedProduct> mergedAndUpdatedProductList = mergedAndUpdatedRepository.findAll();
        String repositoryPath = getProcessedPath();
        Integer previousFileIndex = 0;
        for (int i = 0; i < mergedAndUpdatedProductList.size(); i++) {
            MergedAndUpdatedProduct updatedProduct = mergedAndUpdatedProductList.get(i);
            List<String> lineData = new ArrayList<String>();
            lineData.add(updatedProduct.getSellerSku());
            lineData.add(updatedProduct.getShopSku());
            lineData.add(updatedProduct.getQuantity());
            lineData.add(updatedProduct.getName());
            // With linesToUpdate 998, rows 0 to 997 go to file 1 and row 998 starts file 2. The
            // index rises by at most one per row, so previousFileIndex stays in step with it.
            Integer fileIndex = Math.floorDiv(i, linesToUpdate) + 1;
            if (fileIndex > previousFileIndex) {
                // Closes the previous file before opening the next one; on the first file the
                // field is normally null.
                if (this.writer != null) {
                    this.writer.close();
                }
                // FileWriter truncates an existing file of the same name, so a rerun overwrites
                // earlier output.
                this.writer = new FileWriter(repositoryPath + "DKT" + (fileIndex) + ".csv");
                this.writer.append("SellerSku");
                this.writer.append(";");
                this.writer.append("ShopSku");
                this.writer.append(";");
                this.writer.append("Quantity");
                this.writer.append(";");
                this.writer.append("Name");
                this.writer.append("\n");
                previousFileIndex++;
            }
            // Joins the four fields with ';' and no quoting; quotes were already stripped on
            // import.
            for (int j = 0; j < lineData.size(); j++) {
                this.writer.append(lineData.get(j));
                if (j != lineData.size() - 1) {
                    this.writer.append(";");
                }
            }
            this.writer.append("\n");
            // Flushing after each row keeps the file on disk current even if a later row fails.
            this.writer.flush();
        }
        this.writer.close();
        // Cleared so the next run does not start with a closed writer in the field.
        this.writer = null;
        // Runs only after every output file has been closed.
        shutdownService.shutdown();

    }

    /**
     * Same splitting as generateCsvFiles, but into the given directory, which needs a trailing
     * separator. It records each file's full path and publishes the list through
     * setProcessedFilenames for zipFiles, then empties the merged table instead of shutting down.
     */
    public void generateCsvFilesEvolved(Integer linesToUpdate, String mergedFilesPath) throws IOException {
        List<MergedAndUpdatedProduct> mergedAndUpdatedProductList = mergedAndUpdatedRepository.findAll();
        ArrayList<String> filenameList = new ArrayList<String>();
        Integer previousFileIndex = 0;
        for (int i = 0; i < mergedAndUpdatedProductList.size(); i++) {
            MergedAndUpdatedProduct updatedProduct = mergedAndUpdatedProductList.get(i);
            List<String> lineData = new ArrayList<String>();
            lineData.add(updatedProduct.getSellerSku());
            lineData.add(updatedProduct.getShopSku());
            lineData.add(updatedProduct.getQuantity());
            lineData.add(updatedProduct.getName());
            Integer fileIndex = Math.floorDiv(i, linesToUpdate) + 1;

            if (fileIndex > previousFileIndex) {
                if (this.writer != null) {
                    this.writer.close();
                }
                // The same string is used for the list and for the writer, so zipFiles opens
                // exactly the files written here.
                filenameList.add(mergedFilesPath + "DKT" + (fileIndex) + ".csv");
                this.writer = new FileWriter(mergedFilesPath + "DKT" + (fileIndex) + ".csv");
                this.writer.append("SellerSku");
                this.writer.append(";");
                this.writer.append("ShopSku");
                this.writer.append(";");
                this.writer.append("Quantity");
                this.writer.append(";");
                this.writer.append("Name");
                this.writer.append("\n");
                previousFileIndex++;
            }
            for (int j = 0; j < lineData.size(); j++) {
                this.writer.append(lineData.get(j));
                if (j != lineData.size() - 1) {
                    this.writer.append(";");
                }
            }
            this.writer.append("\n");
            this.writer.flush();
        }
        this.writer.close();
        this.writer = null;
        // Replaces the whole list, so only this run's files are offered for download.
        setProcessedFilenames(filenameList);
        log.info("\n Processed Files names List:\t" + getProcessedFilenames().toString());
        log.info("\n----- MERGED PRODUCTS REINITIALISATION PROCESS -----");
        // Cleared after the files are written; mergeProductQuantityData also empties it first.
        mergedAndUpdatedRepository.deleteAll();

    }


    /**
     * Fixed-path pipeline: each step reads the table the previous step filled, so the order must
     * stay as it is. It ends with the shutdown call in generateCsvFiles.
     */
    public void doAllProcess(Integer linesPerFile) throws IOException {
        sellerCenterProductList();
        decathlonSheetProductList();
        mergeProductQuantityData();
        generateCsvFiles(linesPerFile);
    }

    /**
     * Upload pipeline: the context paths and merged-files path must be set first, as retrieveFiles
     * does.
     */
    public void doAllProcessEvolved(Integer linesPerFile) throws IOException {
        sellerCenterProductListEvolved();
        decathlonSheetProductListEvolved();
        mergeProductQuantityData();
        generateCsvFilesEvolved(linesPerFile, getMergedFilesPath());
    }

    /**
     * Reads the whole upload only to log its size, then answers OK; nothing is stored.
     */
    public HttpStatus getDecathlonFile(String fileName, MultipartFile file) throws IOException {
        log.info("\n Original Image byte size: " + file.getBytes().length);
        return HttpStatus.OK;
    }

    /**
     * Same size logging as the method above, for the other upload.
     */
    public HttpStatus getJumiaFile(String fileName, MultipartFile file) throws IOException {
        log.info("\n Original Image byte size: " + file.getBytes().length);
        return HttpStatus.OK;
    }

    /**
     * Stores both uploads under stock-files in the web application's real root, runs the upload
     * pipeline on them, and leaves the split files in stock-files/processed for zipFiles. Each
     * upload is read in full once for the size logs and again when copied.
     */
    public HttpStatus retrieveFiles(HttpServletRequest request, MultipartFile jumiaFile, String jumiaFilename, MultipartFile decathlonFile, String decathlonFilename) throws IOException {
        log.info("\n Filename: " + jumiaFilename + "\t Size: " + jumiaFile.getBytes().length);
        log.info("\n Filename: " + decathlonFilename + "\t Size: " + decathlonFile.getBytes().length);
        log.info("\n ---------- Let's save the Files ---------- ");

        String stockFilesPath = request.getRealPath("/") + "/stock-files";

        File stockFilesDirectory = new File(stockFilesPath);
        // Any earlier directory is deleted with its contents, including the previous run's output,
        // so each upload starts from an empty folder.
        if (stockFilesDirectory.exists() ) {
            log.info("\n Files directory display: " + stockFilesDirectory.list().toString());
            FileSystemUtils.deleteRecursively(stockFilesDirectory);
        }



        if (!stockFilesDirectory.exists()) {
            stockFilesDirectory.mkdir();
        }
        // The name is checked against the directory before anything is written; a name that
        // resolves outside it throws IOException.
        String jumiaPath = resolveInsideDirectory(stockFilesPath, jumiaFilename);
        File jumiaFileToUpload = new File(jumiaPath);
        // FileCopyUtils.copy closes both streams when it finishes.
        FileCopyUtils.copy(jumiaFile.getInputStream(), Files.newOutputStream(jumiaFileToUpload.toPath()));


        String decathlonPath = resolveInsideDirectory(stockFilesPath, decathlonFilename);
        File decathlonFileToUpload = new File(decathlonPath);
        FileCopyUtils.copy(decathlonFile.getInputStream(), Files.newOutputStream(decathlonFileToUpload.toPath()));

        // The trailing slash matters because the output file names are appended directly to this
        // path.
        String processedFilesPath = stockFilesPath + "/processed/";
        File processedFilesDirectory = new File(processedFilesPath);
        if (!processedFilesDirectory.exists()) {
            processedFilesDirectory.mkdir();
        }

        setContextJumiaFilePath(jumiaPath);
        setContextDecathlonFilePath(decathlonPath);
        setMergedFilesPath(processedFilesPath);

        // Each output file gets up to 998 data rows plus one header line.
        doAllProcessEvolved(998);


        log.info("\n Processed Files Path: " + processedFilesDirectory.getPath() + " with number of Files: " + processedFilesDirectory.toString());

        // The inputs are removed after processing; the processed folder stays until the next
        // upload deletes it.
        FileSystemUtils.deleteRecursively(jumiaFileToUpload);
        FileSystemUtils.deleteRecursively(decathlonFileToUpload);

        return HttpStatus.OK;
    }

    /**
     * Returns directoryPath/filename only if the name, once resolved against the canonical
     * directory, stays inside it. Example: "stock.csv" passes, "../stock.csv" resolves to the
     * parent and throws, and "." resolves to the directory itself and throws. The returned string
     * is built from the inputs, not from the canonical form.
     */
    private String resolveInsideDirectory(String directoryPath, String filename) throws IOException {
        File directory = new File(directoryPath).getCanonicalFile();
        File target = new File(directory, filename).getCanonicalFile();
        // Path.startsWith compares whole name elements, so a sibling such as stock-files2 does not
        // count as being inside stock-files.
        if (!target.toPath().startsWith(directory.toPath()) || target.equals(directory)) {
            throw new IOException("Invalid file name: " + filename);
        }
        return directoryPath + "/" + filename;
    }

    /**
     * Builds in memory a zip of the files listed by the last generateCsvFilesEvolved run, naming
     * each entry by its bare file name, and sets status 200 and an attachment header on the
     * response; the caller writes the returned bytes. Before any run the list is empty and an
     * archive with no entries is returned. If a listed file no longer exists, FileInputStream
     * throws.
     */
    public byte[] zipFiles(HttpServletResponse response) throws IOException {

        response.setStatus(HttpServletResponse.SC_OK);
        response.addHeader("Content-Disposition", "attachment; filename=\"processed_files.zip\"");

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(byteArrayOutputStream);
        ZipOutputStream zipOutputStream = new ZipOutputStream(bufferedOutputStream);
        ArrayList<File> files = new ArrayList<>();
        for (String filename : getProcessedFilenames()) {
            files.add(new File(filename));
        }
        for (File file : files) {
            zipOutputStream.putNextEntry(new ZipEntry(file.getName()));
            FileInputStream fileInputStream = new FileInputStream(file);
            IOUtils.copy(fileInputStream, zipOutputStream);

            fileInputStream.close();
            zipOutputStream.closeEntry();
        }
        // finish writes the zip's closing directory, and flush pushes the buffered bytes into the
        // byte array before it is read.
        zipOutputStream.finish();
        zipOutputStream.flush();
        IOUtils.closeQuietly(zipOutputStream);
        IOUtils.closeQuietly(bufferedOutputStream);
        IOUtils.closeQuietly(byteArrayOutputStream);
        // Closing a ByteArrayOutputStream has no effect, so its bytes can still be read here.
        return byteArrayOutputStream.toByteArray();
    }
}
