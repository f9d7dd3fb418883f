/*
 * Runs the embedded server end to end with multipart uploads to the upload and retrieve endpoints.
 * Retrieve merges a Seller Center export with a supplier sheet into
 * stock-files/processed/DKT1.csv, and /download-files returns the latest outputs as a zip. The
 * helpers write test files into a JUnit temp folder and post them as file parts, and stockFiles
 * finds the folder the server writes under. The evolved pipeline test ends with the context
 * closed, and the download test starts on a fresh context.
 */
package com.raldaTra.sellerCenterFormatter.sellercenterformatter.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.raldaTra.sellerCenterFormatter.sellercenterformatter.domain.DecathlonProduct;
import com.raldaTra.sellerCenterFormatter.sellercenterformatter.repository.DecathlonProductRepository;
import com.raldaTra.sellerCenterFormatter.sellercenterformatter.service.ProductService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpStatus;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.TestExecutionListeners;
import org.springframework.test.context.support.DependencyInjectionTestExecutionListener;
import org.springframework.test.context.support.DirtiesContextBeforeModesTestExecutionListener;
import org.springframework.test.context.support.DirtiesContextTestExecutionListener;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.web.context.WebApplicationContext;

// Uploads and the pipeline on uploaded files. retrieve saves under the webapp's real path, so the
// application runs in its embedded Tomcat. performAllSteps/evolved closes the context itself, so
// only the listeners that do not read the context after a test are kept.
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@TestExecutionListeners({DirtiesContextBeforeModesTestExecutionListener.class,
        DependencyInjectionTestExecutionListener.class, DirtiesContextTestExecutionListener.class})
class UploadPipelineTest {

    // Export with three products; SKU-DDD has no sheet row, so it is left out of the expected
    // merged file.
    static final String EXPORT = "SellerSku;ShopSku;Quantity;Name\nSKU-AAA;SH001;5;Alpha\nSKU-BBB;SH002;3;Beta\nSKU-DDD;SH006;4;NotInSheet\n";
    // Sheet with an Id column before SellerSku; SKU-CCC has no export row, and SKU-BBB has a
    // negative quantity.
    static final String SHEET = "Id;SellerSku;Quantity\n1;SKU-AAA;10\n2;SKU-BBB;-4\n3;SKU-CCC;12\n";
    // Expected DKT1.csv after merging EXPORT and SHEET: SKU-AAA takes the sheet quantity 10 in
    // place of 5, and SKU-BBB's -4 is written as 0. Shop SKU and name come from the export.
    static final List<String> MERGED = List.of("SellerSku;ShopSku;Quantity;Name", "SKU-AAA;SH001;10;Alpha", "SKU-BBB;SH002;0;Beta");

    @TempDir
    Path folder;

    @Autowired
    TestRestTemplate rest;
    @Autowired
    ServletContext servletContext;
    @Autowired
    ProductService productService;
    @Autowired
    DecathlonProductRepository decathlonProductRepository;
    @Autowired
    ConfigurableApplicationContext context;

    // Writes the content to a file in the per-test temp folder; that file name becomes the part's
    // filename in the multipart body.
    FileSystemResource file(String name, String content) throws IOException {
        return new FileSystemResource(Files.writeString(folder.resolve(name), content));
    }

    HttpStatus retrieve(String export, String sheet) throws IOException {
        return retrieve(uploads(export, sheet));
    }

    // The retrieve endpoint reads the parts jumia_file and decathlon_file, and the file names
    // match the last segments of the retrieve URL.
    LinkedMultiValueMap<String, Object> uploads(String export, String sheet) throws IOException {
        LinkedMultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
        parts.add("jumia_file", file("export.csv", export));
        parts.add("decathlon_file", file("sheet.csv", sheet));
        return parts;
    }

    HttpStatus retrieve(LinkedMultiValueMap<String, Object> parts) {
        // The URL names export.csv and sheet.csv, the names under which the uploads are saved in
        // stock-files and later removed.
        return rest.postForEntity("/retrieve/jumia/export.csv/decathlon/sheet.csv", parts, String.class).getStatusCode();
    }

    Path stockFiles() {
        return Paths.get(servletContext.getRealPath("/"), "stock-files");
    }

    @Test
    void uploadsAnswerOk() throws IOException {
        LinkedMultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
        parts.add("upload_file", file("sheet.csv", SHEET));
        assertThat(rest.postForEntity("/decathlon/upload/sheet.csv", parts, String.class).getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(rest.postForEntity("/jumia/upload/sheet.csv", parts, String.class).getStatusCode()).isEqualTo(HttpStatus.OK);
    }

    @Test
    void retrieveWritesTheMergedRowsAndRemovesTheUploads() throws IOException {
        assertThat(retrieve(EXPORT, SHEET)).isEqualTo(HttpStatus.OK);

        assertThat(Files.readAllLines(stockFiles().resolve("processed/DKT1.csv"))).isEqualTo(MERGED);
        // Both uploads are gone after retrieve, and only the processed output remains.
        assertThat(stockFiles().resolve("export.csv")).doesNotExist();
        assertThat(stockFiles().resolve("sheet.csv")).doesNotExist();
    }

    @Test
    void concurrentRetrievesRunOneAfterTheOther() throws Exception {
        // 300 export rows, each with quantity 5 and each matched by a sheet row with quantity 10,
        // so every row is expected in the output with 10.
        String export = "SellerSku;ShopSku;Quantity;Name\n" + IntStream.range(0, 300).mapToObj(i -> "SKU-" + i + ";SH" + i + ";5;N" + i + "\n").collect(Collectors.joining());
        String sheet = "Id;SellerSku;Quantity\n" + IntStream.range(0, 300).mapToObj(i -> i + ";SKU-" + i + ";10\n").collect(Collectors.joining());
        // Both requests send the same files, written once, so only the server side runs concurrently.
        LinkedMultiValueMap<String, Object> parts = uploads(export, sheet);
        Callable<HttpStatus> call = () -> retrieve(parts);
        ExecutorService pool = Executors.newFixedThreadPool(2);
        // invokeAll returns only after both calls have finished, so both responses exist before
        // the download.
        List<Future<HttpStatus>> answers = pool.invokeAll(List.of(call, call));
        pool.shutdown();

        assertThat(List.of(answers.get(0).get(), answers.get(1).get())).containsOnly(HttpStatus.OK);
        // A single entry with all 300 rows turned from 5 to 10 shows the two runs did not mix
        // their rows. The replace changes only the quantity field, because no SKU or shop SKU is
        // followed directly by ;5;.
        assertThat(zipEntries()).containsExactly("DKT1.csv\n" + export.replace(";5;", ";10;"));
    }

    // A fresh context starts before this test, so the first download finds no earlier run and
    // yields an archive with no entries.
    @Test
    @DirtiesContext(methodMode = DirtiesContext.MethodMode.BEFORE_METHOD)
    void downloadGivesTheFilesOfTheLastRun() throws IOException {
        assertThat(zipEntries()).isEmpty();

        retrieve(EXPORT, SHEET);
        // The second run's first data row is skipped; only its own rows may be written.
        retrieve("SellerSku;ShopSku;Quantity;Name\nX;SH000;1;Short\nSKU-CCC;SH004;7;\n", SHEET);

        // Only the second run's SKU-CCC row remains, with the sheet quantity 12 and its empty
        // name. The first run's SKU-AAA and SKU-BBB rows are not in the archive.
        assertThat(zipEntries()).containsExactly("DKT1.csv\nSellerSku;ShopSku;Quantity;Name\nSKU-CCC;SH004;12;\n");
    }

    // Turns the download into one string per zip entry: the entry name, a newline, then the
    // content as UTF-8. One assertion can then check both name and content.
    List<String> zipEntries() throws IOException {
        byte[] zip = rest.getForObject("/download-files", byte[].class);
        List<String> entries = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                entries.add(entry.getName() + "\n" + new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    @Test
    void populateEvolvedReloadsTheUploadedSheet() throws IOException {
        retrieve(EXPORT, SHEET);
        // Overwrites the sheet at the path getContextDecathlonFilePath returns after the retrieve,
        // so the reload below must read this new content.
        Files.writeString(Paths.get(productService.getContextDecathlonFilePath()), "Id;SellerSku;Quantity\n1;SKU-EEE;20\n");

        assertThat(rest.postForEntity("/products/decathlon/populate/evolved", null, String.class).getStatusCode()).isEqualTo(HttpStatus.OK);
        // Only SKU-EEE is in the table, so rows from the earlier sheet do not survive the reload.
        assertThat(decathlonProductRepository.findAll()).extracting(DecathlonProduct::getSellerSku).containsExactly("SKU-EEE");
    }

    // The endpoint closes this context, so DirtiesContext makes any later test build a new one.
    @Test
    @DirtiesContext
    void performAllStepsEvolvedRerunsThePipelineAndShutsDown() throws Exception {
        retrieve(EXPORT, SHEET);
        Path output = stockFiles().resolve("processed/DKT1.csv");
        // Deleting the output makes the read below prove that the endpoint wrote it again.
        Files.delete(output);
        // The retrieve removed its uploads, so both inputs are written back at the paths the
        // service reports before the rerun.
        Files.writeString(Paths.get(productService.getContextJumiaFilePath()), EXPORT);
        Files.writeString(Paths.get(productService.getContextDecathlonFilePath()), SHEET);

        // Through the dispatcher directly: the embedded server stops before it could answer.
        MockMvcBuilders.webAppContextSetup((WebApplicationContext) context).build()
                .perform(post("/products/performAllSteps/evolved")).andExpect(status().isOk());

        assertThat(Files.readAllLines(output)).isEqualTo(MERGED);
        assertThat(context.isActive()).isFalse();
    }

    @Test
    void retrieveRejectsANameOutsideStockFiles() {
        MockMultipartFile upload = new MockMultipartFile("jumia_file", "x.csv", null, EXPORT.getBytes(StandardCharsets.UTF_8));

        // Calls the service directly with a mock request on the real servlet context, so paths
        // resolve as they do in the server. The name ../escaped.csv points one level above
        // stock-files.
        assertThatThrownBy(() -> productService.retrieveFiles(new MockHttpServletRequest(servletContext), upload, "../escaped.csv", upload, "sheet.csv"))
                .isInstanceOf(IOException.class);
        assertThat(Paths.get(servletContext.getRealPath("/"), "escaped.csv")).doesNotExist();
    }
}
