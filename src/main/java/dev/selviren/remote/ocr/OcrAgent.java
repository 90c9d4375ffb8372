package dev.selviren.remote.ocr;

import dev.selviren.core.webdriver.RemoteDriverAgent;

/**
 * Remote agent that locates a smaller image inside a larger one through the driver session.
 */
public interface OcrAgent extends RemoteDriverAgent {

	/**
	 * Finds an image within another image. Returns an OcrResponse object
	 * with the coordinates of the match.
	 */
	public OcrResponse findImage(byte[] fullImage, byte[] imageToFind);

}
