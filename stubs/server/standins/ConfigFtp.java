package standins;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

/**
 * Stand-in for the FTP server that holds the terminal's config files (app's FTP mode): Apache
 * FtpServer over stubs/ (the files in stubs/config), user "ht", password "ht", on 127.0.0.1:12121.
 */
public class ConfigFtp {

    public static final int PORT = 12121;

    private static boolean started;

    public static synchronized void start() throws FtpException {
        if (started) {
            return;
        }
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(PORT);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("ht");
        user.setPassword("ht");
        user.setHomeDirectory(WebApi.STUBS.toAbsolutePath().toString());
        factory.getUserManager().save(user);
        factory.createServer().start();
        started = true;
    }
}
