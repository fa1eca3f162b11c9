package com.welvolix.unityplugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.Signature;
import android.hardware.Camera;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.unity3d.player.UnityPlayer;
import com.welvolix.camera.CameraManager;
import com.welvolix.platform.Core;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Unity's part, so that the plug-in can be used as a game uses it. Not a test: it asserts
 * nothing and prints what the plug-in sends back. Run it with
 * mvn -q test -Dtest=UnityGameExample -Dcalls="initCore user-1 app-welvo http://127.0.0.1:8080/api key-1; claimToy TOY123" [-Dqr=TEXT]
 * The static helpers are the tests' way of playing Unity, too.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

	/** The app's signing certificate, which an installed APK always has. */
	static final byte[] CERTIFICATE = "certificate of the game's APK".getBytes();

	/** Runs the plug-in's AsyncTasks' background work when finishCalls() is called. */
	static final PausedExecutorService background = new PausedExecutorService();

	/** Starts a new game: its activity is Unity's currentActivity, with the plug-in started in it. */
	static Activity startGame() {
		ShadowPausedAsyncTask.overrideExecutor(background);
		Core.shutdown(); // a new game process: the platform is not initialised yet
		UnityPlayer.sentMessages.clear();
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = game;
		shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).signatures =
				new Signature[] { new Signature(CERTIFICATE) };
		MainFragment.start();
		shadowOf(Looper.getMainLooper()).idle();
		return game;
	}

	/** Calls method as Unity's bridge does, after setting argVal0.. to args, and lets it finish. */
	static void unityCall(String method, String... args) throws ReflectiveOperationException {
		for (int i = 0; i < args.length; i++) {
			MainFragment.class.getField("argVal" + i).set(null, args[i]);
		}
		MainFragment.class.getMethod(method).invoke(MainFragment.instance);
		finishCalls();
	}

	/** Lets the requests that the calls started finish, and delivers their results. */
	static void finishCalls() {
		do {
			background.runAll();
			shadowOf(Looper.getMainLooper()).idle();
		} while (background.hasQueuedTasks());
	}

	/**
	 * Plays the camera of the ScanActivity that the game started: shows it a QR code of qr, or
	 * presses X when qr is null; then hands its result back to the game, as Android does.
	 */
	static ScanActivity playCamera(Activity game, String qr) throws Exception {
		Intent started = shadowOf(game).getNextStartedActivity();
		ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class, started).setup();
		ScanActivity scan = controller.get();
		if (qr == null) {
			scan.cancelScanButton.performClick();
		} else {
			scan.surfaceCreated(scan.previewView.getHolder());
			Camera camera = ReflectionHelpers.getField(CameraManager.get(), "camera");
			Camera.Size size = camera.getParameters().getPreviewSize();
			shadowOf(camera).invokePreviewCallback(qrFrame(qr, size.width, size.height));
			for (int i = 0; i < 500 && !scan.isFinishing(); i++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
		controller.pause().stop().destroy();
		shadowOf(game).receiveResult(started, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
		finishCalls();
		return scan;
	}

	/** A camera preview frame (NV21) that shows a QR code of text in its middle. */
	static byte[] qrFrame(String text, int width, int height) throws WriterException {
		int side = Math.min(width, height) / 2;
		BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
		byte[] frame = new byte[width * height * 3 / 2];
		Arrays.fill(frame, (byte) 0xFF);
		int left = (width - side) / 2;
		int top = (height - side) / 2;
		for (int y = 0; y < side; y++) {
			for (int x = 0; x < side; x++) {
				if (qr.get(x, y)) {
					frame[(top + y) * width + left + x] = 0;
				}
			}
		}
		return frame;
	}

	@Test
	public void run() throws Exception {
		Activity game = startGame();
		for (String call : System.getProperty("calls", "").split(";")) {
			String[] words = call.trim().split("\\s+");
			if (words[0].isEmpty()) {
				continue;
			}
			System.out.println("> " + call.trim());
			int sent = UnityPlayer.sentMessages.size();
			unityCall(words[0], Arrays.copyOfRange(words, 1, words.length));
			if (shadowOf(game).peekNextStartedActivity() != null) {
				playCamera(game, System.getProperty("qr"));
			}
			for (String[] message : UnityPlayer.sentMessages.subList(sent, UnityPlayer.sentMessages.size())) {
				System.out.println("  UnitySendMessage " + message[1] + ": " + message[2]);
			}
			if (words[0].equals("getCachedToyCount")) {
				System.out.println("  intRetVal = " + MainFragment.intRetVal);
			} else if (words[0].equals("getCachedToy")) {
				System.out.println("  stringRetVal = " + MainFragment.stringRetVal);
			}
		}
	}
}
