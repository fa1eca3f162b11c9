package com.welvolix.unityplugin;

import static com.welvolix.unityplugin.UnityGameExample.unityCall;
import static com.welvolix.unityplugin.UnityGameExample.startGame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import toyserver.ToyServer;

/**
 * initCore, claims, owned toys and the toy cache through MainFragment as Unity calls them,
 * against the toy server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PlatformJobsTest {

	private ToyServer server;

	@Before
	public void setUp() throws Exception {
		startGame();
		server = new ToyServer(0, "stubs/toyserver/catalog.txt");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void initCore(String user, String application) throws ReflectiveOperationException {
		call("initCore", user, application, "http://127.0.0.1:" + server.getPort() + "/api", "key-1");
	}

	/** Makes the Unity call and returns the first message it sends to Unity. */
	private static String[] call(String method, String... args) throws ReflectiveOperationException {
		int sent = UnityPlayer.sentMessages.size();
		unityCall(method, args);
		return UnityPlayer.sentMessages.size() > sent ? UnityPlayer.sentMessages.get(sent) : null;
	}

	@Test
	public void initCoreAsksStatusWithSignedCredentials() throws Exception {
		final String[] seen = new String[2];
		HttpServer status = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		status.createContext("/api", exchange -> {
			seen[0] = exchange.getRequestURI().toString();
			seen[1] = exchange.getRequestHeaders().getFirst("Authorization");
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		status.start();
		try {
			call("initCore", "user-1", "app-welvo", "http://127.0.0.1:" + status.getAddress().getPort() + "/api", "key-1");
		} finally {
			status.stop(0);
		}

		StringBuilder fingerprint = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(UnityGameExample.CERTIFICATE)) {
			fingerprint.append(fingerprint.length() > 0 ? ":" : "").append(String.format("%02X", b));
		}
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec("key-1".getBytes("UTF-8"), "HmacSHA256"));
		StringBuilder signature = new StringBuilder();
		for (byte b : mac.doFinal(fingerprint.toString().getBytes("UTF-8"))) {
			signature.append(String.format("%02X", b));
		}
		assertEquals("/api/status?callerId=user-1", seen[0]);
		assertEquals("Basic " + Base64.getEncoder().encodeToString(("app-welvo:" + signature).getBytes("UTF-8")), seen[1]);
	}

	@Test
	public void claimToyClaimsACodeOrTheQueryOfAScannedUrl() throws Exception {
		initCore("user-1", "app-welvo");
		String[] claimed = call("claimToy", "TOY123");
		assertEquals("BT_ClaimToy_Success", claimed[1]);
		assertEquals("TOY123", new JSONObject(claimed[2]).getString("toyCode"));
		assertEquals("dragon-red", new JSONObject(claimed[2]).getString("styleId"));

		claimed = call("claimToy", "https://toys.example/t?TOY456");
		assertEquals("BT_ClaimToy_Success", claimed[1]);
		assertEquals("knight-blue", new JSONObject(claimed[2]).getString("styleId"));
	}

	@Test
	public void refusedClaimsCarryTheServersError() throws Exception {
		initCore("user-1", "app-welvo");
		call("claimToy", "TOY123");
		initCore("user-2", "app-welvo");

		assertClaimFailed(call("claimToy", "NOSUCH"), "NOSUCH", 404, "Unknown toy code \"NOSUCH\"");
		assertClaimFailed(call("claimToy", "TOY123"), "TOY123", 409, "Toy already claimed by another owner");
		assertClaimFailed(call("claimToy", "BOT789"), "BOT789", 403, "https://store.example/apps/app-other");
		assertClaimFailed(call("claimToy", "TOY 9"), "TOY 9", 0, "Unknown error");
	}

	private static void assertClaimFailed(String[] message, String toyCode, int resultCode, String error) throws Exception {
		assertEquals("BT_ClaimToy_Failed", message[1]);
		JSONObject failure = new JSONObject(message[2]);
		assertEquals(toyCode, failure.getString("toyCode"));
		assertEquals(resultCode, failure.getInt("resultCode"));
		assertEquals(error, failure.getString("message"));
	}

	@Test
	public void ownedToysAreSentAndCached() throws Exception {
		initCore("user-1", "app-welvo");
		call("claimToy", "TOY123");

		String[] owned = call("getOwnedToys", "user-1");
		assertEquals("BT_GetOwnedToys_Succeeded", owned[1]);
		JSONArray toys = new JSONArray(owned[2]);
		assertEquals(1, toys.length());
		assertEquals("sku-1001", toys.getJSONObject(0).getString("skuId"));

		call("getCachedToyCount");
		assertEquals(1, MainFragment.intRetVal);
		call("getCachedToy", "0");
		JSONObject toy = new JSONObject(MainFragment.stringRetVal);
		assertEquals("dragon-red", toy.getString("styleId"));
		assertEquals("user-1", toy.getString("ownerId"));
	}

	@Test
	public void refusedOwnedToysCarryTheCodeAndTheServersError() throws Exception {
		initCore("user-1", "");
		String[] failed = call("getOwnedToys", "user-1");
		assertEquals("BT_GetOwnedToys_Failed", failed[1]);
		JSONObject failure = new JSONObject(failed[2]);
		assertEquals("user-1", failure.getString("ownerID"));
		assertEquals(401, failure.getInt("resultCode"));
		assertEquals("Bad credentials", failure.getString("message"));

		failed = call("getOwnedToys", "user 1");
		assertEquals("BT_GetOwnedToys_Failed", failed[1]);
		assertEquals(0, new JSONObject(failed[2]).getInt("resultCode"));
	}

	@Test
	public void callsBeforeInitCoreAreErrors() throws Exception {
		assertArrayEquals(new String[] { "WelvoLix", "BT_Error", "Core not initialized" }, call("claimToy", "TOY123"));
		assertArrayEquals(new String[] { "WelvoLix", "BT_Error", "Core not initialized" }, call("getOwnedToys", "user-1"));
	}
}
