/*
 * Static helpers that write a Bitmap to a new file as PNG, decode a Bitmap back from a file path,
 * and rescale a Bitmap to a target size through a scaling Matrix; each step is logged through the
 * shared LOGGER.
 */
package com.ralrevio.common.display;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.ralrevio.common.log.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class DisplayBitmapHelper {
	
	private static final Logger LOGGER = new Logger("DisplayBitmapHelper"); 
	
	/**
	 * Returns true only when the file did not exist and its output stream opened; an existing file
	 * is never overwritten.
	 */
	public static boolean save(Bitmap toSave, File file) {
		LOGGER.d("save", file);
		
		if (!file.exists()) {
			FileOutputStream out = null;
			boolean saved;

			try {
				out = new FileOutputStream(file);
				toSave.compress(Bitmap.CompressFormat.PNG, 100, out);
				saved = true;
			} catch (FileNotFoundException e) {
				LOGGER.e("save", e.getMessage());
				e.printStackTrace();
				
				// A failed delete after the open error is only logged, and the result stays false.
				if (!file.delete()) {
					LOGGER.e("save delete FAILED", file);
				}
				saved = false;
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						LOGGER.e("save", e.getMessage());
						e.printStackTrace();
					}
				}
			}
			return saved;
		} else {
			LOGGER.e("save cannot save, file exists", file);
		}
		
		return false;
	}
	
	public static Bitmap load(File file) {
		return load(file.getAbsolutePath());
	}
	
	public static Bitmap load(String filePath) {
		LOGGER.d("load", filePath);
		// BitmapFactory.decodeFile returns null when the file cannot be decoded.
		return BitmapFactory.decodeFile(filePath);
	}

	/**
	 * Height comes before width in the parameters; a 200-wide, 100-high bitmap resized to
	 * newHeight 50 and newWidth 100 gets scaleWidth 0.5 and scaleHeight 0.5.
	 */
	public static Bitmap resize(Bitmap bm, int newHeight, int newWidth) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		
		// CREATE A MATRIX FOR THE MANIPULATION
		Matrix matrix = new Matrix();
		
		// RESIZE THE BIT MAP
		matrix.postScale(scaleWidth, scaleHeight);
		
		// "RECREATE" THE NEW BITMAP
		return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
	}
}
