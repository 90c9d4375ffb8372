/*
 * Implements the Samba application behind a dynamic proxy and passes each file and folder
 * operation on to a SambaAgentSupport. createProxy requires an interface that extends
 * SambaApplication and wraps a new instance in the shared invocation handler. Starting a session
 * creates the agent from this application, the capabilities and the driver URL. Closing the
 * session tries to close the agent's session and clears the field. Every operation first calls
 * checkSessionStarted, so it must follow a session start, and then forwards its arguments to the
 * agent unchanged.
 */
package dev.selviren.remote.samba;

import dev.selviren.PumpoException;
import dev.selviren.core.CoreAccessor;
import dev.selviren.core.webdriver.ApplicationProxyInvocationHandler;
import dev.selviren.core.webdriver.ApplicationSupport;
import dev.selviren.core.webdriver.RemoteDriverAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.Map;

public class SambaApplicationSupport extends ApplicationSupport<SambaApplication> implements SambaApplication {

	protected SambaAgentSupport agent;

	public SambaApplicationSupport(CoreAccessor core, String driverUrl, Map<String, Object> capabilities) {
		super(core, driverUrl, capabilities);
	}

	@SuppressWarnings("unchecked")
	public static <APPLICATION_OBJECT extends SambaApplication> APPLICATION_OBJECT createProxy(
			Class<? extends SambaApplication> type, String driverUrl, Map<String, Object> capabilities,
			CoreAccessor core) {
		String parameterTypeName = type.getSimpleName();
		// Types outside the SambaApplication hierarchy are rejected first and concrete classes
		// second, since a JDK proxy can only implement interfaces.
		if (!SambaApplication.class.isAssignableFrom(type)) {
			throw new IllegalArgumentException(String.format("%s type must extend SambaApplication", parameterTypeName));
		}
		if (!type.isInterface()) {
			throw new IllegalArgumentException(String.format("%s type must be an interface", parameterTypeName));
		}
		// The proxy's class loader is the one that loaded SambaAgentSupport.
		return (APPLICATION_OBJECT) Proxy.newProxyInstance(SambaAgentSupport.class.getClassLoader(),
				new Class[] { type }, new ApplicationProxyInvocationHandler<>(type,
						new SambaApplicationSupport(core, driverUrl, capabilities)));
	}

	@Override
	protected void startSessionImplementation() {
		this.agent = newAgent();
	}

	@Override
	public SambaAgentSupport newAgent() {
		// The application itself goes to the agent, not a separate logger and config.
		return new SambaAgentSupport(this, capabilities, driverUrl);
	}

	@Override
	public RemoteDriverAgent agent() {
		return agent;
	}

	@Override
	protected void closeSessionImplementation() {
		if (agent != null) {
			attemptClosingSession(agent);
			// Dropping the reference lets a later session start with a new agent.
			agent = null;
		}
	}

	@Override
	public SambaWriteResponse createFolder(String folder) {
		checkSessionStarted();
		return agent.createFolder(folder);
	}

	@Override
	public SambaResponse deleteFolder(String folder, boolean recursive) {
		checkSessionStarted();
		return agent.deleteFolder(folder, recursive);
	}

	@Override
	public SambaListResponse listFiles(String folder) {
		checkSessionStarted();
		return agent.listFiles(folder);
	}

	@Override
	public SambaWriteResponse writeFile(File file, String fileName) {
		checkSessionStarted();
		InputStream stream;
		try {
			// A file that is missing or cannot be opened surfaces as a PumpoException that carries
			// the path and the cause.
			stream = new FileInputStream(file);
		} catch (IOException e) {
			throw new PumpoException("Cannot read file " + file, e);
		}
		// The opened stream goes to the same agent call that the stream overload uses.
		return agent.writeFile(stream, fileName);
	}

	@Override
	public SambaWriteResponse writeFile(InputStream stream, String fileName) {
		checkSessionStarted();
		return agent.writeFile(stream, fileName);
	}

	@Override
	public SambaReadResponse readFile(String file) {
		checkSessionStarted();
		return agent.readFile(file);
	}

	@Override
	public SambaWriteResponse moveFile(String oldFile, String newFile) {
		checkSessionStarted();
		return agent.moveFile(oldFile, newFile);
	}

	@Override
	public SambaResponse deleteFile(String file) {
		checkSessionStarted();
		return agent.deleteFile(file);
	}
}
