/*
 * Runs a local HTTP service that turns an uploaded XML document into a PDF. main parses the
 * command line, builds the shared ReportManager (optionally starting a background preload of one
 * version), starts Javalin on localhost and registers the routes. A POST to /generate-report
 * checks the form fields, parses the XML, fills the compiled Jasper report chosen by version and
 * docType, and exports it to PDF. When stampJson holds a non-empty string array, those lines are
 * then written near the bottom right of every page before the bytes are returned.
 */
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import io.javalin.Javalin;
import io.javalin.config.SizeUnit;
import io.javalin.http.Context;
import io.javalin.http.UploadedFile;
import io.javalin.json.JavalinJackson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.Set;

import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRXmlUtils;

import org.w3c.dom.Document;

public class AnafReportApi {
    private static String JasperDir = null;
    /**
     * Shared by all requests; assigned in main before the routes are registered, so handlers never
     * see null.
     */
    private static ReportManager reportManager = null;
    
    /**
     * Only these version strings reach report loading; any other reportVersion gets a 400 before a
     * path is built from it.
     */
    public static Set<String> KnownVersions = Set.of("20240202", "20250210", "20250212");
    
    public static void main(String[] args) {
        ParsedArgs parsedArgs = ArgsParser.parse(args);
        
        JasperDir = parsedArgs.jasperPath();
        reportManager = new ReportManager(JasperDir);

        if (parsedArgs.preloadVer() != null) {
            // Preloading runs asynchronously, so the server starts without waiting; a request for
            // that version then waits on the same load.
            reportManager.startPreloading(parsedArgs.preloadVer());
        }

        Javalin app = Javalin.create(config -> {
            config.showJavalinBanner = false;
            // Uploaded files up to 10 MB are held in memory by Jetty's multipart handling.
            config.jetty.multipartConfig.maxInMemoryFileSize(10, SizeUnit.MB);
        }).start("localhost", parsedArgs.port());

        if (parsedArgs.parentPid() != null) {
            // Created after start so the monitor has a running server to stop; it exits the JVM
            // when the parent ends or is missing.
            new ParentProcessMonitor(parsedArgs.parentPid(), app);
        }

        app.post("/generate-report", AnafReportApi::postGenerateReport);
        app.get("/ping", ctx -> ctx.status(200).result("pong"));
    }

    public static void postGenerateReport(Context ctx) {
        UploadedFile file = ctx.uploadedFile("file");
        String docType = ctx.formParam("docType");
        String version = ctx.formParam("reportVersion");

        // All three fields are required; stampJson is optional and read only after the PDF exists.
        if (file == null || docType == null || version == null) {
            ctx.status(400).result("Missing file, docType or version");
            return;
        }

        if (!KnownVersions.contains(version)) {
            ctx.status(400).result("Unknown version");
            return;
        }

        byte[] pdfBytes;
        // Try-with-resources closes the upload stream whether or not report generation throws.
        try (InputStream inputStream = file.content()) {
            pdfBytes = processReport(inputStream, version, docType);
        } catch (Exception e) {
            String errorDetails = getErrorDetails(e);
            // Any failure in parsing, loading or filling, including an unknown docType, becomes a
            // 500 whose body carries the message and stack trace.
            ctx.status(500).result("Error processing report: " + errorDetails);
            return;
        }

        // Check if stampJson is provided for stamping
        String stampJson = ctx.formParam("stampJson");
        if (stampJson != null && !stampJson.isBlank()) {
            try {
                JavalinJackson jsonMapper = new JavalinJackson();
                // stampJson must be a JSON array of strings, e.g. ["line one","line two"];
                // anything else throws and yields a 500.
                String[] stampItems = jsonMapper.fromJsonString(stampJson, String[].class);
                // An empty array leaves the generated PDF unchanged.
                if (stampItems.length > 0) {
                    pdfBytes = addExtraInfo(pdfBytes, stampItems);                    
                }
            } catch (Exception e) {
                String errorDetails = getErrorDetails(e);
                ctx.status(500).result("Error adding stamp: " + errorDetails);
                return;
            }
        }

        ctx.contentType("application/pdf")
           .header("Content-Disposition", "attachment; filename=report.pdf")
           .result(pdfBytes);
    }

    private static byte[] processReport(InputStream inputStream, String reportVersion, String docType) throws Exception {
        // Parse XML document
        Document document = JRXmlUtils.parse(inputStream);
        // Fill report with parameters
        Map<String, Object> parameters = reportManager.buildParameters(document, reportVersion);        
        // Blocks until the version's compiled reports are loaded, loading them on first use.
        JasperReport report = reportManager.getReport(reportVersion, docType);
        JasperPrint jasperPrint = JasperFillManager.fillReport(report, parameters);
        
        // Generate PDF
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            JasperExportManager.exportReportToPdfStream(jasperPrint, outputStream);
            return outputStream.toByteArray();
        }
    }

    private static byte[] addExtraInfo(byte[] originalPdf, String[] items) throws Exception {
        ByteArrayOutputStream modifiedPdf = new ByteArrayOutputStream();
        PdfReader reader = new PdfReader(originalPdf);
        PdfStamper stamper = new PdfStamper(reader, modifiedPdf);

        int totalPages = reader.getNumberOfPages();
        // PDF pages are numbered from 1, so the loop runs from 1 to totalPages inclusive.
        for (int i = 1; i <= totalPages; i++) {
            PdfContentByte content = stamper.getOverContent(i);
            content.beginText();
            // CP1250 encoding lets Helvetica show Central European characters, at 8 points.
            content.setFontAndSize(BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1250, false), 8);

            float pageWidth = reader.getPageSizeWithRotation(i).getWidth();
            // Text starts 90 points left of the right edge whatever its length; a 595-point-wide
            // page gives x = 505.
            float offsetLeft = pageWidth - 90;
            int offsetBottom = 20;
            
            for(int j=0; j < items.length; j++) {
                // Lines stack upward 12 points apart with the first item on top: for three items,
                // j=0 sits at y=44, j=1 at 32 and j=2 at 20.
                content.setTextMatrix(offsetLeft, offsetBottom + (items.length - 1 - j) * 12);
                content.showText(items[j]);    
            }             
            content.endText();
        }

        // Closing the stamper writes the finished PDF into modifiedPdf, so it must happen before
        // toByteArray.
        stamper.close();
        reader.close();

        return modifiedPdf.toByteArray();
    }

    private static String getErrorDetails(Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);        
        // Builds the text sent in 500 responses: the exception message followed by its full
        // printed stack trace.
        return e.getMessage() + "\n\nStack trace:\n" + sw.toString();
    }
}
