/*
 * Turns the process arguments into a ParsedArgs record, checking each value and ending the JVM on
 * the first problem. Apache Commons CLI declares four options, two of them required, and parses
 * them. The port and optional parent PID must be positive numbers, the Jasper path must be an
 * existing directory, and an optional preload version must name an existing subdirectory of it.
 * Each kind of failure exits with its own status code, so a launching process can tell which
 * argument was wrong.
 */
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class ArgsParser {

    public static ParsedArgs parse(String[] args) {
        final Options options = new Options();

        // Required, given as -p or --port; a missing value makes parse throw and exit with status
        // 1.
        final Option portOption = Option.builder("p")
                .longOpt("port")
                .hasArg()
                .argName("PORT")
                .desc("Server port (required)")
                .required()
                .build();

        // Its short name has several letters, so it is given as -pid or --parentPid.
        final Option parentPidOption = Option.builder("pid")
                .longOpt("parentPid")
                .hasArg()
                .argName("PARENT_PID")
                .desc("Parent process ID (optional)")
                .build();

        final Option jasperPathOption = Option.builder("j")
                .longOpt("jasperPath")
                .hasArg()
                .argName("JASPER_PATH")
                .desc("Path to Jasper files (required)")
                .required()
                .build();

        // Optional, given as -prl or --preloadVersion and checked against the Jasper directory
        // below.
        final Option jasperPreloadVersion = Option.builder("prl")
                .longOpt("preloadVersion")
                .hasArg()
                .argName("PRELOAD_VERSION")
                .desc("Report version to preload on init")
                .build();

        options.addOption(portOption);
        options.addOption(parentPidOption);
        options.addOption(jasperPathOption);
        options.addOption(jasperPreloadVersion);

        final CommandLineParser parser = new DefaultParser();
        try {
            // Throws ParseException for a missing required option, an unknown option or a missing
            // argument, handled at the end with exit code 1.
            final CommandLine cmd = parser.parse(options, args);
            
            // Parse and validate port
            final String portStr = cmd.getOptionValue("p");
            final int port;
            try {
                // Non-numeric or out-of-int-range text such as "80a" throws NumberFormatException;
                // zero and negatives exit with 2.
                port = Integer.parseInt(portStr);
                if (port <= 0) {
                    System.err.println("Invalid port: " + portStr);
                    System.exit(2);
                }
            } catch (NumberFormatException e) {
                System.err.println("Invalid port format: " + portStr);
                System.exit(2);
                // Not reached after System.exit, but lets the compiler treat port as definitely
                // assigned below.
                return null;
            }

            // Parse and validate Jasper path
            final String pathStr = cmd.getOptionValue("j");
            // The option is required, yet an explicit empty value such as -j "" still ends here
            // with code 3.
            if (pathStr == null || pathStr.isEmpty()) {
                System.err.println("Missing parameter: jasper path");
                System.exit(3);
                return null;
            }

            final String jasperPath;
            try {
                // Paths.get can throw InvalidPathException for text the file system rejects,
                // caught below with code 3.
                final Path path = Paths.get(pathStr);
                final boolean exists = Files.exists(path) && Files.isDirectory(path);
                if (!exists) {
                    System.err.println("Jasper path not found: " + pathStr);
                    System.exit(3);
                    return null;
                }
                jasperPath = path.toString();
            } catch (Exception ignored) {
                System.err.println("Invalid jasper path format: " + pathStr);
                System.exit(3);
                return null;
            }

            // Parse and validate optional preload version
            final String preloadVer = cmd.hasOption("prl")
                    ? cmd.getOptionValue("prl")
                    : null;
                    
            if (preloadVer != null) {
                try {
                    // The version is resolved as a subdirectory of the Jasper path, e.g. reports
                    // and 20250210 give reports/20250210, the same layout ReportManager loads
                    // from.
                    final Path versionPath = Paths.get(jasperPath, preloadVer);
                    final boolean exists = Files.exists(versionPath) && Files.isDirectory(versionPath);
                    if (!exists) {
                        System.err.println("Preload version path not found: " + versionPath);
                        System.exit(4);
                        return null;
                    }
                } catch (Exception ignored) {
                    System.err.println("Invalid preload version format: " + preloadVer);
                    System.exit(4);
                    return null;
                }
            }

            // Parse optional parent PID
            Long parentPid = null;
            if (cmd.hasOption("pid")) {
                final String pidStr = cmd.getOptionValue("pid");
                try {
                    // Non-numeric or beyond-long text throws; zero and negatives exit with 5.
                    parentPid = Long.parseLong(pidStr);
                    if (parentPid <= 0) {
                        System.err.println("Invalid parent PID: " + pidStr);
                        System.exit(5);
                    }
                } catch (NumberFormatException e) {
                    System.err.println("Invalid parent PID format: " + pidStr);
                    System.exit(5);
                    return null;
                }
            }

            // preloadVer and parentPid stay null when their options are absent.
            return new ParsedArgs(
                    port,
                    jasperPath,
                    parentPid,
                    preloadVer);

        } catch (ParseException exp) {
            System.err.println("Parsing failed. Reason: " + exp.getMessage());
            System.exit(1);
            return null;
        }
    }
}
