/*
 * Application-facing SFTP interface that joins the endpoint, core access and session management
 * contracts with SftpDsl and redeclares each file operation. Interfaces extending it can be turned
 * into proxies by SftpApplicationSupport.createProxy.
 */
package dev.selviren.remote.sftp;

import dev.selviren.core.CoreAccessor;
import dev.selviren.core.EndpointDsl;
import dev.selviren.core.SessionManager;

import java.util.List;

public interface SftpApplication extends EndpointDsl, SftpDsl, CoreAccessor,
    SessionManager<SftpApplication> {

	@Override
	void download(String remotePath, String localPath);

	@Override
	List<String> list(String remotePath);

	@Override
	String lstat(String remotePath);

	@Override
	void makeDirectory(String remotePath);

	@Override
	void rename(String oldRemotePath, String newRemotePath);

	@Override
	void remove(String remotePath);

	@Override
	void removeDirectory(String remotePath);

	@Override
	void upload(String pathOrString, String remotePath);
}
