package app.core.net;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Downloads the app update from the update server (passive binary FTP over commons-net). */
public class FtpClient {

	private final FTPClient ftp = new FTPClient();

	public boolean connect(String host, String user, String password, int port) {
		try {
			ftp.connect(host, port);
			// The connect reply is checked before logging in. Any refusal disconnects, so connect
			// can be called again on the same client.
			if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()) || !ftp.login(user, password)) {
				ftp.disconnect();
				return false;
			}
			// Must come after login. Binary keeps the update bytes unaltered, and passive mode
			// makes the client open the data connection.
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			ftp.enterLocalPassiveMode();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/** The directory the login lands in, ending in "/", that remote paths are given under. */
	public String getServerUrl() {
		try {
			String dir = ftp.printWorkingDirectory();
			// null gives "", "/pub/" stays as it is, and "/pub" becomes "/pub/".
			return dir == null || dir.endsWith("/") ? (dir == null ? "" : dir) : dir + "/";
		} catch (IOException e) {
			return "";
		}
	}

	public boolean download(String remotePath, String localPath) {
		try (OutputStream out = new FileOutputStream(localPath)) {
			// retrieveFile reports a negative server reply as false; only I/O errors reach the
			// catch.
			return ftp.retrieveFile(remotePath, out);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	public void disconnect() {
		try {
			ftp.logout();
			ftp.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
