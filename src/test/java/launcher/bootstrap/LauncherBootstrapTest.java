/*
 * Tests the bootstrap end to end. Each test copies the compiled classes into a fresh launcher
 * folder, loads the bootstrap from there in a class loader with no parent, and calls its main on
 * another thread. A local HTTP server hands out whatever bytes sit in SERVED. runBootstrap returns
 * the text of any error dialog, so tests assert on that message, on the files left in the folder
 * and on the logs. The server, the core jar and the marker name are set up once per class, and
 * every test ends by killing the processes the bootstrap started.
 */
package launcher.bootstrap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/** Runs the bootstrap as the program joins it: from a launcher folder, against a local download server. */
public class LauncherBootstrapTest {
    /**
     * The id is chosen by whether os.arch contains "64": "amd64" gives launcher-jre-win64, and
     * "x86" gives launcher-jre-win32.
     */
    private static final String RUNTIME_ID = System.getProperty("os.arch").contains("64") ? "launcher-jre-win64" : "launcher-jre-win32";
    /**
     * This is always the id not picked above, so a runtime installed under it carries a marker
     * that does not match this machine.
     */
    private static final String OTHER_RUNTIME_ID = RUNTIME_ID.endsWith("64") ? "launcher-jre-win32" : "launcher-jre-win64";
    /**
     * Maps a request path to a response body, shared by all tests and never cleared, so each test
     * serves under its own path prefix; a path with no entry gets 404.
     */
    private static final Map<String, byte[]> SERVED = new ConcurrentHashMap<>();
    private static HttpServer server;
    /**
     * Holds the bytes of a jar whose manifest main class is Core, built once in startServer and
     * served or written by the tests.
     */
    private static byte[] coreJar;
    private static String markerFileName;

    /**
     * Each launcherDir call takes a new empty folder from this rule, so no test sees another's
     * files.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** The test's launcher core: prints its arguments, then stays up, or exits at once with the code given after "exit". */
    public static final class Core {
        public static void main(String[] args) throws Exception {
            // Prints the skipCertificateCheck property as well, so the first test can check the
            // value the bootstrap passed to the core.
            System.out.println("core " + String.join(" ", args) + " launcher.skipCertificateCheck=" + System.getProperty("launcher.skipCertificateCheck"));
            // The arguments "exit N" end the process at once with code N; any other arguments keep
            // it alive for a minute, until endCoreProcesses kills it.
            if (args.length == 2 && args[0].equals("exit")) {
                System.exit(Integer.parseInt(args[1]));
            }
            Thread.sleep(60_000L);
        }
    }

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which runBootstrap reads back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = SERVED.get(exchange.getRequestURI().getPath());
            // A length of -1 sends a 404 with no body.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();

        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Core.class.getName());
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(jar, manifest);
             InputStream classFile = Core.class.getResourceAsStream("LauncherBootstrapTest$Core.class")) {
            out.putNextEntry(new JarEntry(Core.class.getName().replace('.', '/') + ".class"));
            classFile.transferTo(out);
        }
        coreJar = jar.toByteArray();

        // The bootstrap's private constant is read by reflection, so the tests write and check the
        // same marker file name the bootstrap uses.
        Field marker = LauncherBootstrap.class.getDeclaredField("RUNTIME_MARKER_FILE_NAME");
        marker.setAccessible(true);
        markerFileName = (String)marker.get(null);
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @After
    public void endCoreProcesses() {
        // Kills every process this JVM started, including cores still sleeping, so none outlives
        // its test or keeps files open.
        ProcessHandle.current().descendants().forEach(ProcessHandle::destroyForcibly);
    }

    @Test
    public void firstStartDownloadsCoreAndStartsItThroughBundledRuntime() throws Exception {
        Path dir = launcherDir();
        installRuntime(dir, RUNTIME_ID, true);
        SERVED.put("/first/LauncherCore.jar", coreJar);

        // A null result means main ended without an error window; "one two" must reach the core
        // unchanged.
        assertNull(runBootstrap(dir, "/first/", "one", "two"));

        assertTrue(Files.isRegularFile(dir.resolve("LauncherCore.jar")));
        // No LauncherCore.jar.tmp may remain once the download has finished.
        assertFalse(Files.exists(dir.resolve("LauncherCore.jar.tmp")));
        assertTrue(read(dir.resolve("LauncherCore.stdout.log")).contains("core one two launcher.skipCertificateCheck=false"));
        assertTrue(read(dir.resolve("launcher-bootstrap.log")).contains("Launching core"));
    }

    @Test
    public void brokenCoreJarIsReplacedAndBadDownloadsAreReported() throws Exception {
        SERVED.put("/broken/LauncherCore.jar", coreJar);
        Path dir = launcherDir();
        // A LauncherCore.jar with junk content must be detected and replaced by the served jar.
        Files.write(dir.resolve("LauncherCore.jar"), "broken".getBytes(StandardCharsets.UTF_8));
        runBootstrap(dir, "/broken/");
        assertTrue(read(dir.resolve("launcher-bootstrap.log")).contains("Existing LauncherCore.jar is invalid, re-downloading it"));
        assertArrayEquals(coreJar, Files.readAllBytes(dir.resolve("LauncherCore.jar")));

        // An HTML body served with status 200 must be refused, leaving neither the jar nor its
        // temp file.
        SERVED.put("/notajar/LauncherCore.jar", "<html>not a jar</html>".getBytes(StandardCharsets.UTF_8));
        dir = launcherDir();
        assertTrue(runBootstrap(dir, "/notajar/").contains("Downloaded LauncherCore.jar is invalid or incomplete"));
        assertNoCoreJar(dir);

        dir = launcherDir();
        // Nothing is put in SERVED under /missing/, so the server answers 404.
        assertTrue(runBootstrap(dir, "/missing/").contains("Download failed with HTTP response code 404"));
        assertNoCoreJar(dir);
    }

    @Test
    public void withoutUsableRuntimeOffWindowsAsksForJava8() throws Exception {
        String message = "Use Java 8 with JavaFX support or the Windows launcher package.";
        Path dir = launcherDirWithCore();
        assertEquals(message, runBootstrap(dir, "/none/"));

        dir = launcherDirWithCore();
        installRuntime(dir, OTHER_RUNTIME_ID, true);
        assertEquals(message, runBootstrap(dir, "/none/"));

        dir = launcherDirWithCore();
        installRuntime(dir, RUNTIME_ID, false);
        assertEquals(message, runBootstrap(dir, "/none/"));
        assertTrue(read(dir.resolve("launcher-bootstrap.log")).contains("Current Java runtime is missing JavaFX or incompatible"));
    }

    @Test
    public void windowsInstallsBundledRuntimeAndRefusesBadArchives() throws Exception {
        // os.name may only read Windows once the JDK's AWT, socket and process classes are loaded.
        Path warmUp = launcherDir();
        installRuntime(warmUp, RUNTIME_ID, true);
        SERVED.put("/warmup/LauncherCore.jar", coreJar);
        // The warm-up's core gets "exit 0" and ends at once, so this run returns before os.name is
        // changed.
        runBootstrap(warmUp, "/warmup/", "exit", "0");

        // zip stores each entry's own name as its content, so the javaw.exe extracted here is
        // text, not a program.
        SERVED.put("/win/" + RUNTIME_ID + ".zip", zip("bin/javaw.exe", "lib/ext/jfxrt.jar"));
        Path dir = launcherDirWithCore();
        // The test expects the launch through the extracted javaw.exe to fail with "Permission
        // denied". The checks after it show that the install itself completed and removed its
        // temporary zip and folder.
        assertTrue(runOnWindows(dir, "/win/").contains("Permission denied"));
        assertEquals(RUNTIME_ID, read(dir.resolve("launcher-runtime").resolve(markerFileName)));
        assertTrue(Files.isRegularFile(dir.resolve("launcher-runtime/bin/javaw.exe")));
        assertTrue(Files.isRegularFile(dir.resolve("launcher-runtime/lib/ext/jfxrt.jar")));
        assertFalse(Files.exists(dir.resolve(RUNTIME_ID + ".zip.tmp")));
        assertFalse(Files.exists(dir.resolve("launcher-runtime.tmp")));

        SERVED.put("/nojavaw/" + RUNTIME_ID + ".zip", zip("bin/java", "lib/ext/jfxrt.jar"));
        assertTrue(runOnWindows(launcherDirWithCore(), "/nojavaw/").contains("Missing launcher-jre/bin/javaw.exe in downloaded runtime archive"));
        SERVED.put("/nofx/" + RUNTIME_ID + ".zip", zip("bin/javaw.exe"));
        assertTrue(runOnWindows(launcherDirWithCore(), "/nofx/").contains("Downloaded runtime archive does not include JavaFX"));
        // An entry named "../x" must be refused, and nothing named x may appear beside the
        // launcher folder.
        SERVED.put("/escape/" + RUNTIME_ID + ".zip", zip("bin/javaw.exe", "lib/ext/jfxrt.jar", "../x"));
        dir = launcherDirWithCore();
        assertTrue(runOnWindows(dir, "/escape/").contains("Unsafe path in archive: ../x"));
        assertFalse(Files.exists(dir.resolveSibling("x")));
    }

    @Test
    public void coreExitingAtOnceIsReported() throws Exception {
        Path dir = launcherDirWithCore();
        installRuntime(dir, RUNTIME_ID, true);
        // The core ends at once with code 7, and the bootstrap must report that code in its error
        // window.
        assertTrue(runBootstrap(dir, "/exit/", "exit", "7").contains("LauncherCore.jar exited immediately with code 7"));
    }

    /** A launcher folder: a copy of the compiled program, as the folder that holds the jar. */
    private Path launcherDir() throws Exception {
        // This resolves to the folder of compiled classes that holds the bootstrap, the same
        // folder the test run loads it from.
        Path classes = Paths.get(LauncherBootstrap.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path dir = temp.newFolder().toPath().resolve("launcher");
        try (Stream<Path> files = Files.walk(classes)) {
            // Files.walk yields the root first; its relative path is empty, so the first copy
            // creates the launcher folder itself. Each folder is then copied, empty, before
            // anything inside it.
            for (Path file : (Iterable<Path>)files::iterator) {
                Files.copy(file, dir.resolve(classes.relativize(file).toString()));
            }
        }
        return dir;
    }

    private Path launcherDirWithCore() throws Exception {
        Path dir = launcherDir();
        // Putting the core jar in place beforehand means these tests need not serve it.
        Files.write(dir.resolve("LauncherCore.jar"), coreJar);
        return dir;
    }

    /** A runtime as the Windows install leaves it, whose javaw.exe runs this JVM's java. */
    private static void installRuntime(Path dir, String runtimeId, boolean withJavaFx) throws IOException {
        Path runtime = dir.resolve("launcher-runtime");
        Path javaw = Files.createDirectories(runtime.resolve("bin")).resolve("javaw.exe");
        // javaw.exe is a shell script that runs this JVM's java with the same arguments, so
        // starting the core through the runtime works on a non-Windows host.
        Files.write(javaw, ("#!/bin/sh\nexec '" + Paths.get(System.getProperty("java.home"), "bin", "java") + "' \"$@\"\n").getBytes(StandardCharsets.UTF_8));
        // Without the execute bit the script could not be run as a program.
        assertTrue(javaw.toFile().setExecutable(true));
        if (withJavaFx) {
            Files.createFile(Files.createDirectories(runtime.resolve("lib/ext")).resolve("jfxrt.jar"));
        }
        // The marker holds the runtime id, and tests pass OTHER_RUNTIME_ID to make a runtime that
        // does not match this machine.
        Files.write(runtime.resolve(markerFileName), runtimeId.getBytes(StandardCharsets.UTF_8));
    }

    private static byte[] zip(String... names) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (String name : names) {
                // Only file entries are written, with no separate entries for their folders.
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    private static String runOnWindows(Path dir, String path) throws Exception {
        String osName = System.getProperty("os.name");
        // os.name is a JVM-wide property, so it is restored in finally even when the run throws,
        // and later tests see the real value.
        System.setProperty("os.name", "Windows 10");
        try {
            return runBootstrap(dir, path);
        } finally {
            System.setProperty("os.name", osName);
        }
    }

    /**
     * Calls main of the bootstrap loaded from the launcher folder, downloading from path on the local server.
     * Returns the message of the error window, which it closes, or null when main ends without one.
     */
    private static String runBootstrap(Path dir, String path, String... args) throws Exception {
        // The base URL ends with the test's prefix, so LauncherCore.jar under "/first/" is fetched
        // from /first/LauncherCore.jar.
        System.setProperty("launcher.downloadBaseUrl", "http://127.0.0.1:" + server.getAddress().getPort() + path);
        // With a null parent the bootstrap is loaded from the copied folder and not from the test
        // classpath, so each run gets fresh static state.
        URLClassLoader loader = new URLClassLoader(new URL[] {dir.toUri().toURL()}, null);
        // main runs on its own thread because a modal error dialog blocks it, while this thread
        // keeps polling.
        Thread thread = new Thread(() -> {
            try {
                loader.loadClass(LauncherBootstrap.class.getName()).getMethod("main", String[].class).invoke(null, (Object)args);
            } catch (ReflectiveOperationException e) {
                // Exceptions thrown by main also arrive here, as InvocationTargetException. The
                // thread then dies, and the poll below returns null.
                throw new IllegalStateException(e);
            }
        });
        thread.start();
        try {
            // Polls every 100 ms for up to 60 s, checking for windows before liveness, so a dialog
            // is found even if main ends soon after.
            for (long end = System.currentTimeMillis() + 60_000L; System.currentTimeMillis() < end; Thread.sleep(100L)) {
                for (Window window : Window.getWindows()) {
                    // Only a showing JDialog whose first content component is a JOptionPane
                    // counts, which is how JOptionPane's message dialogs are built.
                    Component[] content = window instanceof JDialog && window.isShowing() ? ((JDialog)window).getContentPane().getComponents() : new Component[0];
                    if (content.length > 0 && content[0] instanceof JOptionPane) {
                        String message = String.valueOf(((JOptionPane)content[0]).getMessage());
                        // Disposing the dialog on the event thread lets main's blocked call
                        // return; join then waits up to 10 s for main to finish.
                        SwingUtilities.invokeAndWait(window::dispose);
                        thread.join(10_000L);
                        return message;
                    }
                }
                if (!thread.isAlive()) {
                    return null;
                }
            }
            throw new AssertionError("the bootstrap neither ended nor showed an error window");
        } finally {
            // The loader is closed whether the run returned, timed out or threw.
            loader.close();
        }
    }

    private static void assertNoCoreJar(Path dir) {
        // A failed download must leave neither the final jar nor the temp file.
        assertFalse(Files.exists(dir.resolve("LauncherCore.jar")));
        assertFalse(Files.exists(dir.resolve("LauncherCore.jar.tmp")));
    }

    private static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }
}
