package com.elsavik.plugins.backgroundservice;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

/**
 * FTP protocol client
 */
public class FTPConn {

    public static int PORT = 21;
    public static int ACTIVE_MODE = 1;
    public static int PASV_MODE = 0;
    protected static final byte[] CRLF = {'\r', '\n'};
    static FTPClient ftpclient = null;
    static String fullfilepath;
    Bluetooth objftpBT = new Bluetooth();
    public Socket sock_pasv;
    protected int contentLength;
    protected int connectMode = PASV_MODE;
    /**
     * Read timeout in milliseconds for the control and passive sockets.
     */
    protected int timeout = 60000;
    protected String welcome = "";
    protected Writer writer;
    protected String lastMessage = null;
    protected InputStream in = null;
    protected OutputStream out = null;
    protected Socket sock_control = null;
    protected Socket sock_data = null;
    private PrintStream logWriter = System.out;
    protected URL location;
    LogFile objftpLogFile = new LogFile();

    /**
     * Default ftp connection
     */
    public FTPConn() {
    }

    /**
     * Creates an instance of a FTPConn class.
     *
     * @param location URL of FTP server.
     * @throws MalformedURLException If the URL is invalid.
     */
    public FTPConn(String location) throws MalformedURLException {
        this.location = new URL(location);
    }


    /**
     * Logs in using the credentials in the location.
     *
     * @return true if the login was successful.
     * @throws java.io.IOException
     */
    public boolean login() throws IOException {
        String userInfo = location.getUserInfo();
        boolean login;
        if (userInfo == null) {
            log("anonymous login");
            login = login("anonymous", "pass");
        } else {
            // "user:pw" from the URL. With no colon the password is null. The password is all the
            // text after the first colon, colons included.
            String[] parts = userInfo.split(":", 2);
            login = login(parts[0], parts.length > 1 ? parts[1] : null);
        }
        return login;
    }


    /**
     * Changes to the working directory referenced in the location.
     *
     * @return true if successful.
     * @throws java.io.IOException
     */
    public boolean cdhome() throws IOException {
        String path = location.getPath();
        return cwd(path);
    }


    /**
     * chmod
     *
     * @throws java.io.IOException
     */
    public boolean chmod(int perms, String path) throws IOException {
        // perms is written in decimal, so an int 755 gives "755". An octal literal such as 0755
        // would send 493.
        writeln("SITE CHMOD " + perms + " " + path);
        return check_reply("200");
    }


    /**
     * Makes <code>dir</code> your working directory.
     *
     * @throws java.io.IOException
     */
    public boolean cwd(String dir) throws IOException {
        writeln("CWD " + dir);
        return check_reply("250");
    }

    /**
     * Returns 0 when logged in, 1 for a refused login or unknown host, 2 for other I/O errors, 3
     * for anything else. ftpclient is static, so every instance shares this connection.
     */
    int ConnectFTP(String IPAddr, String Username,
                          String Password) {
        int result = 1;
        try {
            // A client left from an earlier call, or from a refused login, is closed first.
            DisConnectFTP();
            ftpclient = new FTPClient();
            boolean loginresult = false;
            objftpLogFile.LogIT("connecting to server.\n");
            ftpclient.setConnectTimeout(5000);
            ftpclient.connect(IPAddr, PORT);
            objftpLogFile.LogIT("Authenticating user name and password\n");
            loginresult = ftpclient.login(Username, Password);
            // Binary type and passive mode are set even when login failed.
            ftpclient.setFileType(FTP.BINARY_FILE_TYPE);
            ftpclient.enterLocalPassiveMode();
            if (loginresult) {
                objftpLogFile.LogIT("Login successful.\n");
                result = 0;
            }

        } catch (UnknownHostException e) {
            objftpLogFile.LogIT("UnknownHostException in Connect FTP " +
                    e.toString() + "\n");
        } catch (IOException e) {
            objftpLogFile.LogIT("IOException in Connect FTP " +
                    e.toString() + "\n");
            result = 2;

        } catch (Exception e) {
            objftpLogFile.LogIT("Exception in Connect FTP " +
                    e.toString() + "\n");
            result = 3;
        }
        return result;
    }


    int downloadfile(String filepath, String filename) {
        int result = 1;
        try {
            int index = 0;
            FileOutputStream fotafile;
            boolean downloadfilestatus = false;
            // filename is a comma-separated list, each saved under the external storage's DLS
            // folder, where ProcessSPPData and OperationOnAPI keep their files. split drops
            // trailing empty strings, so only a string made of nothing but commas gives length 0.
            String[] allfiles = filename.split(",");
            if (allfiles.length == 0) {
                return result;
            }
            // Stops at the first failed transfer, so later names are never fetched.
            do {
                fotafile = new FileOutputStream(dlsFile(allfiles[index]));
                String fullpath;
                // With an empty filepath the name is resolved against the server's current working
                // directory.
                if (filepath.equalsIgnoreCase("")) {
                    fullpath = allfiles[index];

                } else {
                    fullpath = filepath + "/" + allfiles[index];
                }

                try {
                    downloadfilestatus =
                            ftpclient.retrieveFile(fullpath, fotafile);
                } catch (IOException e) {
                    // A transfer that breaks off fails like a refused one, so its part is removed.
                    objftpLogFile.LogIT("IOException in downloadfile FTP " + e.toString() + "\n");
                    downloadfilestatus = false;
                } finally {
                    fotafile.close();
                }
                index++;
            } while (index < allfiles.length && downloadfilestatus);
            // index-1 is the entry whose transfer failed. Only that file is removed; earlier
            // successful ones stay.
            if (!downloadfilestatus) {
                // remove the partly downloaded file
                try {
                    File myFile = dlsFile(allfiles[index - 1]);
                    if (myFile.exists()) {
                        myFile.delete();
                    }
                } catch (Exception e) {

                }
                result = 3;
            } else {
                // Only a fully successful batch closes the shared connection; on failure it stays
                // open. Returns 0 for all files done, 3 for a failed transfer, 1 for an exception
                // such as a name outside the folder.
                DisConnectFTP();
                result = 0;
            }
        } catch (Exception e) {
            objftpLogFile.LogIT("Exception in downloadfile FTP " +
                    e.toString() + "\n");
        }
        return result;
    }

    int uploadfile(String filename, int offsetfl, int count) {
        int result = 1;
        try {
            // count must not exceed this 500-byte buffer or read throws and 3 is returned.
            byte[] readfrmfile = new byte[500];
            byte[] startframebyte = {0x5B, 0x33, 0x2C, 0x35, 0x2C, 0x31, 0x2C};
            byte[] endframebyte = {0x5D};
            fullfilepath = dlsFile(filename).getPath();
            File file = new File(fullfilepath);


            if (!file.exists()) {
                result = 3;
            } else {
                RandomAccessFile access = new RandomAccessFile(file, "rw");
                access.seek(offsetfl);
                // A read shorter than count sends nothing and returns 3. Returns 1 only for
                // FileNotFoundException.
                int sizeread = access.read(readfrmfile, 0, count);
                if (sizeread > 0) {
                    if (sizeread < count) {
                        access.close();
                        result = 3;
                    } else {
                        // The frame is start bytes, one length byte, 0x2C, count data bytes, then
                        // the end byte. For count 100 that is 7+2+100+1 = 110 bytes. The byte cast
                        // keeps only the low 8 bits of count.
                        byte[] lengthbyte = {(byte) count, 0x2C};
                        byte[] finalframefile = new byte[startframebyte.length
                                + lengthbyte.length + count
                                + endframebyte.length];
                        System.arraycopy(startframebyte, 0, finalframefile, 0,
                                startframebyte.length);
                        System.arraycopy(lengthbyte, 0, finalframefile,
                                startframebyte.length, lengthbyte.length);
                        System.arraycopy(readfrmfile, 0, finalframefile,
                                startframebyte.length + lengthbyte.length,
                                count);
                        System.arraycopy(endframebyte, 0, finalframefile,
                                startframebyte.length + lengthbyte.length
                                        + count, endframebyte.length);
                        access.close();
                        objftpBT.WriteSPP(finalframefile);
                        result = 0;
                    }
                } else {
                    objftpLogFile.LogIT("uploadfile " + offsetfl + " count " + count + " length "
                            + access.length() + ".\n");
                    access.close();
                    result = 3;
                }
            }
        } catch (FileNotFoundException fnf) {
            objftpLogFile.LogIT("FileNotFoundException in uploadfile FTP " +
                    fnf.toString() + "\n");
            result = 1;
        } catch (Exception e) {
            objftpLogFile.LogIT("Exception in uploadfile FTP " +
                    e.toString() + "\n");
            result = 3;
        }
        return result;
    }

    /**
     * Resolves name under the external storage's DLS folder and throws IOException if its
     * canonical path leaves that folder, so "../x" or an absolute name is refused. The separator
     * is appended so a sibling such as DLSX does not pass the prefix test.
     */
    private static File dlsFile(String name) throws IOException {
        File base = new File(Environment.getExternalStorageDirectory().getPath() + "/DLS");
        File file = new File(base, name);
        String basePath = base.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("File name outside download folder: " + name);
        }
        return file;
    }

    int DisConnectFTP() {
        int result = 1;
        try {
            if (ftpclient != null) {
                ftpclient.logout();
                ftpclient.disconnect();
                objftpLogFile.LogIT("Closing the FTP connection.\n");
                result = 0;
            }
        } catch (Exception e) {
            objftpLogFile.LogIT("Exception in DisConnectFTP." + e.toString() +
                    "\n");
        }
        return result;
    }

    /**
     * login a user with the USER and PASS commands.
     *
     * @return true if both the user name and the password are approved
     * @throws java.io.IOException
     */
    public boolean login(String username, String password) throws IOException {
        // PASS is sent even when USER is refused, so each command's reply is read in turn.
        boolean retusername = user(username);
        boolean retpassword = pass(password);

        return retusername && retpassword;
    }

    /**
     * Open connection with FTP
     *
     * @param FTPServerIP FTP Server IP
     * @throws IOException
     * @throws UnknownHostException
     */
    public void openConnection(String FTPServerIP) throws IOException, UnknownHostException {
        objftpLogFile.LogIT("Connecting to FTP.\n");
        sock_control = new Socket();
        // The port is PORT, and the timeout applies to the connect as well as to reads.
        InetSocketAddress addr = new InetSocketAddress(FTPServerIP, PORT);
        sock_control.connect(addr, timeout);
        sock_control.setSoTimeout(timeout);
        in = sock_control.getInputStream();
        out = sock_control.getOutputStream();
        writer = new OutputStreamWriter(out);
    }

    /**
     * Create Passive Connection with FTP
     *
     * @throws IOException
     * @throws UnknownHostException
     */
    public void CreatePasvConn() throws IOException, UnknownHostException {
        // Opens the passive data socket in sock_pasv; commands and replies stay on the control
        // connection.
        sock_pasv = pasv();
        if (sock_pasv == null)
            throw new IOException("No passive connection: " + lastMessage);
        sock_pasv.setSoTimeout(timeout);
    }

    /**
     * init the stream and begin speaking to the server.
     *
     * @throws java.io.IOException
     */
    public void initStream() throws IOException {

        // Skips the continuation lines of the greeting. The loop exits after the first line not
        // starting with "220-".
        while (check_reply("220-")) {
        }
    }

    /**
     * Reads bytes until LF or 4096 bytes. The LF is excluded but a preceding CR stays in the
     * string. A longer line is split, the rest left for the next call. Returns null at the end of
     * the stream, or what came before it.
     */
    private String getLine() throws IOException {
        final int iBufLen = 4096;
        byte[] buf = new byte[iBufLen];
        int i;
        for (i = 0; i < iBufLen; i++) {
            try {
                int b = in.read();
                if (b == -1)//end of stream
                    return i == 0 ? null : new String(buf, 0, i);
                buf[i] = (byte) b;
                if (buf[i] == CRLF[1])//is EOL
                    break;
            } catch (IOException ex) {
                ex.printStackTrace();
                throw ex;
            }
        }
        return new String(buf, 0, i);
    }

    /**
     * sends a command {'command'} + ' ' + {'args'} + CRLF
     */
    public void send_command(String command, String args) throws IOException {
        writeln(command + " " + args);
    }


    /**
     * writes a string with CRLF terminator
     */
    protected void writeln(String s) throws IOException {

        writer.write(s);
        writer.write("\r\n");
        writer.flush();
        // keep passwords out of the logs
        String logged = s.startsWith("PASS ") ? "PASS ****" : s;
        objftpLogFile.LogIT(logged);
        log("> " + logged);

    }

    /**
     * Opens a local server socket and announces it with a PORT command
     *
     * @return the server socket, or null if the server rejects the command
     * @throws java.io.IOException
     */
    public ServerSocket port() throws IOException {
        // Port 0 lets the OS pick a free port. The address is taken from the control socket so the
        // server connects back on the interface already in use.
        ServerSocket so = new ServerSocket(0);
        //hostname/ip of local machine and control socket
        InetAddress ia = sock_control.getLocalAddress();

        int s_port = so.getLocalPort();
        byte[] ip = ia.getAddress();
        // Splits the port into high and low bytes: 54787 gives 214 and 3.
        byte[] port = {(byte) (s_port >> 8), (byte) (s_port & 0x00ff)};
        //send port command to server
        String cmd = "PORT "
                + makeUnsignedShort(ip[0]) + ","
                + makeUnsignedShort(ip[1]) + ","
                + makeUnsignedShort(ip[2]) + ","
                + makeUnsignedShort(ip[3]) + ","
                + makeUnsignedShort(port[0]) + ","
                + makeUnsignedShort(port[1]);
        writeln(cmd);
        if (!check_reply("200")) {
            so.close();
            so = null;
        }
        return so;
    }

    /**
     * does a pasv on the current socket
     */
    public Socket pasv() {

        Socket temppasv = null;
        try {
            writeln("pasv");
            if (check_reply("227")) {
                //227 Entering Passive Mode (203,0,113,18,214,3)
                int start = lastMessage.indexOf('(');
                int end = lastMessage.indexOf(')');
                String IPaddr = lastMessage.substring(start + 1, end);
                String[] IPdigits = IPaddr.split(",");
                String s_hostIP = IPdigits[0] + "." + IPdigits[1] + "." + IPdigits[2] + "." + IPdigits[3];
                int port = (Integer.parseInt(IPdigits[4]) << 8) + Integer.parseInt(IPdigits[5]);
                objftpLogFile.LogIT("Passive Connection ServerIP " + s_hostIP + " Port number " + port + ".\n");
                InetSocketAddress addr = new InetSocketAddress(s_hostIP, port);
                temppasv = new Socket();
                temppasv.connect(addr);
            }
        } catch (Exception e) {
            objftpLogFile.LogIT("pasv " + e.toString());
        }
        // null when the reply is not 227 or when parsing or connecting throws.
        return temppasv;
    }

    /**
     * Input Stream
     *
     * @return InputStream
     */
    public InputStream getIn() {
        return in;
    }

    /**
     * output Stream
     *
     * @return OutputStream
     */
    public OutputStream getOut() {
        return out;
    }

    /**
     * is the last reply a valid one.
     */
    public boolean isOk() throws IOException {
        // Reads one more reply and treats anything but a 500 line as success.
        return !check_reply("500");
    }

    /**
     * does the reply start with the given code
     */
    public boolean check_reply(String code) throws IOException {

        boolean ok = true;

        // A 4-character code such as "220-" reads exactly one line. Any other code reads the lines
        // of a multi-line reply, whatever its code, joined into lastMessage, and checks the final
        // line against code.
        if (code.length() != 4) {
            lastMessage = "";
            String s;
            do {
                s = getLine();
                log("> " + s);
                objftpLogFile.LogIT(s);
                if (s == null) break;
                lastMessage += s;
                // lines of a multi-line reply have '-' after their code
            } while (s.length() > 3 && s.charAt(3) == '-');
            if (s == null || !s.startsWith(code))
            {
                ok = false;
            }
        } else {
            lastMessage = getLine();
            log("> " + lastMessage);
            if (lastMessage == null || !lastMessage.startsWith(code)) {
                ok = false;
            }
        }
        return ok;
    }

    /**
     * makes a directory
     *
     * @param dir directory to make
     * @throws java.io.IOException
     */
    public boolean mkdir(String dir) throws IOException {
        writeln("MKD " + dir);
        return check_reply("257");
    }

    /**
     * sends the user name and checks that a password is requested
     */
    public boolean user(String user) throws IOException {
        String user_cmd = "user " + user;
        writeln(user_cmd);
        return check_reply("331");
    }

    /**
     * passes the pass and returns if it is ok
     */
    public boolean pass(String pass) throws IOException {
        // A null password becomes "anonymous@localhost".
        send_command("PASS", ((pass == null) ? "anonymous@localhost" : pass));
        boolean ok;
        // Lines starting "230-" are a multi-line welcome, collected into welcome. Login succeeds
        // only if the final line starts with "230".
        if (check_reply("230-")) {
            while (true) {
                welcome += lastMessage;
                if (!check_reply("230-"))
                    break;
            }
            ok = lastMessage != null && lastMessage.startsWith("230");
        } else {
            ok = lastMessage != null && lastMessage.startsWith("230");
        }
        return ok;
    }

    protected void log(String mes) {
        if (this.logWriter != null) {
            logWriter.println(mes);
        }
    }

    /**
     * function that has a result code and string returns whatever the most
     * recent message received by this client
     */
    public String getLastMessage() {
        return lastMessage;
    }

    public int switchMode() {
        // Toggles between the two modes and returns the new one. Affects only data connections
        // made afterwards.
        connectMode = (connectMode == ACTIVE_MODE) ? PASV_MODE : ACTIVE_MODE;
        return connectMode;
    }

    public DataConnection makeDataConnection() throws IOException {
        DataConnection con = new DataConnection();
        //create correct data socket type
        if (connectMode == ACTIVE_MODE)
            con.sock_active = port();
        else
            con.sock_pasv = pasv();
        // null when no data socket could be opened, so no transfer command is sent
        return con.sock_active == null && con.sock_pasv == null ? null : con;
    }


    public boolean type(String mode) throws IOException {
        writeln("TYPE " + mode);
        boolean ok = false;
        try {
            // A read failure is reported as false rather than thrown.
            ok = check_reply("200");
        } catch (IOException e) {
        }
        return ok;
    }

    /**
     * Writes a file to the server
     *
     * @param path path of the file
     * @return implements an output stream
     * @throws java.io.IOException
     */
    public OutputStream put(String path) throws IOException {
        OutputStream stream = null;
        //get data connection
        DataConnection data_sock = makeDataConnection();
        if (data_sock != null && path != null && !path.equals("")) {
            writeln("STOR " + path);
            // 150 or 125 both mean the transfer is starting. The second test reuses the line read
            // by check_reply("150").
            if (check_reply("150") || lastMessage.startsWith("125")) {
                stream = data_sock.getOutputStream();
            }
        }
        return stream;
    }

    /**
     * Opens a stream to get a file from the server
     *
     * @param path path and file
     * @return implements an input stream
     * @throws java.io.IOException
     */
    public InputStream get(String path) throws IOException {
        InputStream stream = null;
        //get data connection
        DataConnection data_sock = makeDataConnection();
        if (data_sock != null && path != null && !path.equals("")) {
            writeln("RETR " + path);
            if (check_reply("150") || lastMessage.startsWith("125")) {
                stream = data_sock.getInputStream();
            }
        }
        return stream;
    }

    private short makeUnsignedShort(byte b) {
        // Maps a signed byte to 0..255, so -64 becomes 192 in the PORT argument.
        return b < 0 ? (short) (b + 256) : (short) b;
    }

    public void setLogWriter(PrintStream logWriter) {
        this.logWriter = logWriter;
    }

    public PrintStream getLogWriter() {
        return logWriter;
    }

    public boolean testConnection() {
        boolean ok = false;
        if (sock_control.isConnected() && !sock_control.isInputShutdown() && !sock_control.isOutputShutdown()) {
            try {
                writeln("NOOP");
                ok = check_reply("200");
            } catch (IOException e) {

            }

        }
        return ok;
    }

    public Writer getWriter() {
        return writer;
    }

    public void setLocation(URL location) {
        this.location = location;
    }

    public URL getLocation() {
        return location;
    }

    /**
     * Lists the names in the working directory (NLST) over a data connection opened as get()
     * opens its stream; empty when the server refuses.
     */
    public List list() throws IOException {
        List<String> names = new ArrayList<String>();
        DataConnection data_sock = makeDataConnection();
        if (data_sock != null) {
            writeln("NLST");
            if (check_reply("150") || lastMessage.startsWith("125")) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(data_sock.getInputStream()));
                String name;
                while ((name = reader.readLine()) != null) {
                    names.add(name);
                }
                reader.close();
                check_reply("226");
            }
        }
        return names;
    }

    /**
     * connectMode is read when a stream is requested, not when the connection was made. Switching
     * mode in between picks the other field, which is null.
     */
    public class DataConnection {
        ServerSocket sock_active;
        Socket sock_pasv;

        public InputStream getInputStream() throws IOException {
            // In active mode each call blocks in accept until the server connects, and opens a new
            // socket each time.
            return connectMode == ACTIVE_MODE
                    ? sock_active.accept().getInputStream()
                    : sock_pasv.getInputStream();
        }

        public OutputStream getOutputStream() throws IOException {
            return connectMode == ACTIVE_MODE
                    ? sock_active.accept().getOutputStream()
                    : sock_pasv.getOutputStream();
        }
    }
}
