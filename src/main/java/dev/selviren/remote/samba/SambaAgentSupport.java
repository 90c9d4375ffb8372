/*
 * Remote driver agent that works with a file share through custom session endpoints: it creates
 * and deletes folders, lists files, and writes, reads, moves and deletes files. Each public method
 * puts string parameters in a map, executes a named command that ADDITIONAL_COMMANDS binds to a
 * POST path, and passes the reply to parseResponse. That helper binds the reply value to the
 * requested response type and attaches the raw Response and the owning SambaApplication, so
 * results can chain back through andThen.
 */
package dev.selviren.remote.samba;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import dev.selviren.PumpoException;
import dev.selviren.core.LogLevel;
import dev.selviren.core.Logger;
import dev.selviren.core.webdriver.AbstractRemoteDriverAgent;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.openqa.selenium.remote.CommandInfo;
import org.openqa.selenium.remote.Response;
import org.openqa.selenium.remote.http.HttpMethod;

public class SambaAgentSupport extends AbstractRemoteDriverAgent implements SambaAgent {

	private static final String CREATE_FOLDER = "samba_create_folder";
	private static final String DELETE_FOLDER = "samba_delete_folder";
	private static final String LIST_FILES = "samba_list_files";
	private static final String WRITE_FILE = "samba_write_file";
	private static final String READ_FILE = "samba_read_file";
	private static final String MOVE_FILE = "samba_move_file";
	private static final String DELETE_FILE = "samba_delete_file";
	/**
	 * Keys are the command names passed to driver.execute. Every name used by the methods below
	 * must be registered here to reach its path.
	 */
	private static final Map<String, CommandInfo> ADDITIONAL_COMMANDS = new HashMap<>();
	private static final ObjectMapper MAPPER;

	static {
		ADDITIONAL_COMMANDS.put(CREATE_FOLDER, new CommandInfo("/session/:sessionId/samba/create_folder", HttpMethod.POST));
		ADDITIONAL_COMMANDS.put(DELETE_FOLDER, new CommandInfo("/session/:sessionId/samba/delete_folder", HttpMethod.POST));
		ADDITIONAL_COMMANDS.put(LIST_FILES, new CommandInfo("/session/:sessionId/samba/list_files", HttpMethod.POST));
		ADDITIONAL_COMMANDS.put(WRITE_FILE, new CommandInfo("/session/:sessionId/samba/write_file", HttpMethod.POST));
		ADDITIONAL_COMMANDS.put(READ_FILE, new CommandInfo("/session/:sessionId/samba/read_file", HttpMethod.POST));
		ADDITIONAL_COMMANDS.put(MOVE_FILE, new CommandInfo("/session/:sessionId/samba/move_file", HttpMethod.POST));
		ADDITIONAL_COMMANDS.put(DELETE_FILE, new CommandInfo("/session/:sessionId/samba/delete_file", HttpMethod.POST));

		// Unknown properties are ignored, so extra fields in a reply do not break binding to the
		// response classes.
		MAPPER = new ObjectMapper().registerModule(new JavaTimeModule())
				.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	private final SambaApplication sambaApplication;

	public SambaAgentSupport(SambaApplication sambaApplication, Map<String, Object> capabilities, String farmUrl) {
		// The logger and config come from the owning application, so the agent logs and reads
		// settings through the same objects.
		super(sambaApplication.getLogger(), sambaApplication.getConfig(), capabilities,
				farmUrl);
		this.sambaApplication = sambaApplication;
	}

	@Override
	protected Map<String, CommandInfo> getAdditionalCommands() {
		return ADDITIONAL_COMMANDS;
	}

	public SambaWriteResponse createFolder(String folder) {
		Map<String, String> params = new HashMap<>();
		params.put("folder", folder);
		Response response = driver.execute(CREATE_FOLDER, params);
		return parseResponse(response, SambaWriteResponse.class);
	}

	public SambaResponse deleteFolder(String folder, boolean recursive) {
		Map<String, String> params = new HashMap<>();
		params.put("pathToFolder", folder);
		// All parameters travel as strings, so the flag is sent as the text true or false.
		params.put("recursive", String.valueOf(recursive));
		Response response = driver.execute(DELETE_FOLDER, params);
		return parseResponse(response, SambaResponse.class);
	}

	public SambaListResponse listFiles(String folder) {
		Map<String, String> params = new HashMap<>();
		params.put("pathToFolder", folder);
		Response response = driver.execute(LIST_FILES, params);
		return parseResponse(response, SambaListResponse.class);
	}

	public SambaWriteResponse writeFile(InputStream stream, String fileName) {
		Map<String, String> params = new HashMap<>();
		String fileToString;
		// Try-with-resources closes the caller's stream whether the read succeeds or fails. The
		// whole content is held in memory and Base64-encoded, at about four output characters for
		// every three input bytes.
		try (stream) {
			byte[] bytes = stream.readAllBytes();
			fileToString = Base64.getEncoder().encodeToString(bytes);
		} catch (IOException e) {
			// A read failure is logged as two error lines, the fixed message and then the cause's
			// text. It is then rethrown as a PumpoException that keeps the cause.
			Logger logger = sambaApplication.getLogger();
			String message = "Error reading from provided stream";
			logger.log(LogLevel.ERROR, message);
			logger.log(LogLevel.ERROR, e.getMessage());
			throw new PumpoException(message, e);
		}
		params.put("file", fileToString);
		params.put("fileName", fileName);
		Response response = driver.execute(WRITE_FILE, params);
		return parseResponse(response, SambaWriteResponse.class);
	}

	public SambaReadResponse readFile(String file) {
		Map<String, String> params = new HashMap<>();
		params.put("pathToFile", file);
		Response response = driver.execute(READ_FILE, params);
		return parseResponse(response, SambaReadResponse.class);
	}

	public SambaWriteResponse moveFile(String oldFile, String newFile) {
		Map<String, String> params = new HashMap<>();
		params.put("oldFile", oldFile);
		params.put("newFile", newFile);
		Response response = driver.execute(MOVE_FILE, params);
		return parseResponse(response, SambaWriteResponse.class);
	}

	public SambaResponse deleteFile(String file) {
		Map<String, String> params = new HashMap<>();
		params.put("pathToFile", file);
		Response response = driver.execute(DELETE_FILE, params);
		return parseResponse(response, SambaResponse.class);
	}

	private <T extends SambaResponse> T parseResponse(Response response, Class<T> clazz) {
		// Without a response there is nothing to bind or attach, so this fails early with a clear
		// message.
		if(response == null) {
			throw new IllegalStateException("Failed to get a valid response from the remote driver");
		}
		T parsedResponse;
		try {
			parsedResponse = MAPPER.treeToValue(MAPPER.valueToTree(response.getValue()), clazz);

			// If binding yields null, a blank instance is built through the public no-argument
			// constructor, so the method still returns an object.
			if (parsedResponse == null) {
				parsedResponse = clazz.getConstructor().newInstance();
			}

			// Both fields are set even on a blank instance, so andThen and fullResponse work on
			// every returned object.
			parsedResponse.setFullResponse(response);
			parsedResponse.sambaApplication = this.sambaApplication;
		} catch (JacksonException | NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
			// Checked Jackson and reflection failures become an unchecked IllegalStateException
			// that keeps the cause.
			throw new IllegalStateException(e);
		}
		return parsedResponse;
	}
}
