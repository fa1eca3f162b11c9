/*
 * Runs a full-screen camera preview that decodes barcodes and hands the first non-empty code back
 * to the Activity that started it for a result. onCreate reads the op and orientation extras,
 * initialises CameraManager and builds the views; the camera is opened by initCamera, either from
 * onResume when a surface already exists or from surfaceCreated once it does. A
 * CaptureActivityHandler created in initCamera runs decoding, and decoded results arrive in
 * handleDecode, the ICaptureHandle callback. handleResult returns RESULT_CODE_OK with the code and
 * the original op, the cancel button returns RESULT_CODE_CANCEL with no Intent, and onPause quits
 * the handler and closes the camera.
 */
package com.welvolix.unityplugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.welvolix.camera.CameraManager;
import com.welvolix.decoding.CaptureActivityHandler;
import com.welvolix.decoding.ICaptureHandle;
import com.welvolix.decoding.InactivityTimer;
import com.welvolix.view.ViewfinderView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.android.vending.billing.R;

import java.io.IOException;
import java.util.Vector;

@SuppressLint("InflateParams")
public class ScanActivity extends Activity implements SurfaceHolder.Callback,ICaptureHandle  {
	
	 private static final String TAG = "WelvoLix_" + ScanActivity.class.getSimpleName();
	
    /**
     * Vibration length in milliseconds for each decode, passed to Vibrator.vibrate.
     */
    private static final long VIBRATE_DURATION = 200L;
    static final float BEEP_VOLUME = 0.10f;

    /**
     * Non-null only while the camera is open and decoding; initCamera creates it, while onPause
     * and the camera toggle quit it and set it back to null.
     */
    CaptureActivityHandler handler;
    ViewfinderView viewfinderView;
    /**
     * Tracks whether previewView's surface exists, so onResume and the toggle know whether they
     * can open the camera now or must wait for surfaceCreated.
     */
    boolean hasSurface;
    Vector<BarcodeFormat> decodeFormats;
    String characterSet;
    InactivityTimer inactivityTimer;
    MediaPlayer mediaPlayer;
    /**
     * playBeep is recomputed on every resume from the ringer mode; vibrate is set true there each
     * time.
     */
    boolean playBeep;
    boolean vibrate;
    /**
     * Which camera initCamera asks for; flipped by the camera toggle and kept across pause and
     * resume.
     */
    boolean frontCam = false;
    /**
     * The op extra from the launching Intent, echoed back in the result so
     * MainFragment.onActivityResult can route it.
     */
    String intentOp = "";

    SurfaceView previewView;
    protected Button cancelScanButton;
    protected Button cameraToggleButton;
    
    public static final String RESULT_KEY_CODE = "code";
    /**
     * RESULT_CODE_OK and RESULT_CODE_CANCEL have the same values as Activity.RESULT_OK and
     * Activity.RESULT_CANCELED, so callers can compare against either.
     */
    public static final int RESULT_CODE_OK = -1;
    public static final int RESULT_CODE_CANCEL = 0;
    

    

    int getID(String name, String cat) {
    	
    	Resources res = getResources();
    	Log.i(TAG, res.toString());
    	String pn = this.getPackageName();
    	Log.i(TAG, "package name " + pn);
    	int val = res.getIdentifier(name,  cat,  "com.welvolix.unityplugin");
    	Log.i(TAG, "val=" + Integer.toString(val));
    	return val;
    }
    
    /**
     * Builds the view tree in code rather than from a layout resource; the preview and viewfinder
     * share the same wrap-content parameters.
     */
    void createLayout() {
    	
    	
    	FrameLayout frameLayout = new FrameLayout(this);
    	
    	previewView = new SurfaceView(this);
    	ViewGroup.LayoutParams svparams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    	previewView.setLayoutParams(svparams);
    	
    	
    	viewfinderView = new ViewfinderView(this,  null);
    	viewfinderView.setLayoutParams(svparams);
 
    	RelativeLayout rl = new RelativeLayout(this);
    	
    	LinearLayout ll = new LinearLayout(this);
    	
    	
    	cancelScanButton = new Button(this);
    	cancelScanButton.setText("X");
    	cancelScanButton.setTextSize(30);
    	cancelScanButton.setScaleX(0.75f);
    	cancelScanButton.setScaleY(0.75f);
    	RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
    	// Pins the cancel button to the top-right corner of the overlay layer.
    	lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    	cancelScanButton.setLayoutParams(lp);
    	
    	rl.addView(cancelScanButton);
    	
    	cameraToggleButton = new Button(this);
    	cameraToggleButton.setText("Camera Select");
    	
    	rl.addView(ll);
    	
    	// Add order sets drawing order: the viewfinder is drawn over the camera preview, and the
    	// button layer sits above both.
    	frameLayout.addView(previewView);
    	frameLayout.addView(viewfinderView);
    	frameLayout.addView(rl);
		


    	setContentView(frameLayout);
    }
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	Log.i(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        // turn off the title bar - needs to be done *before* setContentView !
        requestWindowFeature(Window.FEATURE_NO_TITLE); 

        // Kept so handleResult can echo it back in the result Intent.
        intentOp = getIntent().getStringExtra("op");
        
        boolean isOrientationEnabled = false;
     	try {
     	// Reads the system auto-rotate setting; a missing setting counts as off.
     	isOrientationEnabled = Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION)==1;
     	} catch (Settings.SettingNotFoundException e) {
     	isOrientationEnabled = false;
     	} 
     	
 		// Only when auto-rotate is off is the orientation locked, using the hint MainFragment
 		// passed from argVal0; e.g. "LandscapeRight" locks reverse landscape.
 		if (isOrientationEnabled == false) {
		    String hintedOrient = getIntent().getStringExtra("orient");
         	 if (hintedOrient.equals("PortraitUpsideDown") )
         		 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
         	 
         	 else if ( hintedOrient.equals("Landscape") )
         		 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
         	 
         	 else if (hintedOrient.equals("LandscapeRight") )
         		 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
         	 
         	 // anything else, including "Portrait", falls back to portrait
         	 else
         		 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
 		} else {
 		    // we're all up for orientation changes... ( so won't be portrait only )
 		}
         
         // Camera manager must be initialized here:
         CameraManager.init(getApplication());

        // createLayout must run before the listeners below, which use the buttons and preview view
        // it creates.
        createLayout(); 
        
        hasSurface = false;

        inactivityTimer = new InactivityTimer(this);

        // The cancel button ends the scan through onCancelClick, which returns a cancel result.
        View.OnClickListener cancelListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 onCancelClick(v);  // call the user defined callback
			}
		};
		
		cancelScanButton.setOnClickListener(cancelListener);
		
		
		View.OnClickListener cameraToggleListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 // Flipping first means the reopen below uses the other camera.
				 frontCam = !frontCam;
		            // Close the current camera and reopen it with the other one
					if (handler != null) {
			            // Clearing handler matters because initCamera builds a new
			            // CaptureActivityHandler only when the field is null.
			            handler.quitSynchronously();
			            handler = null;
			        }
					
		            CameraManager.get().closeDriver();

		            final SurfaceHolder surfaceHolder = previewView.getHolder();
		            
		            // Without a surface the camera stays closed until surfaceCreated opens it with
		            // the new frontCam value.
		            if (hasSurface) {
		            	Log.i(TAG, "Has surface");
		            	initCamera(surfaceHolder,frontCam);
		            }
				
			}
		};
		
		cameraToggleButton.setOnClickListener(cameraToggleListener);
    }

    
  
    

    @Override
    protected void onResume() {
        super.onResume();
        // After a pause the surface may still exist, so the camera is reopened right away;
        // otherwise this activity registers as the surface callback and surfaceCreated opens it.
        final SurfaceHolder surfaceHolder = previewView.getHolder();
        if (hasSurface) {
        	Log.i(TAG, "Has surface");
        	initCamera(surfaceHolder,frontCam);
        }
        else {
        	Log.i(TAG, "No surface");
        	surfaceHolder.addCallback(this);
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        decodeFormats = null;
        characterSet = null;
        playBeep = true;
        AudioManager audioService = (AudioManager)getSystemService(AUDIO_SERVICE);
        // Any ringer mode other than normal, such as silent or vibrate, turns off the beep but not
        // the vibration.
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            playBeep = false;
        }
        vibrate = true;
    }

    @Override
    protected void onPause() {
    	Log.i(TAG, "Scan activity: ON PAUSE");
        super.onPause();
		// The handler is quit before the camera driver is closed, and cleared so the next
		// initCamera creates a new one.
		if (handler != null) {
            handler.quitSynchronously();
            handler = null;
        }
        CameraManager.get().closeDriver();
    }
    

    @Override
    protected void onDestroy() {
        inactivityTimer.shutdown();
        super.onDestroy();
    }
    

    /**
     * Opens the chosen camera with the current display rotation, then starts decoding by creating
     * the handler if none exists. If openDriver throws an IOException or RuntimeException the
     * method returns early and leaves handler as it was, so when it was null no decoding runs.
     */
    private void initCamera(SurfaceHolder surfaceHolder,boolean frontCam) {
    	int rotation = getWindowManager().getDefaultDisplay().getRotation();
    	
    	Log.i(TAG, "initCamera");
        try {
            CameraManager.get().openDriver(surfaceHolder,frontCam,rotation);
        } catch (IOException ioe) {
        	Log.i(TAG, "ioexecption");
            return;
        } catch (RuntimeException e) {
        	Log.i(TAG, "rtexecption");
        	Log.e(TAG, e.toString());
            return;
        }
        if (handler == null) {
            handler = new CaptureActivityHandler(this, decodeFormats, characterSet);
        }
    }

    

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
        // The flag makes each surface open the camera only once, even if the callback repeats.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder,frontCam);
        }
    }

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
        // Clearing the flag makes the next onResume wait for surfaceCreated instead of opening the
        // camera on a surface that is gone.
        hasSurface = false;
        
	}
	
	@Override
    public ViewfinderView getViewfinderView() {
        return viewfinderView;
    }

	@Override
	public Handler getHandler() {
        return handler;
    }
	
	@Override
	public void drawViewfinder() {
        viewfinderView.drawViewfinder();

    }
	
	public void restartPreviewAfterDelay() {
		 // Delegates with a 2000 ms delay to the overload below.
		 restartPreviewAfterDelay(2000L);
        
    }

	public void restartPreviewAfterDelay(long delayMS) {
		
	}
	
	
	private void initBeepSound() {
        if (playBeep && mediaPlayer == null) {
            // play the beep on the music stream
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(beepListener);

            AssetFileDescriptor file = getResources().openRawResourceFd(
                    R.color.alignment_marker_color);
            try {
                mediaPlayer.setDataSource(file.getFileDescriptor(),
                        file.getStartOffset(), file.getLength());
                file.close();
                mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
                mediaPlayer.prepare();
            } catch (IOException e) {
                mediaPlayer = null;
            }
        }
    }

	private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
        	Log.i(TAG, "onCompletion()");
            // Rewinds the player so the next start() plays the beep from the beginning.
            mediaPlayer.seekTo(0);
        }
    };
    
	private void playBeepSoundAndVibrate() {
		Log.i(TAG, "beep");
        // The beep needs both playBeep and an existing mediaPlayer; vibration depends only on
        // vibrate.
        if (playBeep && mediaPlayer != null) {
            mediaPlayer.start();
        }
        if (vibrate) {
            Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
            vibrator.vibrate(VIBRATE_DURATION);
        }
    }
	
	@Override
	public void handleDecode(Result result, Bitmap barcode) {

		Log.i(TAG, "handleDecode()");
        // Every decode, even a null result, beeps or vibrates before the result is checked; a null
        // result only shows a toast and leaves the activity open.
        inactivityTimer.onActivity();
        playBeepSoundAndVibrate();
        if (result == null) {
                Toast.makeText(this, "nothing", Toast.LENGTH_SHORT).show();

        } else {
        	
        	Log.d(TAG, "scanResult:" + result.getText());
        	
            handleResult(result);
        }
    }
	
	/**
     * Passes the scanned code and the requested operation back to the
     * calling Activity and finishes this one.
     */
    protected void handleResult(Result result) {

    	Log.i(TAG, "handleResult()");
        String resultstring = result.getText();
        // An empty text is only logged, so the activity stays open; the op extra must carry the
        // value MainFragment sent, or its onActivityResult ignores the result.
        if (TextUtils.isEmpty(resultstring)) {
            Log.e(TAG, "scan result is empty");
        } else {
            Intent intent = new Intent();
            intent.putExtra(RESULT_KEY_CODE, resultstring);
            intent.putExtra("op", intentOp);
            setResult(RESULT_CODE_OK, intent);
            Log.i(TAG, resultstring);
            finish();
        }
    }
    
    
    protected void onCancelClick(View v) { 
        Log.i(TAG, "cancel");
        
        // No Intent is set, so MainFragment receives null data and sends Unity an empty BT_SawQR.
        setResult(RESULT_CODE_CANCEL);
        finish();
   }

    
}
