/*
 * Lets the user view, replace, rotate and remove the wallpaper bitmap stored on a ConfAttr record.
 * onCreate takes the record from globals.confAttr when cloudIsEnabled is set, or else from a Realm
 * query on globals.DocId, and it finishes at once if there is no record. A picked image arrives
 * through onActivityResult, and a rotation reuses the bitmap shown in wallpaperView. Both paths
 * end in saveJpeg, which shrinks the bitmap and then either uploads it or writes it to the Realm
 * record. Deletion clears the view and the stored image, split the same way between cloud and
 * Realm.
 */
package net.brivovia.selftalking;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import io.realm.Realm;

import java.io.FileNotFoundException;
import java.io.IOException;

public class EachWallpaperActivity extends AppCompatActivity {

    Globals globals;
    /**
     * Request code passed to startActivityForResult by both picker branches; onActivityResult
     * handles only results carrying it.
     */
    public static int REQUEST_GALLERY = 1;
    ImageView wallpaperView;
    /**
     * Assigned only in the local branch of onCreate; the Realm writes in the delete listener and
     * saveJpeg run only in that mode.
     */
    Realm realm;
    /**
     * The record whose background image is shown and edited; in cloud mode it is the same object
     * as globals.confAttr.
     */
    ConfAttr confAttr;
    LinearLayout wallpaperLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        globals = (Globals) getApplication();

        setContentView(R.layout.activity_wallpaper);

        Button btnSelect = findViewById(R.id.btnSelect);
        btnSelect.setText("ギャラリーから選択");
        btnSelect.setOnClickListener(new BtnSelectClickListener());

        Button btnRotate = findViewById(R.id.btnRotate);
        btnRotate.setText("90度回転");
        btnRotate.setOnClickListener(new BtnRotateClickListener());

        Button btnDelete = findViewById(R.id.btnDelete);
        btnDelete.setText("壁紙削除");
        btnDelete.setOnClickListener(new BtnDeleteClickListener());

        wallpaperView = findViewById(R.id.wallpaper);

        Bitmap bitmap = null;

        if(globals.cloudIsEnabled) {
            confAttr = globals.confAttr;

        }else {
            realm = globals.realm;
            // Takes the first ConfAttr whose _id equals globals.DocId; with no match this is null,
            // which the next check handles.
            confAttr = realm.where(ConfAttr.class).equalTo("_id", globals.DocId).findFirst();
        }

        // Without a record there is nothing to show or edit; the return stops the rest of onCreate
        // from dereferencing null.
        if(confAttr == null) {
            finish();
            return;
        }

        bitmap = confAttr.getBackgroundImage();
        wallpaperView.setImageBitmap(bitmap);

        if(globals.adsEnabled) {
            AdView adView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            adView.setVisibility(View.VISIBLE);
        }

        // Lowers the flag that the select listener raises before it launches the picker.
        globals.backFromGarally = false;
    }

    class BtnSelectClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            globals.backFromGarally = true;

            // API 19+ uses the document picker, older versions use ACTION_GET_CONTENT. Both use
            // request code REQUEST_GALLERY, which onActivityResult filters on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_GALLERY);
            } else {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_GALLERY);
            }
        }
    }

    class BtnRotateClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // ImageViewからBitmapを取り出す
            BitmapDrawable drawable = (BitmapDrawable) wallpaperView.getDrawable();

            /* 画像が無い場合は回転しない */
            if (drawable == null || drawable.getBitmap() == null) {
                return;
            }
            Bitmap bitmap = drawable.getBitmap();

            // 回転用のMatrixを生成する。
            Matrix matrix = new Matrix();

            // 90度回転させるよう設定する。
            matrix.postRotate(90f);

            // Builds a new bitmap turned 90 degrees clockwise, so width and height swap: 1080x1920
            // becomes 1920x1080. The filter flag smooths the resampled pixels.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            wallpaperView.setImageBitmap(bitmap);

            // Each tap rotates what is shown and stores it again, so four taps restore the
            // orientation, but the image is resized and saved on every tap.
            saveJpeg(bitmap);
        }
    }

    class BtnDeleteClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            wallpaperView.setImageBitmap(null);

            if(globals.cloudIsEnabled) {
                // In cloud mode the cached bgImage string is cleared along with the record field,
                // and saveAttr persists the record.
                globals.bgImage = "";
                globals.confAttr.setBackgroundImage(null);
                globals.saveAttr(globals.confAttr);

            }else {
                // Local mode changes the Realm-managed object inside a transaction, as Realm
                // requires for writes.
                realm.beginTransaction();
                confAttr.setBackgroundImage(null);
                realm.commitTransaction();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // A cancelled pick or any other request code goes straight to super.
        if (requestCode == REQUEST_GALLERY && resultCode == Activity.RESULT_OK) {
            try {
                Uri uri = resultData.getData();
                // Opens the picked URI read-only; the descriptor is closed right after decoding
                // because the bitmap does not need it.
                ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
                Bitmap bitmap = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor());
                parcelFileDescriptor.close();

                // A document that is no image decodes to null and leaves the wallpaper as it is.
                if (bitmap != null) {
                    wallpaperView.setImageBitmap(bitmap);

                    saveJpeg(bitmap);
                }
            } catch (FileNotFoundException e) {
                // A URI that cannot be opened only prints the stack trace; the wallpaper shown
                // stays as it was.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every return to the screen, so an ad loaded in onCreate is hidden if adsEnabled
        // has been turned off since.
        if(!globals.adsEnabled) {
            AdView adView = findViewById(R.id.adView);
            adView.setVisibility(View.GONE);
        }

    }

    private void saveJpeg(Bitmap bitmap) {
        // Shrinks the bitmap first, so the stored image stays within the bound set by
        // ImageUtils.resizeBitmapToWallpaperSize.
        bitmap = ImageUtils.resizeBitmapToWallpaperSize(this, bitmap, globals.cloudIsEnabled);

        if(globals.cloudIsEnabled) {
            // A negative DocId skips the upload; the callers have already put the bitmap on
            // screen, so it is shown but not stored.
            if(globals.DocId > -1) {
                globals.uploadBgImage(globals.DocId, bitmap);
            }

        }else {
            realm.beginTransaction();
            confAttr.setBackgroundImage(bitmap);
            realm.commitTransaction();
        }
    }

}
