package com.welvolix.unityplugin;

import static com.welvolix.unityplugin.UnityGameExample.playCamera;
import static com.welvolix.unityplugin.UnityGameExample.startGame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {

	@Test
	public void startAddsTheFragmentToTheGameActivity() {
		Activity game = startGame();
		assertSame(MainFragment.instance, game.getFragmentManager().findFragmentByTag("MainFragment"));
		assertTrue(MainFragment.instance.isAdded());
		assertTrue(RuntimeEnvironment.getApplication() instanceof PluginApp);
		assertSame(RuntimeEnvironment.getApplication(), PluginApp.appContext);
	}

	@Test
	public void scannedQrCodeIsSentToUnity() throws Exception {
		Activity game = startGame();
		MainFragment.argVal0 = "Portrait";
		MainFragment.instance.scanQRandClaim();
		assertEquals(ScanActivity.class.getName(), shadowOf(game).peekNextStartedActivity().getComponent().getClassName());

		ScanActivity scan = playCamera(game, "https://toys.example/t?TOY123");
		assertEquals(ScanActivity.RESULT_CODE_OK, shadowOf(scan).getResultCode());
		Intent result = shadowOf(scan).getResultIntent();
		assertEquals("https://toys.example/t?TOY123", result.getStringExtra("code"));
		assertEquals("scanQRandClaim", result.getStringExtra("op"));
		assertArrayEquals(new String[] { "WelvoLix", "BT_SawQR", "https://toys.example/t?TOY123" },
				UnityPlayer.sentMessages.get(0));
	}

	@Test
	public void cancelledScanSendsAnEmptyCode() throws Exception {
		Activity game = startGame();
		MainFragment.argVal0 = "Portrait";
		MainFragment.instance.scanQRandClaim();

		ScanActivity scan = playCamera(game, null);
		assertEquals(ScanActivity.RESULT_CODE_CANCEL, shadowOf(scan).getResultCode());
		assertArrayEquals(new String[] { "WelvoLix", "BT_SawQR", "" }, UnityPlayer.sentMessages.get(0));
		assertEquals(1, UnityPlayer.sentMessages.size());
	}

	@Test
	public void orientationHintChoosesTheScreenOrientationUnlessAutoRotateIsOn() {
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, requestedOrientation("Portrait"));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, requestedOrientation("PortraitUpsideDown"));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, requestedOrientation("Landscape"));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, requestedOrientation("LandscapeRight"));

		Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.System.ACCELEROMETER_ROTATION, 1);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, requestedOrientation("Landscape"));
	}

	private static int requestedOrientation(String hint) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScanActivity.class)
				.putExtra("op", "scanQRandClaim").putExtra("orient", hint);
		return Robolectric.buildActivity(ScanActivity.class, intent).create().get().getRequestedOrientation();
	}
}
