/*
 * Joins the remote driver agent contract with the SFTP operations.
 */
package dev.selviren.remote.sftp;

import dev.selviren.core.webdriver.RemoteDriverAgent;

public interface SftpAgent extends RemoteDriverAgent, SftpDsl {
}
