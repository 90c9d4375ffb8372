/*
 * Sends two images to a custom session endpoint that searches for one inside the other, and wraps
 * the reply in an OcrResponse. findImage Base64-encodes both byte arrays, nests them under a
 * payload key and executes the find_sub_image command, which ADDITIONAL_COMMANDS maps to a POST on
 * the session's pn5-ocr path.
 */
package dev.selviren.remote.ocr;

import dev.selviren.config.Config;
import dev.selviren.core.Logger;
import dev.selviren.core.webdriver.AbstractRemoteDriverAgent;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.openqa.selenium.remote.CommandInfo;
import org.openqa.selenium.remote.Response;
import org.openqa.selenium.remote.http.HttpMethod;

public class RemoteOcrAgent extends AbstractRemoteDriverAgent implements OcrAgent {

	public RemoteOcrAgent(Logger logger, Config config, Map<String, Object> capabilities, String farmUrl) {
		super(logger, config, capabilities, farmUrl);
	}

	@Override
	public OcrResponse findImage(byte[] fullImage, byte[] imageToFind) {
		ByteToJSON imageJSON = new ByteToJSON(fullImage, JsonKeys.image_base64.name());
		ByteToJSON imageToFindJSON = new ByteToJSON(imageToFind, JsonKeys.sub_image_base64.name());

		// The JsonKeys constant names double as the JSON field names, so renaming a constant
		// changes what the endpoint receives.
		Object payload = new HashMap<String, String>() {
			{
				put(imageJSON.jsonKey(), imageJSON.jsonValue());
				put(imageToFindJSON.jsonKey(), imageToFindJSON.jsonValue());
			}
		};

		Map<String, Object> map = new HashMap<String, Object>() {
			{
				put("payload", payload);
			}
		};

		// The command name must match the key registered in ADDITIONAL_COMMANDS.
		Response response = driver.execute(WebdriverSubUrl.find_sub_image.name(), map);
		return new OcrResponse(response);
	}

	@Override
	protected Map<String, CommandInfo> getAdditionalCommands() {
		return ADDITIONAL_COMMANDS;
	}

	protected enum WebdriverSubUrl {
		find_sub_image
	}

	protected final static Map<String, CommandInfo> ADDITIONAL_COMMANDS = new HashMap<String, CommandInfo>() {
		{
			// ocrWebdriverUrl is declared further down, but it is a compile-time String constant,
			// so its value is inlined here and is not read while still unset.
			put(WebdriverSubUrl.find_sub_image.name(), new CommandInfo(ocrWebdriverUrl + WebdriverSubUrl.find_sub_image.name(), HttpMethod.POST));
		}
	};

	protected class ByteToJSON {
		protected final String jsonKey;
		protected final String jsonValue;

		public ByteToJSON(byte[] image, String tag) {
			jsonKey = tag;
			jsonValue = Base64.getEncoder().encodeToString(image);
		}

		public String jsonKey() {
			return jsonKey;
		}

		public String jsonValue() {
			return jsonValue;
		}
	}

	protected enum JsonKeys {
		image_base64, sub_image_base64
	}

	protected final static String ocrWebdriverUrl = "/session/:sessionId/pn5-ocr/";
}
