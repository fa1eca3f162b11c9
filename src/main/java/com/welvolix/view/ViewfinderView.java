package com.welvolix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Drawn over the camera preview: a dimmed mask around a centred square frame with a bright
 * border, where the code is to be held.
 */
public final class ViewfinderView extends View {

	private static final int MASK_COLOR = 0x60000000;
	private static final int FRAME_COLOR = Color.GREEN;
	private static final int FRAME_THICKNESS = 6;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		int side = Math.min(width, height) * 5 / 8;
		int left = (width - side) / 2;
		int top = (height - side) / 2;
		int right = left + side;
		int bottom = top + side;

		paint.setColor(MASK_COLOR);
		canvas.drawRect(0, 0, width, top, paint);
		canvas.drawRect(0, top, left, bottom, paint);
		canvas.drawRect(right, top, width, bottom, paint);
		canvas.drawRect(0, bottom, width, height, paint);

		paint.setColor(FRAME_COLOR);
		canvas.drawRect(left, top, right, top + FRAME_THICKNESS, paint);
		canvas.drawRect(left, bottom - FRAME_THICKNESS, right, bottom, paint);
		canvas.drawRect(left, top, left + FRAME_THICKNESS, bottom, paint);
		canvas.drawRect(right - FRAME_THICKNESS, top, right, bottom, paint);
	}

	public void drawViewfinder() {
		invalidate();
	}
}
