/*
 * Ties this server's lifetime to another process: once the given PID exits, or if no such process
 * exists at startup, it stops the Javalin server and ends the JVM with status 0.
 */
import io.javalin.Javalin;

public class ParentProcessMonitor {
    private final Javalin app;

    public ParentProcessMonitor(long parentPid, Javalin app) {
        // Assigned before monitoring starts because the shutdown callback may run at once when the
        // parent has already exited.
        this.app = app;
        setupMonitoring(parentPid);
    }

    private void setupMonitoring(long parentPid) {
        ProcessHandle.of(parentPid)
            .ifPresentOrElse(
                parent -> parent.onExit().thenAccept(process -> {
                    System.err.println("Parent process " + parentPid + " terminated. Shutting down...");
                    app.stop();
                    System.exit(0);
                }),
                () -> {
                    System.err.println("Parent process " + parentPid + " not found. Shutting down...");
                    app.stop();
                    System.exit(0);
                }
            );
    }
}
