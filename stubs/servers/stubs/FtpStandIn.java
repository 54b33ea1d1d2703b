/*
 * Stand-in for the telemetry FTP server (ftp.telemetry.example): Apache FtpServer does the work,
 * with one user whose home is a folder of files to serve.
 */
package stubs;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.net.InetAddress;
import java.util.Collections;

public class FtpStandIn {

    private final FtpServer server;

    public FtpStandIn(int port, String user, String password, File home) throws Exception {
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(InetAddress.getByName("ftp.telemetry.example").getHostAddress());
        listener.setPort(port);
        serverFactory.addListener("default", listener.createListener());
        BaseUser account = new BaseUser();
        account.setName(user);
        account.setPassword(password);
        account.setHomeDirectory(home.getAbsolutePath());
        account.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        serverFactory.getUserManager().save(account);
        server = serverFactory.createServer();
        server.start();
    }

    public void close() {
        server.stop();
    }
}
