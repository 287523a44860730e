/*
 * Loads, copies, saves and frees Android bitmaps while working around low memory. loadScaledBitmap
 * reads the image size and decodes through decodeFileSampled with a sample size picked from the
 * pixel count. It then scales toward about two million pixels, rotates, and makes the result
 * mutable. When a mutable copy cannot be made in memory, copyThroughFile parks the pixels in a
 * memory-mapped file so the source can be freed first. Most steps call System.gc and catch
 * Throwable, so out-of-memory errors become null results.
 */
package pelravel.realhdrcamera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class BitmapHelper {
	/**
	 * Retries once after System.gc and returns null if both tries fail.
	 */
	public static Bitmap createBitmapSafely(int width, int height, Bitmap.Config config) {
		Bitmap bitmap = null;
		try {
			bitmap = Bitmap.createBitmap(width, height, config);
		} catch (Throwable arg) {
			try {
			    System.gc();
			    bitmap = Bitmap.createBitmap(width, height, config);
			 } catch (Throwable arg1) {
					bitmap = null;
			}
		}

		if (!isUsable(bitmap))
			bitmap = null;
		
		return bitmap;
	}
	
	/**
	 * Returns a mutable bitmap rotated by degrees and near two million pixels, or null on failure;
	 * in some size bands a zero rotation returns the sampled decode unscaled.
	 */
	public static Bitmap loadScaledBitmap(String filename, int degrees) {
		System.gc();

		BitmapFactory.Options options;
		Bitmap tmp_bitmap;
		try {
			options = new BitmapFactory.Options();
			
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(filename, options);
	    		
			// Sample size by pixel count: 1 up to 6,291,456, 2 up to 41,943,040, else 4. The
			// limits 2,097,152 and 8,912,896 only decide where a zero rotation may return at once.
			// A 4000 x 3000 image has 12,000,000 pixels, so it decodes at 2000 x 1500.
			if (options.outHeight * options.outWidth <= 2 * 1024 * 1024) {
				if (degrees == 0)
					return decodeFileSampled(filename, Bitmap.Config.ARGB_8888, 1, true);
				tmp_bitmap = decodeFileSampled(filename, Bitmap.Config.ARGB_8888, 1, false);
			} else if (options.outHeight * options.outWidth < 6 * 1024 * 1024) {
				tmp_bitmap = decodeFileSampled(filename, Bitmap.Config.ARGB_8888, 1, false);
			} else if (options.outHeight * options.outWidth < 8.5 * 1024 * 1024) {
				if (degrees == 0)
					return decodeFileSampled(filename, Bitmap.Config.ARGB_8888, 2, true);
				tmp_bitmap = decodeFileSampled(filename, Bitmap.Config.ARGB_8888, 2, false);
			} else if (options.outHeight * options.outWidth < 40 * 1024 * 1024) {
				tmp_bitmap = decodeFileSampled(filename, Bitmap.Config.ARGB_8888, 2, false);
			} else {
				if (degrees == 0)
					return decodeFileSampled(filename, Bitmap.Config.ARGB_8888, 4, true);
				tmp_bitmap = decodeFileSampled(filename, Bitmap.Config.ARGB_8888, 4, false);
			}
		} catch (Throwable arg) {
			return null;
		}

		Bitmap final_bitmap;
		try {
			if (!isUsable(tmp_bitmap))
				return null;
			
			System.gc();

	    	int width = tmp_bitmap.getWidth();
	    	int height = tmp_bitmap.getHeight();
	        
	        // For the 2000 x 1500 example, scale is about 1.2267, giving 1630 x 1222 with each
	        // side rounded down to an even number, just under 1,993,609 pixels.
	        float scale = (float) Math.sqrt(width * height / 1.9936094E6f);
	        Matrix matrix = new Matrix();
	        if (scale > 1) {
	            int newWidth = (int) (width / scale / 2) * 2;
	            int newHeight = (int) (height / scale / 2) * 2;
	            matrix.postScale(newWidth / (float) tmp_bitmap.getWidth(), newHeight / (float) tmp_bitmap.getHeight());
	        }
			if (degrees != 0)
				matrix.postRotate(degrees);
			try {
				final_bitmap = Bitmap.createBitmap(tmp_bitmap, 0, 0, tmp_bitmap.getWidth(), tmp_bitmap.getHeight(), matrix, false);
			} catch (Throwable arg2) {
				// The source is freed before retrying so the fresh decode has its memory.
				recycleBitmap(tmp_bitmap);
				System.gc();

				// the transformed copy did not fit in memory, so decode again without scaling or rotation
				try {
					// These bands differ from the first pass: up to 2,097,152 pixels sample 1,
					// below 10,485,760 sample 2, else 4. The result is neither scaled nor rotated
					// and skips the mutable copy at the end.
					if (options.outHeight * options.outWidth <= 2 * 1024 * 1024) {
						return decodeFileSampled(filename, Bitmap.Config.ARGB_8888, 1, false);
					} else if (options.outHeight * options.outWidth < 10 * 1024 * 1024) {
						return decodeFileSampled(filename, Bitmap.Config.ARGB_8888, 2, false);
					} else {
						return decodeFileSampled(filename, Bitmap.Config.ARGB_8888, 4, false);
					}
				} catch (Throwable e) {
					return null;
				}
			}
			
			recycleBitmap(tmp_bitmap);
		} catch (Throwable arg19) {
			recycleBitmap(tmp_bitmap);
			return null;
		}

		try {
			if (!isUsable(final_bitmap))
				return null;

			// makeMutableCopy recycles final_bitmap when it succeeds, so only its return value may
			// be used afterwards.
			tmp_bitmap = makeMutableCopy(final_bitmap);
			if (tmp_bitmap == null && isUsable(final_bitmap)) {
				// make a copy of the rotated bitmap via a file, to avoid out of memory errors
				tmp_bitmap = copyThroughFile(final_bitmap);
				// recycleBitmap checks isUsable, so it does nothing when copyThroughFile has
				// already recycled the source.
				recycleBitmap(final_bitmap);
			}
			return tmp_bitmap;
		} catch (Throwable ex) {
			return null;
		}
	}
	
	/**
	 * Decodes at the given sample size with no density scaling, and retries in RGB_565 when an
	 * ARGB_8888 decode yields null; any Throwable is logged and gives null.
	 */
	public static Bitmap decodeFileSampled(String filename, Bitmap.Config preferredConfig, int sampleSize, boolean mutable) {
		try {
    	    System.gc();

    	    BitmapFactory.Options options = new BitmapFactory.Options();
    	    options.inPurgeable = true;
    	    options.inPreferredConfig = preferredConfig;
    	    options.inTargetDensity = 160;
    	    options.inJustDecodeBounds = false;
    	    options.inDither = false;
			options.inScaled = false;
			options.inSampleSize = sampleSize;
			options.inMutable = mutable;

    	    Bitmap bitmap = BitmapFactory.decodeFile(filename, options);

    	    if (bitmap == null && preferredConfig == Bitmap.Config.ARGB_8888) {
        		options.inPreferredConfig = Bitmap.Config.RGB_565;
        		bitmap = BitmapFactory.decodeFile(filename, options);
    	    }

    	    // the decoded bitmap may still be immutable, so make a mutable copy when one was requested
    	    if (bitmap != null && !bitmap.isMutable() && mutable) {
    			Bitmap tmp_bitmap = makeMutableCopy(bitmap);
    			
    			if (tmp_bitmap != null)
    				bitmap = tmp_bitmap;
    			else {
    				// make a copy via a file, to avoid out of memory errors
    				bitmap = copyThroughFile(bitmap);
    			}
    		}

        	return bitmap;
		} catch (Throwable e) {
    	    Log.d("MainBoundService", e.toString());
			e.printStackTrace();
		}
		
    	return null;	
	}
	
	public static boolean isUsable(Bitmap bitmap) {
		if (bitmap == null) {
			return false;
		} else {
			return !bitmap.isRecycled();
		}
	}

	public static boolean saveJpeg(String path, String filename, Bitmap bitmap) {
		return saveJpegWithQuality(path, filename, bitmap, 100);
	}
	
	/**
	 * path and filename are joined without a separator, so path must end with one. Any Exception,
	 * such as a missing directory, gives false, and the stream is closed even when compress
	 * throws.
	 */
	public static boolean saveJpegWithQuality(String path, String filename, Bitmap bitmap, int quality) {
		String fullFilename = path + filename;
		try {
			System.gc();
			FileOutputStream fileOutput = new FileOutputStream(fullFilename);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fileOutput);
				fileOutput.flush();
			} finally {
				fileOutput.close();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("Save file", "FileNotFoundException: " + e.toString());
			return false;
		}
	}
	
	public static boolean isEditable(Bitmap bitmap) {
		return isUsable(bitmap) && bitmap.isMutable();
	}

	/**
	 * Returns the same object if it is already mutable, otherwise a mutable copy in the same
	 * config, made in up to two tries around System.gc. The source is recycled only when a copy
	 * was made, so null means the source is untouched.
	 */
	public static Bitmap makeMutableCopy(Bitmap bitmap) {
		if (!isUsable(bitmap)) {
			return null;
		} else if (bitmap.isMutable()) {
			return bitmap;
		} else {
			Bitmap newBitmap = null;
			try {
				newBitmap = bitmap.copy(bitmap.getConfig(), true);
			} catch (Throwable arg2) {
				newBitmap = null;
			}
			
			if (newBitmap == null) {
				try {
					System.gc();
					newBitmap = bitmap.copy(bitmap.getConfig(), true);
				} catch (Throwable arg) {
					newBitmap = null;
				}
			}
			
			if (newBitmap != null)
				recycleBitmap(bitmap);

			return newBitmap;
		}
	}

	/**
	 * Returns a mutable bitmap holding the source pixels, possibly the source itself if it was
	 * already mutable and an error occurred, or null. Apart from an unusable input, the source is
	 * recycled whenever it is not the one returned. Every call shares the same temp.tmp file, so
	 * calls must not overlap.
	 */
	public static Bitmap copyThroughFile(Bitmap bitmap) {
		if (!isUsable(bitmap)) 
			return null;
		
		File file = null;
		RandomAccessFile randomAccess = null;
		FileChannel channel = null;
		Bitmap newBitmap = null;
		
		try {
			file = new File(Environment.getExternalStorageDirectory() + File.separator + "temp.tmp");
            randomAccess = new RandomAccessFile(file, "rw");
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			Bitmap.Config config = bitmap.getConfig();
            channel = randomAccess.getChannel();
			// The buffer spans rowBytes times height, so any row padding is kept and the copy back
			// uses the same layout.
			MappedByteBuffer buffer = channel.map(FileChannel.MapMode.READ_WRITE, 0, bitmap.getRowBytes() * height);
			bitmap.copyPixelsToBuffer(buffer);
				
			// The source is freed before the copy is allocated, so the two never occupy the heap
			// at once; from here the pixels exist only in the file.
			bitmap.recycle();
			bitmap = null;
			
			System.gc();
			newBitmap = createBitmapSafely(width, height, config);

            if (newBitmap != null) {
                // copyPixelsToBuffer advanced the position, so it is reset to read from the first
                // byte.
                buffer.position(0);
                newBitmap.copyPixelsFromBuffer(buffer);
            }
            
            try {
            	if (channel != null)
            		channel.close();
            	if (randomAccess != null) 
            		randomAccess.close();
            	if (file != null)
            		file.delete();
            } catch (IOException e) {
            	e.printStackTrace();
            }            
			return newBitmap;
		} catch (Throwable te) {
			// keep the new bitmap if there is one, else the source if it has not been recycled yet
			if (newBitmap == null)
				newBitmap = bitmap;
			
            // An immutable survivor is freed, so a failed call returns either a mutable bitmap or
            // null.
            if (isUsable(newBitmap) && !newBitmap.isMutable()) {
            	recycleBitmap(newBitmap);
            	newBitmap = null;
            }
            
            try {
            	if (channel != null)
            		channel.close();
            	if (randomAccess != null) 
            		randomAccess.close();
            	if (file != null)
            		file.delete();
            } catch (IOException e) {
            	e.printStackTrace();
            }            
            
            te.printStackTrace();
			return newBitmap;
		}
	}
	
	/**
	 * Ignores null and already recycled bitmaps, so it can be called more than once on the same
	 * bitmap.
	 */
	public static void recycleBitmap(Bitmap bitmap) {
		if (isUsable(bitmap)) {
			bitmap.recycle();
			System.gc();
		}
	}	
}
