package com.renvilia.mpa.app;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

/**
 * Full-screen signature pad (pages 60-66). Above a bar along the bottom edge the finger draws
 * black strokes on a white bitmap; the bar holds Back, Clear and Done, which call MainActivity's
 * clickedBack, clickedClear and clickedDone when a touch that started on the button lifts on it.
 * The signature image is that bitmap as a JPEG.
 */
public class SignatureView extends View {
	
	/** Set by MainActivity each time the pad is shown; the pad does not read it. */
	public boolean isStore;
	
	private static final String[] BUTTON_LABELS = { "Back", "Clear", "Done" };
	private static final int[] BUTTON_COLOURS = { 0xFF616161, 0xFFE65100, 0xFF2E7D32 };
	
	private final MainActivity mainActivity;
	private final float density;
	private final int barHeight;
	private final Paint strokePaint = new Paint();
	private final Paint barPaint = new Paint();
	private final Paint buttonPaint = new Paint();
	private final Paint textPaint = new Paint();
	private final RectF[] buttons = { new RectF(), new RectF(), new RectF() };
	
	// The signing area; null until the view has a size.
	private Bitmap mBitmap;
	private Canvas mCanvas;
	private boolean empty = true;
	
	private boolean drawing;
	private boolean moved;
	private float lastX;
	private float lastY;
	private int pressedButton = -1;
	
	public SignatureView(MainActivity mainActivity) {
		super(mainActivity);
		this.mainActivity = mainActivity;
		density = getResources().getDisplayMetrics().density;
		barHeight = (int) (64 * density);
		
		strokePaint.setAntiAlias(true);
		strokePaint.setColor(Color.BLACK);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(3 * density);
		strokePaint.setStrokeCap(Paint.Cap.ROUND);
		strokePaint.setStrokeJoin(Paint.Join.ROUND);
		
		barPaint.setColor(0xFFDDDDDD);
		
		textPaint.setAntiAlias(true);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(22 * density);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setFakeBoldText(true);
	}
	
	/**
	 * True until something is drawn, and again after clear.
	 */
	public boolean isEmpty() {
		return empty;
	}
	
	public void clear() {
		if (mCanvas != null) {
			mCanvas.drawColor(Color.WHITE);
		}
		empty = true;
		invalidate();
	}
	
	/**
	 * The signing area as a JPEG; a 1x1 white JPEG before the view has a size. The view argument
	 * is not used (callers pass this view).
	 */
	public byte[] getSignatreImage(View view) {
		Bitmap bitmap = mBitmap;
		if (bitmap == null) {
			bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(Color.WHITE);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}
	
	/**
	 * Writes getSignatreImage to absPath, making its folders. Runs on a worker thread, so it
	 * touches no views; a failure is only logged.
	 */
	public void saveSignatureToFile(View view, String absPath) {
		try {
			File file = new File(absPath);
			File dir = file.getParentFile();
			if (dir != null && !dir.exists()) {
				dir.mkdirs();
			}
			FileOutputStream out = new FileOutputStream(file);
			out.write(getSignatreImage(view));
			out.flush();
			out.close();
		} catch (IOException e) {
			MainActivity.showLog("Error in saveSignatureToFile ::" + e.toString());
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		float gap = 8 * density;
		float width = (w - 4 * gap) / 3;
		for (int i = 0; i < buttons.length; i++) {
			float left = gap + i * (width + gap);
			buttons[i].set(left, h - barHeight + gap, left + width, h - gap);
		}
		
		int padHeight = h - barHeight;
		if (w > 0 && padHeight > 0) {
			Bitmap bitmap = Bitmap.createBitmap(w, padHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(Color.WHITE);
			// Keeps what was signed before the size changed.
			if (mBitmap != null) {
				canvas.drawBitmap(mBitmap, 0, 0, null);
			}
			mBitmap = bitmap;
			mCanvas = canvas;
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.WHITE);
		if (mBitmap != null) {
			canvas.drawBitmap(mBitmap, 0, 0, null);
		}
		canvas.drawRect(0, getHeight() - barHeight, getWidth(), getHeight(), barPaint);
		for (int i = 0; i < buttons.length; i++) {
			buttonPaint.setColor(BUTTON_COLOURS[i]);
			canvas.drawRect(buttons[i], buttonPaint);
			float textY = buttons[i].centerY() - (textPaint.ascent() + textPaint.descent()) / 2;
			canvas.drawText(BUTTON_LABELS[i], buttons[i].centerX(), textY, textPaint);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			pressedButton = buttonAt(x, y);
			drawing = pressedButton == -1 && mBitmap != null && y < mBitmap.getHeight();
			moved = false;
			lastX = x;
			lastY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			if (drawing) {
				for (int i = 0; i < event.getHistorySize(); i++) {
					lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
				}
				lineTo(x, y);
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:
			int button = pressedButton;
			if (drawing && !moved) {
				// A tap leaves a dot.
				mCanvas.drawPoint(x, y, strokePaint);
				empty = false;
				invalidate();
			}
			drawing = false;
			pressedButton = -1;
			if (button != -1 && buttonAt(x, y) == button) {
				if (button == 0) {
					mainActivity.clickedBack();
				} else if (button == 1) {
					mainActivity.clickedClear();
				} else {
					mainActivity.clickedDone();
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			drawing = false;
			pressedButton = -1;
			break;
		}
		return true;
	}
	
	private void lineTo(float x, float y) {
		mCanvas.drawLine(lastX, lastY, x, y, strokePaint);
		lastX = x;
		lastY = y;
		moved = true;
		empty = false;
	}
	
	/**
	 * Index of the button under (x, y): 0 Back, 1 Clear, 2 Done; -1 for none.
	 */
	private int buttonAt(float x, float y) {
		for (int i = 0; i < buttons.length; i++) {
			if (buttons[i].contains(x, y)) {
				return i;
			}
		}
		return -1;
	}
	
}
