package com.welvolix.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void httpResultKeepsTheBodyByItsKindAndMessage() throws Exception {
		assertTrue(Utils.buildHttpResultOb(200, "HTTP/1.1 200 OK", "[1,2]").get("body") instanceof JSONArray);
		assertEquals("{ \"a\" : 1 }", Utils.buildHttpResultOb(404, "HTTP/1.1 404 Not Found", "{ \"a\" : 1 }").get("body"));
		assertEquals("{\"a\":1}", Utils.buildHttpResultOb(200, "OK", "{ \"a\" : 1 }").get("body"));
		assertFalse(Utils.buildHttpResultOb(200, "OK", (String) null).has("body"));
		assertNull(Utils.buildHttpResultOb(200, "OK", "not json"));
	}

	@Test
	public void queryIsSplitFromAUrl() {
		assertEquals("TOY123", Utils.getQueryFromURL("https://toys.example/t?TOY123"));
		assertEquals("https://toys.example/t", Utils.stripQueryFromURL("https://toys.example/t?TOY123"));
		assertNull(Utils.getQueryFromURL("TOY123"));
		assertEquals("TOY123", Utils.stripQueryFromURL("TOY123"));
	}

	@Test
	public void jsonForWriteLosesEscapesAndQuotedArrays() throws Exception {
		JSONObject ob = new JSONObject();
		ob.put("httpPrefix", "https://toys.example/t");
		ob.put("list", "[1,2]");
		assertEquals("{\"httpPrefix\":\"https://toys.example/t\",\"list\":[1,2]}", Utils.prepareJSONObjectForWrite(ob));
	}

	@Test
	public void hmacMatchesRfc4231TestCase2() {
		assertEquals("5BDCC146BF60754E6A042426089575C75A003F089D2739839DEC58B964EC3843",
				Utils.genHmac("what do ya want for nothing?", "Jefe"));
	}
}
