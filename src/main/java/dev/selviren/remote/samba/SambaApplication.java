/*
 * Session-managed application interface for file-share operations. Each call returns a response
 * whose andThen leads back to the application.
 */
package dev.selviren.remote.samba;

import dev.selviren.core.CoreAccessor;
import dev.selviren.core.EndpointDsl;
import dev.selviren.core.SessionManager;

import java.io.File;
import java.io.InputStream;

public interface SambaApplication extends EndpointDsl, CoreAccessor, SambaDsl, SessionManager<SambaApplication> {

	SambaWriteResponse createFolder(String folder);
	SambaResponse deleteFolder(String folder, boolean recursive);
	SambaListResponse listFiles(String folder);
	/**
	 * Besides the stream form, this overload takes a File together with a fileName.
	 */
	SambaWriteResponse writeFile(File file, String fileName);
	SambaWriteResponse writeFile(InputStream stream, String fileName);
	SambaReadResponse readFile(String file);
	SambaWriteResponse moveFile(String oldFile, String newFile);
	SambaResponse deleteFile(String file);
}
