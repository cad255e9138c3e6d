/*
 * Exercises the report HTTP service end to end: one instance is started inside this JVM on a free
 * port, and the tests post multipart XML uploads to /generate-report and read the returned PDF
 * with the com.lowagie reader to check its text and where the stamp is placed. Other tests launch
 * the service as separate java processes. They check the exit code for each bad option, and that
 * the service stops once the process named by --parentPid is gone. The static port and HttpClient
 * are shared by all requests.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AnafReportApiTest {
    private static final HttpClient client = HttpClient.newHttpClient();
    /**
     * Set once in startService before any test runs; the ping test and post build their URLs from
     * it.
     */
    private static int port;

    @BeforeAll
    static void startService() throws Exception {
        // main runs in this JVM, and the tests send requests right away, so they rely on main
        // returning with the server already accepting connections.
        port = freePort();
        AnafReportApi.main(new String[] {"--port", String.valueOf(port), "--jasperPath", "target/jasper"});
    }

    @Test
    void pingAnswersPong() throws Exception {
        final HttpResponse<String> response = client.send(
                HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/ping")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode());
        assertEquals("pong", response.body());
    }

    @Test
    void invoiceWithStampOnEveryPage() throws Exception {
        final PdfReader reader = postForPdf("invoice.xml",
                Map.of("docType", "Invoice", "reportVersion", "20250210", "stampJson", "[\"Validat SPV\", \"Linia doi\"]"));
        final PdfTextExtractor extractor = new PdfTextExtractor(reader);
        String all = "";
        // PDF pages are numbered from 1, so the loop runs up to and including getNumberOfPages.
        // Every page must carry both stamp lines. The document number, item text and amount only
        // need to appear somewhere in the concatenated text.
        for (int i = 1; i <= reader.getNumberOfPages(); i++) {
            final String page = extractor.getTextFromPage(i);
            assertTrue(page.contains("Validat SPV") && page.contains("Linia doi"), page);
            assertStampOnPage(reader, i, "Linia doi");
            all += page;
        }
        assertTrue(all.contains("FCT-0042") && all.contains("Față de masă țesută") && all.contains("1785.00"), all);
    }

    @Test
    void creditNote() throws Exception {
        final PdfReader reader = postForPdf("creditnote.xml",
                Map.of("docType", "CreditNote", "reportVersion", "20240202", "stampJson", "[\"Validat SPV\"]"));
        final String text = new PdfTextExtractor(reader).getTextFromPage(1);
        assertTrue(text.contains("NC-0007") && text.contains("Ștergar brodat") && text.contains("595.00"), text);
        assertStampOnPage(reader, 1, "Validat SPV");
    }

    @Test
    void requestErrors() throws Exception {
        // First there is no reportVersion field at all, then a version the service must refuse;
        // both cases count as client errors (400), not generation failures.
        assertEquals(400, post("invoice.xml", Map.of("docType", "Invoice")).statusCode());
        assertEquals(400, post("invoice.xml", Map.of("docType", "Invoice", "reportVersion", "20990101")).statusCode());

        // An unknown docType, unparsable XML and a stampJson object where a list of lines is
        // expected all fail during generation instead. Each comes back as 500 with a message in
        // the body.
        final HttpResponse<byte[]> unknownType = post("invoice.xml", Map.of("docType", "Receipt", "reportVersion", "20250212"));
        assertEquals(500, unknownType.statusCode());
        assertTrue(new String(unknownType.body(), StandardCharsets.UTF_8).contains("Unknown document type"));

        assertEquals(500, post("broken.xml", Map.of("docType", "Invoice", "reportVersion", "20250212")).statusCode());

        final HttpResponse<byte[]> badStamp = post("invoice.xml",
                Map.of("docType", "Invoice", "reportVersion", "20250212", "stampJson", "{\"line\": \"x\"}"));
        assertEquals(500, badStamp.statusCode());
        assertTrue(new String(badStamp.body(), StandardCharsets.UTF_8).contains("Error adding stamp"));
    }

    @Test
    void optionErrorsExitWithTheirCodes() throws Exception {
        // Each bad option maps to its own exit code: a missing --port gives 1, a non-numeric or
        // zero port gives 2, a missing template folder gives 3, an unloadable --preloadVersion
        // gives 4 and a non-numeric --parentPid gives 5.
        assertEquals(1, start("--jasperPath", "target/jasper").waitFor());
        assertEquals(2, start("--port", "abc", "--jasperPath", "target/jasper").waitFor());
        assertEquals(2, start("--port", "0", "--jasperPath", "target/jasper").waitFor());
        assertEquals(3, start("--port", "1", "--jasperPath", "target/no-such-folder").waitFor());
        assertEquals(4, start("--port", "1", "--jasperPath", "target/jasper", "--preloadVersion", "20000101").waitFor());
        assertEquals(5, start("--port", "1", "--jasperPath", "target/jasper", "--parentPid", "abc").waitFor());
    }

    @Test
    void exitsWhenParentProcessEnds() throws Exception {
        // The parent is an external sleep process, so this test needs a sleep command on the PATH;
        // its pid is the one --parentPid watches.
        final Process parent = new ProcessBuilder("sleep", "60").start();
        final int childPort = freePort();
        final Process service = start("--port", String.valueOf(childPort), "--jasperPath", "target/jasper",
                "--parentPid", String.valueOf(parent.pid()));
        final HttpRequest ping = HttpRequest.newBuilder(URI.create("http://localhost:" + childPort + "/ping")).build();
        // Polls /ping up to 100 times, 100 ms apart (about 10 s), until the child accepts
        // connections; an IOException means it is not listening yet.
        for (int i = 0; i < 100; i++) {
            try {
                client.send(ping, HttpResponse.BodyHandlers.discarding());
                break;
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        assertTrue(service.isAlive());
        // Ending the parent must make the child exit on its own, with code 0, within 10 s.
        parent.destroy();
        assertTrue(service.waitFor(10, TimeUnit.SECONDS));
        assertEquals(0, service.exitValue());

        // Integer.MAX_VALUE is passed as a pid expected to belong to no running process, so the
        // service must find it has no parent and exit 0.
        final Process orphan = start("--port", String.valueOf(freePort()), "--jasperPath", "target/jasper",
                "--parentPid", String.valueOf(Integer.MAX_VALUE));
        assertTrue(orphan.waitFor(10, TimeUnit.SECONDS));
        assertEquals(0, orphan.exitValue());
    }

    // Posts the document and opens the PDF that must come back for it
    private static PdfReader postForPdf(String resource, Map<String, String> fields) throws Exception {
        final HttpResponse<byte[]> response = post(resource, fields);
        assertEquals(200, response.statusCode());
        assertEquals("application/pdf", response.headers().firstValue("Content-Type").orElse(""));
        return new PdfReader(response.body());
    }

    // The stamp line starts in the right half of the page as it is shown, landscape (Invoice) or portrait (CreditNote)
    private static void assertStampOnPage(PdfReader reader, int page, String line) throws IOException {
        // The page content is decoded as ISO-8859-1 so each byte maps to exactly one char. The
        // regex finds the text matrix (Tm) set just before the line is shown with Tj and captures
        // its x translation. The line goes into the pattern unescaped, so it must hold no regex
        // metacharacters.
        final Matcher tm = Pattern.compile("([\\d.]+) [\\d.]+ Tm\\s*\\(" + line + "\\)Tj")
                .matcher(new String(reader.getPageContent(page), StandardCharsets.ISO_8859_1));
        assertTrue(tm.find(), line);
        final float x = Float.parseFloat(tm.group(1));
        // The width with rotation applied is the width as the page is displayed. For example, on a
        // page 842 wide the stamp must start at an x between 421 and 842.
        final float width = reader.getPageSizeWithRotation(page).getWidth();
        assertTrue(x > width / 2 && x < width, line + " at x " + x + " on a page " + width + " wide");
    }

    private static Process start(String... args) throws Exception {
        // Runs the same java binary with the same classpath as a child process, so each option set
        // gets a fresh service whose exit code waitFor returns; its output is merged and
        // discarded.
        final List<String> command = new ArrayList<>(List.of(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), "AnafReportApi"));
        command.addAll(List.of(args));
        return new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    }

    private static int freePort() throws Exception {
        // Binding port 0 lets the OS pick a free port, which is read and then released so the
        // service can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static HttpResponse<byte[]> post(String resource, Map<String, String> fields) throws Exception {
        // nanoTime makes the boundary differ per request; the boundary must not occur anywhere
        // inside the body.
        final String boundary = "----boundary" + System.nanoTime();
        final List<byte[]> parts = new ArrayList<>();
        // Adds one form-data part per text field, each ending in CRLF before the next boundary;
        // the order of the fields does not matter to multipart parsing.
        for (Map.Entry<String, String> field : fields.entrySet()) {
            parts.add(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey() + "\"\r\n\r\n"
                    + field.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream xml = AnafReportApiTest.class.getResourceAsStream("/" + resource)) {
            // The XML is loaded from the root of the test classpath and sent as the part named
            // file. Its bytes are followed by CRLF and then the closing boundary with its trailing
            // --.
            parts.add(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + resource
                    + "\"\r\nContent-Type: application/xml\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            parts.add(xml.readAllBytes());
        }
        parts.add(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        final HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/generate-report"))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArrays(parts))
                .build();
        return client.send(request, HttpResponse.BodyHandlers.ofByteArray());
    }
}
