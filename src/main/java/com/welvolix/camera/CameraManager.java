package com.welvolix.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import java.io.IOException;

/**
 * Owns the one camera of the scanner: opens it onto the preview surface, starts and stops the
 * preview, and hands single preview frames to a Handler.
 */
public final class CameraManager {

	private static CameraManager cameraManager;

	private Camera camera;

	public static void init(Context context) {
		if (cameraManager == null) {
			cameraManager = new CameraManager();
		}
	}

	public static CameraManager get() {
		return cameraManager;
	}

	/**
	 * Opens the front or back camera, as listed by Camera.CameraInfo; Camera.open() when none of
	 * that facing is listed.
	 */
	public void openDriver(SurfaceHolder holder, boolean frontCam, int rotation) throws IOException {
		if (camera != null) {
			return;
		}
		int facing = frontCam ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
		Camera.CameraInfo info = new Camera.CameraInfo();
		int cameraId = -1;
		for (int i = 0; i < Camera.getNumberOfCameras() && cameraId < 0; i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing) {
				cameraId = i;
			}
		}
		if (cameraId < 0) {
			info = new Camera.CameraInfo();
			camera = Camera.open();
		} else {
			camera = Camera.open(cameraId);
		}
		camera.setPreviewDisplay(holder);

		// rotation is a Surface.ROTATION_* value: 0..3 quarter turns
		int degrees = rotation * 90;
		int displayOrientation;
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			displayOrientation = (360 - (info.orientation + degrees) % 360) % 360; // mirrored
		} else {
			displayOrientation = (info.orientation - degrees + 360) % 360;
		}
		camera.setDisplayOrientation(displayOrientation);
	}

	public void closeDriver() {
		if (camera != null) {
			stopPreview();
			camera.release();
			camera = null;
		}
	}

	public void startPreview() {
		camera.startPreview();
	}

	public void stopPreview() {
		camera.setOneShotPreviewCallback(null);
		camera.stopPreview();
	}

	/**
	 * The next preview frame goes to handler as message what: arg1 and arg2 the frame's width and
	 * height, obj its YUV bytes.
	 */
	public void requestPreviewFrame(final Handler handler, final int what) {
		camera.setOneShotPreviewCallback(new Camera.PreviewCallback() {
			@Override
			public void onPreviewFrame(byte[] data, Camera camera) {
				Camera.Size size = camera.getParameters().getPreviewSize();
				handler.obtainMessage(what, size.width, size.height, data).sendToTarget();
			}
		});
	}
}
