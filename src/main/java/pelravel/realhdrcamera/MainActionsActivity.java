/*
 * Hosts the editing screen for one image: it loads the file named by the launching intent, scales
 * and orients it into a RenderImage preview, and lets the user tune four tone parameters through
 * icon buttons and a ScrollbarControl that reports back through onScale. Saving writes the
 * previewed bitmap as a timestamped JPEG in the app folder on external storage. When the preview's
 * size differs from the source, saving also queues a ProcessRequest that renders the full-size
 * file in the background. The processing flag is shared state that blocks icon clicks, back
 * presses, image loading and a second save while a save runs. Banner and interstitial ads from the
 * Google Mobile Ads library are set up in onCreate, and leaving the screen goes through
 * finishWithAd, which may show the interstitial first and finish once the activity is started or
 * resumed again.
 */
package pelravel.realhdrcamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import pelravel.realhdrcam.R;

import pelravel.realhdrcamera.service.ProcessRequest;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class MainActionsActivity extends Activity implements OnClickListener, ScaleListener {
	
	/**
	 * Set by setProcessing for the length of saveImage; while true, onIconClick, onBackPressed,
	 * loadImage and further saves return at once.
	 */
	public boolean processing = false;
	
	LinearLayout bitmapContainer = null;
	LinearLayout scrollbarContainer = null;
	RenderImage renderer = null;
	ScrollbarControl scrollbar = null;
	
	/**
	 * Every full-size render queued by saveImage, kept so onDestroy can release each one.
	 */
	ArrayList<ProcessRequest> backProcesing = new ArrayList<ProcessRequest>();
	
	/**
	 * Routes a scrollbar change to the renderer by item number: 1 is division, 2 clipping, 3
	 * colorizing, and any other number, in practice 4, is contrast. These numbers match the
	 * getParameter indices that onIconClick passes to scrollbar.setPosition. The false argument
	 * asks for no animation.
	 */
	@Override
	public void onScale (float newValue, int itemNo) {
		if (renderer!=null) {
			if (itemNo == 1) {
				renderer.setDivNumber (newValue, false);
			} else if (itemNo == 2) {
				renderer.setHistClipping (newValue, false);
			} else if (itemNo == 3) {
				renderer.setPostColorizing (newValue, false);
			} else {
				renderer.setContrast (newValue, false);
			}
		}
	}

	/**
	 * Registers a saved file with the media store so it shows up in galleries, using a fresh
	 * MediaScannerConnection each time. Any connection still open from an earlier call is
	 * disconnected first so only one is live. The scan starts in onMediaScannerConnected, and
	 * onScanCompleted disconnects and clears the field. Any exception is swallowed, so a failed
	 * scan leaves the file saved but not indexed.
	 */
	public void scanFile(Context context, String path) {
		try {
			if (mediaScanner!=null && mediaScanner.isConnected()) {
				mediaScanner.disconnect();
			}
			mediaScanner = null;
			mediaScanner = new MediaScannerConnection(context, new MediaScannerConnection.MediaScannerConnectionClient() {
				@Override
				public void onMediaScannerConnected () {
					if (mediaScanner!=null && mediaScanner.isConnected()) {
						mediaScanner.scanFile(path, null);
					}
				}
				@Override
				public void onScanCompleted (String path, Uri uri) {
					if (mediaScanner!=null && mediaScanner.isConnected()) {
						mediaScanner.disconnect();
					}
					mediaScanner = null;
				}

			});
			mediaScanner.connect();
		} catch (Throwable exc) {
			
		}
	}

	
	/**
	 * View id of the parameter icon whose value the scrollbar currently edits; -1 means none, and
	 * findViewById(-1) returns null, which toggleIcon ignores.
	 */
	int selectedId = -1;
	
	/**
	 * Flips an icon between its two drawables, using the plain tag as an "on"/"off" state and the
	 * keyed tags set by setToggleTags for the resource ids. Any tag other than "off", including an
	 * Integer, is treated as on and switched to off.
	 */
	void toggleIcon (ImageView obj) {
		if (obj==null)
			return;
		if ("off".equals (obj.getTag())) {
			obj.setTag("on");
			obj.setImageBitmap(BitmapFactory.decodeResource(getResources(), (Integer)obj.getTag(R.string.onkey)));
		} else {
			obj.setTag("off");
			obj.setImageBitmap(BitmapFactory.decodeResource(getResources(), (Integer)obj.getTag(R.string.offkey)));
		}			
	}
	
	void setProcessing (boolean flag) {
		processing = flag;
	}
	
	/**
	 * Reads only the image header, because inJustDecodeBounds makes decodeFile fill outWidth and
	 * outHeight without allocating pixels.
	 */
	private ImageSize getImageSize (String fname) {
		ImageSize rv = new ImageSize();
        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fname, bmOptions);
        rv.width = bmOptions.outWidth;
    	rv.height = bmOptions.outHeight;
    	return rv;
	}
	/**
	 * Plain width and height pair returned by getImageSize.
	 */
	class ImageSize {
		public int width;
		public int height;
	}
	
	/**
	 * Source file being edited; set by loadImage only after the bitmap has been decoded and made
	 * editable, and empty until then.
	 */
	String imagePath;
	String saveDirectory;
	
	private String getAppDirectory () {
		return Environment.getExternalStorageDirectory().getPath()+File.separator+"Ultimate HDR Camera";
		
	}
	
	/**
	 * Saves the current preview and/or queues a full-size render, returning the saved preview path
	 * or "" when nothing was written directly. needFullsize means the preview already has the
	 * source's dimensions, in either orientation. For example, a 4000x3000 source with a 1000x750
	 * preview and preferKeepOriginal false queues only a background render and returns "". The
	 * same preview with preferKeepOriginal true writes a "Shared_" file for sharing and also
	 * queues the render. A camera temp file is deleted only when no render is queued, since the
	 * render still reads it.
	 */
	String saveImage (boolean preferKeepOriginal) {
		
		// Counted before the guard below, so calls that are rejected still raise the usage count.
		incrementUsageCount();
		
		String fin = "";
		
		try {
			if (processing || imagePath=="" || renderer==null || BitmapHelper.isUsable(renderer.bitmap)==false)
				return fin; 
			
			// Set before any work so the click, back and load handlers refuse to act until the
			// matching setProcessing(false) at the end.
			setProcessing (true);
			
	        try {
	            ExifInterface originalExif = new ExifInterface (imagePath);
	            originalExif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
	            		ExifInterface.ORIENTATION_NORMAL);
	        } catch (IOException e) {}
			
			ImageSize isize = this.getImageSize (imagePath);
			
			// Example: a preview of 3000x4000 for a 4000x3000 source counts as full size through
			// the swapped check below.
			boolean needFullsize = false;
			if (renderer.bitmap.getWidth()==isize.width && isize.height==renderer.bitmap.getHeight())
				needFullsize = true;
			else if (renderer.bitmap.getWidth()==isize.height && isize.width==renderer.bitmap.getHeight())
				needFullsize = true;
			
			boolean forceBackgroundProcessing = false;
			
			// The preview is saved directly when it has the original size or when it is shared;
			// a reduced preview additionally gets the full-size image processed in the background.
			if (!preferKeepOriginal && !needFullsize) {
				forceBackgroundProcessing = true;
			} else {
				forceBackgroundProcessing = preferKeepOriginal && !needFullsize;
				
				// Re-renders the effect onto renderer.bitmap so the file gets the current
				// parameters rather than a state left by the show-original button.
				renderer.applyFakeHdr();
				Bitmap bitmap = renderer.bitmap;
				
				String fld = saveDirectory;
				fld+=File.separator;
				
				String imageFileName = "Ultimate_HDR_Camera_";
				
				if (preferKeepOriginal) {
					imageFileName+="Shared_";
				}
				// The timestamp has one-second resolution, so two saves within the same second get
				// the same name. In the sharing case the "Shared_" prefix keeps the preview file
				// apart from the background output.
				String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
				imageFileName+= timeStamp+".jpg";
				fin = fld + imageFileName;
				
				
				// A failed write clears fin, so the caller sees "" and the scan below is skipped
				// when neither File exists.
				if (!BitmapHelper.saveJpeg (fld, imageFileName, bitmap))
					fin = "";
				
				File file = new File("file://" + fin);
				File file2 = new File(fin);
				if ( file.exists() || file2.exists()) {
					scanFile(this,fin);
	            }
				
			}
			
			if (forceBackgroundProcessing) {
				// The background request reads the untouched source at imagePath and writes a
				// separate timestamped JPEG in the same folder.
				ProcessRequest pr = new ProcessRequest();
				
				pr.addPaths(new String[]{imagePath});
				
				String fld = saveDirectory;
				
				fld+=File.separator;
				
				String imageFileName = "Ultimate_HDR_Camera_";
				String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
				imageFileName+= timeStamp+".jpg";
				
				pr.setOutputFile(fld+imageFileName);
				
				HdrParams p = new HdrParams();
				// getParameter indices follow the onScale numbering: 1 division, 2 clipping, 3
				// colorizing, 4 contrast; setParams takes them in a different order.
				float divNumber = renderer.getParameter(1);
				float threshold = renderer.getParameter(2);
				float heavyDegree = renderer.getParameter(4);
				float postColoring = renderer.getParameter(3);
				
				
				// A division value of -1 makes the method return without queuing the render,
				// clearing the processing flag itself because it leaves before the common exit.
				if (divNumber==-1 ) {
					setProcessing (false);
					return fin;
				} else {
					p.setParams (heavyDegree, divNumber, postColoring, threshold);
				}
				
				pr.params.add(p);
				pr.startProcessing(getApplicationContext(), null);
				
				// Kept so onDestroy can release the request.
				backProcesing.add(pr);
	        } else {
	        	try {
					// Files whose path contains "FromCameraA" are deleted once their result is
					// saved; other files chosen by the user are left alone.
					if (imagePath.contains("FromCameraA")) {
						File f1 = new File (imagePath);
						f1.delete();
					}	        		
	        	} catch (Throwable tc) {
		    		tc.printStackTrace();	        		        		
	        	}

	        }
			
		} catch (Throwable tc) {
			// Any failure in the steps above reports no saved file; the processing flag is still
			// cleared below.
			fin = "";
		}
		setProcessing (false);
		
		return fin;
	}
	
	/**
	 * Read-increment-write of the "usrate" count in the private "RHDR" preferences; commit writes
	 * synchronously before returning.
	 */
	void incrementUsageCount() {
		int currentCount = getSharedPreferences("RHDR", Activity.MODE_PRIVATE).getInt("usrate", 0);
		currentCount++;
		Editor editor = getSharedPreferences("RHDR", Activity.MODE_PRIVATE).edit();
        editor.putInt("usrate", currentCount);
        editor.commit();		
	}
	
    boolean shouldShowAd() {
    	return false;
    }
    
	/**
	 * True while the about icon blinks; the about click handler then opens the store page instead
	 * of the feedback mail, and onResume resets it to false.
	 */
	boolean aboutActive;
	
	/**
	 * Wall-clock milliseconds of the last ad opening, held only in memory, so it starts at 0 for
	 * each new activity instance.
	 */
	long lastAdTime;
	boolean resumed;
	
	Handler blinkHandler;
	ImageView aboutView;
    
	/**
	 * Starts a 500 ms loop that keeps re-posting itself on blinkHandler and flips the about icon
	 * each time. Only the about click handler stops it, by removing all callbacks. Nothing starts
	 * when aboutActive or resumed is already true.
	 */
	void startBlink () {
		blinkHandler = new Handler (); 
		if (!aboutActive && !resumed) {
			aboutActive = true;
			
			
			aboutView = (ImageView) findViewById(R.id.aboutus);
			setToggleTags(aboutView, "off", R.drawable.ic_20_0, R.drawable.ic_20_1);
			aboutView.setImageBitmap(BitmapFactory.decodeResource(getResources(), (Integer)aboutView.getTag(R.string.offkey)));
			
			
			
			Runnable blinkRunnable = new Runnable() {
				@Override
				public void run() {
    				toggleIcon (aboutView);		

    				blinkHandler.postDelayed(this, 500); 
				}
			}; 
			
			blinkHandler.postDelayed (blinkRunnable, 500); 
		}		
	}
	
	
	
	/**
	 * Shows the interstitial if one has loaded and defers finishing: finishRequested makes
	 * onRestart, onStart or onResume call finish when the user comes back from the ad. With no
	 * loaded ad the activity finishes right away.
	 */
	public void finishWithAd () {
		boolean showAd = false;
		if (interstitialAd!=null  && interstitialAd.isLoaded()) {
			interstitialAd.show();
			showAd = true;
			finishRequested = true;
		}
		
		if (showAd==false) {
			finish();
		} 
	}
	
	boolean finishRequested = false;
	
	/**
	 * Stores a view's toggle state in the plain tag and its off and on drawable ids under the
	 * R.string.offkey and R.string.onkey tag keys, which toggleIcon reads back.
	 */
	private void setToggleTags (ImageView iv, String s, int v1, int v2) {
		if (iv!=null) {
			iv.setTag (s);
			iv.setTag(R.string.offkey, v1);
			iv.setTag(R.string.onkey, v2);
		}
	}
	
    /**
     * Destroying the banner frees the ad library's resources; the field is nulled so the ad
     * listeners and showAdRunnable skip it afterwards.
     */
    void destroyAdView () {
		if (adView != null) {
		  adView.destroy();
		}
		adView = null;
    }
    
    /**
     * Back is ignored during a save; otherwise handleExit needs a second press to leave.
     */
    @Override
    public void onBackPressed () {
    	if (processing==false) 
    		handleExit ();
    }
    
    @Override
    public void onClick (View view) {
    	onIconClick(view);
    }
	
	
	/**
	 * The clip, color and heavy icons point the scrollbar at their parameter, switch the
	 * previously selected icon off and the clicked one on. Clicking the icon that is already
	 * selected toggles it twice and leaves it on. The div icon cycles among its four presets
	 * instead. All clicks are ignored while saving or after releaseResources has nulled the
	 * renderer.
	 */
	public void onIconClick(View view) {
		
		if (processing || renderer==null)
			return;
		
		ImageView iv;
		
		switch (view.getId()) {			
		case R.id.div:
			iv = (ImageView) findViewById(R.id.div);
			cycleMode(iv);
			break;
		case R.id.clip:
			
			Animation zoomParams = AnimationUtils.loadAnimation(this, R.anim.resizeselectedimage);
			view.startAnimation(zoomParams);
			
			float value = renderer.getParameter(2);
			scrollbar.setPosition(value, 2);
			
			toggleIcon((ImageView)findViewById(selectedId));
			toggleIcon((ImageView)view);
			selectedId = view.getId();
			break;
		case R.id.color:
			
			zoomParams = AnimationUtils.loadAnimation(this, R.anim.resizeselectedimage);
			view.startAnimation(zoomParams);
			
			value = renderer.getParameter(3);
			scrollbar.setPosition(value, 3);
			
			toggleIcon((ImageView)findViewById(selectedId));
			toggleIcon((ImageView)view);
			selectedId = view.getId();
			break;
		case R.id.heavy:
						
			zoomParams = AnimationUtils.loadAnimation(this, R.anim.resizeselectedimage);
			view.startAnimation(zoomParams);
			
			value = renderer.getParameter(4);
			scrollbar.setPosition(value, 4);

			toggleIcon((ImageView)findViewById(selectedId));
			toggleIcon((ImageView)view);
			selectedId = view.getId();
			break;
		
		}
		
		
	}
	
    /**
     * Maps a preset index to its icon and division value: 0 to 0.0, 1 to 0.25, 2 to 0.5, and
     * anything else to 0.75.
     */
    private void setModeIcon (ImageView iconImageView, int curInt, boolean animateZoom) {
    	if (curInt==0) {
			iconImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_11_1));
			if (renderer!=null)
				renderer.setDivNumber (0.0f, animateZoom);
    	} else if (curInt==1) {
			iconImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_12_1));
			if (renderer!=null)
				renderer.setDivNumber (0.25f, animateZoom);
		} else if (curInt==2) {
			iconImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_13_1));
			if (renderer!=null)
				renderer.setDivNumber (0.5f, animateZoom);
		} else  {
			iconImageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_14_1));
			if (renderer!=null)
				renderer.setDivNumber (0.75f, animateZoom);
		}
    }
	
    /**
     * Advances the preset stored as an Integer tag: 3 becomes (3 + 1) % 4 = 0. Before loadImage
     * has called setMode, the tag is the "off" string from onCreate, the cast throws and the click
     * does nothing.
     */
    private void cycleMode(ImageView iconImageView) {
    	if (iconImageView==null)
    		return;
    	try {
    		int curInt =((Integer)iconImageView.getTag());
        	curInt = (curInt + 1) % 4;
        	iconImageView.setTag(curInt);
        	
        	
        	setModeIcon (iconImageView, curInt, false);
        	
    	} catch (Throwable tc) {    		
    	} 
    }
    
    /**
     * Stores the preset modulo 4, so 6 becomes 2; a negative index keeps a negative remainder,
     * which setModeIcon treats as 0.75.
     */
    private void setMode(ImageView iconImageView, int curInt, boolean animateZoom) {
    	if (iconImageView==null)
    		return;
    	iconImageView.setTag(curInt%4);

    	setModeIcon (iconImageView, curInt%4, animateZoom);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        
        // requestWindowFeature has to run before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        
        
        aboutActive = false;
        firstTime = true;
        initialized = true;

		// The ad request is built before the interstitial because loadInterstitial only loads when
		// adRequest is non-null.
		if (adRequest==null) {
			this.getMinutesSince2016();
			try {
				AdRequest.Builder b = new AdRequest.Builder(); 
				adRequest = b.build();
			} catch (Throwable t) {
				adRequest = null;
			}
		}
		
		
		if (interstitialAd==null) {
			this.getMinutesSince2016();
			try {
		        interstitialAd = new InterstitialAd(this);
		        // Insert the Ad Unit ID
		        interstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
		        loadInterstitial();
			} catch (Throwable tc) {
				interstitialAd = null;
			}
		}

        // If the native library cannot load, onCreate returns before any layout, listener or
        // renderer is set up.
        try {
        	System.loadLibrary ("IP3");
        } catch (Throwable t) {
        	return;
        }
        
        // Ad callbacks post through this handler so the banner is shown on the main thread.
        final Handler handler = new Handler(this.getMainLooper());
        adHandler = handler;
        showAdRunnable = new Runnable() {
        	@Override
        	public void run() {
        		if (adView!=null)
        			adView.setVisibility(View.VISIBLE);    				
        	}
        };
        
        
        setContentView(R.layout.activity_fullscreen);
        
        
        // Without a request the banner stays hidden.
        if (adRequest!=null) {
        	loadBannerAd ();
        } else {
        	adView = (AdView) findViewById(R.id.adView);
        	if (adView!=null)
        		adView.setVisibility(View.GONE);
        }
        
		ImageView iv;
		
		
		iv = (ImageView) findViewById(R.id.Saveimage);
		setToggleTags(iv, "off", R.drawable.ic_4_0, R.drawable.ic_4_1);
		// Save always leaves the screen after writing, whether or not the save succeeded;
		// releaseResources runs before finishWithAd so the bitmaps are freed even while an
		// interstitial shows.
		iv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick (View v) {
				Animation zoomParams = AnimationUtils.loadAnimation(MainActionsActivity.this, R.anim.resizeselectedimage);
				v.startAnimation(zoomParams);
				
				saveImage(false);

				releaseResources();
				
				finishWithAd ();
			}
		});
		
		iv = (ImageView) findViewById(R.id.shareImage);
		setToggleTags(iv, "off", R.drawable.ic_7_0, R.drawable.ic_7_1);
		iv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				shareCurrentImage ();
				releaseResources();
				finishWithAd ();
			}
		});
		
		
		
		// Exit throws away a camera temp file without saving, as the second back press does.
		iv = (ImageView) findViewById(R.id.exitactv);
		setToggleTags(iv, "off", R.drawable.ic_9_0, R.drawable.ic_9_1);
		iv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				Animation zoomParams = AnimationUtils.loadAnimation(MainActionsActivity.this, R.anim.resizeselectedimage);
				v.startAnimation(zoomParams);

				try {
					if (imagePath.contains("FromCameraA")) {
						File f1 = new File (imagePath);
						f1.delete();
					}	        		
				} catch (Throwable tc) {
    				tc.printStackTrace();	        		        		
				}
				
				releaseResources();
				finishWithAd ();
			}
		});		
		
		
		iv = (ImageView) findViewById(R.id.aboutus);
		setToggleTags(iv, "off", R.drawable.ic_8_0, R.drawable.ic_8_1);
		iv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					
					// A blinking icon leads to rating: the store page is tried first, then its web
					// address, and a toast reports failure. The rated flag is stored before either
					// attempt.
					if (aboutActive) {

						if (blinkHandler!=null) {
							blinkHandler.removeCallbacksAndMessages(null);
							ImageView aboutIcon = (ImageView) findViewById(R.id.aboutus);
							
							setToggleTags(aboutIcon, "off", R.drawable.ic_8_0, R.drawable.ic_8_1);
						}			
						
						try {
							Editor editor = getSharedPreferences("RHDR", Activity.MODE_PRIVATE).edit();
			                editor.putBoolean("doesuserrateus", true);
			                editor.commit();
						} catch (Throwable tc) {
						}
					
						Uri uri = Uri.parse("market://details?id=com.example.hdrcamera");
				    	Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				    	
				    	// These flags keep the store activity out of this task's back stack.
				    	goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
				    	                Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
				    	                Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
				    	try {
				    	    startActivity(goToMarket);
				    	} catch (Throwable tc) {
				    	    try {
				    	    	startActivity(new Intent(Intent.ACTION_VIEW,
				    	                Uri.parse("http://play.google.com/store/apps/details?id=com.example.hdrcamera")));
				    	    } catch (Throwable tc1) {
				    	    	Toast.makeText(MainActionsActivity.this, "Could not open Android market.", 
				    	    			Toast.LENGTH_SHORT).show();		

				    	    }
				    	}
					} else {
		
						// Otherwise a feedback mail is composed whose body lists the device's
						// build properties, each on its own line after a "Device Info:-" heading.
						String deviceInfo = new Build().toString(); 
						deviceInfo += "\r\n"+"Board:  " +android.os.Build.BOARD; 
						deviceInfo += "\r\n"+"Brand:  "+android.os.Build.BRAND; 
						deviceInfo += "\r\n"+"Device:  "+android.os.Build.DEVICE; 
						deviceInfo += "\r\n"+"Display:  "+android.os.Build.DISPLAY; 
						deviceInfo += "\r\n"+"Manufacturer:  "+android.os.Build.MANUFACTURER; 
						deviceInfo += "\r\n"+"Model Name:  "+android.os.Build.MODEL; 
						deviceInfo += "\r\n"+"Product:  "+android.os.Build.PRODUCT; 
						deviceInfo += "\r\n"+"Release:  "+android.os.Build.VERSION.RELEASE; 
						deviceInfo += "\r\n"+"SDK:  "+Build.VERSION.SDK;
						deviceInfo = deviceInfo.trim();
				    	 
				    	
						String body = ""; 
						body = body + "\n";
						body += "Device Info:-";
						body = body + "\n";
						body+=deviceInfo;
						body += "\n";

			    		
			    		Intent sendEmailIntent = new Intent(android.content.Intent.ACTION_SEND);
			    		sendEmailIntent.setType("text/plain");
			    		String toEmail = "feedback@hdrapp.example";         
			    		
			    		sendEmailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { toEmail });
			    		sendEmailIntent.putExtra(Intent.EXTRA_SUBJECT, "HDR feedback");
			    		sendEmailIntent.putExtra(Intent.EXTRA_TEXT, body);           

			    		startActivity(Intent.createChooser(sendEmailIntent, "Send mail..."));
					}
				} catch (Throwable t) {}
			}
		});
		
		iv = (ImageView) findViewById(R.id.savesettinf);
		setToggleTags(iv, "off", R.drawable.ic_5_0, R.drawable.ic_5_1);
		iv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				int animationId = R.anim.resizeselectedimage;
					Animation zoomParams = AnimationUtils.loadAnimation(MainActionsActivity.this, animationId);
					v.startAnimation(zoomParams);			
				
				try {
					Editor editor = getSharedPreferences("RHDR", Activity.MODE_PRIVATE).edit();
	                // Stored under the same four keys that restoreSettings reads on the next load.
	                editor.putFloat("Divw", renderer.getParameter(1));
	                editor.putFloat("Clipw", renderer.getParameter(2));
	                editor.putFloat("Colorw", renderer.getParameter(3));
	                editor.putFloat("contrastww", renderer.getParameter(4));
	                editor.commit();
	                Toast.makeText(MainActionsActivity.this, "Current HDR settings are saved", 
	                		Toast.LENGTH_SHORT).show();		
				} catch (Throwable tc) {}
				
				
				
			}
		});
		
		iv = (ImageView) findViewById(R.id.originalImage);
		setToggleTags(iv, "off", R.drawable.ic_2_0, R.drawable.ic_2_1);
		// Pressing shows the untouched image and releasing re-renders the effect. Returning true
		// for every event keeps this view the touch target, so it also receives the ACTION_UP.
		iv.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					toggleIcon((ImageView)v);
					if (renderer!=null)
						renderer.retrieveOriginal ();
		            return true;
		         } else if (event.getAction() == MotionEvent.ACTION_UP){
		        	toggleIcon((ImageView)v);
		        	if (renderer!=null)
		        		renderer.applyFakeHdr ();
		            return true;
		         }
		         return true;
			}
		});
		
		iv = (ImageView) findViewById(R.id.div);
		// This tag is replaced by an Integer preset when loadImage calls setMode, which cycleMode
		// needs.
		setToggleTags(iv, "off", R.drawable.ic_12_1, R.drawable.ic_13_1);
		iv.setOnClickListener(this);
		
		iv = (ImageView) findViewById(R.id.clip);
		setToggleTags(iv, "off", R.drawable.ic_19_0, R.drawable.ic_19_1);
		iv.setOnClickListener(this);
		
		iv = (ImageView) findViewById(R.id.color);
		setToggleTags(iv, "off", R.drawable.ic_6_0, R.drawable.ic_6_1);
		iv.setOnClickListener(this);
		
		iv = (ImageView) findViewById(R.id.heavy);
		setToggleTags(iv, "off", R.drawable.ic_10_0, R.drawable.ic_10_1);
		iv.setOnClickListener(this);
		
		
		
		bitmapContainer = (LinearLayout) findViewById(R.id.viewbitmap);
		LayoutInflater myInflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The renderer and scrollbar are inflated without attaching and added by hand, so the
		// fields point at the custom views themselves.
		renderer = (RenderImage) myInflater.inflate(R.layout.renderimagetemplate, bitmapContainer, false);
		bitmapContainer.addView(renderer);
		
		
		
		scrollbarContainer = (LinearLayout) findViewById(R.id.myscrollbar);
		
		myInflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		scrollbar = (ScrollbarControl) myInflater.inflate(R.layout.scrollbartemplate, scrollbarContainer, false);
		// Scrollbar moves come back through onScale.
		scrollbar.setListener(this);
		scrollbarContainer.addView(scrollbar);
		
        
        this.saveDirectory = getAppDirectory();
        File dir2 = new File(this.saveDirectory);
		if(!dir2.exists() && !dir2.isDirectory()) {
			// mkdir creates only the last path element, relying on the external storage root
			// already existing.
			dir2.mkdir();
		}
		
		Intent i_extras = getIntent();
		
		imagePath = "";
		// The image comes from the "main_fileName" extra; imagePath is reset first so a failed
		// load leaves it empty.
		loadImage (i_extras.getStringExtra("main_fileName"));		

    }
    
    boolean initialized;
    
	private void applyRotation (int ang) {
		if (renderer!=null) {
			renderer.setRotation(ang);
		}
	}

    
	/**
	 * Hands an editable bitmap to the renderer. If loadBitmap does not return 1, the bitmap is
	 * recycled here and no rotation is applied. On success the renderer's rotation is set to 90.
	 */
	private void showBitmap (int orientation, Bitmap bm) {
		
		
    	if (BitmapHelper.isEditable(bm) && renderer!=null) {
    		
    		if (renderer.loadBitmap (bm, orientation) != 1) {
    			BitmapHelper.recycleBitmap(bm);
    			return;
    		}
    		applyRotation (90);
    	}
	}
    
    
    boolean firstTime;
    
    
    @Override
    public void onActionModeFinished (ActionMode mode) {
    	super.onActionModeFinished(mode);
    }
    
    /**
     * Saves with preferKeepOriginal true, which always writes the preview file, and offers it
     * through a share chooser as a file Uri.
     */
    void shareCurrentImage() {		
		String pt = saveImage (true);
		if (pt!="") {
			File imageFileToShare = new File(pt);
			
			Intent intentForSharing = new Intent(Intent.ACTION_SEND); 
            intentForSharing.setType("image/jpeg");
            intentForSharing.putExtra(android.content.Intent.EXTRA_STREAM , Uri.fromFile(imageFileToShare));
            intentForSharing.putExtra(Intent.EXTRA_SUBJECT, "Check this out");
            

                startActivity(Intent.createChooser(intentForSharing, "Share image"));

		}				

	}
    
    
    /**
     * Loads a file into the renderer. After clearing the old image, it reads the size and EXIF
     * orientation, decodes a scaled bitmap, makes it mutable if needed and shows it. It then
     * applies the division preset 2, any saved settings, and selects the clipping slider. A file
     * with no readable size, or a bitmap that cannot be made editable, leaves the renderer empty.
     */
    private void loadImage (String fileName) {
    	if (processing==true)
    		return;
    	
    	releaseRenderer ();
    	
			ImageSize isize = getImageSize (fileName);
			if (isize.height==0 || isize.width==0)
				return;
			
		    int angle = 0;
		    
		    try {
		        ExifInterface originalExif = new ExifInterface (fileName);
		        int orientation = originalExif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
		        		ExifInterface.ORIENTATION_NORMAL);
		        
		        
		        
				// Example: EXIF ORIENTATION_ROTATE_90 gives angle 90, which loadScaledBitmap uses;
				// orientations other than the three rotations leave 0.
				if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
					angle = 90;

				} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
					angle = 180;
				} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
					angle = 270;
				}

            
		    } catch (IOException e) {
		    } 
		    
		    
			
			rotation = 90;
			
			Bitmap currentBitmap = BitmapHelper.loadScaledBitmap(fileName, angle );
			
			if (BitmapHelper.isUsable(currentBitmap)==false)
				return;
			
			
			// An immutable decode is copied into a mutable bitmap because the renderer draws into
			// it. Here the shown rotation becomes angle + 90, e.g. 90 becomes 180.
			if (BitmapHelper.isEditable (currentBitmap)==false) {
				
				angle += 90;
				rotation = angle;
				
				Bitmap copy;
				try {
					copy = BitmapHelper.makeMutableCopy(currentBitmap);
	
					// When the in-memory copy fails but the source is still usable, it is copied
					// through a file and the original recycled.
					if (copy==null) {
						if (BitmapHelper.isUsable(currentBitmap)==false) {
							BitmapHelper.recycleBitmap(currentBitmap);
							return;
						} else {
							copy = BitmapHelper.copyThroughFile(currentBitmap);
							BitmapHelper.recycleBitmap(currentBitmap);
						}				
					}
					
					
				} catch (Throwable tc) {
					BitmapHelper.recycleBitmap(currentBitmap);
					return;
				}
				currentBitmap = copy;
	        }
			
			
			if (BitmapHelper.isEditable(currentBitmap)==false)
				return;		
	        
	        	showBitmap (rotation, currentBitmap);
				imagePath = fileName;
				// Preset 2 (division 0.5) is the default; restoreSettings below may replace it
				// with the saved value.
				setMode ((ImageView) findViewById(R.id.div),2, true);
					
	        	restoreSettings();
	        	
	        	renderer.applyFakeHdr();
	        	
				selectedId = R.id.clip;
				float value_clipping = renderer.getParameter(2); 
				scrollbar.setPosition(value_clipping, 2);
									
				toggleIcon((ImageView)findViewById(selectedId));
    }
    
    private void releaseRenderer () {
    	if (renderer!=null) {
    		renderer.releaseHdr ();
    		renderer.recycleImage ();
    	}
    }
    
    /**
     * Applies the four values saved by the settings button. 0.2232 is the default for each key,
     * and when all four are within 0.01 of it they are treated as never saved and the current
     * values are kept. The saved division is snapped to the nearest preset: 0.3 is under 0.375, so
     * preset 1 (0.25) is used. Any exception leaves whatever was applied so far.
     */
    void restoreSettings () {
    	try {
    		if (renderer!=null) {
    			SharedPreferences prefs = getSharedPreferences("RHDR", Activity.MODE_PRIVATE);
                final float div = prefs.getFloat("Divw", 0.2232f);
                final float clip = prefs.getFloat("Clipw", 0.2232f);
                final float color = prefs.getFloat("Colorw", 0.2232f);
                final float contrast = prefs.getFloat("contrastww", 0.2232f);
    			
                final float acceptable_error = 0.01f;
                
                if (
                		Math.abs(0.2232-div)<=acceptable_error &&
                		Math.abs(0.2232-clip)<=acceptable_error &&
                		Math.abs(0.2232-color)<=acceptable_error &&
                		Math.abs(0.2232-contrast)<=acceptable_error) {
                    	return;
                    }

                if (div<0.125f) {
                	setMode ((ImageView) findViewById(R.id.div),0, true);
                } else if (div<0.375f) {
                	setMode ((ImageView) findViewById(R.id.div),1, true);
                } else if (div<0.625f) {
                	setMode ((ImageView) findViewById(R.id.div),2, true);
                } else {
                	setMode ((ImageView) findViewById(R.id.div),3, true);
                }
                renderer.setHistClipping (clip, true);
                renderer.setPostColorizing (color, true);
                renderer.setContrast (contrast, true);
                
                
    		}
    	} catch (Throwable tc1) {
    		
    	}
    }
	
    /**
     * Rotation handed to the renderer's loadBitmap; loadImage sets it to 90, or to EXIF angle + 90
     * when a mutable copy was needed.
     */
    int rotation=0;
	
	
	MediaScannerConnection mediaScanner = null;
	Handler adHandler = null;
    Runnable showAdRunnable = null;
    
    AdView adView = null;
	
    AdRequest adRequest;
    
    
    private InterstitialAd interstitialAd;
    
    
    /**
     * Releases every queued background render, then the renderer and banner.
     */
    @Override
    protected void onDestroy() {
    	releaseResources();
    	for (int i=0; i<backProcesing.size(); i++) {
    		if (backProcesing.get(i)!=null)
    			backProcesing.get(i).release();
    	}
    	super.onDestroy();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    }
    
    /**
     * After an interstitial was shown by finishWithAd, coming back to the activity finishes it.
     */
    @Override
    protected void onRestart() {
         super.onRestart();
         if (finishRequested)
        	 finish ();
    }
    
    @Override
    protected void onStart(){
        super.onStart();
        if (finishRequested)
       	 finish ();
    	
    }
    
    @Override
    protected void onResume() {
    	
    	super.onResume();
        
        if (finishRequested)
       	 finish ();
        
        // Resetting aboutActive makes the about button send feedback mail until blinking starts
        // again.
        aboutActive = false;
        SharedPreferences prefs = getSharedPreferences("RHDR", Activity.MODE_PRIVATE);
        
        resumed = true;
        
        if (resumed == false && shouldShowAd()) {
        	final Runnable rnb = new Runnable() {
        		@Override
        		public void run() {
        			startBlink (); 
        		}
        	}; 
        	
        	final Handler blinkStarter = new Handler (); 
        	
        	blinkStarter.postDelayed (rnb, 100);
        } else if (resumed==true) {
        	ImageView aboutView = (ImageView) findViewById(R.id.aboutus);
        	if (aboutView!=null) {
        		// Both tag keys point at the same drawable, so a later toggleIcon on this view
        		// would not change its picture.
        		setToggleTags(aboutView, "on", R.drawable.ic_8_1, R.drawable.ic_8_1);
        		aboutView.setImageBitmap(BitmapFactory.decodeResource(getResources(), (Integer)aboutView.getTag(R.string.onkey)));
        	}
        }
        
      }
    
    /**
     * Builds a minute count from the calendar fields, treating every month as 30 days and every
     * year as 360 days, counted from a fixed base year. Example: minute 5, hour 2, day 3 and month
     * index 1 give 5 + 120 + 4320 + 43200 = 47645, before the year term. The month comes from
     * Calendar.MONTH, which is zero-based.
     */
    int getMinutesSince2016 () {
    	Calendar cc = Calendar.getInstance();
    	
    	int retVal = 0;
    	int curInt = cc.get(Calendar.MINUTE);
    	retVal+=curInt;
    	
    	curInt = cc.get(Calendar.HOUR_OF_DAY);
    	retVal+=60*curInt;
    	
    	curInt = cc.get(Calendar.DAY_OF_MONTH);
    	retVal+=24*60*curInt;
    	
    	curInt = cc.get(Calendar.MONTH);
    	retVal+=24*60*30*curInt;
    	
    	curInt = cc.get(Calendar.YEAR);
    	
    	retVal+=24*60*360*(curInt-2016);
    	
    	return retVal;
    }
    
    int getLastAdShown () {
    	
    	SharedPreferences prefs = getSharedPreferences("RHDR", Activity.MODE_PRIVATE);
    	prefs.getInt("lastadshowed0", -1);
    	return -1;
    }

    boolean exitPending = false;
    /**
     * Leaving needs two presses within 2000 ms. The first press sets exitPending, shows a toast
     * and posts a runnable that clears the flag after 2 seconds. A second press in that window
     * deletes a camera temp file, frees resources and finishes.
     */
    public void handleExit() {
    	if (this.exitPending) {
			try {
				if (imagePath.contains("FromCameraA")) {
					File f1 = new File (imagePath);
					f1.delete();
				}	        		
			} catch (Throwable tc) {
				tc.printStackTrace();	        		        		
			}
    		
			releaseResources ();
			
        	finishWithAd ();
        	
        	return;
    	} else {
    		this.exitPending = true;
    		Toast.makeText(this, "Press once again to exit this page", Toast.LENGTH_SHORT).show();
    		final Handler handler = new Handler(); 
    	    handler.postDelayed(new Runnable() { 
    	         @Override 
    	         public void run() { 
    	        	 MainActionsActivity.this.exitPending = false;
    	         } 
    	    }, 2000); 
    	}
    	
    }

    boolean pendingFlag = false;
    
    /**
     * The banner is loaded while hidden and made visible 100 ms after it loads, through adHandler.
     * postDelayed returns false when the looper is exiting, in which case it is shown directly.
     * Each load failure starts a new load with a fresh request.
     */
    void loadBannerAd () {
   		adView = (AdView) findViewById(R.id.adView);
   		if (adView!=null && adRequest!=null) {
           adView.loadAd(adRequest);
           adView.setVisibility(View.GONE);

           
           adView.setAdListener(new AdListener() {
   			@Override
               public void onAdLoaded() {
           		if (adHandler != null) { 
           			if (!adHandler.postDelayed (showAdRunnable, 100)) { 
           				if (adView!=null)
           					adView.setVisibility(View.VISIBLE);    				
           			}
           		}
               }

               @Override
               public void onAdFailedToLoad(int errorCode) {
                   AdRequest.Builder builder = new AdRequest.Builder ();
                   
                   if (builder !=null) {
	                   AdRequest adRequest = builder.build();
	                   if (adRequest != null && adView!=null)
	                       adView.loadAd(adRequest);
                   }
               }

               @Override
               public void onAdClosed() {
            	   if (adView!=null)
            		   adView.setVisibility(View.GONE);    				
               }

               @Override
               public void onAdOpened() {
            	   recordAdShown ();
               }

			@Override
			public void onAdLeftApplication() {
            	   if (adView!=null)
            		   adView.setVisibility(View.GONE);
			}
           });        		
   		}	   		        		
    }
    
    /**
     * Loads the interstitial once. Every failure reloads with the same request, a close runs
     * checkAdCooldown, and each opening is recorded.
     */
    void loadInterstitial () {
   		if (interstitialAd!=null && adRequest!=null) {
   			
            interstitialAd.loadAd(adRequest);
            
            interstitialAd.setAdListener(new AdListener() {
   			@Override
               public void onAdLoaded() {
               }

               @Override
               public void onAdFailedToLoad(int errorCode) {
            	interstitialAd.loadAd(adRequest);
               }

               @Override
               public void onAdClosed() {
            	   checkAdCooldown();
               }

               @Override
               public void onAdOpened() {
            	   recordAdShown ();
               }

			   @Override
			   public void onAdLeftApplication() {
                   
			   }
           });        		
   		}	   		    	
    }
    
    /**
     * Compares now with lastAdTime in whole seconds: 11,999 ms becomes 11, which is under 12 and
     * resets the stored "lastadshowed0" value to -1.
     */
    void checkAdCooldown () {
    	Calendar eventCal = Calendar.getInstance();
    	
    	long lTime = eventCal.getTimeInMillis();
    	
    	int lastShownTime = getLastAdShown(); 
    	
    	if (lastShownTime==-1) {
        	Editor editor = getSharedPreferences("RHDR", Activity.MODE_PRIVATE).edit();
            editor.putInt("lastadshowed0", -1);
            editor.commit();    		
            return;
    	}
    	
    	long diff = lTime-lastAdTime;
    	diff/=1000;
    	
    	if (diff<12) {
        	Editor editor = getSharedPreferences("RHDR", Activity.MODE_PRIVATE).edit();
            editor.putInt("lastadshowed0", -1);
            editor.commit();    		
            return;
    	} else {
    		return;
    	}
    }
    
    /**
     * Records an ad opening both in memory, as milliseconds for checkAdCooldown, and in
     * preferences, as the minute count from getMinutesSince2016.
     */
    void recordAdShown () {
    	Calendar eventCal = Calendar.getInstance();
    	
    	lastAdTime = eventCal.getTimeInMillis();
    	
    	int toStore = this.getMinutesSince2016();
    	
    	Editor editor = getSharedPreferences("RHDR", Activity.MODE_PRIVATE).edit();
        editor.putInt("lastadshowed0", toStore);
        editor.commit();
        
    }
    
    /**
     * After this the renderer is null, so onScale, onIconClick and the touch handler do nothing,
     * and saveImage returns "" because of its renderer check.
     */
    void releaseResources () {
    	if (renderer!=null)
    		renderer.recycle();
    	
    	renderer = null;
    	
		this.destroyAdView();
		
    }
    
}
