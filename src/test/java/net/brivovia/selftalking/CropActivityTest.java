/*
 * Checks CropActivity when it is built with a plain intent: on start it must launch an
 * open-document chooser and read the picked picture through the content resolver. A seek bar then
 * sizes the crop square and a drag moves it. On OK, an 80x80 bitmap is left in
 * Globals.CarryingBitmap with RESULT_OK, while cancel or a cancelled pick finish with
 * RESULT_CANCELED.
 */
package net.brivovia.selftalking;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** CropActivity as IconActivity starts it with trimming on: pick, choose the square, hand it over. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropActivityTest {

    /** Starts CropActivity and answers its picker with a 200x100 picture, red left half, blue right half. */
    private CropActivity pick(int resultCode) {
        Bitmap src = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        src.eraseColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        // The right 100 px are painted blue over the red, so x from 100 to 199 is blue.
        new Canvas(src).drawRect(100, 0, 200, 100, blue);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        src.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://test.documents/image/1");
        CropActivity activity = Robolectric.buildActivity(CropActivity.class).setup().get();
        // The stream is registered for the uri before the result is delivered, so the resolver can
        // read the PNG bytes when the activity opens it.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // resultCode decides whether the picker's answer counts as a pick or as cancelled.
        shadowOf(activity).receiveResult(chooser, resultCode, new Intent().setData(uri));
        return activity;
    }

    @Test
    public void chosenSquareComesBackIconSized() {
        CropActivity activity = pick(Activity.RESULT_OK);
        ((SeekBar) activity.findViewById(R.id.cropSize)).setProgress(40); // half the short side: 50 px
        View view = activity.findViewById(R.id.cropView);
        // Both events have downTime, eventTime and metaState 0; the move goes to x 2000, well past
        // the view's width.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2000, 10, 0));
        activity.findViewById(R.id.cropOk).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Bitmap icon = ((Globals) activity.getApplication()).CarryingBitmap;
        // The 50 px square comes back scaled to 80x80.
        assertEquals(80, icon.getWidth());
        assertEquals(80, icon.getHeight());
        // Dragged to the right edge: the square lies in the blue half.
        assertEquals(Color.BLUE, icon.getPixel(5, 40));
    }

    @Test
    public void cancellingGivesCanceled() {
        CropActivity activity = pick(Activity.RESULT_OK);
        activity.findViewById(R.id.cropCancel).performClick();
        // Cancel finishes the activity itself, without an OK result.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        // A cancelled pick makes the activity finish with RESULT_CANCELED before any crop is
        // shown.
        activity = pick(Activity.RESULT_CANCELED);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
