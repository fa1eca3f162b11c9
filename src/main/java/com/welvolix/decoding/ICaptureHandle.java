/*
 * Contract a barcode capture screen offers to decoding code: viewfinder access and redraw, a
 * message Handler, decoded-result delivery, and activity result, finish and launch calls.
 */
package com.welvolix.decoding;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;

import com.welvolix.view.ViewfinderView;
import com.google.zxing.Result;

public interface ICaptureHandle {
    ViewfinderView getViewfinderView();

    public abstract void handleDecode(Result result, Bitmap barcode);

    void drawViewfinder();

    Handler getHandler();

    void setResult(int resultCode, Intent data);

    void finish();

    void startActivity(Intent intent);
}
