/*
 * Prepares and starts a separate launcher core process. main picks a working directory and makes
 * sure a core JAR with a manifest is there; when it is missing or broken, the JAR is downloaded to
 * a temporary file and then moved into place. It then picks a Java runtime: first a bundled
 * runtime whose marker matches the required architecture id, then the current JVM if it is Java 8
 * with JavaFX. Otherwise, on Windows only, a runtime ZIP is downloaded, unpacked into a temporary
 * directory, checked and swapped in. Downloads report to a Swing progress dialog whose updates are
 * posted to the event dispatch thread, steps are appended to a log file, and failures end in an
 * error message box.
 */
package launcher.bootstrap;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.CodeSource;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicProgressBarUI;

/**
 * Holds only static members; the private constructor below keeps it from being instantiated.
 */
public final class LauncherBootstrap {
    private static final String WINDOWS_CLIENT_DIR_NAME = "MChard";
    private static final String CORE_JAR_NAME = "LauncherCore.jar";
    /**
     * Read once when the class loads and can be overridden with the launcher.downloadBaseUrl
     * system property; each URL below just appends a file name, so the value has to end with a
     * slash.
     */
    private static final String DOWNLOAD_BASE_URL = System.getProperty("launcher.downloadBaseUrl", "https://downloads.launcher.example/files/launcher/");
    private static final String CORE_JAR_URL = DOWNLOAD_BASE_URL + CORE_JAR_NAME;
    private static final String CORE_RUNTIME_DIR = "launcher-runtime";
    /**
     * Runtime directory that resolveBundledJavaBinary still checks after the current one; nothing
     * in this class installs into it.
     */
    private static final String LEGACY_RUNTIME_DIR = "launcher-jre";
    private static final String BUNDLED_JRE_WIN32_ARCHIVE_URL = DOWNLOAD_BASE_URL + "launcher-jre-win32.zip";
    private static final String BUNDLED_JRE_WIN64_ARCHIVE_URL = DOWNLOAD_BASE_URL + "launcher-jre-win64.zip";
    private static final String LOG_FILE_NAME = "launcher-bootstrap.log";
    private static final String CORE_STDOUT_LOG_FILE_NAME = "LauncherCore.stdout.log";
    private static final String CORE_STDERR_LOG_FILE_NAME = "LauncherCore.stderr.log";
    /**
     * Written inside an installed runtime with its runtime id, and compared by
     * bundledRuntimeMatches with the id this machine needs.
     */
    private static final String RUNTIME_MARKER_FILE_NAME = ".mchard-runtime-id";
    /**
     * Colours used only for painting the progress dialog.
     */
    private static final Color WINDOW_BACKGROUND = new Color(0x0B, 0x0B, 0x0E);
    private static final Color WINDOW_BACKGROUND_TOP = new Color(0x18, 0x18, 0x1E);
    private static final Color WINDOW_BORDER = new Color(0x28, 0x28, 0x30);
    private static final Color ACCENT_COLOR = new Color(0xFF, 0xC1, 0x45);
    private static final Color ACCENT_GLOW = new Color(0xFF, 0xC1, 0x45, 0x46);
    private static final Color TEXT_PRIMARY = new Color(0xF8, 0xF8, 0xFA);
    private static final Color TEXT_MUTED = new Color(0xB0, 0xB0, 0xB8);

    private LauncherBootstrap() {
    }

    public static void main(String[] args) {
        ProgressDialog dialog = null;
        try {
            Path clientDir = resolveLauncherDir();
            Path coreJarPath = clientDir.resolve(CORE_JAR_NAME);

            boolean needsDownload = !Files.isRegularFile(coreJarPath);
            // A JAR that exists but cannot be read as a ZIP with a manifest is deleted, so the
            // download replaces it.
            if (!needsDownload && !isValidJarFile(coreJarPath)) {
                log(clientDir, "Existing " + CORE_JAR_NAME + " is invalid, re-downloading it");
                deleteIfExists(coreJarPath);
                needsDownload = true;
            }
            if (needsDownload) {
                // The dialog appears only when something must be downloaded, so an already
                // prepared directory launches without a window.
                dialog = ProgressDialog.show("Загрузка клиента", "Подготавливаем файлы лаунчера");
                installCoreJar(clientDir, dialog);
                dialog.close();
                // Cleared after closing so the catch block below does not close the same dialog a
                // second time.
                dialog = null;
            }
            // Last check before launching; these two failures show a message and return instead of
            // throwing.
            if (!Files.isRegularFile(coreJarPath)) {
                fail("Missing " + CORE_JAR_NAME + " next to the launcher.", null);
                return;
            }
            if (!isValidJarFile(coreJarPath)) {
                fail("Downloaded " + CORE_JAR_NAME + " is invalid. Delete it and run the launcher again.", null);
                return;
            }

            log(clientDir, "Bootstrap started on Java " + System.getProperty("java.version"));

            // The bundled runtime wins only if its marker holds the required id, it contains
            // jfxrt.jar, and a java binary exists.
            Path bundledJavaBinary = resolveBundledJavaBinary(clientDir);
            String requiredRuntimeId = getRequiredRuntimeId();
            if (bundledRuntimeMatches(clientDir.resolve(CORE_RUNTIME_DIR), requiredRuntimeId) && Files.isRegularFile(bundledJavaBinary)) {
                log(clientDir, "Using bundled Java runtime: " + bundledJavaBinary);
                launchCore(clientDir, bundledJavaBinary, coreJarPath, args);
                return;
            }

            Path currentJavaBinary = resolveCurrentJavaBinary();
            // The current JVM is used only when its version parses to 8 and JavaFX classes load.
            // For example, "1.8.0_202" gives 8 and passes, while "11.0.2" gives 11 and falls
            // through.
            if (currentJavaBinary != null && getJavaMajor(System.getProperty("java.version")) == 8 && hasJavaFx()) {
                log(clientDir, "Using current Java runtime: " + currentJavaBinary);
                launchCore(clientDir, currentJavaBinary, coreJarPath, args);
                return;
            }

            log(clientDir, "Current Java runtime is missing JavaFX or incompatible, bundled runtime will be used");
            // Runtime archives exist only for Windows, so other systems stop here with advice.
            if (!isWindows()) {
                fail("Use Java 8 with JavaFX support or the Windows launcher package.", null);
                return;
            }

            dialog = ProgressDialog.show("Загрузка Java", "Подготавливаем совместимую Java 8");
            installBundledRuntime(clientDir, requiredRuntimeId, dialog);
            dialog.close();
            dialog = null;

            // Resolved again because the install just replaced the runtime directory, and verified
            // the same way as before launch.
            bundledJavaBinary = resolveBundledJavaBinary(clientDir);
            if (!bundledRuntimeMatches(clientDir.resolve(CORE_RUNTIME_DIR), requiredRuntimeId) || !Files.isRegularFile(bundledJavaBinary)) {
                fail("Unable to prepare bundled Java for the launcher.", null);
                return;
            }

            log(clientDir, "Using bundled Java runtime: " + bundledJavaBinary);
            launchCore(clientDir, bundledJavaBinary, coreJarPath, args);
        } catch (Throwable error) {
            if (dialog != null) {
                dialog.close();
            }
            fail("Launcher bootstrap failed to prepare the runtime environment.", error);
        }
    }

    /**
     * Downloads into a .tmp sibling and replaces the real JAR only after the temporary copy passes
     * isValidJarFile. An interrupted or bad download therefore never overwrites the JAR in place,
     * and an invalid copy is removed before the IOException propagates to main.
     */
    private static void installCoreJar(Path clientDir, ProgressDialog dialog) throws IOException {
        Path coreJarPath = clientDir.resolve(CORE_JAR_NAME);
        Path tmpCoreJarPath = clientDir.resolve(CORE_JAR_NAME + ".tmp");

        deleteIfExists(tmpCoreJarPath);

        // Determinate mode, so the byte-count percentages from downloadFile are shown.
        dialog.setProgressMode(false);
        dialog.setStatus("Загрузка клиента", "Скачиваем основу лаунчера");
        downloadFile(CORE_JAR_URL, tmpCoreJarPath, dialog);

        if (!isValidJarFile(tmpCoreJarPath)) {
            deleteIfExists(tmpCoreJarPath);
            throw new IOException("Downloaded " + CORE_JAR_NAME + " is invalid or incomplete");
        }

        Files.move(tmpCoreJarPath, coreJarPath, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Staged install. The archive goes to <id>.zip.tmp and is unpacked into launcher-runtime.tmp.
     * The result must contain bin/javaw.exe and lib/ext/jfxrt.jar; then the marker is written and
     * the temporary directory is renamed over the old runtime. If a check throws, the temporary
     * files stay behind, and the next call clears them in its first steps.
     */
    private static void installBundledRuntime(Path clientDir, String requiredRuntimeId, ProgressDialog dialog) throws IOException {
        Path runtimeDir = clientDir.resolve(CORE_RUNTIME_DIR);
        Path archivePath = clientDir.resolve(requiredRuntimeId + ".zip.tmp");
        Path tmpRuntimeDir = clientDir.resolve(CORE_RUNTIME_DIR + ".tmp");
        deleteIfExists(archivePath);
        deleteDirectory(tmpRuntimeDir);
        Files.createDirectories(tmpRuntimeDir);
        dialog.setProgressMode(false);
        dialog.setStatus("Загрузка Java", "Скачиваем совместимую среду");
        downloadFile(getRuntimeArchiveUrl(requiredRuntimeId), archivePath, dialog);
        // Unpacking has no known total, so the bar switches to indeterminate and the percent label
        // is hidden.
        dialog.setProgressMode(true);
        dialog.setStatus("Установка Java", "Распаковываем компоненты");
        unzip(archivePath, tmpRuntimeDir);
        // Entries must sit at the archive root: javaw.exe has to land directly under
        // tmpRuntimeDir/bin, not inside an extra top-level folder.
        if (!Files.isRegularFile(tmpRuntimeDir.resolve("bin").resolve("javaw.exe"))) {
            throw new IOException("Missing launcher-jre/bin/javaw.exe in downloaded runtime archive");
        }
        if (!hasBundledJavaFx(tmpRuntimeDir)) {
            throw new IOException("Downloaded runtime archive does not include JavaFX");
        }
        // The marker is written only after both checks pass, so a half-installed directory never
        // satisfies bundledRuntimeMatches.
        Files.write(tmpRuntimeDir.resolve(RUNTIME_MARKER_FILE_NAME), requiredRuntimeId.getBytes("UTF-8"), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);

        // The old runtime is deleted first because Files.move with REPLACE_EXISTING cannot replace
        // a non-empty directory.
        deleteDirectory(runtimeDir);
        Files.move(tmpRuntimeDir, runtimeDir, StandardCopyOption.REPLACE_EXISTING);
        deleteIfExists(archivePath);
    }

    /**
     * Streams a URL into targetFile with a 15 s connect timeout and a 60 s read timeout, and
     * updates the dialog as bytes arrive.
     */
    private static void downloadFile(String url, Path targetFile, ProgressDialog dialog) throws IOException {
        HttpURLConnection connection = (HttpURLConnection)new URL(url).openConnection();
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(60_000);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestProperty("User-Agent", "MChard-Launcher-Bootstrap/1.0");

        // getResponseCode sends the request; any status outside 200–299 throws before the target
        // file is created.
        int responseCode = connection.getResponseCode();
        if (responseCode < 200 || responseCode >= 300) {
            connection.disconnect();
            throw new IOException("Download failed with HTTP response code " + responseCode + " for " + url);
        }

        try (InputStream in = new BufferedInputStream(connection.getInputStream());
             OutputStream out = new BufferedOutputStream(Files.newOutputStream(targetFile))) {
            // getContentLength returns -1 when the server gives no length; progress is then not
            // reported until the final 100.
            int totalLength = connection.getContentLength();
            byte[] buffer = new byte[8192];
            long downloaded = 0L;
            int read;
            while ((read = in.read(buffer)) >= 0) {
                out.write(buffer, 0, read);
                downloaded += read;

                if (totalLength > 0) {
                    // Computed in long so the multiplication cannot overflow, and capped at 100 in
                    // case more bytes arrive than were declared. For example, 1,234,567 of
                    // 5,000,000 bytes gives 123,456,700 / 5,000,000 = 24.
                    int progress = (int)Math.min(100L, downloaded * 100L / totalLength);
                    dialog.setProgress(progress);
                }
            }

            dialog.setProgress(100);
        } finally {
            // Runs after try-with-resources has closed both streams, so the file is flushed before
            // the connection is released.
            connection.disconnect();
        }
    }

    /**
     * Extracts every entry under targetDir and rejects with an IOException any name that
     * normalizes outside it; for example, "../x" resolves beside targetDir and fails the
     * startsWith check.
     */
    private static void unzip(Path archivePath, Path targetDir) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(Files.newInputStream(archivePath)))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                Path outPath = targetDir.resolve(entry.getName()).normalize();
                if (!outPath.startsWith(targetDir)) {
                    throw new IOException("Unsafe path in archive: " + entry.getName());
                }

                if (entry.isDirectory()) {
                    Files.createDirectories(outPath);
                } else {
                    Path parent = outPath.getParent();
                    if (parent != null) {
                        Files.createDirectories(parent);
                    }

                    try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(outPath))) {
                        byte[] buffer = new byte[8192];
                        int read;
                        // zip.read returns -1 at the end of the current entry, not the whole
                        // archive, so each loop copies exactly one file.
                        while ((read = zip.read(buffer)) >= 0) {
                            out.write(buffer, 0, read);
                        }
                    }
                }

                zip.closeEntry();
            }
        }
    }

    /**
     * Starts the core JAR as a child process in clientDir, passing args through after -jar. Its
     * stdout and stderr go to log files that are truncated first, so they hold only this launch.
     * There are no pipes, so nothing has to drain the output.
     */
    private static void launchCore(Path clientDir, Path javaBinary, Path coreJarPath, String[] args) throws IOException {
        Path stdoutPath = clientDir.resolve(CORE_STDOUT_LOG_FILE_NAME);
        Path stderrPath = clientDir.resolve(CORE_STDERR_LOG_FILE_NAME);
        Files.write(stdoutPath, new byte[0], StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        Files.write(stderrPath, new byte[0], StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);

        List<String> command = new ArrayList<String>();
        command.add(javaBinary.toString());
        command.add("-Dlauncher.skipCertificateCheck=false");
        command.add("-jar");
        command.add(coreJarPath.toString());
        for (String arg : args) {
            command.add(arg);
        }

        log(clientDir, "Launching core: " + command.toString());
        Process process = new ProcessBuilder(command)
            .directory(clientDir.toFile())
            .redirectOutput(stdoutPath.toFile())
            .redirectError(stderrPath.toFile())
            .start();

        try {
            // If the process has ended within 5 seconds, the launch is treated as failed, even
            // with exit code 0. If it is still running, this method returns and the bootstrap's
            // main ends while the child keeps running.
            if (process.waitFor(5L, TimeUnit.SECONDS)) {
                int exitCode = process.exitValue();
                throw new IOException(CORE_JAR_NAME + " exited immediately with code " + exitCode +
                    ". See " + CORE_STDOUT_LOG_FILE_NAME + " and " + CORE_STDERR_LOG_FILE_NAME);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag before converting the interruption into an IOException
            // for main to report.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while waiting for " + CORE_JAR_NAME + " to start", e);
        }
    }

    /**
     * On Windows with USERPROFILE set, uses that profile directory plus WINDOWS_CLIENT_DIR_NAME.
     * Otherwise it uses the location of this class's code: the parent directory when it is a JAR,
     * for example /opt/app/boot.jar gives /opt/app, or the classes directory itself. With no code
     * source it falls back to the current working directory. The chosen directory is always
     * created.
     */
    private static Path resolveLauncherDir() throws Exception {
        if (isWindows()) {
            String userProfile = System.getenv("USERPROFILE");
            if (userProfile != null && !userProfile.trim().isEmpty()) {
                Path windowsClientDir = Paths.get(userProfile).resolve(WINDOWS_CLIENT_DIR_NAME).toAbsolutePath().normalize();
                Files.createDirectories(windowsClientDir);
                return windowsClientDir;
            }
        }

        CodeSource codeSource = LauncherBootstrap.class.getProtectionDomain().getCodeSource();
        if (codeSource == null) {
            Path fallbackDir = Paths.get(".").toAbsolutePath().normalize();
            Files.createDirectories(fallbackDir);
            return fallbackDir;
        }

        Path appPath = Paths.get(codeSource.getLocation().toURI()).toAbsolutePath().normalize();
        if (Files.isRegularFile(appPath)) {
            Path fallbackParent = appPath.getParent();
            if (fallbackParent != null) {
                Files.createDirectories(fallbackParent);
                return fallbackParent;
            }
        }

        Files.createDirectories(appPath);
        return appPath;
    }

    /**
     * Search order: javaw.exe then java.exe in the current runtime directory, then the same pair
     * in the legacy one. The last path is returned even if it is absent, so callers must check it
     * with isRegularFile.
     */
    private static Path resolveBundledJavaBinary(Path clientDir) {
        Path bundledJavaw = clientDir.resolve(CORE_RUNTIME_DIR).resolve("bin").resolve("javaw.exe");
        if (Files.isRegularFile(bundledJavaw)) {
            return bundledJavaw;
        }

        Path bundledJava = clientDir.resolve(CORE_RUNTIME_DIR).resolve("bin").resolve("java.exe");
        if (Files.isRegularFile(bundledJava)) {
            return bundledJava;
        }

        Path legacyJavaw = clientDir.resolve(LEGACY_RUNTIME_DIR).resolve("bin").resolve("javaw.exe");
        if (Files.isRegularFile(legacyJavaw)) {
            return legacyJavaw;
        }

        return clientDir.resolve(LEGACY_RUNTIME_DIR).resolve("bin").resolve("java.exe");
    }

    /**
     * Returns false for a missing directory, missing jfxrt.jar, missing or unreadable marker, or a
     * different id. The marker is trimmed, so a trailing newline still matches.
     */
    private static boolean bundledRuntimeMatches(Path runtimeDir, String expectedRuntimeId) {
        if (!Files.isDirectory(runtimeDir)) {
            return false;
        }

        if (!hasBundledJavaFx(runtimeDir)) {
            return false;
        }

        Path markerPath = runtimeDir.resolve(RUNTIME_MARKER_FILE_NAME);
        if (!Files.isRegularFile(markerPath)) {
            return false;
        }

        try {
            String markerValue = new String(Files.readAllBytes(markerPath), "UTF-8").trim();
            return expectedRuntimeId.equals(markerValue);
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * JavaFX is recognised by its extension JAR in the Java 8 lib/ext layout.
     */
    private static boolean hasBundledJavaFx(Path runtimeDir) {
        return Files.isRegularFile(runtimeDir.resolve("lib").resolve("ext").resolve("jfxrt.jar"));
    }

    /**
     * Finds the launcher binary of the running JVM through java.home, preferring javaw.exe on
     * Windows; returns null when none exists.
     */
    private static Path resolveCurrentJavaBinary() {
        String javaHome = System.getProperty("java.home");
        if (javaHome == null || javaHome.trim().isEmpty()) {
            return null;
        }

        Path binDir = Paths.get(javaHome).resolve("bin");
        if (isWindows()) {
            Path javaw = binDir.resolve("javaw.exe");
            if (Files.isRegularFile(javaw)) {
                return javaw;
            }

            Path java = binDir.resolve("java.exe");
            if (Files.isRegularFile(java)) {
                return java;
            }

            return null;
        }

        Path java = binDir.resolve("java");
        if (Files.isRegularFile(java)) {
            return java;
        }

        return null;
    }

    private static boolean hasJavaFx() {
        try {
            // Passing false loads the class without initializing it, so no JavaFX code runs during
            // the check.
            Class.forName("javafx.application.Application", false, LauncherBootstrap.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns -1 for null or blank input. For example, "1.8.0_202" takes the digit at index 2 and
     * gives 8, "17.0.1" gives 17, and "9-ea" has no dot and is cut at the dash to 9. Non-numeric
     * text throws NumberFormatException, which main's catch reports.
     */
    private static int getJavaMajor(String version) {
        if (version == null || version.trim().isEmpty()) {
            return -1;
        }

        if (version.startsWith("1.")) {
            return Integer.parseInt(version.substring(2, 3));
        }

        int firstDot = version.indexOf('.');
        String major = firstDot >= 0 ? version.substring(0, firstDot) : version;
        int dashIndex = major.indexOf('-');
        if (dashIndex >= 0) {
            major = major.substring(0, dashIndex);
        }

        return Integer.parseInt(major);
    }

    /**
     * Matches "win" anywhere in the lowercased os.name, with an empty default when the property is
     * unset.
     */
    private static boolean isWindows() {
        return System.getProperty("os.name", "")
            .toLowerCase(Locale.ENGLISH)
            .contains("win");
    }

    /**
     * The id is also the marker content, the temporary archive name and the key for
     * getRuntimeArchiveUrl.
     */
    private static String getRequiredRuntimeId() {
        return is64BitWindows() ? "launcher-jre-win64" : "launcher-jre-win32";
    }

    private static String getRuntimeArchiveUrl(String runtimeId) {
        // Any id other than the 64-bit one maps to the 32-bit archive.
        if ("launcher-jre-win64".equals(runtimeId)) {
            return BUNDLED_JRE_WIN64_ARCHIVE_URL;
        }

        return BUNDLED_JRE_WIN32_ARCHIVE_URL;
    }

    private static boolean is64BitWindows() {
        // Windows sets PROCESSOR_ARCHITEW6432 for 32-bit processes on 64-bit Windows, so a 32-bit
        // JVM there still gets the 64-bit runtime.
        String wow64Arch = System.getenv("PROCESSOR_ARCHITEW6432");
        if (wow64Arch != null && !wow64Arch.trim().isEmpty()) {
            return true;
        }

        // os.arch is used only when the environment variable is absent. For example, "AMD64"
        // lowercases to "amd64", which contains "64", while "x86" gives false.
        String arch = System.getenv("PROCESSOR_ARCHITECTURE");
        if (arch == null) {
            arch = System.getProperty("os.arch", "");
        }

        String normalizedArch = arch.toLowerCase(Locale.ENGLISH);
        return normalizedArch.contains("64")
            || normalizedArch.contains("amd64")
            || normalizedArch.contains("x86_64");
    }

    private static void deleteIfExists(Path path) throws IOException {
        Files.deleteIfExists(path);
    }

    /**
     * Opening fails on truncated or non-ZIP files, which counts as invalid. A file that opens also
     * needs at least one entry and a META-INF/MANIFEST.MF entry.
     */
    private static boolean isValidJarFile(Path path) {
        if (!Files.isRegularFile(path)) {
            return false;
        }

        try (ZipFile zipFile = new ZipFile(path.toFile())) {
            if (!zipFile.entries().hasMoreElements()) {
                return false;
            }

            return zipFile.getEntry("META-INF/MANIFEST.MF") != null;
        } catch (IOException ignored) {
            return false;
        }
    }

    private static void deleteDirectory(Path directory) throws IOException {
        if (!Files.exists(directory)) {
            return;
        }

        // Deepest paths are deleted first so each directory is empty by the time it is removed.
        // The IOException is wrapped because the lambda cannot throw a checked exception, so
        // callers see it as a RuntimeException.
        Files.walk(directory)
            .sorted((a, b) -> b.getNameCount() - a.getNameCount())
            .forEach(path -> {
                try {
                    Files.deleteIfExists(path);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
    }

    /**
     * Appends the stack trace when one is given and shows it in a modal box with no parent; the
     * call blocks until the user dismisses it.
     */
    private static void fail(String message, Throwable error) {
        String fullMessage = message;
        if (error != null) {
            StringWriter stringWriter = new StringWriter();
            error.printStackTrace(new PrintWriter(stringWriter));
            fullMessage += "\n\n" + stringWriter.toString();
        }

        JOptionPane.showMessageDialog(null, fullMessage, "MChard Launcher", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Appends one timestamped UTF-8 line per call; write errors are swallowed so logging never
     * stops the bootstrap.
     */
    private static void log(Path clientDir, String message) {
        try {
            String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            Files.write(
                clientDir.resolve(LOG_FILE_NAME),
                (timestamp + " " + message + System.lineSeparator()).getBytes("UTF-8"),
                StandardOpenOption.CREATE,
                StandardOpenOption.APPEND
            );
        } catch (IOException ignored) {
        }
    }

    /**
     * Built on the calling thread; every later change (open, close, text, progress, mode) is
     * queued with invokeLater, so updates run on the event dispatch thread in the order they were
     * posted.
     */
    private static final class ProgressDialog {
        private final JDialog dialog;
        private final JLabel titleLabel;
        private final JLabel statusLabel;
        private final JLabel percentLabel;
        private final JProgressBar progressBar;

        private ProgressDialog(String title, String status) {
            this.dialog = new JDialog();
            this.dialog.setUndecorated(true);
            // Undecorated with closing ignored, so the user cannot dismiss it while files are
            // being prepared.
            this.dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            this.dialog.setAlwaysOnTop(true);
            this.dialog.setResizable(false);
            this.dialog.getRootPane().setBorder(new EmptyBorder(1, 1, 1, 1));

            JPanel panel = new GradientPanel();
            panel.setLayout(new BorderLayout(0, 16));
            panel.setBorder(new EmptyBorder(18, 18, 16, 18));

            this.titleLabel = new JLabel(title);
            this.titleLabel.setForeground(TEXT_MUTED);
            this.titleLabel.setFont(new Font("Segoe UI", Font.BOLD, 14));

            JLabel brandLabel = new JLabel("MCHARD");
            brandLabel.setForeground(TEXT_PRIMARY);
            brandLabel.setFont(new Font("Segoe UI", Font.BOLD, 32));

            this.statusLabel = new JLabel(status);
            this.statusLabel.setForeground(TEXT_PRIMARY);
            this.statusLabel.setFont(new Font("Segoe UI", Font.PLAIN, 15));

            this.percentLabel = new JLabel("0%", SwingConstants.RIGHT);
            this.percentLabel.setForeground(TEXT_MUTED);
            this.percentLabel.setFont(new Font("Segoe UI", Font.BOLD, 16));

            JPanel headerPanel = new JPanel(new GridLayout(3, 1, 0, 4));
            headerPanel.setOpaque(false);
            headerPanel.add(this.titleLabel);
            headerPanel.add(brandLabel);
            headerPanel.add(this.statusLabel);

            this.progressBar = new JProgressBar(0, 100);
            this.progressBar.setOpaque(false);
            this.progressBar.setBorderPainted(false);
            this.progressBar.setStringPainted(false);
            this.progressBar.setForeground(ACCENT_COLOR);
            this.progressBar.setBackground(new Color(0x1F, 0x1F, 0x26));
            this.progressBar.setUI(new AccentProgressBarUI());
            this.progressBar.setValue(0);

            JPanel progressPanel = new JPanel(new BorderLayout(12, 0));
            progressPanel.setOpaque(false);
            progressPanel.add(this.progressBar, BorderLayout.CENTER);
            progressPanel.add(this.percentLabel, BorderLayout.EAST);

            panel.add(headerPanel, BorderLayout.CENTER);
            panel.add(progressPanel, BorderLayout.SOUTH);

            this.dialog.setContentPane(panel);
            this.dialog.setPreferredSize(new Dimension(430, 160));
            this.dialog.pack();
            this.dialog.setLocationRelativeTo(null);
        }

        private void open() {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    dialog.setVisible(true);
                }
            });
        }

        private void close() {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    dialog.setVisible(false);
                    dialog.dispose();
                }
            });
        }

        private void setStatus(String title, String status) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    titleLabel.setText(title);
                    statusLabel.setText(status);
                }
            });
        }

        /**
         * The value is not clamped; downloadFile only passes values from 0 to 100.
         */
        private void setProgress(int progress) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    progressBar.setValue(progress);
                    percentLabel.setText(progress + "%");
                }
            });
        }

        /**
         * Indeterminate mode hides and clears the percent label. Returning to determinate shows it
         * again and resets it to "0%" only when the bar is still at 0; otherwise the last text
         * stays.
         */
        private void setProgressMode(boolean indeterminate) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    progressBar.setIndeterminate(indeterminate);
                    percentLabel.setVisible(!indeterminate);
                    if (indeterminate) {
                        percentLabel.setText("");
                    } else if (progressBar.getValue() == 0) {
                        percentLabel.setText("0%");
                    }
                }
            });
        }

        /**
         * open only queues setVisible, so this returns before the window is actually on screen.
         */
        private static ProgressDialog show(String title, String status) {
            ProgressDialog dialog = new ProgressDialog(title, status);
            dialog.open();
            return dialog;
        }
    }

    /**
     * Paints the dialog background in layers on a copy of the Graphics that is always disposed: a
     * flat fill, a vertical gradient rounded rectangle, a translucent accent block at top left, a
     * 6-pixel accent strip at the bottom, and a 1-pixel border.
     */
    private static final class GradientPanel extends JPanel {
        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g2 = (Graphics2D)graphics.create();
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setColor(WINDOW_BACKGROUND);
                g2.fillRect(0, 0, getWidth(), getHeight());
                g2.setPaint(new GradientPaint(0, 0, WINDOW_BACKGROUND_TOP, 0, getHeight(), WINDOW_BACKGROUND));
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), 18, 18);

                g2.setColor(ACCENT_GLOW);
                g2.fillRoundRect(16, 16, 86, 44, 14, 14);

                g2.setColor(ACCENT_COLOR);
                g2.fillRoundRect(0, getHeight() - 6, getWidth(), 6, 6, 6);

                g2.setColor(WINDOW_BORDER);
                g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, 18, 18);
            } finally {
                g2.dispose();
            }
        }
    }

    /**
     * Returns the accent colour as both selection colours BasicProgressBarUI uses for text drawn
     * over the filled and unfilled parts of the bar.
     */
    private static final class AccentProgressBarUI extends BasicProgressBarUI {
        @Override
        protected Color getSelectionBackground() {
            return ACCENT_COLOR;
        }

        @Override
        protected Color getSelectionForeground() {
            return ACCENT_COLOR;
        }
    }
}
