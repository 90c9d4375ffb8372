/*
 * Parses a driver Response from the image-search command into a status, message, capabilities and
 * the two corners of the matched rectangle. buttonCenter derives the midpoint from those corners.
 */
package dev.selviren.remote.ocr;

import java.util.ArrayList;
import java.util.Map;

import org.openqa.selenium.NotFoundException;
import org.openqa.selenium.remote.Response;

public class OcrResponse {
	protected final long status;
	protected final String message;
	protected final Object capabilities;
	protected final Coordinates topLeftPoint;
	protected final Coordinates bottomRightPoint;

	protected final Response delegate;

	public OcrResponse(Response response) {
		if (response == null || response.getValue() == null)
			throw new IllegalArgumentException();
		@SuppressWarnings("unchecked")
		Map<String, Object> delegateValue = (Map<String, Object>) response.getValue();
		// A response without a status is treated as no match, so the constructor throws instead of
		// building a result. The response and its value must still be non-null before this point.
		if (response.getStatus() == null)
			throw new NotFoundException("Image not found.");
		delegate = response;
		status = response.getStatus().intValue();
		message = (String) delegateValue.get("message");
		capabilities = delegateValue.get("capabilities");
		@SuppressWarnings("unchecked")
		Map<String, Object> result = (Map<String, Object>) delegateValue.get("result");
		@SuppressWarnings("unchecked")
		ArrayList<Long> coords = (ArrayList<Long>) result.get("top_left_point");
		topLeftPoint = new Coordinates(coords);
		coords = (ArrayList<Long>) result.get("bottom_right_point");
		bottomRightPoint = new Coordinates(coords);
	}

	/**
	 * Integer division truncates, so corners (10, 4) and (21, 9) give the centre (15, 6).
	 */
	public Coordinates buttonCenter() {
		return new Coordinates((topLeftPoint.x + bottomRightPoint.x) / 2,
				(topLeftPoint.y + bottomRightPoint.y) / 2);
	}

	public class Coordinates {
		protected final long x;
		protected final long y;

		public Coordinates(ArrayList<Long> array) {
			x = array.get(0).longValue();
			y = array.get(1).longValue();
		}

		public Coordinates(long xcoord, long ycoord) {
			x = xcoord;
			y = ycoord;
		}

		public long x(){
			return x;
		}
		
		public long y(){
			return y;
		}
	}
}
