/**
 * Checked command-line values; parentPid and preloadVer are null when not given.
 */
record ParsedArgs(
        int port,
        String jasperPath,
        Long parentPid,
        String preloadVer) {}
