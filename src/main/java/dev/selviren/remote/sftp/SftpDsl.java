/*
 * Declares the eight remote file operations shared by the SFTP agent and the application
 * interface, which both extend it.
 */
package dev.selviren.remote.sftp;

import java.util.List;

public interface SftpDsl {

	void download(String remotePath, String localPath);

	List<String> list(String remotePath);

	String lstat(String remotePath);

	void makeDirectory(String remotePath);

	void rename(String oldRemotePath, String newRemotePath);

	void remove(String remotePath);

	void removeDirectory(String remotePath);

	void upload(String pathOrString, String remotePath);
}
