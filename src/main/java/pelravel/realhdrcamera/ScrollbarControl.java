/*
 * Draws a horizontal slider whose position runs from 0 to 1 and reports it through
 * ScaleListener.onScale when a touch ends. Touches move the thumb at once, and onDraw recomputes
 * the pixel geometry whenever the view size differs from the cached viewWidth and viewHeight. On
 * release the touch listener is detached and the report is posted to the main looper. The listener
 * is attached again after onScale runs, so no touch is handled in between.
 */
package pelravel.realhdrcamera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ScrollbarControl extends View implements View.OnTouchListener {

	private float position;
	private boolean disabled;
	private Paint paint;
	
	Rect bounds;
	int viewWidth;
	int viewHeight;
	
	int centerY;
	int halfThumbHeight;
	int edgeWidth;
	int rightEdge;
	int topY;
	int bottomY;
	int thumbWidth;
	int trackLength;
	
	Shader upperHandleShader;
	Shader upperProgressShader;
	Shader lowerHandleShader;
	Shader lowerProgressShader;
	
	Context context;
	Handler handler;
	
	private int item;
	
	ScaleListener listener;
	
	public ScrollbarControl(Context context) {
		super(context);
		handler = null;
		setContext(context);
	}

	public ScrollbarControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		handler = null;
		setContext(context);
	}
	
	public ScrollbarControl(Context context, AttributeSet attrs, int defaultStyle) {
		super(context, attrs, defaultStyle);
		handler = null;
		setContext(context);
	}
	
	/**
	 * Every constructor runs this through setContext; the handler exists only when a context was
	 * given.
	 */
	public void initialize() {
		paint = new Paint();
		bounds = new Rect();
		disabled = false;
		viewWidth = 0;
		viewHeight = 0;
		if (context != null) {
			handler = new Handler(context.getMainLooper());
		}
		setOnTouchListener(this);
		invalidate();
	}
	
	/**
	 * Ignored while disabled; pos is clamped to 0..1 and item is handed back unchanged
	 * with each onScale call.
	 */
	public void setPosition(float pos, int item) {
		if (disabled)
			return;
		
		position = Math.max(0, Math.min(1, pos));
		this.item = item;
		
		invalidate();
	}
	
	/**
	 * With a 1200 x 100 view: halfThumbHeight = max(10, 18) = 18, centerY = 50 + 10 = 60,
	 * edgeWidth 12, rightEdge 1188, track band 51..69, thumbWidth 24, trackLength 1188 - 12 - 24 =
	 * 1152.
	 */
	void updateGeometry(int width, int height) {
		viewWidth = width;
		viewHeight = height;
		
		centerY = viewHeight / 2;
		// At least ten pixels, or half the height when that is smaller, and at least about 36% of
		// half the height.
		halfThumbHeight = Math.max(centerY > 10 ? 10 : centerY, (int) (centerY * 0.3636363f));
		
		centerY += viewHeight / 10;
		
		edgeWidth = Math.max(4, viewWidth / 100);
		
		rightEdge = viewWidth - Math.max(6, viewWidth / 100);
		topY = centerY - halfThumbHeight / 2;
		bottomY = centerY + halfThumbHeight / 2;
		
		// Mirror tiling reflects the gradient at its midpoint, so each band shades from black at
		// the edges to the light color in the middle.
		upperHandleShader = new LinearGradient(0f, topY, 0f, (bottomY + topY) / 2, Color.BLACK, 0xffc8c8c8, Shader.TileMode.MIRROR);
		upperProgressShader = new LinearGradient(0f, topY, 0f, (bottomY + topY) / 2, Color.BLACK, 0xff87a4d7, Shader.TileMode.MIRROR);
		
		lowerHandleShader = new LinearGradient(0f, centerY - halfThumbHeight, 0f, centerY, Color.BLACK, 0xffc8c8c8, Shader.TileMode.MIRROR);
		lowerProgressShader = new LinearGradient(0f, centerY - halfThumbHeight, 0f, centerY, Color.BLACK, 0xff87a4d7, Shader.TileMode.MIRROR);
		
		thumbWidth = edgeWidth * 2;
		trackLength = rightEdge - edgeWidth - thumbWidth;
	}
	
	void setContext(Context context) {
		this.context = context;
		initialize();
	}
	
	public void setListener(ScaleListener listener) {
		this.listener = listener;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if (disabled)
			return;
		
		int width = getWidth();
		int height = getHeight();
		
		if (width != viewWidth || height != viewHeight) {
			updateGeometry(width, height);
		}
		
		// With the example geometry, position 0.5 puts the thumb center at 12 + 12 + 576 = 600.
		int thumbCenter = edgeWidth + thumbWidth / 2 + (int) (trackLength * position);
		
		// The track right of the thumb uses the handle colors, and the part left of it uses the
		// progress colors.
		bounds.set(thumbCenter - thumbWidth / 2, topY, rightEdge, bottomY);
		paint.setShader(upperHandleShader);
		canvas.drawRect(bounds, paint);

		bounds.set(edgeWidth, topY, thumbCenter - thumbWidth / 2, bottomY);
		paint.setShader(upperProgressShader);
		canvas.drawRect(bounds, paint);		
		
		bounds.set(0, centerY - halfThumbHeight, edgeWidth, centerY + halfThumbHeight);
		paint.setShader(lowerProgressShader);
		canvas.drawRect(bounds, paint);

		bounds.set(rightEdge, centerY - halfThumbHeight, viewWidth, centerY + halfThumbHeight);
		paint.setShader(lowerHandleShader);
		canvas.drawRect(bounds, paint);

		// The thumb is drawn last, over the track, and keeps the shader set for the right end cap.
		bounds.set(thumbCenter - thumbWidth / 2, centerY - halfThumbHeight, thumbCenter + thumbWidth / 2, centerY + halfThumbHeight);
		canvas.drawRect(bounds, paint);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Unless the size is exact, each side asks for 1200 pixels, capped by an AT_MOST limit, so
		// AT_MOST 800 gives 800.
		final int minSize = 1200;

		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int width = widthSize;
		int height = heightSize;

		if (widthMode != MeasureSpec.EXACTLY) {
			if (widthMode == MeasureSpec.AT_MOST)
				width = Math.min(minSize, widthSize);
			else
				width = minSize;
		}

		if (heightMode != MeasureSpec.EXACTLY) {
			if (heightMode == MeasureSpec.AT_MOST)
				height = Math.min(minSize, heightSize);
			else
				height = minSize;
		}

		setMeasuredDimension(width, height);		
	};
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Geometry is rebuilt in onDraw, so invalidating is enough here.
		invalidate();
		if (disabled)
			return;
	}
	
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Touches are consumed, not passed on, while disabled.
		if (disabled)
			return true;
		
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN: 
				int newX = (int) event.getX();
				// x is clamped to the thumb's travel, so position stays in 0..1: with the example
				// geometry x = 600 gives (600 - 24) / 1152 = 0.5, and x = 1190 gives 1.
				newX = Math.max(edgeWidth + thumbWidth / 2, Math.min(rightEdge - thumbWidth / 2, newX));
				position = (float) (newX - edgeWidth - thumbWidth / 2) / (float) trackLength;
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				if (listener == null) break;

				// Detaching the listener blocks touches until the posted report has run.
				setOnTouchListener(null);
				
				Runnable runnable = new Runnable() {
					
					@Override
					public void run() {
			    		listener.onScale(position, item);
						setOnTouchListener(ScrollbarControl.this);
						invalidate();										
					}										
				};
				// postDelayed returns false when the message cannot be queued, and then the report
				// runs at once.
				if (!handler.postDelayed(runnable, 5)) {
		    		listener.onScale(position, item);
					setOnTouchListener(ScrollbarControl.this);
					invalidate();										
				}
				
				break;
			case MotionEvent.ACTION_MOVE:
				newX = (int) event.getX();
				newX = Math.max(edgeWidth + thumbWidth / 2, Math.min(rightEdge - thumbWidth / 2, newX));
				position = (float) (newX - edgeWidth - thumbWidth / 2) / (float) trackLength;
				invalidate();
				break;
		}		
		return true;
	}

}
