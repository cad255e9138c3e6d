/*
 * Checks ReportManager directly against the compiled templates. A preloaded version folder yields
 * one named report per document type. A version whose load failed can succeed later, once its
 * files exist.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReportManagerTest {

    @Test
    void preloadGivesTheVersionsReports() throws Exception {
        final ReportManager manager = new ReportManager("target/jasper");
        manager.startPreloading("20250212");
        assertEquals("factura_complet2", manager.getReport("20250212", "Invoice").getName());
        assertEquals("factura_complet2_c", manager.getReport("20250212", "CreditNote").getName());
    }

    @Test
    void failedLoadIsTriedAgain(@TempDir Path base) throws Exception {
        // An empty version folder makes the first getReport throw. After the two .jasper files are
        // copied in, the same manager must load them, so a failed load is not kept as the result.
        final Path version = Files.createDirectory(base.resolve("20240202"));
        final ReportManager manager = new ReportManager(base.toString());
        manager.startPreloading("20240202");
        assertThrows(RuntimeException.class, () -> manager.getReport("20240202", "Invoice"));

        for (String name : new String[] {"factura_complet2.jasper", "factura_complet2_c.jasper"}) {
            Files.copy(Paths.get("target/jasper/20240202", name), version.resolve(name));
        }
        assertEquals("factura_complet2", manager.getReport("20240202", "Invoice").getName());
    }
}
