package net.brivovia.selftalking;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;

/**
 * Picks an image with the document picker and lets the user choose the square part to keep: the
 * square is dragged by touch and sized by the SeekBar. OK hands the part, made icon-sized, over
 * through Globals.CarryingBitmap with RESULT_OK; cancelling anywhere gives RESULT_CANCELED.
 */
public class CropActivity extends AppCompatActivity {

    public static int PICK_INTENT = 1;

    Globals globals;
    CropView cropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        globals = (Globals) getApplication();
        setContentView(R.layout.activity_crop);
        setTitle("トリミング");
        setResult(RESULT_CANCELED);

        cropView = (CropView) findViewById(R.id.cropView);
        ((SeekBar) findViewById(R.id.cropSize)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // progress 0..90 gives 10% to 100% of the short side.
                cropView.setSize((progress + 10) / 100f);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        findViewById(R.id.cropOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cropView.bitmap == null) return;
                Rect r = cropView.square;
                Bitmap part = Bitmap.createBitmap(cropView.bitmap, r.left, r.top, r.width(), r.height());
                globals.CarryingBitmap = globals.cropImage(part, 80f);
                setResult(RESULT_OK);
                finish();
            }
        });
        findViewById(R.id.cropCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //ギャラリーから選択
        globals.backFromGarally = true;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_INTENT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_INTENT) return;
        Bitmap bmp = null;
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                bmp = BitmapFactory.decodeStream(in);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // No picture (cancelled or unreadable): nothing to crop.
        if (bmp == null) {
            finish();
            return;
        }
        cropView.setBitmap(bmp);
    }

    /** Shows the picture fitted into the view with the square to keep; a drag moves the square. */
    public static class CropView extends View {
        Bitmap bitmap;
        /** The square in the bitmap's pixels. */
        Rect square = new Rect();
        private float size = 1f, lastX, lastY;
        private final Paint paint = new Paint();

        public CropView(Context context, AttributeSet attrs) {
            super(context, attrs);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4);
            paint.setColor(Color.RED);
        }

        void setBitmap(Bitmap bmp) {
            bitmap = bmp;
            square.set(0, 0, 0, 0);
            setSize(size);
        }

        /** Resizes the square to part of the short side, keeping its centre inside the picture. */
        void setSize(float part) {
            size = part;
            if (bitmap == null) return;
            int side = Math.max(1, (int) (Math.min(bitmap.getWidth(), bitmap.getHeight()) * part));
            int cx = square.isEmpty() ? bitmap.getWidth() / 2 : square.centerX();
            int cy = square.isEmpty() ? bitmap.getHeight() / 2 : square.centerY();
            square.set(cx - side / 2, cy - side / 2, cx - side / 2 + side, cy - side / 2 + side);
            moveBy(0, 0);
        }

        /** Moves the square by dx, dy bitmap pixels, clamped to the picture. */
        void moveBy(int dx, int dy) {
            int x = Math.max(0, Math.min(square.left + dx, bitmap.getWidth() - square.width()));
            int y = Math.max(0, Math.min(square.top + dy, bitmap.getHeight() - square.height()));
            square.offsetTo(x, y);
            invalidate();
        }

        private float scale() {
            return Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (bitmap == null || getWidth() == 0) return;
            float s = scale();
            float ox = (getWidth() - bitmap.getWidth() * s) / 2, oy = (getHeight() - bitmap.getHeight() * s) / 2;
            canvas.drawBitmap(bitmap, null, new RectF(ox, oy, ox + bitmap.getWidth() * s, oy + bitmap.getHeight() * s), null);
            canvas.drawRect(ox + square.left * s, oy + square.top * s, ox + square.right * s, oy + square.bottom * s, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            if (bitmap == null || getWidth() == 0) return false;
            if (e.getAction() != MotionEvent.ACTION_MOVE) {
                lastX = e.getX();
                lastY = e.getY();
                return true;
            }
            // Whole bitmap pixels move; the rest of the drag is kept for the next event.
            float s = scale();
            int dx = (int) ((e.getX() - lastX) / s), dy = (int) ((e.getY() - lastY) / s);
            lastX += dx * s;
            lastY += dy * s;
            moveBy(dx, dy);
            return true;
        }
    }
}
