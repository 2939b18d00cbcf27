/*
 * Scales bitmaps against the size of the default display, using a Matrix and Bitmap.createBitmap,
 * and logs the sizes before and after. resizeBitmapToDisplaySize fits the whole image on the
 * screen in pixels and may enlarge it. The other two compare the image against screen dp times
 * 2.0f, and they return the source unchanged when it already fits, so they never enlarge. The
 * isCloud parameter plays no part in the result.
 */
package net.brivovia.selftalking;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import androidx.appcompat.app.AppCompatActivity;

public class ImageUtils {
    private static final String TAG = "ImageUtils";

    /**
     * 表示画面にビットマップイメージ全体が入る縮尺で再ビットマップイメージをリサイズ
     */
    public static Bitmap resizeBitmapToDisplaySize(AppCompatActivity activity, Bitmap srcImage) {
        /* 元画像のサイズを取得 */
        int srcWidth = srcImage.getWidth();
        int srcHeight = srcImage.getHeight();
        Log.d(TAG, "srcWidth = " + String.valueOf(srcWidth) + " px" + ", srcHeight = " + String.valueOf(srcHeight) + " px");

        /* 変換行列 */
        Matrix mtx = new Matrix();

        /* 画面サイズを取得 */
        DisplayMetrics metrics = new DisplayMetrics();
        Display disp = activity.getWindowManager().getDefaultDisplay();
        disp.getMetrics(metrics);

        float screenWidth = (float)metrics.widthPixels;
        float screenHeight = (float)metrics.heightPixels;
        Log.d(TAG, "screenWidth = " + String.valueOf(screenWidth) + " px" + ", screenHeight = " + String.valueOf(screenHeight) + " px");

        /* 変換後の画像サイズを算定 */
        float widthScale = screenWidth / (float)srcWidth;
        float heightScale = screenHeight / (float)srcHeight;
        Log.d(TAG, "widthScale = " + String.valueOf(widthScale) + ", heightScale = " + String.valueOf(heightScale));

        // Uses the smaller ratio so both sides fit. On a 1080x1920 screen, a 2160x1920 image gives
        // widthScale 0.5 and heightScale 1.0, so it is scaled by 0.5 to 1080x960.
        if(widthScale > heightScale) {
            /* 画像操作アフィン行列取得 */
            mtx.postScale(heightScale, heightScale);

        }else {
            /* 画像操作アフィン行列取得 */
            mtx.postScale(widthScale, widthScale);

        }

        /* 画像操作アフィン行列を反映して、画像Bitmapを再生成 */
        srcImage = Bitmap.createBitmap(srcImage, 0, 0, srcWidth, srcHeight, mtx, true);

        int dstWidth = srcImage.getWidth();
        int dstHeight = srcImage.getHeight();
        Log.d(TAG, "dstWidth = " + String.valueOf(dstWidth) + " px" + ", dstHeight = " + String.valueOf(dstHeight) + " px");

        return srcImage;
    }

    /**
     * 壁紙サイズ(2.0倍解像度)にはみ出ないように再ビットマップイメージをリサイズ
     */
    public static Bitmap resizeBitmapToWallpaperSize(AppCompatActivity activity, Bitmap srcImage, boolean isCloud) {
        /* 元画像のサイズを取得 */
        int srcWidth = srcImage.getWidth();
        int srcHeight = srcImage.getHeight();
        Log.d(TAG, "srcWidth = " + String.valueOf(srcWidth) + " px" + ", srcHeight = " + String.valueOf(srcHeight) + " px");

        /* 変換行列 */
        Matrix mtx = new Matrix();

        /* 画面サイズを取得 */
        DisplayMetrics metrics = new DisplayMetrics();
        Display disp = activity.getWindowManager().getDefaultDisplay();
        disp.getMetrics(metrics);

        float density = activity.getResources().getDisplayMetrics().density;

        // Converts pixels to dp: a 1080x1920 screen at density 3.0 gives 360x640.
        float screenWidth = (float)metrics.widthPixels / density;
        float screenHeight = (float)metrics.heightPixels / density;
        Log.d(TAG, "screenWidth = " + String.valueOf(screenWidth) + " px" + ", screenHeight = " + String.valueOf(screenHeight) + " px");

        /* 変換後の画像サイズを算定 */
        float nagareyomaMultiple = 2.0f;
        float widthScale = screenWidth * nagareyomaMultiple / (float)srcWidth;
        float heightScale = screenHeight * nagareyomaMultiple / (float)srcHeight;
        Log.d(TAG, "widthScale = " + String.valueOf(widthScale) + ", heightScale = " + String.valueOf(heightScale));

        // Images wider than tall are bounded by height, and the rest by width; a scale above 1.0
        // means that side already fits. On a 360x640 dp screen, a 3000x2000 image gives 1280/2000
        // = 0.64 and becomes 1920x1280. A portrait 1440x2560 image gives 720/1440 = 0.5 and
        // becomes 720x1280.
        if(srcWidth > srcHeight) {
            if(heightScale > 1.0f) {
                return srcImage;

            }else {
                /* 画像操作アフィン行列取得 */
                mtx.postScale(heightScale, heightScale);

            }
        }else {
            if(widthScale > 1.0f) {
                return srcImage;

            }else {
                /* 画像操作アフィン行列取得 */
                mtx.postScale(widthScale, widthScale);

            }
        }

        /* 画像操作アフィン行列を反映して、画像Bitmapを再生成 */
        srcImage = Bitmap.createBitmap(srcImage, 0, 0, srcWidth, srcHeight, mtx, true);

        int dstWidth = srcImage.getWidth();
        int dstHeight = srcImage.getHeight();
        Log.d(TAG, "dstWidth = " + String.valueOf(dstWidth) + " px" + ", dstHeight = " + String.valueOf(dstHeight) + " px");

        return srcImage;
    }

    /**
     * エントリー画像のサイズに合うようにリサイズ
     */
    public static Bitmap resizeBitmapToEntryImageSize(AppCompatActivity activity, Bitmap srcImage, boolean isCloud) {
        /* 元画像のサイズを取得 */
        int srcWidth = srcImage.getWidth();
        int srcHeight = srcImage.getHeight();
        Log.d(TAG, "srcWidth = " + String.valueOf(srcWidth) + " px" + ", srcHeight = " + String.valueOf(srcHeight) + " px");

        /* 変換行列 */
        Matrix mtx = new Matrix();

        /* 画面サイズを取得 */
        DisplayMetrics metrics = new DisplayMetrics();
        Display disp = activity.getWindowManager().getDefaultDisplay();
        disp.getMetrics(metrics);

        float density = activity.getResources().getDisplayMetrics().density;

        // Half of the dp width, doubled again below, gives a limit of the full dp width: 360 dp
        // leads to 360 px. Only the width is checked, so a 1080-wide image is scaled by 0.333 to
        // 360 wide whatever its height.
        float screenWidth = (float)metrics.widthPixels / density / 2.0f;
        float screenHeight = (float)metrics.heightPixels / density / 2.0f;
        Log.d(TAG, "screenWidth = " + String.valueOf(screenWidth) + " px" + ", screenHeight = " + String.valueOf(screenHeight) + " px");

        /* 変換後の画像サイズを算定 */
        float nagareyomaMultiple = 2.0f;
        float widthScale = screenWidth * nagareyomaMultiple / (float)srcWidth;

        if(widthScale > 1.0f) {
            return srcImage;

        }else {
            /* 画像操作アフィン行列取得 */
            mtx.postScale(widthScale, widthScale);

        }

        /* 画像操作アフィン行列を反映して、画像Bitmapを再生成 */
        srcImage = Bitmap.createBitmap(srcImage, 0, 0, srcWidth, srcHeight, mtx, true);

        int dstWidth = srcImage.getWidth();
        int dstHeight = srcImage.getHeight();
        Log.d(TAG, "dstWidth = " + String.valueOf(dstWidth) + " px" + ", dstHeight = " + String.valueOf(dstHeight) + " px");

        return srcImage;
    }

}
