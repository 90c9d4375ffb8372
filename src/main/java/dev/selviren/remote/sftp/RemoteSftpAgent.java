/*
 * Runs file operations on a remote host through a remote driver session. Each method sends one
 * custom POST command from ADDITIONAL_COMMANDS with its path arguments, then reads the reply's
 * value. File contents travel as Base64 text in both directions: download decodes the reply into a
 * local file, and upload encodes the resolved input. The driver and logger fields used here are
 * inherited from AbstractRemoteDriverAgent.
 */
package dev.selviren.remote.sftp;

import dev.selviren.config.Config;
import dev.selviren.core.Logger;
import dev.selviren.core.util.ResolutionUtils;
import dev.selviren.core.webdriver.AbstractRemoteDriverAgent;

import java.io.File;
import java.io.IOException;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.io.FileUtils;
import org.openqa.selenium.remote.CommandInfo;
import org.openqa.selenium.remote.Response;
import org.openqa.selenium.remote.http.HttpMethod;

public class RemoteSftpAgent extends AbstractRemoteDriverAgent implements SftpAgent {
  private static final String DOWNLOAD_COMMAND = "download";
  private static final String GET_TYPE_COMMAND = "get_type";
  private static final String LIST_COMMAND = "ls";
  private static final String LSTAT_COMMAND = "lstat";
  private static final String MKDIR_COMMAND = "mkdir";
  private static final String RENAME_COMMAND = "rename";
  private static final String REMOVE_COMMAND = "rm";
  private static final String REMOVE_DIR_COMMAND = "rmdir";
  private static final String UPLOAD_COMMAND = "upload";

  /**
   * Maps each command name to a POST route under the current session, where Selenium fills
   * :sessionId from the session. getAdditionalCommands hands this map to the base class so that
   * driver.execute can resolve these names.
   */
  private static final Map<String, CommandInfo> ADDITIONAL_COMMANDS =
      new HashMap<String, CommandInfo>() {
        {
          put(
              DOWNLOAD_COMMAND,
              new CommandInfo("/session/:sessionId/pn5-sftp/download", HttpMethod.POST));
          put(
              UPLOAD_COMMAND,
              new CommandInfo("/session/:sessionId/pn5-sftp/upload", HttpMethod.POST));
          put(LIST_COMMAND, new CommandInfo("/session/:sessionId/pn5-sftp/ls", HttpMethod.POST));
          put(LSTAT_COMMAND, new CommandInfo("/session/:sessionId/pn5-sftp/lstat", HttpMethod.POST));
          put(MKDIR_COMMAND, new CommandInfo("/session/:sessionId/pn5-sftp/mkdir", HttpMethod.POST));
          put(RENAME_COMMAND, new CommandInfo("/session/:sessionId/pn5-sftp/rename", HttpMethod.POST));
          put(REMOVE_COMMAND, new CommandInfo("/session/:sessionId/pn5-sftp/rm", HttpMethod.POST));
          put(REMOVE_DIR_COMMAND, new CommandInfo("/session/:sessionId/pn5-sftp/rmdir", HttpMethod.POST));
        }
      };

  public RemoteSftpAgent(
      Logger logger, Config config, Map<String, Object> capabilities, String farmUrl) {
    super(logger, config, capabilities, farmUrl);
  }

  @Override
  protected Map<String, CommandInfo> getAdditionalCommands() {
    return ADDITIONAL_COMMANDS;
  }

  @Override
  public void download(String remotePath, String localPath) {
    final Response response =
            driver.execute(DOWNLOAD_COMMAND, Collections.singletonMap("path", remotePath));

    // The reply value must be a Base64 string. A non-string value fails the cast with
    // ClassCastException, and malformed Base64 makes decode throw IllegalArgumentException.
    final byte[] bytes = Base64.getDecoder().decode((String) response.getValue());
    try {
      // Commons IO creates missing parent directories and replaces any existing file. An I/O
      // failure is rethrown unchecked as IllegalStateException naming the local path.
      FileUtils.writeByteArrayToFile(new File(localPath), bytes);
    } catch (IOException e) {
      throw new IllegalStateException(String.format("Failed to write bytes to file %s", localPath), e);
    }
  }

  @Override
  public List<String> list(String remotePath) {
    final Response response =
            driver.execute(LIST_COMMAND, Collections.singletonMap("path", remotePath));

    // A null or non-List value raises AssertionError quoting what came back. The cast is
    // unchecked, so element types are not verified here, and a non-string element fails only
    // later, where it is used as a String.
    return (List<String>) Optional.ofNullable(response.getValue())
            .filter(List.class::isInstance)
            .map(List.class::cast)
            .orElseThrow(() -> new AssertionError(String.format("expected a list of string but got: '%s'", String.valueOf(response.getValue()))));
  }

  @Override
  public String lstat(String remotePath) {
    final Response response =
            driver.execute(LSTAT_COMMAND, Collections.singletonMap("path", remotePath));

    // Any non-null value is returned as its toString text, so a structured reply arrives in its
    // Java string form. Only a null value raises AssertionError.
    return Optional.ofNullable(response.getValue())
            .map(Object::toString)
            .orElseThrow(() -> new AssertionError(String.format("expected a list of string but got: '%s'", String.valueOf(response.getValue()))));
  }

  @Override
  public void makeDirectory(String remotePath) {
    driver.execute(MKDIR_COMMAND, Collections.singletonMap("path", remotePath));
  }

  @Override
  public void rename(String oldRemotePath, String newRemotePath) {
    // Rename sends two named arguments, oldPath and newPath, instead of the single path used by
    // the other path-only commands.
    driver.execute(RENAME_COMMAND, new HashMap<String, Object>() {{
      put("oldPath", oldRemotePath);
      put("newPath", newRemotePath);
    }});
  }

  @Override
  public void remove(String remotePath) {
    driver.execute(REMOVE_COMMAND, Collections.singletonMap("path", remotePath));
  }

  @Override
  public void removeDirectory(String remotePath) {
    driver.execute(REMOVE_DIR_COMMAND, Collections.singletonMap("path", remotePath));
  }

  @Override
  public void upload(String pathOrString, String remotePath) {
    // The first argument goes through ResolutionUtils.resolvePathOrString with this agent, and the
    // text it returns is what gets uploaded.
    final String string = ResolutionUtils.resolvePathOrString(logger, this, pathOrString);
    // String.getBytes() uses the platform default charset, so the bytes sent depend on the JVM
    // setting. They reach the server as Base64 text under contents.
    final String encodedString = Base64.getEncoder().encodeToString(string.getBytes());

    driver.execute(UPLOAD_COMMAND, new HashMap<String, Object>() {{
      put("path", remotePath);
      put("contents", encodedString);
    }});
  }
}
