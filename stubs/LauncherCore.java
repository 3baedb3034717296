// Stand-in for the launcher core (LauncherCore.jar on the download server), which is a separate
// program and not part of this project. It only shows that the bootstrap started it: one line
// with its arguments, the launcher.skipCertificateCheck property and its working folder; then it
// stays up as the core's window would, and ends by itself after about a minute.
public final class LauncherCore {
    public static void main(String[] args) throws InterruptedException {
        System.out.println("Stand-in core started with arguments " + String.join(" ", args)
            + ", launcher.skipCertificateCheck=" + System.getProperty("launcher.skipCertificateCheck")
            + ", working folder " + System.getProperty("user.dir"));
        Thread.sleep(60_000L);
    }
}
