/*
 * Provides three static functions that derive a lighter variant of an ARGB color, and two instance
 * methods that reduce a Bitmap to one color. The Bitmap methods pass that color to the callback
 * stored by setCallbacks, calling it directly before they return. setCallbacks must be called
 * first, or they fail with a NullPointerException.
 */
package net.brivovia.selftalking;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ColorUtils {
	protected static final String TAG = "ColorUtils";
	private ColorUtilsCallbacks _colorUtilsCallbacks;
	public interface ColorUtilsCallbacks {
		public abstract void callbackMethod(int _dominantColor);
	}
	public void setCallbacks(ColorUtilsCallbacks callbacks) {
		_colorUtilsCallbacks = callbacks;
	}

	/**
	 * Blends each channel linearly toward 255 by lumFactor while keeping alpha: with red 100 and
	 * factor 0.5, 100*0.5/255 + 0.5 = 0.696, and times 255 that gives 177.5, truncated to 177. A
	 * factor of 1 gives white.
	 */
	public static int lighter(int color, float lumFactor){
		float r0 = Color.red(color);
		r0 = r0 * (1-lumFactor) / 255 + lumFactor;
		int r = (int)(r0 * 255);

		float g0 = Color.green(color);
		g0 = g0 * (1-lumFactor) / 255 + lumFactor;
		int g = (int)(g0 * 255);

		float b0 = Color.blue(color);
		b0 = b0 * (1-lumFactor) / 255 + lumFactor;
		int b = (int)(b0 * 255);

		int a = Color.alpha(color);

		return Color.argb(a, r, g, b);
	}

	/**
	 * Keeps hue and saturation but forces the HSV value to 0.95. lumFactor is not read, and
	 * HSVToColor returns an opaque color, so input alpha is not kept.
	 */
	public static int lighter2(int color, float lumFactor){
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		float orig = hsv[2];

		hsv[2] = 0.95f;

		Log.d("kumapyonDD", String.valueOf(orig) + " -> " + String.valueOf(hsv[2]));

		return Color.HSVToColor(hsv);
	}

	/**
	 * Halves each channel and adds 128, mapping 0 to 128 and 200 to 228, so every channel ends in
	 * 128 to 255; alpha is kept and lumFactor is not read.
	 */
	public static int lighter3(int color, float lumFactor){
		int r = Color.red(color)/2;
		int g = Color.green(color)/2;
		int b = Color.blue(color)/2;
		int a = Color.alpha(color);

		r += 128;
		g += 128;
		b += 128;

		return Color.argb(a, r, g, b);
	}

	/**
	 * Finds the most frequent red, green and blue values of the given Bitmap
	 * and passes the resulting color to the callback.
	 *
	 * @param bitmap
	 * An instance of android.graphics.Bitmap class.
	 *
	 */
	public void getDominantColor1(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int size = width * height;
		int pixels[] = new int[size];
		// The ARGB_4444 copy keeps only four bits per channel, so each histogram has at most 16
		// distinct keys and nearby shades count together.
		Bitmap bitmap2 = bitmap.copy(Bitmap.Config.ARGB_4444, false);
		bitmap2.getPixels(pixels, 0, width, 0, 0, width, height);

		List<HashMap<Integer, Integer>> colorHashes = new ArrayList<HashMap<Integer, Integer>>();
		for (int i=0; i<3; i++){
			colorHashes.add(new HashMap<Integer, Integer>());
		}

		for (int i = 0; i < pixels.length; i++) {
			// RGB それぞれについて値ごとの出現数を数える
			int pixel = pixels[i];
			int red = Color.red(pixel);
			int green = Color.green(pixel);
			int blue = Color.blue(pixel);

			Integer value = colorHashes.get(0).get(red);
			if (value == null){
				value = 0;
			}
			colorHashes.get(0).put(red, ++value);
			value = colorHashes.get(1).get(green);
			if (value == null){
				value = 0;
			}
			colorHashes.get(1).put(green, ++value);
			value = colorHashes.get(2).get(blue);
			if (value == null){
				value = 0;
			}
			colorHashes.get(2).put(blue, ++value);
		}

		// Each channel's most frequent value is found separately, so the combined color may not
		// occur in the bitmap. Ties go to the entry met first in HashMap iteration order, and an
		// empty bitmap leaves every key at 0, giving black.
		int maxKey;
		int maxCount;

		int[] dominantColors = new int[3];
		for (int col=0; col<3; col++) {
			maxKey = 0;
			maxCount = 0;
			for (Map.Entry<Integer, Integer> colorHash : colorHashes.get(col).entrySet()) {
				if (colorHash.getValue() > maxCount) {
					maxCount = colorHash.getValue();
					maxKey = colorHash.getKey();
				}
			}
			dominantColors[col] = maxKey;
		}

		int dominantColor = Color.rgb(dominantColors[0], dominantColors[1], dominantColors[2]);
		_colorUtilsCallbacks.callbackMethod(dominantColor);
	}

	/**
	 * Gets the average color of the given bitmap.
	 *
	 * @param bitmap The input bitmap
	 */
	public void getAverageColor(Bitmap bitmap){
		float[] hsvResult = {0,0,0};

		//Init sizes
		int bmpWidth = bitmap.getWidth();
		int bmpHeight = bitmap.getHeight();
		float[] hsv = new float[3];
		float sampleCount = 0;

		//sample about 40x40 pixels across the bitmap
		for (int x=0; x<bmpWidth; x+=Math.max(1, bmpWidth/40)){
			// For a bitmap 100 pixels high the step is 100/40 = 2, sampling 50 rows; sizes under
			// 80 step by 1 and sample every pixel along that axis.
			for (int y=0; y<bmpHeight; y+=Math.max(1, bmpHeight/40)){
				int pixel = bitmap.getPixel(x, y);
				Color.colorToHSV(pixel, hsv);
				if (Color.alpha(pixel) > 200 && hsv[1] >= 0.1f){ //ignore pixels which are transparent or greyish
					hsvResult[0] += hsv[0];
					hsvResult[1] += hsv[1];
					hsvResult[2] += hsv[2];
					sampleCount++;
				}
				else {
					Log.v(TAG, "Pixel rejected: Alpha " + Color.alpha(pixel) + ", H: " + hsv[0] + ", S:" + hsv[1] + ", V:" + hsv[2]);
				}
			}
		}

		//divided by the accepted sample count (none accepted gives black)
		sampleCount = Math.max(1, sampleCount);
		// Each HSV component is averaged on its own; for example, two accepted samples with
		// saturation 0.4 and 0.8 give 0.6.
		float[] hsvAverage = {	hsvResult[0] / sampleCount,
				hsvResult[1] / sampleCount,
				hsvResult[2] / sampleCount
		};

		_colorUtilsCallbacks.callbackMethod(Color.HSVToColor(hsvAverage));
	}
}
