package com.peldevo.library.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.widget.ImageView;

import com.peldevo.library.comm.Base64;
import com.peldevo.library.comm.BinaryHttpAsyncTask;
import com.peldevo.library.comm.HttpAsyncTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Graphics utils - specially for Bitmap & Canvas utils.
 */
public class YWGUtils {

	public final static String LOG_TAG = "YWGUtils";
	
	/**
	 * Use this to enable/disable LOG globally.
	 */
	public static boolean LOG_DEBUG = false;
	/**
	 * LOG_TRACE is not read anywhere in this class.
	 */
	public static boolean LOG_TRACE = false;
	
	public static final int DEFAULT_BITMAP_QUALITY = 90;
	/**
	 * These defaults are used by getBitmapAsB64PNG when it is given a null format or a quality of
	 * zero or less.
	 */
	public static final Bitmap.CompressFormat DEFAULT_BITMAP_COMPRESS_FMT = Bitmap.CompressFormat.PNG;
	
	/**
	 * set the static debugEnable flag based on the android manifest's debug flag.
	 * @param context - application context
	 */
	public static void setDebugEnabledFromManifest(Context context) {
		LOG_DEBUG = SysTools.getDebugFlag(context);
	}
	
	/** 
	 * Return the device screen density
	 * @param context - your application context
	 * @return - return the device's screen density
	 */
	public static float getDensityScale(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}
	
	/** 
	 * Convert a pixel value to dip - using the screen density.
	 * @param context - your application context
	 * @param pixels - size in pixels
	 * @return - return the DIP unit equivalent of the pixel unit
	 */
	public static int getDipFromPx(Context context, int pixels) {
		float scale = getDensityScale(context);
		// The pixel value is divided by the density, and the added 0.5 rounds to nearest when
		// cast. Example: 3 px at density 1.5 gives 2 + 0.5, which becomes 2.
		return (int) (pixels / scale + 0.5f);
	}
	
	/**
	 * Show the width and height of a bitmap
	 * @param bmp
	 */
	public static void bmpDebug(Bitmap bmp) {
		int w, h;		
		w = bmp.getWidth();
		h = bmp.getHeight();
		if (LOG_DEBUG) YWLog.log(LOG_TAG, String.format("width : %d, height : %d", w, h));
	}
	
	/**
	 * Get a copy of the bitmap scaled by the factors specified in a float
	 * array of size 2. The 1st element of the array is the factor to scale by
	 * along the horizontal axis. The 2nd element of the array is the factor to
	 * scale by along the vertical axis.
	 * @param bmp - the bitmap from which the source copy is made
	 * @param factors - non null, size 2 array; also these factors will need to
	 *            be greater than zero.
	 */
	public static Bitmap getBitmapScaled(Bitmap bmp, float[] factors) {
		Bitmap klone;
		Matrix matrix;		
		int w, h;		
		w = bmp.getWidth();
		h = bmp.getHeight();
		
		matrix = new Matrix();		
		// Matrix scaling with filter true gives a new bitmap of about w*factors[0] by
		// h*factors[1].
		matrix.setScale(factors[0], factors[1]);
		klone = Bitmap.createBitmap(bmp, 0, 0, w, h, matrix, true);
		
		return klone;
	}
	
	/**
	 * Scale a bitmap such that it fits into the rectangle area defined by
	 * targetWidth and targetHeight While still retaining its aspect ratio, i.e.
	 * not skewing the picture.
	 * 
	 * @param bmp - this bitmap
	 * @param targetWidth - desired final width
	 * @param targetHeight - desired final height
	 * @return a scaled copy of #bmp
	 */
	public static Bitmap bmpScaleAspectRatioKept(Bitmap bmp, int targetWidth,
			int targetHeight) {
		
		Bitmap scaledBmp;
		float min;
		float ws, hs;
		float fw, fh;
		int w, h;		

		w = bmp.getWidth();
		h = bmp.getHeight();		
		// Taking the smaller of the two ratios keeps both sides inside the target. Example: a
		// 400x200 bitmap into 100x100 gives ws 0.25 and hs 0.5, so the result is 100x50.
		// Fractional sizes are truncated by the int casts.
		ws = targetWidth / (float) w;
		hs = targetHeight / (float) h;		
		min = ws<hs?ws:hs;
		
		fw = w * min;
		fh = h * min;
		scaledBmp = Bitmap.createScaledBitmap(bmp, (int) fw, (int) fh, true);
		
		return scaledBmp;
	}
	
	public static Bitmap bmpRotate(Bitmap bmp, float d) {
		Bitmap result;
		Matrix m;		
		int w, h;		
		w = bmp.getWidth();
		h = bmp.getHeight();
		
		m = new Matrix();		
		m.setRotate(d);		
		result = Bitmap.createBitmap(bmp, 0, 0, w, h, m, true);		
		return result;
	}
	
	/**
	 * Transform the bitmap with a matrix set by setSinCos, using #d for both
	 * the sine and the cosine.
	 * @param bmp
	 * @param d
	 */
	public static Bitmap bmpSinCos(Bitmap bmp, float d) {
		Bitmap result;
		Matrix m;		
		int w, h;		
		w = bmp.getWidth();
		h = bmp.getHeight();
		
		m = new Matrix();		
		// The same value is used for both sine and cosine.
		m.setSinCos(d, d);
		result = Bitmap.createBitmap(bmp, 0, 0, w, h, m, true);
		
		return result;
	}
	
	/**
	 * Get the text width that can be used for paint.drawText().
	 * 
	 * @param paint - the paint to get the info from
	 * @param text - the text
	 * @return the text width that can be used for paint.drawText()
	 */
	public static int getTextWidth(final Paint paint, final String text) {
		return getTextRect(paint, text).width();
	}
	
	/**
	 * Get the text height that can be used for paint.drawText().
	 * 
	 * @param paint - the paint to get the info from
	 * @param text - the text
	 * @return the text height that can be used for paint.drawText().
	 */
	public static int getTextHeight(final Paint paint, final String text) {
		return getTextRect(paint, text).height();
	}
	
	/**
	 * Get the text rectangle bound in such a way that the returned Rect object
	 * can be used to set width, and height of the target displayed. This must
	 * be used with a Paint that's used to draw the title text.
	 * 
	 * @param paint - the paint to get the info from
	 * @param text - the input text whose rect bound will be returned.
	 * @return a Rect with its top left as origin
	 */
	public static Rect getTextRect(final Paint paint, final String text) {
		Rect rect = new Rect();
		// The bounds are measured relative to the text baseline origin, so top is usually
		// negative. Only width() and height() are meant for sizing.
		paint.getTextBounds(text, 0, text.length(), rect);
		return rect;
	}
	
	/**
	 * Get the rect bound of a bitmap, placed by its center such that it can be
	 * used to draw properly on a canvas.
	 * 
	 * @param bmp - bitmap whose rect will be built
	 * @param centerPoint - center position of the bitmap
	 * @return the rect bounds
	 */
	public static RectF getBitmapRectCentered(Bitmap bmp, PointF centerPoint) {
		if (bmp == null)
			return null;
		else
			return getBitmapRectCentered(bmp, centerPoint, bmp.getWidth(), bmp.getHeight());
	}
	
	/**
	 * Get the rect bound of a bitmap, placed by its center such that it can be
	 * used to draw properly on a canvas.
	 * 
	 * @param bmp - bitmap whose rect will be built
	 * @param centerPoint - center position of the bitmap
	 * @param w - desired width of the bitmap
	 * @param h - desired height of the bitmap
	 * @return the rect bounds
	 */
	public static RectF getBitmapRectCentered(Bitmap bmp, PointF centerPoint, int w, int h) {
		float hw, hh;
		
		if (bmp == null)
			return null;
		
		// w / 2 is integer division done before the assignment to float, so an odd width of 101
		// gives hw 50 and a rect 100 wide.
		hw = w / 2;
		hh = h / 2;
		return new RectF(centerPoint.x - hw, centerPoint.y - hh, centerPoint.x + hw, centerPoint.y + hh);
	}
	
	/**
	 * Is the text completely inside a certain boundary ? (Used for text
	 * clipping)
	 * 
	 * @return true if the text fits completely inside specified rect, otherwise
	 *         false
	 */
	public static boolean doesTextFitInRect(Rect rect, Paint textPaint, String label) {
		Rect r = getTextRect(textPaint, label);
		// Only the sizes are compared, not the positions, so the result is the same wherever rect
		// sits.
		return ((rect.width() >= r.width()) && (rect.height() >= r.height()));
	}
	
	/**
	 * Get a bitmap scaled-to-fit to the desired size. You should pass in the
	 * desired desiredSize for the width only.
	 * 
	 * @param ctx
	 * @param resourceId
	 * @param desiredSize - desired size for width
	 * @return the bitmap object retrieved.
	 */
	public static Bitmap getBitmapFromResourceSize(Context ctx, int resourceId, int desiredSize) {
		Bitmap bmp;
		float factor;
		int sizes[];
		
		// The resource is decoded twice: once for its bounds only, to get the width, then in full.
		// Example: desired 50 for a 200 px wide image gives factor 0.25 on both axes.
		sizes = getBitmapSizeFromResource(ctx, resourceId);
		factor = desiredSize / (float) sizes[0];
		bmp = getBitmapFromResource(ctx, resourceId);
		return getBitmapScaled(bmp, new float[] { factor, factor });
	}
	
	/**
	 * Get scaled of the bitmap having width multiplied by #factor and height
	 * multiplied by #factor.
	 * 
	 * @param ctx
	 * @param resourceId
	 * @param factor - scale factor
	 * @return the bitmap object retrieved.
	 */
	public static Bitmap getBitmapFromResourceScale(Context ctx, int resourceId, float factor) {
		Bitmap bmp;
		
		bmp = getBitmapFromResource(ctx, resourceId);
		return getBitmapScaled(bmp, new float[] { factor, factor });
	}
	
	/**
	 * Get the bitmap specified by its URL
	 * 
	 * @param urlString
	 * @return the Bitmap object corresponding to urlString.
	 */
	public static Bitmap getBitmapFromURL(String urlString) {
		URL url;
		Bitmap bm;
		URLConnection ucon;
		InputStream is;

		bm = null;
		try {
			url = new URL(urlString);
			ucon = url.openConnection();
			ucon.connect();
			is = ucon.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			// decodeStream returns null for data it cannot decode. Network and I/O errors are
			// caught below, and the method returns null in both cases.
			bm = BitmapFactory.decodeStream(bis);
			bis.close();
			is.close();
		} catch (Exception e) {
			YWLog.log(LOG_TAG, e);
		}

		return bm;
	}
		
	/**
	 * Get a bitmap instance from a byte array 
	 * @param byteArray
	 * @return a bitmap instance
	 */
	public static Bitmap getBitmapFromBytes(byte [] byteArray) {
		return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
	}
	
	public static byte [] getBytesFromBitmap(Bitmap bmp) {
		// Use PNG by default - the safest albeit not optimal
		return getBytesFromBitmap(bmp, Bitmap.CompressFormat.PNG); 
	}
	
	public static byte [] getBytesFromBitmap(Bitmap bmp, Bitmap.CompressFormat fmt) {
		byte [] byteArray = null;
		ByteArrayOutputStream byteArrayOutputStream;
		int quality;
				
		// With JPEG or WEBP, the default bitmap quality is used.
		quality = DEFAULT_BITMAP_QUALITY; // Quality for PNG compression is ignored
		byteArrayOutputStream = new ByteArrayOutputStream();		
		// If compress fails, this returns null rather than a partial array.
		if (bmp.compress(fmt, quality, byteArrayOutputStream))
			byteArray = byteArrayOutputStream.toByteArray();
		
		return byteArray;
	}
	
	public static int[] getBitmapSizeFromSource(YWIOUtils.FileSource src, Context ctx, int resourceId, String path, String fname) {
		
		switch (src) {
		case FS_RESOURCE:
			return getBitmapSizeFromResource(ctx, resourceId);
		case FS_ASSETS:
			return getBitmapSizeFromAssets(ctx, path, fname);
		case FS_EXTERNAL:
			return getBitmapSizeFromExternal(ctx, path, fname);
		default:
			return null;
		}		
	}
	
	public static int[] getBitmapSizeFromResource(Context ctx, int resourceId) {
		BitmapFactory.Options opts;
		
		opts = new BitmapFactory.Options();		
		// With inJustDecodeBounds set, the decoder returns no bitmap and only fills outWidth and
		// outHeight. That gives the size without allocating pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(ctx.getResources(), resourceId, opts);
		return new int[] { opts.outWidth, opts.outHeight };
	}
	
	public static int[] getBitmapSizeFromAssets(Context ctx, String path, String fname) {
		BitmapFactory.Options opts;
		
		opts = new BitmapFactory.Options();		
		opts.inJustDecodeBounds = true;
		// The returned bitmap is ignored, because this call is made only so that opts gets filled.
		getBitmapFromAssets(ctx, path, fname, opts);
		return new int[] { opts.outWidth, opts.outHeight };
	}
	
	public static int[] getBitmapSizeFromExternal(Context ctx, String path, String fname) {
		BitmapFactory.Options opts;
		
		opts = new BitmapFactory.Options();		
		opts.inJustDecodeBounds = true;
		getBitmapFromExternal(ctx, path, fname, opts);
		return new int[] { opts.outWidth, opts.outHeight };
	}
	
	public static Bitmap getBitmapFromSource(YWIOUtils.FileSource src, Context ctx, int resourceId, String path, String fname,
			BitmapFactory.Options decodeOptions) {
		
		switch (src) {
		case FS_RESOURCE:
			return getBitmapFromResource(ctx, resourceId, decodeOptions);
		case FS_ASSETS:
			return getBitmapFromAssets(ctx, path, fname, decodeOptions);
		case FS_EXTERNAL:
			return getBitmapFromExternal(ctx, path, fname, decodeOptions);
		default:
			return null;
		}
	}
	
	public static Bitmap getBitmapFromResource(Context ctx, int resourceId, BitmapFactory.Options opts) {
		return BitmapFactory.decodeResource(ctx.getResources(), resourceId, opts);
	}
	
	public static Bitmap getBitmapFromResource(Context ctx, int resourceId) {
		return BitmapFactory.decodeResource(ctx.getResources(), resourceId);
	}
	
	/**
	 * Get a bitmap whose mutability is explicitly set as parameter. If
	 * mutability does not match the ones of bitmap loaded, then a copy will be
	 * done with appropriate mutability.
	 * 
	 * @param ctx Android context
	 * @param resourceId the resource ID of the bitmap
	 * @param mutable true to indicate that the returned bitmap needs to be
	 *            mutable, otherwise false
	 * @return the bitmap corresponding to the resource.
	 */
	public static Bitmap getBitmapFromResource(Context ctx, int resourceId, boolean mutable) {
		// Both branches read bm without a null check, so a resource that fails to decode throws
		// here. A copy is made only when the decoded bitmap's mutability differs from the one
		// requested.
		Bitmap bm = BitmapFactory.decodeResource(ctx.getResources(), resourceId);
		if (mutable) {
			if (!bm.isMutable()) {
				bm = bm.copy(bm.getConfig(), true);
			}
		} else {
			if (bm.isMutable()) {
				bm = bm.copy(bm.getConfig(), false);
			}
		}
		return bm;
	}
	
	/**
	 * @param ctx
	 * @param folderName - name of the local folder where files are stored
	 * @param fname - name of the image file
	 */
	public static Bitmap getBitmapFromAssets(Context ctx, String folderName, String fname) {
		return getBitmapFromAssets(ctx, folderName, fname, null);
	}
	
	/**
	 * @param ctx
	 * @param folderName - name of the local folder where files are stored
	 * @param fname - name of the image file
	 * @param decodeOptions - options for decoding
	 */
	public static Bitmap getBitmapFromAssets(Context ctx, String folderName, String fname, BitmapFactory.Options decodeOptions) {
		Bitmap bitmap;
		AssetManager am;
		InputStream is;
		StringBuffer sb;
		
		// A null folderName means fname is used as the asset path as is. Otherwise the path
		// becomes "folder/fname".
		if (folderName != null) {
			sb = new StringBuffer();
			sb.append(folderName).append("/").append(fname);
			fname = sb.toString();
		}
		bitmap = null;
		try {
			am = ctx.getAssets();
			is = am.open(fname);			
			bitmap = BitmapFactory.decodeStream(is, null, decodeOptions);
		} catch (Exception e) {
			YWLog.log(LOG_TAG, e);
		}
		
		return bitmap;
	}
	
	public static Bitmap getBitmapFromExternal(Context ctx, String folderName, String fname) {
		return getBitmapFromExternal(ctx, folderName, fname, null);
	}
	
	/**
	 * @param ctx
	 * @param folderName - name of the local folder where files are stored
	 * @param fname - name of the image file
	 * @param opts - options for decoding
	 */
	public static Bitmap getBitmapFromExternal(Context ctx, String folderName, String fname, BitmapFactory.Options opts) {
		Bitmap bitmap;
		File file;
		FileInputStream fin;
		StringBuffer sb;
		
		// A null folderName means fname is used as the file path as is.
		if (folderName != null) {
			sb = new StringBuffer();
			sb.append(folderName).append("/").append(fname);
			fname = sb.toString();
		}
		bitmap = null;
		try {
			file = new File(fname);
			fin = new FileInputStream(file);
			bitmap = BitmapFactory.decodeStream(fin, null, opts);
		} catch (Exception e) {
			YWLog.log(LOG_TAG, e);
		}
		
		return bitmap;
	}
	
	/**
	 * Get the bitmap from a source such that it's scaled to the area at which
	 * it'll be drawn.
	 * <p/>
	 * A sample size above 2 is rounded up to the next power of two.
	 * 
	 * @param srcType - FS_RESOURCE if Bitmap source is from resource, FS_ASSETS
	 *            if from assets, and FS_EXTERNAL if from external storage.
	 * @param ctx - Android context
	 * @param resourceId - used when #srcType == FS_RESOURCE
	 * @param folderName - the name of the folder where the file to load must be
	 *            present
	 * @param fname - the name of the file to open
	 * @param area - the area which the bitmap will show within
	 * @param truncateTo2Exp - If true, then the scale factor is truncated to
	 *            an integer. Else, it is rounded to the nearest integer.
	 * @return the loaded bitmap or null if the Bitmap cannot be loaded.
	 */
	public static Bitmap getBitmapFromSourceScaledToSize(YWIOUtils.FileSource srcType,
			Context ctx, int resourceId, String folderName,
			String fname, RectF area, boolean truncateTo2Exp) {
		
		Bitmap bmp;
		BitmapFactory.Options opts;
		float sf;
		int inSampleSize;
		int sizes[];
		int wb, hb;
		
		bmp = null;
		// Any failure, including a null sizes array from an unknown source, is caught here and the
		// method returns null.
		try {
			sizes = getBitmapSizeFromSource(srcType, ctx, resourceId, folderName, fname);
			wb = sizes[0];
			hb = sizes[1];
			if (area.width() >= area.height()) {
				if (wb >= hb) {
					sf = wb / area.width();
				} else {
					sf = hb / area.height();
				}
			} else { 
				if (wb >= hb) {
					sf = hb / area.height();
				} else {
					sf = wb / area.width();
				}
			}

			if (truncateTo2Exp) {
				inSampleSize = (int) sf;
			} else {
				inSampleSize = Math.round(sf);
			}

			opts = new BitmapFactory.Options();
			// Sample sizes of 0, 1 and 2 go to the decoder unchanged, and the decoder treats 0 and
			// 1 as no subsampling. Above 2 the value goes through
			// MathHelpers.roundToNextPowerOfTwo, so with that helper rounding up as documented, 5
			// becomes 8 and the 1000x800 bitmap decodes at about 125x100.
			opts.inSampleSize = (inSampleSize > 2) ? MathHelpers.roundToNextPowerOfTwo(inSampleSize)
					: inSampleSize;
			
			if (LOG_DEBUG) YWLog.log(LOG_TAG, String.format("Bmp inSampleSize %d (%f) for %s (%d/%d)",
					opts.inSampleSize, sf, fname, wb, hb));
			
			bmp = getBitmapFromSource(srcType, ctx, resourceId, folderName, fname, opts);
		} catch (Exception e) {
			// Failures are logged only when LOG_DEBUG is on.
			if (LOG_DEBUG) YWLog.log(LOG_TAG, e);
		}
		
		return bmp;
	}
	
	/**
	 * @param image - the image to be populated
	 * @param urlString - the url address
	 */
	public static void setImageViewToBitmapURL(ImageView image, String urlString) {
		setImageViewToBitmapURL(image, urlString, false);
	}
	
	/**
	 * @param image - the image to be populated
	 * @param urlString - the url address
	 * @param makeRounded - the image should have rounded corners
	 */
	public static void setImageViewToBitmapURL(final ImageView image, final String urlString,
			final boolean makeRounded) {
		
		Bitmap bitmap;
		
		if (TextUtils.isEmpty(urlString))
			return;
		
		bitmap = getBitmapFromURL(urlString);
		
		// The download above runs on the calling thread. The view is only touched through its
		// handler, and if the view has no handler nothing is set and the bitmap is dropped.
		if (bitmap != null && image != null) {
			if (image.getHandler() != null)  {
				image.getHandler().post(new Runnable() {
					@Override
					public void run() {
						try {
							if (makeRounded)
								image.setImageBitmap(YWGUtils.getRoundedCornerBitmap(bitmap, 20.0f));
							else
								image.setImageBitmap(bitmap);
						} catch (Exception e) {
							YWLog.log(LOG_TAG, e);
						}
					}
				});
			}
		}
	}
	
	/**
	 * @param image
	 * @param urlString
	 */
	public static void setImageViewToBitmapURLOnNewThread(ImageView image, String urlString) {
		setImageViewToBitmapURLOnNewThread(image, urlString, false);
	}
	
	/**
	 * @param image
	 * @param urlString
	 * @param makeRounded apply a round-corner rect on the final image
	 */
	public static void setImageViewToBitmapURLOnNewThread(final ImageView image, final String urlString,
			final boolean makeRounded) {
		
		BinaryHttpAsyncTask.BinaryHttpAsyncTaskListener listener;
		BinaryHttpAsyncTask thread;
		
		// When the async task finishes, the image is loaded by calling setImageViewToBitmapURL
		// with the same URL. The bytes passed in as data are not read here.
		listener = new BinaryHttpAsyncTask.BinaryHttpAsyncTaskListener() {
			@Override
			public void onSimpleHttpAsyncTaskFinished(int reqResultCode,
					byte[] data, HttpAsyncTask<?, ?, ?> target) {
				YWGUtils.setImageViewToBitmapURL(image, urlString, makeRounded);
			}
			@Override
			public void onBackgroundTaskFinished(int reqResultCode, byte[] data,
					HttpAsyncTask<?, ?, ?> target) {
			}
		};
		// The task is built with a null context and request id -1. Its result is only seen through
		// the listener.
		thread = new BinaryHttpAsyncTask(null, listener, -1, urlString, 0, true, null, null, null, true);
		thread.execute(new Void[0]);
	}
	
	/**
	 * Get a bitmap that will be shown as a rectangle with rounded corners.
	 * 
	 * @param bitmap - the source bitmap
	 * @param pixels - radius of the rounded corners
	 * @return the new bitmap
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float pixels) {
		Bitmap output;
		Canvas canvas;
		Paint paint;
		final int color;
		final Rect rect;
		final RectF rectF;

		// The output is always ARGB_8888 so it keeps an alpha channel, which the transparent
		// corners need.
		output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		canvas = new Canvas(output);
		color = 0xff424242;
		rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		rectF = new RectF(rect);

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(color);
		// The canvas starts fully transparent, so everything outside the rounded rect stays clear
		// in the result.
		canvas.drawARGB(0, 0, 0, 0);
		// The rounded rect is only a mask. Its colour is opaque so the mask has full alpha, and
		// its exact shade never shows in the output.
		canvas.drawRoundRect(rectF, pixels, pixels, paint);

		// SRC_IN keeps the bitmap's pixels only where the mask was already drawn. The mask must
		// therefore be drawn before this mode is set and before the bitmap is drawn.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}
	
	/**
	 * Draw the middle part of the bitmap into a square whose side is the
	 * bitmap's smaller dimension.
	 * 
	 * @param bitmap - the source bitmap
	 * @return the new square bitmap
	 */
	public static Bitmap getBitmapAsSquare(Bitmap bitmap) {
		Bitmap output;
		Canvas canvas;
		Paint paint;
		int color;
		Rect rect, rectSrc;
		final int fullW;
		final int fullH;
		final int offset;
		final int end;

		fullW = bitmap.getWidth();
		fullH = bitmap.getHeight();
		final int accessibleSize = Math.min(fullW, fullH);

		output = Bitmap.createBitmap(accessibleSize, accessibleSize, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(output);
		color = 0xff424242;
		rect = new Rect(0, 0, accessibleSize, accessibleSize);

		// The crop is a square of the bitmap's smaller side. offset and end bound that side's
		// length centred along the longer side, and the crop rect is drawn into the full square output.
		if (accessibleSize == fullW) {
			offset = (fullH - fullW) / 2;
			end = offset + fullW;
			rectSrc = new Rect(0, offset, fullW, end);
		} else {
			// accessibleSize == fullH
			offset = (fullW - fullH) / 2;
			end = offset + fullH;
			rectSrc = new Rect(offset, 0, end, fullH);
		}

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(color);
		canvas.drawBitmap(bitmap, rectSrc, rect, paint);

		return output;
	}
	
	public static void setImageViewToAssetBitmap(ImageView imageView, String folderName, String fname) {		
		Bitmap bmp;
		
		if (imageView == null || TextUtils.isEmpty(folderName) || TextUtils.isEmpty(fname)) {
			if (LOG_DEBUG) YWLog.log(LOG_TAG, "null imageview, empty/null dir or empty/null filename given");
			return;
		}

		bmp = getBitmapFromAssets(imageView.getContext(), folderName, fname);
		if (bmp != null)
			imageView.setImageBitmap(bmp);
	}
	
	public static String getBitmapAsB64PNG(Bitmap bmp, Bitmap.CompressFormat fmt, int quality) {
		
		ByteArrayOutputStream stream;
		byte[] byteArray;
		String strB64;
		
		if (bmp == null) return null;
		
		stream = new ByteArrayOutputStream();
		// A null format falls back to PNG, and a quality of zero or less falls back to 90. The
		// boolean from compress is not checked, so a failed compress encodes whatever the stream
		// holds.
		bmp.compress((fmt == null) ? DEFAULT_BITMAP_COMPRESS_FMT : fmt,
				(quality <= 0) ? DEFAULT_BITMAP_QUALITY : quality, stream);
		byteArray = stream.toByteArray();
		strB64 = Base64.encode(byteArray);

		return strB64;
	}
	
	public static float[] getScaleToFillAspectRatio(float boundWidth, float boundHeight, float imageWidth, float imageHeight) {
		float sx, sy;
		
		// The axes are scaled independently, so the image fills the bound exactly and may be
		// stretched. Example: bound 200x100 with image 100x100 gives {2, 1}.
		sx = boundWidth / imageWidth;
		sy = boundHeight / imageHeight;
		return new float[] { sx, sy };
	}
	
	public static float[] getScaleToFitAspectRatio(float boundWidth, float boundHeight, float imageWidth, float imageHeight) {
		float sx, sy;
		float s;
		
		sx = boundWidth / imageWidth;
		sy = boundHeight / imageHeight;
		// The smaller ratio is used on both axes so the whole image fits. Bound 200x100 with image
		// 100x100 gives {1, 1}.
		s = sx < sy ? sx : sy;
		return new float[] { s, s };
	}
	
	public static float[] getScaleToHeightAspectRatio(float boundWidth, float boundHeight, float imageWidth, float imageHeight) {
		float sy, s;
		
		// Only the height ratio is used, so the width may overflow or fall short of the bound.
		s = sy = boundHeight / imageHeight;
		return new float[] { s, s };
	}
	
	public static float[] getScaleToWidthAspectRatio(float boundWidth, float boundHeight, float imageWidth, float imageHeight) {
		float sx, s;
		
		// Only the width ratio is used, so the height may overflow or fall short of the bound.
		s = sx = boundWidth / imageWidth;
		return new float[] { s, s };
	}
}
