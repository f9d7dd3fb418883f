/*
 * Drives the fixed-path pipeline through MockMvc against one shared context. The settings point
 * the Seller Center file, the supplier sheet and the output folder at a static temp folder. Each
 * test writes its inputs there, posts to the populate, quantityUpdate, generateFiles or
 * performAllSteps endpoints, and then reads the repositories or the DKT output files. Populate and
 * quantityUpdate are expected to replace their tables on each call, while generateFiles and
 * performAllSteps write the outputs and close the context.
 */
package com.raldaTra.sellerCenterFormatter.sellercenterformatter.service;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.raldaTra.sellerCenterFormatter.sellercenterformatter.domain.DecathlonProduct;
import com.raldaTra.sellerCenterFormatter.sellercenterformatter.domain.MergedAndUpdatedProduct;
import com.raldaTra.sellerCenterFormatter.sellercenterformatter.domain.Product;
import com.raldaTra.sellerCenterFormatter.sellercenterformatter.repository.DecathlonProductRepository;
import com.raldaTra.sellerCenterFormatter.sellercenterformatter.repository.MergedAndUpdatedRepository;
import com.raldaTra.sellerCenterFormatter.sellercenterformatter.repository.ProductRepository;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.context.TestExecutionListeners;
import org.springframework.test.context.support.DependencyInjectionTestExecutionListener;
import org.springframework.test.context.support.DirtiesContextTestExecutionListener;
import org.springframework.test.web.servlet.MockMvc;

// The fixed-path pipeline on the files that the settings name. generateFiles and performAllSteps
// close the context themselves, so only the listeners that do not read the context after a test
// are kept.
@SpringBootTest
@AutoConfigureMockMvc
@TestExecutionListeners({DependencyInjectionTestExecutionListener.class, DirtiesContextTestExecutionListener.class})
class FixedPathPipelineTest {

    // Static so that the property source, which runs before any test instance exists, can point
    // the settings at it; all tests in the class share this folder.
    @TempDir
    static Path folder;

    @DynamicPropertySource
    static void settings(DynamicPropertyRegistry registry) {
        registry.add("seller.center.path", () -> folder.resolve("seller-center.csv").toString());
        registry.add("decathlon.sheet.path", () -> folder.resolve("decathlon-sheet.csv").toString());
        // Ends in a separator, because the tests read DKT1.csv and DKT2.csv directly inside the
        // folder.
        registry.add("stock.processed.files.path", () -> folder + "/");
    }

    @Autowired
    MockMvc mvc;
    @Autowired
    ConfigurableApplicationContext context;
    @Autowired
    ProductRepository productRepository;
    @Autowired
    DecathlonProductRepository decathlonProductRepository;
    @Autowired
    MergedAndUpdatedRepository mergedAndUpdatedRepository;

    // Outputs from an earlier test would otherwise stay in the shared folder and could satisfy a
    // later read.
    @BeforeEach
    void removeOldOutput() throws IOException {
        Files.deleteIfExists(folder.resolve("DKT1.csv"));
        Files.deleteIfExists(folder.resolve("DKT2.csv"));
    }

    void write(String name, String... lines) throws IOException {
        Files.write(folder.resolve(name), List.of(lines));
    }

    void call(String path) throws Exception {
        mvc.perform(post(path)).andExpect(status().isOk());
    }

    // SKU-AAA and SKU-BBB are in both files and are expected with sheet quantities 10 and 12.
    // SKU-DDD has no sheet row and SKU-ZZZ has no Seller Center row, so neither appears.
    void writeSmallInputs() throws IOException {
        write("seller-center.csv", "SellerSku;ShopSku;Quantity;Name", "SKU-AAA;SH001;5;Alpha",
                "SKU-BBB;SH002;3;Beta", "SKU-DDD;SH006;4;NotInSheet");
        write("decathlon-sheet.csv", "SellerSku;Quantity", "SKU-AAA;10", "SKU-BBB;12", "SKU-ZZZ;15");
    }

    @Test
    void sellerCenterPopulateReplacesTheProductTable() throws Exception {
        write("seller-center.csv", "SellerSku;ShopSku;Quantity;Name", "SKU-AAA;SH001;5;Alpha",
                "SKU-BBB;SH002;3;Beta", "SKU-OLD;SH003;1;Old");
        call("/products/sellerCenter/populate");
        // The first data row is skipped, and the table must still be reset.
        write("seller-center.csv", "SellerSku;ShopSku;Quantity;Name", "X;SH000;1;Short",
                "SKU-CCC;SH004;7;Gamma", "SKU-DDD;SH005;2;Delta");
        call("/products/sellerCenter/populate");

        // Only the second file's kept rows remain, so the first load's SKU-AAA, SKU-BBB and
        // SKU-OLD were cleared.
        assertThat(productRepository.findAll()).extracting(Product::getSellerSku)
                .containsExactlyInAnyOrder("SKU-CCC", "SKU-DDD");
    }

    @Test
    void decathlonPopulateReplacesTheSupplierTable() throws Exception {
        // The sheet is loaded twice before any Seller Center file.
        productRepository.deleteAll();
        write("decathlon-sheet.csv", "SellerSku;Quantity", "SKU-AAA;10", "SKU-BBB;12", "SKU-OLD;30");
        call("/products/decathlon/populate");
        write("decathlon-sheet.csv", "SellerSku;Quantity", "SKU-CCC;11", "SKU-DDD;13");
        call("/products/decathlon/populate");

        // SKU-OLD and the other first-load rows are gone after the second load.
        assertThat(decathlonProductRepository.findAll()).extracting(DecathlonProduct::getSellerSku)
                .containsExactlyInAnyOrder("SKU-CCC", "SKU-DDD");
    }

    @Test
    void quantityUpdateHoldsOneRowPerMatchingProduct() throws Exception {
        writeSmallInputs();
        call("/products/sellerCenter/populate");
        call("/products/decathlon/populate");
        call("/products/quantityUpdate");
        // Called twice, yet the table holds two rows, not four, so a rerun replaces the merged
        // rows instead of appending.
        call("/products/quantityUpdate");

        assertThat(mergedAndUpdatedRepository.findAll())
                .extracting(MergedAndUpdatedProduct::getSellerSku, MergedAndUpdatedProduct::getQuantity)
                .containsExactlyInAnyOrder(tuple("SKU-AAA", "10"),
                        tuple("SKU-BBB", "12"));
    }

    @Test
    @DirtiesContext
    void generateFilesWritesTheMergedRowsAndShutsDown() throws Exception {
        writeSmallInputs();
        // The sheet is loaded before the Seller Center file, the reverse of the test above, and
        // the expected output is the same.
        call("/products/decathlon/populate");
        call("/products/sellerCenter/populate");
        call("/products/quantityUpdate");
        call("/products/generateFiles");

        assertThat(Files.readAllLines(folder.resolve("DKT1.csv"))).containsExactly(
                "SellerSku;ShopSku;Quantity;Name", "SKU-AAA;SH001;10;Alpha", "SKU-BBB;SH002;12;Beta");
        assertThat(context.isActive()).isFalse();
    }

    // performAllSteps on 999 kept rows, with the rules that the import and the file split rest on.
    @Test
    @DirtiesContext
    void performAllStepsAppliesTheRulesAndSplitsTheOutputAndShutsDown() throws Exception {
        // The row with SellerSku X in both files is expected to be dropped, as the check below
        // shows.
        List<String> sellerCenter = new ArrayList<>(List.of("SellerSku;ShopSku;Quantity;Name", "X;SH-X;5;ShortSku"));
        List<String> sheet = new ArrayList<>(List.of("SellerSku;Quantity", "X;9"));
        // Sheet quantities for SKU-0 to SKU-3, with 7 for every later SKU. The expected lines show
        // -4, 1 and 2 written as 0, while 12 and 7 are kept.
        String[] quantities = {"-4", "1", "2", "12"};
        for (int i = 0; i < 999; i++) {
            // SKU-0 has an empty name, which the output keeps as a trailing empty field.
            sellerCenter.add("SKU-" + i + ";SH-" + i + ";5;" + (i == 0 ? "" : "Name" + i));
            sheet.add("SKU-" + i + ";" + (i < quantities.length ? quantities[i] : "7"));
        }
        Files.write(folder.resolve("seller-center.csv"), sellerCenter);
        Files.write(folder.resolve("decathlon-sheet.csv"), sheet);

        call("/products/performAllSteps");

        // The 999 kept rows are split: DKT1.csv holds the header plus 998 rows (SKU-0 to SKU-997),
        // and DKT2.csv holds the header plus the last row, SKU-998.
        List<String> first = Files.readAllLines(folder.resolve("DKT1.csv"));
        assertThat(first).hasSize(999).doesNotContain("X;SH-X;9;ShortSku");
        assertThat(first.subList(0, 6)).containsExactly("SellerSku;ShopSku;Quantity;Name",
                "SKU-0;SH-0;0;", "SKU-1;SH-1;0;Name1", "SKU-2;SH-2;0;Name2", "SKU-3;SH-3;12;Name3",
                "SKU-4;SH-4;7;Name4");
        assertThat(Files.readAllLines(folder.resolve("DKT2.csv")))
                .containsExactly("SellerSku;ShopSku;Quantity;Name", "SKU-998;SH-998;7;Name998");
        assertThat(context.isActive()).isFalse();
    }
}
