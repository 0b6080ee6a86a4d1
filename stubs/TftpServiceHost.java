/*
 * Stand-in for the server framework that hosts TFTPService, and for the settings page that calls
 * TFTPUtil.modifyTFTPSettings. It does the host's part and no more. Run it from stubs/ with Java's
 * single-file launcher:
 *   java -Dserver.home=.. -cp "../target/classes:../target/lib/*" TftpServiceHost.java [KEY VALUE]
 * Without arguments it creates and starts the service, and stops and destroys it when the process
 * ends (Ctrl-C). With KEY VALUE it changes that setting as the settings page does.
 */
import com.me.osd.server.tftp.TFTPService;
import com.me.osd.server.tftp.TFTPUtil;

public class TftpServiceHost {

    public static void main(String[] args) throws Exception {
        if (args.length == 2) {
            System.out.println("modifyTFTPSettings returned " + TFTPUtil.getInstance().modifyTFTPSettings(args[0], args[1]));
            return;
        }
        TFTPService service = new TFTPService();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                service.stop();
                service.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
        service.create();
        service.start();
    }
}
