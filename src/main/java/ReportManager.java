/*
 * Loads and caches compiled Jasper reports per version directory and supplies the fill parameters.
 * loadVersion records one CompletableFuture per version that reads the two report files in the
 * background and then publishes a map from document type to report. getReport starts that load if
 * needed, waits for it, then looks up the docType. A failed load removes its future, so a later
 * request tries again.
 */
import java.io.File;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;

import org.w3c.dom.Document;

public class ReportManager {
    private final String jasperBasePath;
    /**
     * Maps version to docType to compiled report; a version's inner map is put only after both
     * files load.
     */
    private final ConcurrentHashMap<String, ConcurrentHashMap<String, JasperReport>> reportCache = new ConcurrentHashMap<>();
    /**
     * Maps version to its in-flight or finished load; its presence is what stops a second load of
     * the same version.
     */
    private final ConcurrentHashMap<String, CompletableFuture<Void>> versionLoadStatus = new ConcurrentHashMap<>();

    public ReportManager(String jasperBasePath) {
        this.jasperBasePath = jasperBasePath;
    }

    /**
     * Starts preloading reports for the specified version
     */
    public void startPreloading(String version) {
        loadVersion(version);
    }

    /**
     * Loads reports for a specific version if not already loaded
     */
    private synchronized CompletableFuture<Void> loadVersion(String version) {
        // computeIfAbsent inside a synchronized method means concurrent callers for one version
        // share a single future and a single load.
        return versionLoadStatus.computeIfAbsent(version, v -> {
            System.out.println("Starting report preload for version: " + version);
            final long startTime = System.currentTimeMillis();

            // Runs on the common fork-join pool, so the caller gets the future back without
            // waiting.
            return CompletableFuture.runAsync(() -> {
                try {
                    ConcurrentHashMap<String, JasperReport> versionCache = new ConcurrentHashMap<>();
                    String jasperRoot = Paths.get(jasperBasePath, version).toString();
                    
                    // Load main report types
                    versionCache.put("Invoice", (JasperReport) JRLoader.loadObject(
                        new File(Paths.get(jasperRoot, "factura_complet2.jasper").toString())));
                    versionCache.put("CreditNote", (JasperReport) JRLoader.loadObject(
                        new File(Paths.get(jasperRoot, "factura_complet2_c.jasper").toString())));
                        
                    // Store completed cache
                    reportCache.put(version, versionCache);

                    final long duration = System.currentTimeMillis() - startTime;
                    System.out.println("Report preload completed for version " + version + " in " + duration + "ms");
                } catch (Exception e) {
                    System.err.println("Failed to preload reports for version " + version + ": " + e.getMessage());
                    // Remove from status map so it can be retried on next request
                    versionLoadStatus.remove(version);
                    // Rethrowing completes the future exceptionally, so callers waiting in
                    // getReport see the failure.
                    throw new RuntimeException("Failed to preload reports for version " + version, e);
                }
            });
        });
    }

    /**
     * Gets a report from cache, ensuring the version is loaded first
     */
    public JasperReport getReport(String version, String docType) throws Exception {
        // Ensure version is loaded
        CompletableFuture<Void> loadingFuture = versionLoadStatus.get(version);
        if (loadingFuture == null) {
            // Covers versions never preloaded; two requests arriving together still share one
            // future, since computeIfAbsent returns any existing one.
            loadingFuture = loadVersion(version);
        }
        
        // Wait for version to finish loading
        try {
            // Blocks the request thread until loading ends; a failed load surfaces as
            // ExecutionException, rewrapped below.
            loadingFuture.get();
        } catch (Exception e) {
            throw new RuntimeException("Failed to load reports for version " + version, e);
        }
        
        // Get from cache
        ConcurrentHashMap<String, JasperReport> versionCache = reportCache.get(version);
        // reportCache is filled before the future completes normally, so this only trips if that
        // order is broken.
        if (versionCache == null) {
            throw new RuntimeException("Version " + version + " was not properly loaded");
        }
        
        JasperReport report = versionCache.get(docType);
        if (report == null) {
            throw new IllegalArgumentException("Unknown document type: " + docType + " for version " + version);
        }
        
        return report;
    }

    public Map<String, Object> buildParameters(Document document, String reportVersion) {
        String jasperRoot = Paths.get(jasperBasePath, reportVersion).toString();
        Map<String, Object> parameters = new HashMap<>();
        // The filled report reads its data from this parsed XML document.
        parameters.put("XML_DATA_DOCUMENT", document);
        // Passed as SUBREPORT_DIR, the same version directory the main reports came from, e.g.
        // base reports and version 20240202 give reports/20240202.
        parameters.put("SUBREPORT_DIR", jasperRoot);
        
        return parameters;
    }
}
