/*
 * Shows a live camera preview on a SurfaceView, draws a control panel over its lower tenth, and
 * turns taps, pinches and panel presses into focus, zoom, flash, camera-switch, gallery and
 * capture actions. surfaceChanged sizes and starts the preview and builds previewMatrix, which
 * buildFocusRect later needs. Raw touches go through onTouchEvent and the two trackers to
 * closeCurrentGesture, which replays a single-finger gesture as a down/up pair into
 * handleTouchAction and getTouchedButton. A capture runs startTimedCapture, the countdown,
 * startFocus, onAutoFocus, takePicture and then onPictureTaken. The busy flag blocks a second
 * capture meanwhile, and released makes the callbacks return early after release.
 */
package pelravel.realhdrcamera;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Handler;
import android.support.v4.view.MotionEventCompat;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Camera preview surface with a bottom control panel, touch to focus,
 * pinch zoom and timed capture.
 */
public class HdrCameraView extends SurfaceView implements Camera.AutoFocusCallback, Camera.PictureCallback,
		SurfaceHolder.Callback {
	/**
	 * Holder whose callbacks drive preview start and teardown; replaced when the surface callbacks
	 * report a different holder, and nulled when the surface is destroyed.
	 */
	private SurfaceHolder surfaceHolder = null;

	/**
	 * Owns the open Camera; null before initCamera and after release, so most methods check it
	 * first.
	 */
	private CameraController cameraManager = null;
	private CameraSettings cameraSettings = null;
	/**
	 * Feature flags read once from the opened camera's parameters in initCamera; set only when
	 * those parameters are returned.
	 */
	private CameraCapabilities capabilities = null;
	
	/**
	 * Chosen by cameraSettings.findPreviewSize in onMeasure or surfaceChanged; its aspect ratio
	 * sets the measured size of the view.
	 */
	Camera.Size previewSize;
	
	/**
	 * Milliseconds between automatic refocus runs while no capture is pending (see onAutoFocus).
	 */
	int focusDelay = 3000;

	/**
	 * Failed focus attempts during a capture; at 1 the next result triggers the picture whatever
	 * its success, so a capture waits on at most one retry.
	 */
	int autoFocusRetries = 0;
	
	/**
	 * True from startFocus until onAutoFocus accepts a result; tells onAutoFocus that this focus
	 * run ends in takePicture rather than another periodic refocus.
	 */
	boolean focusPending = false;
		
	/**
	 * Set by computeRotation: false when the result is 0 or 180, true otherwise or when no
	 * rotation could be read.
	 */
	boolean rotated90 = false;
	
	/**
	 * Feeds deviceOrientation; disabled and dropped in release.
	 */
	OrientationEventListener orientationListener;
	
	/**
	 * Main-looper handler for every delayed runnable; startFocus, startTimedCapture and release
	 * clear its whole queue, cancelling any pending countdown, refocus or listener post at those
	 * points.
	 */
	Handler handler = null;
	
	/**
	 * Restarts autofocus only while previewing in auto focus mode; posted for tap-to-focus,
	 * capture retries and the periodic refocus.
	 */
	Runnable autoFocusRunnable = null;
	
	Runnable galleryRunnable = null;
	Runnable switchCameraRunnable = null;
	Runnable pictureSavedRunnable = null;
	
	/**
	 * Maps view pixels to the camera's focus-area coordinates; built in surfaceChanged as the
	 * inverse of the area-to-view transform and null until then.
	 */
	Matrix previewMatrix;
	    
    Bitmap shutterBitmap;

    Bitmap folderBitmap;
        
    Bitmap flashOffBitmap;
    
    Bitmap flashOnBitmap;
    
    Bitmap flipBitmap;
    
    Bitmap modeBitmapZero;
    Bitmap modeBitmapOne;
    Bitmap modeBitmapTwo;
    
    Context context = null;
    
    public boolean hasCamera;
    
    /**
     * Path the JPEG bytes from onPictureTaken are written to; null makes each capture end with the
     * error dialog.
     */
    String outputPath = null;
            
    final boolean disabled = false;
    
    Paint paint = new Paint();
    
    /**
     * Shared result of drawBitmapInRect; each caller copies it into its own rect before the next
     * draw call overwrites it.
     */
    Rect drawRect = new Rect();    

    Rect unusedRect = new Rect();

    /**
     * Panel bounds from the last drawOverlay; touches outside it (with padding) count as preview
     * touches.
     */
    Rect panelRect = new Rect();

    /**
     * Touch targets below are each copied from the last drawn position of their icon.
     */
    Rect captureRect = new Rect();

    Rect flipRect = new Rect();
    
    Rect flashRect = new Rect();

    Rect folderRect = new Rect();

    Rect modeRect = new Rect();
    
    Rect textBounds = new Rect();
    
    private int focusAreaSize;
    
    /**
     * Capture timing cycled by the mode button: MODE_TIMER3 (0) counts 3 s, 1 counts 5 s,
     * MODE_ALWAYS (2) captures at once.
     */
    int modeIndex = MODE_ALWAYS;
    
    /**
     * Latest sensor angle in degrees, or -1 when OrientationEventListener reports it unknown; read
     * by takePicture to set the JPEG rotation.
     */
    int deviceOrientation = 0;
    
    /**
     * Set by release; drawing, touch, focus and capture paths check it first and return early
     * afterwards.
     */
    boolean released = false;
		
	/**
	 * True while a capture is counting down, focusing or shooting; cleared in onPictureTaken or on
	 * failure. Touch input and flash changes are ignored while it is set.
	 */
	boolean busy = false;

    StateListener stateListener;
    
    /**
     * Receives the classified gesture (translation or pinch, and the pinch scale) from
     * touchTracker.dispatchGesture.
     */
    private CaptureSettings captureSettings = new CaptureSettings();
    
    /**
     * touchTracker holds start and current pointer positions of the gesture; pointerTracker the
     * pointers of the current event.
     */
    private GestureTracker touchTracker = new GestureTracker();
    private PointerTracker pointerTracker = new PointerTracker();

    /**
     * Set after an up or pointer change so the next move re-seeds the trackers through
     * handleMotion before updating them.
     */
    private boolean waitingForUp = false;

	/**
	 * Last drawn size; a change resets touch state so a gesture begun under the old layout is
	 * dropped.
	 */
	private int viewHeight = 0;
    
	private int viewWidth = 0;
	
    /**
     * Day number compared with the stored lastshownday; may exceed 365 after a year wrap (see
     * initCamera).
     */
    int dayOfYear = 1;	
    
    boolean needShowPrompt = false;
    
    /**
     * A return of 0 from initCamera, meaning the camera could not be opened, leaves hasCamera
     * false; the view then draws no panel and passes touches to SurfaceView.
     */
    public HdrCameraView(Context context, int cameraId, String outputFile, StateListener listener) {
		super(context);
		
		outputPath = outputFile;
		
		stateListener = listener;
		
		released = false;
		
		if (initCamera(context, cameraId) == 0) {
			// camera could not be opened
			hasCamera = false;
		}
		else {
			hasCamera = true;
		}
    }
    
    /**
     * Builds a square of 10 px times scaleFactor around the touch, clamped to lie inside the view,
     * and maps it through previewMatrix into camera area coordinates. Example with rotation 0 on a
     * 1000x2000 view: a tap at (500,1000) gives x 495..505 and y 995..1005, which map to -10..10
     * and -5..5. surfaceChanged must have built previewMatrix first.
     */
    private Rect buildFocusRect(float touchX, float touchY, float scaleFactor) {
		focusAreaSize = 10;
		
		int adjustedFocusAreaSize = (int) (focusAreaSize * scaleFactor);
		
		int left = clampCoordinate((int) touchX - (adjustedFocusAreaSize / 2), 0, getWidth() - adjustedFocusAreaSize);
		int top = clampCoordinate((int) touchY - (adjustedFocusAreaSize / 2), 0, getHeight() - adjustedFocusAreaSize);

		RectF rectF = new RectF(left, top, left + adjustedFocusAreaSize, top + adjustedFocusAreaSize);
		
		previewMatrix.mapRect(rectF);

		return new Rect(Math.round(rectF.left), Math.round(rectF.top), Math.round(rectF.right),
				Math.round(rectF.bottom));
	}
	
	// Draws the bottom control panel and, while counting down, the remaining seconds
    private void drawOverlay(Canvas canvas) {
    	// Draws nothing while released or without an open camera. Each full call ends by
    	// scheduling the next redraw, 100 ms apart at rest and 50 ms while the shutter animates,
    	// so returning here also ends that redraw loop.
    	if (released || cameraManager == null || hasCamera == false 
    			|| cameraManager.isOpen() == false) {
    		return;
    	}

    	int w = getWidth();
    	int h = getHeight();
    	
    	// A size change means the panel rects moved, so an in-progress gesture would hit-test
    	// against stale positions.
    	if ((viewWidth != w) || (viewHeight != h)) {
    		// device rotated probably
    		resetTouchState();
    	}
    	
    	viewWidth = w;
    	viewHeight = h;

    	int xr = getRight();
    	int xl = getLeft();
    	int yb = getBottom();
    	int yt = getTop();
    	
		// sh and sw start as bottom+top and right+left and are capped at the view's own height and
		// width; with top and left at 0 both are simply the view size.
		int sh = yb + yt;
		int sw = xr + xl;
    	
    	// A negative left or top shifts drawing back into the visible part; e.g. left = -60 gives
    	// an x offset of 60, so the panel starts at the first visible column.
    	if (xl < 0) {
    		viewOffset[0] = -xl;
    	}
    	else {
    		viewOffset[0] = 0;
    	}
    	if (yt < 0) {
    		viewOffset[1] = -yt;
    	}
    	else {
    		viewOffset[1] = 0;
    	}

    	sh = Math.min(sh, yb - yt);
    	sw = Math.min(sw, xr - xl);
    	
    	// top of the panel, which takes the lower 1/10 of the height
		int availableHeight= (int) (sh - sh * 0.1f); 
		
		// panel bounds
		int minX = 0 + viewOffset[0];
		int maxX = sw + viewOffset[0];
		// Example: sh = 1000 and no offset gives availableHeight 900, so the panel spans y
		// 900..1000.
		int minY = availableHeight + viewOffset[1];
		int maxY = sh + viewOffset[1];			

		// whole view area
		int minX2 = 0 + viewOffset[0];
		int maxX2 = sw + viewOffset[0];
		int minY2 = 0 + viewOffset[1];
		int maxY2 = sh + viewOffset[1];

		int sqLeft, sqRight;
		int sqTop, sqBottom;
		
    	// A nonzero countdownSeconds means a timer capture is running; the digit is drawn centred
    	// over the whole view.
    	if (countdownSeconds != 0) {
    		// draw the remaining seconds
    		paint.setARGB(220, 135, 164, 215);
    		
			int sqHeight = maxY2 - minY2;
						
			int middleY = (minY2 + maxY2) / 2;
			int middleX = (minX2 + maxX2) / 2;

			// make sure line is at least 3 pixels
			int lineWidth = Math.max(3, ((sqHeight / 100))); 
			paint.setStrokeWidth(lineWidth);
			
			// number text
			String timeString = "" + countdownSeconds;
						
			// text height should be at most 1/4 of the height
			int timeHeight = sqHeight / 4;
			
			// text size goes from 1/2 sh down to 1/8 sh
			int drawHeight = sqHeight / 2;
			// Starting at half the height, the text size drops 1 px at a time until the digit's
			// bounds are at most a quarter of the height; with sqHeight 1000 the first size whose
			// glyph is 250 px or shorter wins. If none fits before 1/8, the last size tried is
			// used.
			for (int i = drawHeight; i > sqHeight / 8; i--) {
				paint.setTextSize(i);
				paint.getTextBounds(timeString, 0, timeString.length(), textBounds);
				
				int height = textBounds.bottom-textBounds.top;
				
				if (height <= timeHeight) {
					// use the largest text as possible
					break;
				}
			}
			
			int timeHeight2 = textBounds.bottom-textBounds.top;
			int timeWidth2 = textBounds.right-textBounds.left;
			
			// textBounds.top is negative (distance above the baseline), so drawing at sqTop -
			// textBounds.top puts the glyph's top at sqTop, centring it vertically.
			int y = middleY - timeHeight2 / 2;
			sqTop = minY2 + y;
			sqBottom = sqTop + timeHeight2;
				
			// place text at the center, last value is y offset
			canvas.drawText(timeString, (middleX - timeWidth2 / 2), sqTop - textBounds.top, paint);
    	}
    	
    		
    	// draw panel
		paint.setARGB(190, 50, 50, 50);
		// The panel is drawn over the preview with partial alpha; panelRect records it for
		// getTouchedButton.
		canvas.drawRect(minX, minY, maxX, maxY, paint);
		
		// set rect for touch test
		panelRect.set(minX, minY, maxX, maxY);
		paint.setARGB(180, 1, 1, 1);
		
		// Two 1 px dark lines mark the panel's top edge.
		canvas.drawLine(minX, minY, maxX, minY, paint);
		canvas.drawLine(minX, minY+1, maxX, minY+1, paint);
		
		// inner area of the panel
		int sqWidth = (int)((maxX - minX) * 0.99f);
		// The inner area keeps 99% of the panel size, centred, leaving a thin margin.
		int sqHeight = (int)((maxY - minY) * 0.99f);
		
		sqLeft = (minX + (maxX - minX - sqWidth) / 2);
		sqRight = sqLeft + sqWidth;
		
		sqTop = (minY + (maxY - minY - sqHeight) / 2);
		sqBottom = sqTop + sqHeight;		
					
		// Draw shot
		int drawCenterX = (sqLeft + sqRight) / 2;
		
		// The shutter box is square, as wide as the inner area is tall, centred horizontally.
		int drawWidth = sqHeight;
		int drawX = drawCenterX - drawWidth / 2; // wide
		int drawX2 = drawCenterX + drawWidth / 2;
	    
	    // Shutter press animation: handleTouchAction sets animTarget to 0.5, each frame shrinks
	    // animScale by animStep until the next step would pass the target, then the target flips
	    // to 1.0 and the scale grows back, snapping to 1.0 when the next step would pass it.
	    // drawBitmapInRect turns the scale into size and a rotation.
	    if (animScale > animTarget) {
	    	// slowly go down
	    	animScale -= animStep;
	    	
	    	if ((animScale - animStep) < animTarget) {
	    		// get ready to pop up
	    		animTarget = 1.0f;
	    	}
	    }
	    else if (animScale < animTarget) {
	    	// popping up again
	    	animScale += animStep;
	    	
	    	if ((animScale + animStep) > 1.0f) {
	    		// you have stop the animation now
	    		animScale = 1.0f;
	    	}
	    }
	    
	    drawRect = drawBitmapInRect(drawX, drawX2, sqTop, sqBottom, canvas, shutterBitmap, animScale, false);
	    
	    // The touch target keeps the full-size shutter rect; the shrunken animation frames never
	    // replace it.
	    if (animScale == 1.0f) {
	    	// update capture box touch only when not animate
    		captureRect.set(drawRect);			
	    }
					
		// r is 12% of the shutter height; side icons are inset by 2r top and bottom, making them
		// about half the shutter's height.
		int r = (int)(captureRect.height()*0.12f);

		int left2;
		
		// find left bounds of folder box
		left2 = captureRect.right - captureRect.left + sqLeft;
		
		// init inside width/height	
		drawCenterX = (left2 + sqLeft) / 2;
		int drawCenterY = (sqBottom + sqTop) / 2;
		
		// folder icon size
		int drawHeight = (int)((sqBottom - sqTop) * 0.6f);
		drawWidth = (int)((left2 - sqLeft) * 0.6f);
		
		drawX = drawCenterX - drawWidth / 2;
		drawX2 = drawCenterX + drawWidth / 2;
		int drawY = drawCenterY - drawHeight / 2;
		int drawY2 = drawCenterY + drawHeight / 2;
				
		// draw folder icon here
	    drawRect = drawBitmapInRect(drawX, drawX2, drawY, drawY2, canvas, folderBitmap, 1.0f, false);
	
	    folderRect.set(drawRect);
	    
	    // get left center right bounds
	    int iw = (int)(captureRect.height() * 0.65f);
	    // The mode icon, 65% of the shutter height wide, is centred between the folder's right
	    // edge and the shutter's left edge.
	    left2 = ( folderRect.right + captureRect.left ) / 2 - iw / 2;

	    drawX = left2;
		drawX2 = left2 + iw;
		
		// Icon follows modeIndex: 0 (MODE_TIMER3), 1, and otherwise the MODE_ALWAYS icon.
		if (modeIndex == MODE_TIMER3) {
			drawRect = drawBitmapInRect(drawX, drawX2, sqTop + r * 2, sqBottom - r * 2, canvas, modeBitmapZero, 1.0f, false);
		}
		else if (modeIndex == 1) {
			drawRect = drawBitmapInRect(drawX, drawX2, sqTop + r * 2, sqBottom - r * 2, canvas, modeBitmapOne, 1.0f, false);
		}
		else {
			drawRect = drawBitmapInRect(drawX, drawX2, sqTop + r * 2, sqBottom - r * 2, canvas, modeBitmapTwo, 1.0f, false);
		}
		
		modeRect.set(drawRect);
		
		// right icon
	    
		// tiny placeholder until the icon is drawn
		flipRect.set(sqRight - 1, sqTop, sqRight, sqTop + 1);
				
		// The flip icon sits at the right inner edge only when cameraFound; otherwise flipRect
		// stays the 1 px placeholder, which still gives the flash icon a left edge to centre
		// against and is not hit-tested.
		if (cameraManager != null && cameraManager.cameraFound) {
			drawRect = drawBitmapInRect( sqRight - (int)(captureRect.height() * 0.65f), sqRight, sqTop + r*2, sqBottom - r*2, canvas, flipBitmap, 1.0f, false);
			flipRect.set(drawRect);
		}
		
		// flash

		// invalid
		flashRect.set(modeRect.right + 1, sqTop, modeRect.right + 2, sqTop + 1);
		
		// The flash icon is centred between the shutter's right edge and the flip icon's left
		// edge, only with torch support; flashOn chooses the bitmap.
		if (capabilities.supportsTorch) {
			int mid = (flipRect.left + captureRect.right) / 2;
			int right = mid + (int)(captureRect.height() * 0.65f)/2;
			int left = right - (int)(captureRect.height() * 0.65f);
	    	
			if (flashOn == true) {
				drawRect = drawBitmapInRect(left, right, sqTop + r*2, sqBottom - r*2, canvas, flashOnBitmap, 1.0f, false);
			}
			else {
				drawRect = drawBitmapInRect(left, right, sqTop + r*2, sqBottom - r*2, canvas, flashOffBitmap, 1.0f, false);
			}
			flashRect.set(drawRect);
		}
		
		// don't refresh as often while not animating shutter
		if (animScale == 1.0f) {
			// 10 fps
			postInvalidateDelayed(100);
		}
		else {
			// 20 fps
			postInvalidateDelayed(50);
		}		
	}

	/**
	 * Returns max for values above max, else min for values below min, else the value; e.g. (-3,
	 * 0, 990) gives 0.
	 */
	private int clampCoordinate(int coordinate, int min, int max) {
		return coordinate > max ? max : coordinate < min ? min : coordinate;
	}

	/**
	 * Drops any half-finished gesture: the pending-up flag and both trackers.
	 */
	private void resetTouchState() {
		waitingForUp = false;
		
		if (touchTracker != null) {
			touchTracker.reset();
		}
		
		if (pointerTracker != null) {
			pointerTracker.reset();
		}
	}

    /**
     * Returns the preview display angle, later passed to setOrientation and to previewMatrix.
     * Display rotation is turned into degrees and combined with the camera mount angle: a back
     * camera mounted at 90 with display rotation 0 gives 90; a front camera at 270 gives 270,
     * mirrored to (360 - 270) % 360 = 90. The context must be a MyCameraActivity.
     */
    private int computeRotation() {
        int rotation = 0;
        
        if (released == true) {
        	return rotation;
        }
        
        // Defaults to true; only a computed 0 or 180 resets it, so it stays true when no context
        // or camera is present.
        rotated90 = true;
        
        if ((context != null) && (cameraManager != null)) {
	        Display display = ((MyCameraActivity) context).getWindowManager().getDefaultDisplay();
	        
	        switch (display.getRotation()) {
	            case Surface.ROTATION_0:
	                rotation = 0;
	                break;
	            case Surface.ROTATION_90:
	                rotation = 90;
	                break;
	            case Surface.ROTATION_180:
	                rotation = 180;
	                break;
	            case Surface.ROTATION_270:
	                rotation = 270;
	                break;
	        }
	
	        Camera.CameraInfo info = new Camera.CameraInfo();
	        
	        if (cameraManager.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
	        	Camera.getCameraInfo(cameraManager.cameraId, info);
	        	rotation = (info.orientation + rotation) % 360;
	            rotation = (360 - rotation) % 360;  // compensate the mirror
	        } 
	        else {
		        // back-facing
		        Camera.getCameraInfo(0, info);
		        // Back-facing info is read for camera 0, not cameraManager.cameraId.
		        rotation = (info.orientation - rotation + 360) % 360;
	        }
	        
	        if ((rotation == 0) || (rotation == 180)) {
	        	rotated90 = false;
	        } 
        }
        
        return rotation;
    }

	/**
	 * Begins a capture: with autofocus it focuses first and onAutoFocus takes the picture; without
	 * it the picture is taken at once. Continuous-picture mode is switched to auto first, and the
	 * focus request is posted 50 ms later on a Handler for the calling thread.
	 */
	private void startFocus() {
		if (released == true || busy == true) {
			return;
		}
		
        // Set before any work so a second call is ignored until onPictureTaken, or a failure
        // here, clears it.
        busy = true;
        
		// Clears every pending post, including periodic refocus, countdown ticks and listener
		// calls, so none fires during the capture.
		handler.removeCallbacksAndMessages(null);

        try	{
            if (capabilities.supportsAutoFocus) {
                if (cameraManager.getParameters().getFocusMode().equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)){
                    // updateFocusMode(false) switches to auto without starting a run; focusPending
                    // is set just before the run starts, so onAutoFocus treats that run's result
                    // as the capture focus.
                    updateFocusMode(false);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                        	focusPending = true;
                        	
                        	if (cameraManager != null && capabilities != null) {
                        		cameraManager.startAutoFocus(HdrCameraView.this, capabilities);
                        	}
                        }
                    }, 50);
                }
                else {
                	focusPending = true;
                	cameraManager.startAutoFocus(this, capabilities);
                }                
            }
            else {
            	takePicture();
            }
        } 
        catch(Exception ex) {
        	// On failure busy is cleared so the next press can start a capture again.
        	busy = false;
        }
    }

	/**
	 * Timer modes by modeIndex; value 1, between them, is the 5 s timer.
	 */
	static final int MODE_TIMER3 = 0;
	static final int MODE_ALWAYS = 2;
	
	// indices into hitArray; getTouchedButton returns index + 1, or 0 for the preview
	static final int BUTTON_CAPTURE = 0; // shutter
	static final int BUTTON_FOLDER = 1; // folder
	static final int BUTTON_CAMERA_FLIP = 2; // flip camera
	static final int BUTTON_FLASH = 3; // flash
	static final int BUTTON_UNUSED1 = 4; // unused
	static final int BUTTON_TIMER_MODE  = 5; // timer mode
	static final int BUTTON_UNUSED2 = 6; // unused
	
	// 7 buttons in total
	boolean[] hitArray = new boolean[7];
	/**
	 * Per-call hit flags and squared distances, indexed by the BUTTON_ constants.
	 */
	int[] hitDistances = new int[7];
	boolean inPanel;
		
	/**
	 * Returns 0 outside the padded panel or when no target is hit, otherwise the BUTTON_ index
	 * plus 1 of the hit target whose centre is nearest: capture 1, folder 2, flip 3, flash 4, mode
	 * 6. isPointInRect enlarges targets by a quarter of their size each side, so neighbours can
	 * overlap; a touch inside both the padded shutter and padded mode icon goes to whichever
	 * centre is closer.
	 */
	int getTouchedButton(int x, int y) {
		// check panelRect first, if touch is outside then just ignore that
		inPanel = isPointInRect(x, y, panelRect, true, true);
		
		if (inPanel == false) {
			return 0;
		}
		
		hitArray[BUTTON_CAPTURE] = isPointInRect(x, y, captureRect, true, true);
		hitDistances[BUTTON_CAPTURE] = distanceSquared(x, y, captureRect);
		
		hitArray[BUTTON_FOLDER] = isPointInRect(x, y, folderRect, true, true);
		hitDistances[BUTTON_FOLDER] = distanceSquared(x, y, folderRect);
		
		// Optional entries are cleared first so flags from the previous call can't win when the
		// flip or flash target is absent.
		hitArray[BUTTON_CAMERA_FLIP] = false;
		hitArray[BUTTON_FLASH] = false;
		hitArray[BUTTON_UNUSED1] = false;
		hitArray[BUTTON_TIMER_MODE] = false;
		hitArray[BUTTON_UNUSED2] = false;

		if (cameraManager != null) {
			if (cameraManager.cameraFound) {
				hitArray[BUTTON_CAMERA_FLIP] = isPointInRect(x, y, flipRect, true, true);
				hitDistances[BUTTON_CAMERA_FLIP] = distanceSquared(x, y, flipRect);
			}
		}
		
		if (capabilities.supportsTorch) {
			hitArray[BUTTON_FLASH] = isPointInRect(x, y, flashRect, true, true);
			hitDistances[BUTTON_FLASH] = distanceSquared(x, y, flashRect);
		}
		
		hitArray[BUTTON_UNUSED1] = false;

		hitArray[BUTTON_TIMER_MODE] = isPointInRect(x, y, modeRect, true, true);
		hitDistances[BUTTON_TIMER_MODE] = distanceSquared(x, y, modeRect);
		
		hitArray[BUTTON_UNUSED2] = false;

		int mindistance = 100000;
		int currSelected = -1;
		
		for (int i = 0; i < 7; i++) {
			if (hitArray[i] == true) {
				if (mindistance > hitDistances[i]) {
					mindistance = hitDistances[i];
					
					currSelected = i;
				}
			}
		}
		
		if (currSelected != -1) {
			return currSelected + 1;
		}
		else {
			return 0;
		}
	}
	
	/**
	 * Squared distance from the point to the rect's centre; e.g. (10,0) against a rect centred at
	 * (0,0) gives 100.
	 */
	int distanceSquared(int x, int y, Rect rect) {
		return (rect.centerX() - x) * (rect.centerX() - x) + (rect.centerY() - y) * (rect.centerY() - y);
	}
    
    /**
     * Shift applied to drawing when the view's left or top is negative; index 0 for x, 1 for y.
     */
    int[] viewOffset = new int[2];
    
    /**
     * Returns -1 for a null context, 0 when no camera opens and 1 otherwise. Along the way it
     * registers the surface callbacks, creates the main-looper handler, builds the runnables,
     * opens the back camera for id 0 or another through openCamera, reads capabilities, decodes
     * the icon bitmaps and starts the orientation listener.
     */
    int initCamera(Context context, int cameraId) {
    	this.context = context;
    	
        if (this.context == null) {
        	return -1;
        }        
        
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        
        handler = new Handler(context.getMainLooper());
        
        // SurfaceView skips onDraw by default; this enables it so the panel is drawn.
        setWillNotDraw(false);
        
        autoFocusRunnable = new Runnable() {
            @Override
            public void run() {
            	if (cameraManager == null || hasCamera == false 
            			|| cameraManager.isOpen() == false || cameraManager.previewing == false) {
            		return;
            	}
            	
            	if (cameraSettings.focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
            		cameraManager.startAutoFocus(HdrCameraView.this, capabilities);
            	}
            }
        };
               
        // Each listener runnable checks hasCamera when it runs, and release sets that false, so a
        // post that outlives release does nothing.
        galleryRunnable = new Runnable() {
        	@Override
        	public void run() {
        		if (hasCamera && stateListener != null) {
        			stateListener.onOpenGallery();
        		}
        	}
        };
        
        switchCameraRunnable = new Runnable() {
        	@Override
        	public void run() {
        		if (hasCamera && stateListener != null) {
        			stateListener.onSwitchCamera();
        		}
        	}
        };
        
        pictureSavedRunnable = new Runnable() {
        	@Override
        	public void run() {
        		if (hasCamera && stateListener != null) {
        			stateListener.onPictureSaved();
        		}
        	}
        };
 
        cameraManager = new CameraController(context);
        if (cameraId == 0) {
            if (cameraManager.openBackCamera() == null) {
            	return 0;
            }
        }
        else {
            if (cameraManager.openCamera() == null) {
            	return 0;
            }
        }

        // capabilities and cameraSettings are created only if parameters are returned.
        Camera.Parameters parameters = cameraManager.getParameters();
        if (parameters != null) {
            capabilities = new CameraCapabilities();
        	capabilities.readCapabilities(parameters);
        	cameraSettings = new CameraSettings(capabilities);
        }
        
        // reduce memory
        BitmapFactory.Options opt = new BitmapFactory.Options();
        
        // RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888, and inScaled = false keeps
        // resources at their stored pixel size; any decode failure recycles every icon, leaving
        // the panel without them.
        opt.inPurgeable = true;
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inTargetDensity = 160;
        opt.inJustDecodeBounds = false;
        opt.inDither = false;
        opt.inScaled = false;
        
        try {
        	shutterBitmap = BitmapFactory.decodeResource(this.context.getResources(), pelravel.realhdrcam.R.drawable.ic_17_1, opt);
            folderBitmap = BitmapFactory.decodeResource(this.context.getResources(), pelravel.realhdrcam.R.drawable.ic_15_e1, opt);
            flashOffBitmap = BitmapFactory.decodeResource(this.context.getResources(), pelravel.realhdrcam.R.drawable.ic_16_0, opt);
            flashOnBitmap = BitmapFactory.decodeResource(this.context.getResources(), pelravel.realhdrcam.R.drawable.ic_16_1, opt);

            // Camera id 1 picks the other flip icon variant.
            if (cameraId == 1) {
                flipBitmap = BitmapFactory.decodeResource(this.context.getResources(), pelravel.realhdrcam.R.drawable.ic_18_1, opt);
            }
            else {
                flipBitmap = BitmapFactory.decodeResource(this.context.getResources(), pelravel.realhdrcam.R.drawable.ic_18_0, opt);
            }
            
            modeBitmapZero = BitmapFactory.decodeResource(this.context.getResources(), pelravel.realhdrcam.R.drawable.ic_1_1, opt);
            modeBitmapOne = BitmapFactory.decodeResource(this.context.getResources(), pelravel.realhdrcam.R.drawable.ic_21_1, opt);
            modeBitmapTwo = BitmapFactory.decodeResource(this.context.getResources(), pelravel.realhdrcam.R.drawable.ic_23_12, opt);

        }                                                                              
        catch (Throwable error) {
        	recycleBitmaps();
        }

        try {
            // Sensor angles arrive on every change and deviceOrientation keeps only the latest;
            // failure to create it leaves orientationListener null and deviceOrientation at 0.
            orientationListener = new OrientationEventListener(this.context, SensorManager.SENSOR_DELAY_NORMAL) {
                @Override
                public void onOrientationChanged(int orientation) {
                	deviceOrientation = orientation;
                }
            };

            if (orientationListener.canDetectOrientation() == true) {
            	orientationListener.enable();
            }
        }
        catch (Throwable throwable) {
        	orientationListener = null;
        }
                
        // Trace for a 3 s timer: startTimedCapture posts with 3; after 1 s it becomes 2, after 2 s
        // 1, and after 3 s the else branch sets 0 and calls startFocus, so the panel shows 3, 2,
        // 1.
        countdownRunnable = new Runnable() {
        	@Override
        	public void run() {
        		// Decrements once per second while 2..5 remain; at 1 the count is cleared, busy
        		// too, and the capture starts.
        		if (countdownSeconds > 1 && handler != null && countdownSeconds < 6) {
        			// continue to countdown
        			countdownSeconds--;
        			
        			// next, post again with delay and command
        			boolean res = handler.postDelayed(countdownRunnable, 1000);
        			// If posting fails, the capture starts without finishing the count.
        			if (res == false) {
        				// could not post, capture now
        				busy = false;
        				startFocus();
        			}
        		}
        		else {
        			// countdown complete
        			countdownSeconds = 0;
            		// busy is cleared first because startFocus returns at once while it is set;
            		// startFocus then sets it again.
            		busy = false;
            		startFocus();
        		}
        	}
        };
        
		// Today's day is compared with the stored lastshownday (-1 when never stored); when the
		// stored day is later the year has wrapped and 365 is added, e.g. stored 360 and today 3
		// gives 368. needShowPrompt is left false here.
		Calendar c = Calendar.getInstance();
		dayOfYear = c.get(Calendar.DAY_OF_YEAR);
		
		int lastDay = -1;
		
		lastDay = context.getSharedPreferences("GetPro", Context.MODE_PRIVATE).getInt("lastshownday", -1);
		
		needShowPrompt = false;
				
		if (lastDay != -1) {
			if (dayOfYear >= lastDay) {
				if (dayOfYear - lastDay > 1) {
				}
			}
			else if (dayOfYear < lastDay) {
				// we pass new year
				dayOfYear += 365;
				
				if (dayOfYear - lastDay > 1) {
				}
			}
		}
		
		return 1;
    }
     	    
	/**
	 * Fits the image into the box keeping its aspect ratio, draws it and returns the shared
	 * drawRect with the drawn bounds. Wider images fill the width and centre vertically, taller
	 * ones fill the height and centre horizontally; left = true aligns to the top or left edge
	 * instead. Example: a 100x50 image in an 80x80 box has ratio 2 against 1, so height 40 and top
	 * offset 20. With an unusable image or after release the previous drawRect comes back
	 * unchanged.
	 */
	Rect drawBitmapInRect(int x, int x2, int y, int y2, Canvas canvas, Bitmap image, float scale, boolean left) {
		if (BitmapHelper.isUsable(image) == false) {
            return drawRect;
        }
		
		// A scale other than 1 resizes the box about its centre first; e.g. 0.5 turns an 80 px box
		// into 40 px with the same centre.
		if (scale != 1.0f) {
			int yc = (y + y2 ) / 2;
			int xc = (x + x2 ) / 2;
			
		    int rH = (int)((y2 - y) * scale);
		    int rW = (int)((x2 - x) * scale);

		    x = xc - rW / 2;
		    x2 = xc + rW / 2;

		    y = yc - rH / 2;
		    y2 = yc + rH / 2;			
		}
				
		if (released == true) {
			return drawRect;
		}
		
		float picRatio = (float)image.getWidth() / image.getHeight();
		float boxRatio = (float)(x2 - x) / (y2 - y);
		
		if (picRatio >= boxRatio) {
			// drawable is wider
			int imageHeight = (int)((x2 - x) / picRatio);
			drawRect.left = x;
			
			if (left == false) {
				drawRect.top = y + (y2 - y - imageHeight) / 2;	
			}
			else {
				drawRect.top = y;
			}
			
			drawRect.right = x2;
			drawRect.bottom = drawRect.top + imageHeight;
		}
		else if (picRatio < boxRatio) {
			// drawable is taller
			int imageWidth = (int)(picRatio * (y2 - y));
			
			// get a padding on x
			if (left == false) {
				drawRect.left = x + (x2 - x - imageWidth) / 2;
			}
			else {
				drawRect.left = x;
			}
			
			drawRect.top = y;
			drawRect.right = drawRect.left + imageWidth;
			drawRect.bottom = y2;
		}		
		
		// Scaled frames are drawn through a matrix that fits the image centred in the box and
		// rotates it by 180 times |scale - 1| degrees about the box centre, e.g. 18 degrees at
		// scale 0.9 and 90 at 0.5.
		if (scale != 1.0f) {
		    tmpTargetRect.left = drawRect.left;
		    tmpTargetRect.right = drawRect.right;
		    tmpTargetRect.top = drawRect.top;
		    tmpTargetRect.bottom = drawRect.bottom;

		    tmpSourceRect.left = 0;
		    tmpSourceRect.right = image.getWidth();
		    tmpSourceRect.top = 0;
		    tmpSourceRect.bottom = image.getHeight();
			
			tmpMatrix.reset();
			
			tmpMatrix.setRectToRect(tmpSourceRect, tmpTargetRect, Matrix.ScaleToFit.CENTER);
			
			tmpMatrix.postRotate(180 * Math.abs(scale - 1.0f), (tmpTargetRect.left + tmpTargetRect.right) / 2.0f, (tmpTargetRect.top + tmpTargetRect.bottom) / 2.0f);
			
			canvas.drawBitmap(image, tmpMatrix, null);
		}
		else {
			canvas.drawBitmap(image, null, drawRect, null);
		}
		
		return drawRect;
	}
    
    /**
     * Recycles every icon and clears the fields; called on decode failure and from release.
     */
    void recycleBitmaps() {
        BitmapHelper.recycleBitmap(shutterBitmap);

        BitmapHelper.recycleBitmap(folderBitmap);
               
        BitmapHelper.recycleBitmap(flashOnBitmap);
                 
        BitmapHelper.recycleBitmap(flashOffBitmap);
        
        BitmapHelper.recycleBitmap(flipBitmap);
        
        BitmapHelper.recycleBitmap(modeBitmapZero);
        BitmapHelper.recycleBitmap(modeBitmapOne);
        BitmapHelper.recycleBitmap(modeBitmapTwo);

        shutterBitmap = null;
        folderBitmap = null;
        flashOffBitmap = null;
        flashOnBitmap = null;
        flipBitmap = null;
        modeBitmapZero = null;
        modeBitmapOne = null;
        modeBitmapTwo = null;
    }
    
	/**
	 * Target under the last ACTION_DOWN, in getTouchedButton's numbering; -1 before any touch.
	 */
	int pressedButton = -1;
    
    /**
     * Acts only when the up lands on the same target as the down, using getTouchedButton's
     * numbers: 0 focuses at the point, 1 starts a capture, 2 posts the gallery request, 3 posts
     * the camera switch, 4 toggles flash and 6 cycles the timer mode.
     */
    public void handleTouchAction(int x, int y, int action) {
    	Log.i("TESTCLICK", "XX = " + x+ " YY " + y);
    	Log.i("TESTCLICK", "Capture = " + captureRect.left+ " " + captureRect.right + " " + captureRect.top + " " + captureRect.bottom);
    	Log.i("TESTCLICK", "FlipRc  = " + flipRect.left+ " " + flipRect.right + " " + flipRect.top + " " + flipRect.bottom);
    	Log.i("TESTCLICK", "FlashRc = " + flashRect.left+ " " + flashRect.right + " " + flashRect.top + " " + flashRect.bottom);
    	Log.i("TESTCLICK", "FolderRc= " + folderRect.left+ " " + folderRect.right + " " + folderRect.top + " " + folderRect.bottom);
    	
    	if (action == MotionEvent.ACTION_DOWN) {
    		// get down hit first
    		pressedButton = getTouchedButton(x, y);
    		
    		Log.i("TESTCLICK", "ACTION_DOWN = " + pressedButton);
    		
    		if (pressedButton == -1) {
    			return;
    		}
    	}

    	else if (action == MotionEvent.ACTION_UP) {
    		int upButton = getTouchedButton(x, y);
    		
    		Log.i("TESTCLICK", "ACTION_UP = " + upButton);
    		
			// down and up on the same target is a press
			if (upButton == pressedButton) {
				// For a preview tap, any running autofocus is cancelled, then a 10 px focus square
				// and a 15 px metering square of weight 1000 around the point are set with the
				// focus mode forced to auto; the run starts 1 s later through autoFocusRunnable,
				// or at once if the post fails. Errors here are swallowed.
				if (pressedButton == 0) {
					// touch on the preview: focus there
			        try {
			        	// Removing the pending run first stops an earlier tap's delayed focus from
			        	// starting in between.
			        	handler.removeCallbacks(autoFocusRunnable);
			        	
						if (cameraSettings.focusMode.equals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)
								&& capabilities.supportsFocusAreas){
							cameraManager.cancelAutoFocus(capabilities);
						}
	                    else if (cameraSettings.focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO)
	                    		&& cameraManager.focusing == true) {
	                        cameraManager.cancelAutoFocus(capabilities);
	                    }
	
						if (capabilities.supportsFocusAreas){
							Rect focusRect = buildFocusRect(x, y, 1.0f);
							Rect meteringRect = buildFocusRect(x, y, 1.5f);
	
							List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
							focusAreas.add(new Camera.Area(focusRect, 1000));
	
							List<Camera.Area> meteringAreas = new ArrayList<Camera.Area>();
							meteringAreas.add(new Camera.Area(meteringRect, 1000));
							
							Camera.Parameters parameters = cameraManager.getParameters();
							if (parameters != null) {		        
		                        cameraSettings.applyFocusMode(parameters, Camera.Parameters.FOCUS_MODE_AUTO);
		                        
								parameters.setFocusAreas(focusAreas);
	
								if (capabilities.supportsMeteringAreas) {
									parameters.setMeteringAreas(meteringAreas);
								}
								
								cameraManager.applyParameters(parameters);
							}
			
							if (handler.postDelayed(autoFocusRunnable, 1000) == false) {
								// handler removed
								cameraManager.startAutoFocus(HdrCameraView.this, capabilities);
							}
						}
			    	}
			        catch (Throwable throwable) {
			        }
				}
				else if (pressedButton == 1) {
					// shutter
					animTarget = 0.5f;
								
					// animTarget 0.5 starts the shutter shrink-and-return animation drawn by
					// drawOverlay.
					startTimedCapture();
				}				
				else if (pressedButton == 2) {
					handler.postDelayed(galleryRunnable, 100);
				}
				else if (pressedButton == 3) {
					handler.postDelayed(switchCameraRunnable, 100);
				}
				else if (pressedButton == 4) {
					// flash mode
					flashOn = !flashOn;
					setFlash(flashOn);
					// Redraws at once with the new flash icon instead of waiting for the next
					// scheduled frame.
					invalidate();
				}
				else if (pressedButton == 6) {
					// mode change here
					modeIndex++;
					
					// Cycles 0, 1, 2 and back; from MODE_ALWAYS (2) a press gives 3, which wraps
					// to MODE_TIMER3.
					if (modeIndex == 3) {
						modeIndex = MODE_TIMER3;
					}
					
					invalidate();
				}
				else if (pressedButton == 9) {
					if (needShowPrompt == true) {
						needShowPrompt = false;
						
						SharedPreferences preferences = context.getSharedPreferences("GetPro", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = preferences.edit();
						editor.putInt("lastshownday", dayOfYear);
						editor.commit();
					}
				}
			}
    	}
    }
    
	boolean flashOn = false;
	boolean unusedFlag = false;
    
    /**
     * Starts a gesture: both trackers are re-seeded from this event and, with zoom support, the
     * current zoom is saved as a fraction of the maximum, e.g. level 15 of 30 gives startZoom 0.5,
     * the base for pinch zoom in onTouchEvent.
     */
    void handleMotion(MotionEvent event) {
    	Log.i("TESTCLICK", "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
    	
		pointerTracker.reset();
		pointerTracker.trackPointers(event);
		
		touchTracker.recordPointers(event, pointerTracker);
		
		if (capabilities.supportsZoom == true) {
			// zoom level relative to the maximum
			startZoom = (float)cameraManager.getZoomLevel(capabilities) / capabilities.maxZoom; 
		}
    }
        
	/**
	 * Switches a non-auto focus mode to auto, cancelling any focus run first; with doFocus it then
	 * starts a run if the mode did become auto. Does nothing without an open, previewing camera or
	 * autofocus support.
	 */
	void updateFocusMode(boolean doFocus) {
		if (cameraManager == null || hasCamera == false
				|| cameraManager.isOpen() == false || cameraSettings == null || cameraManager.previewing == false) {
			return;
		}
		
		if (capabilities.supportsAutoFocus == true) {
			if (cameraSettings.focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO) == false) {
                cameraManager.cancelAutoFocus(capabilities);
				
				Camera.Parameters parameters = cameraManager.getParameters();
				if (parameters != null) {
                    cameraSettings.applyFocusMode(parameters, Camera.Parameters.FOCUS_MODE_AUTO);
					cameraManager.applyParameters(parameters);
				}
				
				if (cameraSettings.focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO) && doFocus) {
                    cameraManager.startAutoFocus(HdrCameraView.this, capabilities);
				}
			}
		}
	}

	/**
	 * Tests the point against the rect grown by a quarter of its width left and right and a
	 * quarter of its height top and bottom when the flags are true, or by 1 px when false.
	 * Example: a 100x80 rect at (0,0) accepts x -25..125 and y -20..100; edges count as inside.
	 */
	boolean isPointInRect(int x, int y, Rect r, boolean left, boolean top) {
		int padding = r.width() / 4;
		int padding2 = r.height() / 4;
		
		if (top == false) {
			padding2 = 1;
		}
		
		if (left == false) {
			padding = 1;
		}
		
		if (x < (r.left - padding) || x > (r.right + padding)) {
			return false;
		}
		if (y < (r.top - padding2) || y > (r.bottom + padding2)) {
			return false;
		}
		
		return true;
	}

	/**
	 * Ends the gesture: dispatchGesture classifies it into captureSettings, and a single-finger
	 * translation is replayed into handleTouchAction as a down at its start and an up at its last
	 * position, so a tap becomes a press and a drag acts only if it ends on the target it began
	 * on. Both trackers are reset afterwards.
	 */
	void closeCurrentGesture() {
		touchTracker.dispatchGesture(captureSettings);
		
		Log.i("TESTCLICK", "CloseCurrentGesture");
		
		if (captureSettings.isTranslation() == true) {
			Log.i("TESTCLICK", "isTranslation = true");
		}
		else {
			Log.i("TESTCLICK", "isTranslation = false");
		}
		if (singleTouchPending) {
			Log.i("TESTCLICK", "IsdownAndUpWithoutSecondFingure = true");
		}
		else {
			Log.i("TESTCLICK", "IsdownAndUpWithoutSecondFingure = false");
		}

		// only if doing translation
		if (captureSettings.isTranslation() && singleTouchPending) {
        	// Only the first pointer's start and current positions are used.
        	handleTouchAction(touchTracker.startXs.get(0).intValue(), touchTracker.startYs.get(0).intValue(), MotionEvent.ACTION_DOWN);
        	handleTouchAction(touchTracker.currentXs.get(0).intValue(), touchTracker.currentYs.get(0).intValue(), MotionEvent.ACTION_UP);
        	
        	singleTouchPending = false;
        }
		
		touchTracker.reset();
		pointerTracker.reset();
	}

	
	/**
	 * Applies the torch state through cameraSettings; autofocus is cancelled before the parameter
	 * change and restarted afterwards in auto mode. Ignored while busy or released.
	 */
	void setFlash(boolean enable) {		
		if (released == true || busy == true) {
			return;
		}
		
		if (cameraManager == null || hasCamera == false
				|| cameraManager.isOpen() == false) {
			return;
		}
		
        cameraManager.cancelAutoFocus(capabilities);
		
		Camera.Parameters parameters = cameraManager.getParameters();
		if (parameters == null) {
			return;
		}

		cameraSettings.applyFlashMode(parameters, enable, capabilities);
		cameraManager.applyParameters(parameters);
	
		if (cameraSettings.focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
            cameraManager.startAutoFocus(HdrCameraView.this, capabilities);
		}
	}
	
	/**
	 * Tears down in order: flash off while the camera is still usable, then released set so
	 * callbacks stop, listener and trackers dropped, bitmaps recycled, pending posts cleared, and
	 * the camera stopped and released.
	 */
	public void release() {		
        // Flash is turned off first, while cameraManager still exists; setFlash returns early
        // while busy.
        if (flashOn) {
            setFlash(false);
            flashOn = false;
        }

		// From here on drawing, touch and camera callbacks return early.
		released = true;
		
		if (orientationListener != null) {
			orientationListener.disable();
		}
		orientationListener = null;
		
		if (touchTracker != null) {
			touchTracker.reset();
		}
		touchTracker = null;
		if (pointerTracker != null) {
			pointerTracker.reset();
		}
		pointerTracker = null;
		
		if (cameraManager != null) {
			recycleBitmaps();
			hasCamera = false;
			// Clearing the queue keeps countdown, refocus and listener posts from running after
			// the camera is gone.
			handler.removeCallbacksAndMessages(null);

            if (cameraManager.previewing == false) {
            	cameraManager.startPreview();
            }
            
			cameraManager.cancelAutoFocus(capabilities);
			cameraManager.stopPreview();
			cameraManager.release();
			cameraManager = null;
		}
	}
	
    /**
     * Sets the JPEG rotation from the sensor angle rounded to the nearest 90 degrees, strips GPS
     * data and triggers the shot; the result arrives in onPictureTaken. For a back camera mounted
     * at 90, deviceOrientation 100 rounds to 90, giving 180; 350 rounds to 360, giving 90, the
     * same as 0. An unknown orientation (-1) leaves rotation 0.
     */
    public void takePicture() {   	
    	if (released == true) {
    		return;
    	}
    	
		if (cameraManager == null || hasCamera == false
				|| cameraManager.isOpen() == false || cameraManager.previewing == false) {
			return;
		}
		
		System.gc();
		
        int rotation = 0;
        
    	if (deviceOrientation != -1) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            
            // get rotation angle
            int round = (deviceOrientation + 45) / 90 * 90;
            if (cameraManager.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            	Camera.getCameraInfo(cameraManager.cameraId, info);
                // Front cameras subtract the device angle, e.g. mounted at 270 with the device at
                // 90 gives (270 - 90 + 360) % 360 = 180.
                rotation = (info.orientation - round + 360) % 360;
            }
            else {
                Camera.getCameraInfo(0, info);
            	rotation = (info.orientation + round) % 360;
            }
    	}
        
		Camera.Parameters parameters = cameraManager.getParameters();
		if (parameters != null) {
			parameters.setRotation(rotation);
			parameters.removeGpsData();
			
			cameraManager.applyParameters(parameters);
		}
		
		cameraManager.takePicture(this);
    }

	/**
	 * Seconds left in a timer capture; nonzero makes drawOverlay show the number.
	 */
	int countdownSeconds = 0;
	
	Runnable countdownRunnable;

    /**
     * Starts a capture by modeIndex: MODE_ALWAYS goes straight to startFocus, timer modes set 3 or
     * 5 seconds and post countdownRunnable each second. busy is set at once so repeated presses
     * during the countdown are ignored, and cleared just before each startFocus call because
     * startFocus refuses to run while it is set.
     */
    protected void startTimedCapture() {
    	if (busy == true) {
    		return;
    	}
    	
        busy = true;
        
        handler.removeCallbacksAndMessages(null);
        
        countdownSeconds = 0;
        if (modeIndex == MODE_ALWAYS) {
    		busy = false;
    		startFocus();
        }
        else {
        	if (modeIndex == MODE_TIMER3) {
        		countdownSeconds = 3;
        	}
        	else {
        		countdownSeconds = 5;
        	}
        			
    		if (handler == null || countdownSeconds == 0) {
        		busy = false;
        		startFocus();
        	}
        	else {
        		boolean res = handler.postDelayed(countdownRunnable, 1000);
        		
        		if (res == false) {
        			busy = false;
            		startFocus();
            	}
        		else {
        			// Redraws now so the first number appears without waiting for the next
        			// scheduled frame.
        			invalidate();
        		}
        	}
        }
    }
    
    int drawCount = 0;
        
    @Override
    protected void onDraw(Canvas canvas) {
    	if (released == true) {
    		return;
    	}
    	
    	drawCount++;
    	
    	if (drawCount == 15 && context != null) {
        	long days = 0;        	
        	boolean isOld = false;
        	
			try {
				Calendar c = Calendar.getInstance();
				
	        	int day = c.get(Calendar.DAY_OF_WEEK);
	        	
	        	int hour = c.get(Calendar.HOUR_OF_DAY);
	        	
	        	final String packageName = "pelravel.realhdrcamea";
	        		        	        		
	        	PackageManager manager = context.getPackageManager();        	
	            PackageInfo info = manager.getPackageInfo(packageName, 0);
	                
	            long firstInstall = info.firstInstallTime;
	                
	        	Date d = new Date(firstInstall);
	        		
				Calendar cal = Calendar.getInstance();
				cal.setTime(d);
					
				int year = cal.get(Calendar.YEAR);
				int month = cal.get(Calendar.MONTH);
					
				isOld = (year < 2017) && (month < 6);
					
				days = (c.getTimeInMillis() - firstInstall) / (24 * 60 * 60 * 1000);
			} 
			catch (PackageManager.NameNotFoundException e) {
			}
			        	
			SharedPreferences preferences = context.getSharedPreferences("RHDRR", Context.MODE_PRIVATE);
			int counter = preferences.getInt("numbersofusage", 0);
    	}
    	
        // All visible drawing happens in drawOverlay, which also schedules the next frame.
        drawOverlay(canvas);
    }
    
    /**
     * Picks the preview size, restarting the preview if it changed while running, then sizes the
     * view to the preview's aspect ratio, swapped at 90 or 270, stretched to cover the available
     * space. Example: preview 1280x720 at rotation 90 is 720x1280 (0.5625); with 1080x1800
     * available (0.6) the height becomes 1280 * 1080 / 720 = 1920, taller than the space. Without
     * a camera or size it falls back to the default size.
     */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int availableWidth = 0, availableHeight = 0;
        
        int rotation = computeRotation();

        availableWidth = resolveSize(getSuggestedMinimumWidth(), widthSpec);
        availableHeight = resolveSize(getSuggestedMinimumHeight(), heightSpec);
        
        if (availableWidth == 0 || availableHeight == 0 || 
        		hasCamera == false || cameraManager.isOpen() == false) {
            setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec),
                    getDefaultSize(getSuggestedMinimumHeight(), heightSpec));
            return;
        }
                
        Camera.Parameters parameters = cameraManager.getParameters();
        if (parameters != null) {
            Camera.Size oldPreviewSize = parameters.getPreviewSize();
        	previewSize = this.cameraSettings.findPreviewSize(parameters);

        	// The preview is restarted only while running; otherwise surfaceChanged applies the
        	// new previewSize.
        	if (oldPreviewSize.width != previewSize.width || oldPreviewSize.height != previewSize.height) {
            	try {
                	if (cameraManager.previewing == true) {
						cameraManager.stopPreview();
						parameters.setPreviewSize(previewSize.width, previewSize.height);
						cameraManager.applyParameters(parameters);
	
						cameraManager.startPreview();
                	}
            	} 
            	catch (Throwable throwable) {
            	}
            }
        }
        
        if (previewSize != null && parameters != null) {
            int displayWidth = previewSize.width;
            int displayHeight = previewSize.height;

            rotation = computeRotation();
            if (rotation == 90 || rotation == 270) {
                displayWidth = previewSize.height;
                displayHeight = previewSize.width;
            }
            
            if ((float)displayWidth / (float)displayHeight < (float)availableWidth / (float)availableHeight) {
                availableHeight = displayHeight * availableWidth / displayWidth;
            } 
            else {
                availableWidth = displayWidth * availableHeight / displayHeight;
            }
            
            this.setMeasuredDimension(availableWidth, availableHeight);
        }
        else {
            setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec),
                    getDefaultSize(getSuggestedMinimumHeight(), heightSpec));
        }
    }

	/**
	 * Camera callback after the shot; the camera stops its preview after a capture, hence
	 * previewing = false. busy is cleared first so the view accepts input again. The bytes are
	 * written to outputPath and the listener is told through pictureSavedRunnable; missing data or
	 * path, or a write error, restarts the preview and shows an error dialog instead.
	 */
	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		busy = false;
			
		cameraManager.previewing = false;
		
		if (released == true) {
			return;
		}
					
    	if (data == null || outputPath == null) {
    		cameraManager.startPreview();
    		AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage("Not Enough Memory, try importing photos from gallary");
			builder.setPositiveButton("OK", null);
			builder.create().show();
    		
    		return;
    	}
    	
    	try {
        	File photo = new File(outputPath);
        	
	        // The stream is closed in finally, so a failed write doesn't leave the file open.
	        FileOutputStream fos = new FileOutputStream(photo);
	        try {
	        	fos.write(data);
	        } finally {
	        	fos.close();
	        }
					
	        if (handler != null) {
	        	handler.postDelayed(pictureSavedRunnable, 10);
	        }
    	}
        catch (Throwable error) {
        	cameraManager.startPreview();
        	AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage("Not Enough Memory, try importing photos from gallary");
			builder.setPositiveButton("OK", null);
			builder.create().show();
        }
	}
	
	int pointId = 0;
	
	RectF tmpSourceRect = new RectF();
	RectF tmpTargetRect = new RectF();
	
	Matrix tmpMatrix = new Matrix();
	
	/**
	 * Zoom at the start of the gesture as a fraction of maxZoom, set by handleMotion.
	 */
	float startZoom;
	
	/**
	 * Returns false while released or busy, so a gesture that starts during a capture receives no
	 * further events; without a usable camera it defers to SurfaceView. A single-finger down-up
	 * becomes a panel press or tap-to-focus through closeCurrentGesture, moves drive pinch zoom,
	 * and a second finger cancels the pending tap.
	 */
	@SuppressLint("ClickableViewAccessibility") 
	@Override
    public boolean onTouchEvent(MotionEvent event) {
		if (released == true) {
			return false;
		}
		
		if (busy == true) {
			return false;
		}
		
		if (cameraManager == null) {
			return super.onTouchEvent(event);
		}
		
		if (hasCamera == false || cameraManager.isOpen() == false || cameraManager.previewing == false) {
			return super.onTouchEvent(event);
		}
		
		switch (MotionEventCompat.getActionMasked(event)) {
			case MotionEvent.ACTION_DOWN:	
				Log.i("TESTCLICK", "ACTION_DOWN");				
				
				handleMotion(event);
								
				// Marks a gesture that may still be a single-finger tap; a second pointer, cancel
				// or outside event clears it.
				singleTouchPending = true;
				
				break;
			case MotionEvent.ACTION_MOVE:
				Log.i("TESTCLICK", "ACTION_MOVE");
				// After an up or pointer change the trackers are re-seeded from this move, so the
				// next gesture starts from where the fingers are now.
				if (waitingForUp == true) {
					handleMotion(event);
					waitingForUp = false;
				}
				
				touchTracker.updatePointers(event, pointerTracker);
				touchTracker.dispatchGesture(captureSettings);
				
				if (captureSettings.isPinch() == true) {
					// The pinch scale is relative to 1.0, so no spread keeps the zoom
					// at startZoom and spreading increases it.
					float level = (startZoom + captureSettings.scale - 1.0f);
					// Example: startZoom 0.5 and a pinch scale of 1.2 ask for level 0.7.
					cameraManager.setZoomLevel(level, capabilities);							
				}
				
				break;
	
			case MotionEvent.ACTION_CANCEL:
				Log.i("TESTCLICK", "ACTION_CANCEL");
				singleTouchPending = false;
				
				closeCurrentGesture();
				break;
				
			case MotionEvent.ACTION_UP:
				Log.i("TESTCLICK", "ACTION_UP");
				// The final pointer position is recorded before closing so the replayed up uses
				// where the finger lifted.
				if (singleTouchPending) {
					touchTracker.updatePointers(event, pointerTracker);
					touchTracker.dispatchGesture(captureSettings);
				}

				closeCurrentGesture();
				waitingForUp = true;
				
				break;
									
			case MotionEvent.ACTION_OUTSIDE:
				Log.i("TESTCLICK", "ACTION_OUTSIDE");
				singleTouchPending = false;
				
				closeCurrentGesture();
				break;
				
			// A second finger ends the tap candidate; the remaining fingers start a new gesture on
			// the next move.
			case MotionEvent.ACTION_POINTER_DOWN:
				Log.i("TESTCLICK", "ACTION_POINTER_DOWN");
				closeCurrentGesture();
				waitingForUp = true;	
				singleTouchPending = false;
				
				break;
				
			case MotionEvent.ACTION_POINTER_UP:
				Log.i("TESTCLICK", "ACTION_POINTER_UP");
				closeCurrentGesture();
				waitingForUp = true;	
				singleTouchPending = false;

				break;
			default:
				Log.i("TESTCLICK", "default");
				break;
		}
		
		return true;
    }

	/**
	 * True from a first-finger down until the gesture ends or another pointer joins.
	 */
	boolean singleTouchPending;	
	
	/**
	 * Restarts the preview for the new surface: stops it, applies the preview size and picture
	 * settings, attaches the holder, sets the display orientation, starts it again and starts
	 * autofocus in auto mode. previewMatrix is the inverse of the map from camera area coordinates
	 * (-1000..1000) to view pixels: rotate, scale by width/2000 and height/2000, move to the
	 * centre. On a 1000x2000 view at rotation 0, view (500,1000) maps to (0,0).
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (surfaceHolder == null || surfaceHolder != holder) {
			this.surfaceHolder.addCallback(this);
	        this.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			surfaceHolder = holder;
		}
		
		if (cameraManager == null || hasCamera == false
				|| cameraManager.isOpen() == false) {
			return;
		}
		
		if (surfaceHolder.getSurface() == null){
			return;
		}
		
		cameraManager.stopPreview();
				
		computeRotation();
					
		if (cameraManager != null) {
			Camera.Parameters parameters = cameraManager.getParameters();
			
			if (parameters == null) {
				return;
			}
			
			if (previewSize == null) {
				previewSize = this.cameraSettings.findPreviewSize(parameters);
			}
			
			if (previewSize == null) {
				return;
			}
			
			cameraSettings.applyPreviewSize(parameters, previewSize);
			cameraManager.applyParameters(parameters);

			parameters = cameraManager.getParameters();
			if (parameters == null) {
				return;
			}
			
            cameraSettings.applyPictureSettings(parameters);

			cameraManager.applyParameters(parameters);
		
			// A 0 return means the holder could not be attached, and the preview stays stopped.
			if (cameraManager.setPreviewHolder(surfaceHolder) == 0){
				return;
			}
			
			int rotation = computeRotation();
			cameraManager.setOrientation(rotation);
			
			previewMatrix = new Matrix();
			previewMatrix.postRotate(rotation);
			previewMatrix.postScale(width / 2000f, height / 2000f);
			previewMatrix.postTranslate(width / 2f, height / 2f);

			Matrix matrix = new Matrix();
			previewMatrix.invert(matrix);
			previewMatrix = matrix;

			cameraManager.startPreview();
			
            if (this.cameraSettings.focusMode.equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
                cameraManager.startAutoFocus(HdrCameraView.this, capabilities);
            }
		}
	}

	/**
	 * Adopts a new holder and registers for its callbacks; the preview itself starts in
	 * surfaceChanged.
	 */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (surfaceHolder == null || surfaceHolder != holder) {
			if (holder != null) {
				surfaceHolder = holder;
				this.surfaceHolder.addCallback(this);
		        this.surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			}
		}
	}

	/**
	 * Losing the surface releases the camera and the view's resources through release.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		holder.removeCallback(this);
		
		surfaceHolder = null;
		
		release();
	}

	/**
	 * Camera callback after each focus run. During a capture (focusPending) a success, or any
	 * result after one retry, takes the picture 400 ms later; the first failure retries after 50
	 * ms. Outside a capture the next refocus is queued focusDelay ms later, forming a refocus loop
	 * in auto mode. If a post fails, focus restarts at once.
	 */
	@Override
	public synchronized void onAutoFocus(boolean success, Camera camera) {
		if (released == true) {
			return; 
		}
		if (cameraManager == null || hasCamera == false
				|| cameraManager.isOpen() == false || cameraManager.previewing == false) {
			return;
		}
		
		// stop focusing, no matter success or not
		cameraManager.focusing = false;
				
		if (focusPending == true) {
			if (success == true || autoFocusRetries == 1) {
				autoFocusRetries = 0;
				focusPending = false;
				
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						takePicture();
					}
				}, 400);				
			}			
			else {
				autoFocusRetries += 1;
				
				if (handler.postDelayed(autoFocusRunnable, 50) == false) {
					// handler removed
					cameraManager.startAutoFocus(HdrCameraView.this, capabilities);
				}
			}
		}
		else if (handler.postDelayed(autoFocusRunnable, focusDelay) == false) {
			// handler removed
			cameraManager.startAutoFocus(HdrCameraView.this, capabilities);
		}
	}
	
	// animation variable
	private float animScale = 1.0f;
	/**
	 * Change per frame; at 20 frames a second a shrink to 0.5 and return to 1.0 takes about 20
	 * frames, roughly one second.
	 */
	private float animStep = 0.05f;
	/**
	 * Scale the animation heads for: 0.5 after a shutter press, 1.0 while returning or idle.
	 */
	private float animTarget = 1.0f;
}
