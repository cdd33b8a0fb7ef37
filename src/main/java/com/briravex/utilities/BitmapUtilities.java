/*
 * Loads an image file as a Bitmap that fits within the given bounds while keeping its aspect
 * ratio. It first reads only the header to get the dimensions. From these it computes a fitted
 * size and an integer subsample factor, then decodes the file with that factor. If the decoded
 * bitmap is still larger than the fitted size in both dimensions, it is scaled down to that size.
 * Failures are logged and yield null.
 */
package com.briravex.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

public class BitmapUtilities {
	private static class Size {
		private int iWidth;
		private int iHeight;
		
		Size(int width, int height) {
			iWidth = width;
			iHeight = height;
		}
		
		// Fits this size inside the given bounds and returns the reduction factor
		public int resize(int newWidth, int newHeight) {
			// The smaller ratio makes both sides fit; for example, 4000x3000 into 1400x1400 gives
			// 0.35, a fitted size of 1400x1050, and a returned factor of 4000/1400 = 2 in integer
			// division.
			float scale = Math.min((float)newWidth/iWidth, (float)newHeight/iHeight);
			int width = iWidth;
			iWidth = Math.round(iWidth * scale);
			iHeight = Math.round(iHeight * scale);
			return(Math.round(width / iWidth));
		}
		
		public boolean isGreater(int width, int height) {return((iWidth > width) || (iHeight > height));}
		public boolean isLess(int width, int height) {return((iWidth < width) && (iHeight < height));}
		public int getWidth() {return(iWidth);}
		public int getHeight() {return(iHeight);}
	}
		
	private static Size getBitmapSize(Context context, String path) {
		try {
	        BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inJustDecodeBounds = true;
	        BitmapFactory.decodeFile(path, options);
	        // Decoding bounds only allocates no pixels; outWidth is -1 when the file cannot be
	        // decoded, and the thrown exception makes the method return null.
	        if (options.outWidth == -1) throw new Exception("Can't decode bitmap file");  
			return(new Size(options.outWidth, options.outHeight));
		} catch (Exception e) {LogUtilities.show(BitmapUtilities.class, e);}
		return(null);
	}
	
	private static Bitmap scaleBitmap(Context context, Bitmap bitmap, int maxWidth, int maxHeight) {
		try {
			if (bitmap != null) {
				Size size = new Size(bitmap.getWidth(), bitmap.getHeight());
				size.resize(maxWidth, maxHeight);
		    	bitmap = Bitmap.createScaledBitmap(bitmap, size.getWidth(), size.getHeight(), true);				
			}
		} catch (Exception e) {LogUtilities.show(BitmapUtilities.class, e);}
		return(bitmap);
	}

	public static Bitmap getBitmap(Context context, String path, int maxWidth, int maxHeight) {
		Bitmap bitmap = null;
		try {
			Size size = getBitmapSize(context, path);
			if (size != null) {
				// A zero bound means no limit in that dimension, so the image's own size is used.
				if (maxWidth == 0) maxWidth = size.getWidth();
				if (maxHeight == 0) maxHeight = size.getHeight();
				int scale = 1;
				// The size is shrunk and a factor derived only when the image exceeds the bounds;
				// otherwise it decodes at full size with factor 1.
				if (size.isGreater(maxWidth, maxHeight)) scale = size.resize(maxWidth, maxHeight);
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = scale;
				bitmap = BitmapFactory.decodeFile(path, options);
				// Subsampling alone can leave the bitmap too big: in the example above, factor 2
				// decodes 2000x1500, which is then scaled to 1400x1050.
				if ((bitmap != null) && size.isLess(bitmap.getWidth(), bitmap.getHeight())) {
					Bitmap old = bitmap;
					bitmap = scaleBitmap(context, bitmap, size.getWidth(), size.getHeight());
					// Before Honeycomb, pixel data sat outside the Java heap, so the intermediate
					// bitmap is freed explicitly.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) old.recycle();
				}
			}			
		} catch (Exception e) {LogUtilities.show(BitmapUtilities.class, e);}
		return(bitmap);
	}
}
