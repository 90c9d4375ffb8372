/*
 * Backs SftpApplication proxies. createProxy checks the requested interface and wraps a new
 * instance in an ApplicationProxyInvocationHandler, and the instance forwards each SFTP call to a
 * RemoteSftpAgent. The agent is created when the session starts and dropped after the close
 * attempt. Calls made outside a started session therefore reach a null agent and throw
 * NullPointerException.
 */
package dev.selviren.remote.sftp;

import dev.selviren.core.CoreAccessor;
import dev.selviren.core.SessionManager;
import dev.selviren.core.webdriver.ApplicationProxyInvocationHandler;
import dev.selviren.core.webdriver.ApplicationSupport;
import dev.selviren.core.webdriver.RemoteDriverAgent;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

public class SftpApplicationSupport extends ApplicationSupport<SftpApplication>
    implements SftpApplication, SessionManager<SftpApplication> {

	/**
	 * Null before startSessionImplementation and again after closeSessionImplementation; agent()
	 * returns it as is.
	 */
	private SftpAgent agent;

	public SftpApplicationSupport(CoreAccessor core, String driverUrl,
	    Map<String, Object> capabilities) {
		super(core, driverUrl, capabilities);
	}

	@SuppressWarnings("unchecked")
	public static <APPLICATION_OBJECT extends SftpApplication> APPLICATION_OBJECT createProxy(
	    Class<? extends SftpApplication> type, String driverUrl,
	    Map<String, Object> capabilities, CoreAccessor core) {
		String parameterTypeName = type.getSimpleName();
		// Both checks run before a proxy is built. java.lang.reflect.Proxy can implement only
		// interfaces, so a class type is refused here with IllegalArgumentException.
		if (!SftpApplication.class.isAssignableFrom(type)) {
			throw new IllegalArgumentException(String.format("%s type must extend SftpApplication", parameterTypeName));
		}
		if (!type.isInterface()) {
			throw new IllegalArgumentException(String.format("%s type must be an interface", parameterTypeName));
		}

		return (APPLICATION_OBJECT) Proxy.newProxyInstance(RemoteSftpAgent.class.getClassLoader(), new Class[]{type},
		    new ApplicationProxyInvocationHandler<>(type,
		        new SftpApplicationSupport(core, driverUrl, capabilities)));
	}

	@Override
	protected void startSessionImplementation() {
		this.agent = newAgent();
	}

	@Override
	public RemoteSftpAgent newAgent() {
		return new RemoteSftpAgent(getLogger(), getConfig(), capabilities, driverUrl);
	}

	@Override
	public RemoteDriverAgent agent() {
		return this.agent;
	}

	@Override
	protected void closeSessionImplementation() {
		// The null check turns a second close, or a close without a start, into a no-op.
		if (agent != null) {
			attemptClosingSession(agent);
			agent = null;
		}
	}

	@Override
	public void download(String remotePath, String localPath) {
		agent.download(remotePath, localPath);
	}

	@Override
	public List<String> list(String remotePath) {
		return agent.list(remotePath);
	}

	@Override
	public String lstat(String remotePath) {
		return agent.lstat(remotePath);
	}

	@Override
	public void makeDirectory(String remotePath) {
		agent.makeDirectory(remotePath);
	}

	@Override
	public void rename(String oldRemotePath, String newRemotePath) {
		agent.rename(oldRemotePath, newRemotePath);
	}

	@Override
	public void remove(String remotePath) {
		agent.remove(remotePath);
	}

	@Override
	public void removeDirectory(String remotePath) {
		agent.removeDirectory(remotePath);
	}

	@Override
	public void upload(String pathOrString, String remotePath) {
		agent.upload(pathOrString, remotePath);
	}
}
