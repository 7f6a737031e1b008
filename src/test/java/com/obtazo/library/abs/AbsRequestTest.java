/*
 * Builds DeleteRequest's body with getBody(null) and compares it with the exact map expected, so
 * any extra key fails.
 */
package com.obtazo.library.abs;

import static org.junit.Assert.assertEquals;

import com.obtazo.library.interfaces.NotRequestValue;

import org.junit.Test;

import java.util.HashMap;

/** The sent parameters are the request's public fields, less @NotRequestValue ones and nulls. */
public class AbsRequestTest {

	public static class DeleteRequest extends AbsRequest {
		public static final int TYPE = 4;
		public String uid = "u1";
		public int count = 3;
		public String empty;
		@NotRequestValue
		public int sourceType = 4;
		public String deviceId;

		@Override
		protected void init() {
			// deviceId gets its value only here, and the expected body holds d9, so init must run
			// before the fields are read.
			deviceId = "d9";
		}
	}

	@Test
	public void bodyHoldsPublicFieldsButNotMarkedOnes() {
		HashMap<String, String> body = new DeleteRequest().getBody(null);
		HashMap<String, String> expected = new HashMap<>();
		expected.put("uid", "u1");
		expected.put("count", "3");
		expected.put("deviceId", "d9");
		assertEquals(expected, body);
	}
}
