/*
 * Lets the user choose a background image from the system picker, rotate it by 90 degrees or
 * remove it, and keeps the current image as wallpaper.jpg in the app's private storage so onCreate
 * can show it again later. Picking goes from BtnSelectClickListener, which starts the picker, to
 * onActivityResult, which decodes the chosen image, shows it and hands it to saveJpeg. Rotation
 * also ends in saveJpeg, and deletion removes the file. The Application object, cast to Globals,
 * supplies the ad switch and a flag marking that the screen was left for the picker.
 */
package net.brivovia.selftalking;

import android.content.ContentResolver;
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

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

//壁紙設定画面
public class WallpaperActivity extends AppCompatActivity {

    //ギャラリー選択のリクエストコード
    public static int REQUEST_GALLERY = 1;

    //背景
    ImageView bg;

    LinearLayout ll;

    /**
     * Application object shared with other screens; adsEnabled decides whether the banner is
     * shown, and backFromGarally is set true just before the picker opens and back to false in
     * onCreate.
     */
    Globals globals;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast throws ClassCastException unless the app's Application class is Globals.
        globals = (Globals)this.getApplication();

        //画面レイアウトを設定
        setContentView(R.layout.activity_wallpaper);

        //ギャラリーというボタンクリック
        Button buttonSelect = (Button) findViewById(R.id.btnSelect);
        buttonSelect.setText("ギャラリーから選択");
        //ボタンにクリックリスナーを付ける
        buttonSelect.setOnClickListener(new BtnSelectClickListener());

        //回転ボタン
        Button buttonRotate = (Button) findViewById(R.id.btnRotate);
        buttonRotate.setText("90度回転");
        //ボタンにクリックリスナーを付ける
        buttonRotate.setOnClickListener(new BtnRotateClickListener());

        //壁紙削除ボタン
        Button buttonDelete = (Button) findViewById(R.id.btnDelete);
        buttonDelete.setText("壁紙削除");
        //ボタンにクリックリスナーを付ける
        buttonDelete.setOnClickListener(new BtnDeleteClickListener());

        bg = (ImageView) this.findViewById(R.id.wallpaper);

        // If wallpaper.jpg does not exist yet, the ImageView keeps the look the layout gives it.
        try{
            //ファイルフォーマットからビットマップを生成
            FileInputStream in = this.openFileInput("wallpaper.jpg");
            // decodeStream returns null for a file it cannot decode, which leaves the view empty
            // as after a delete.
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();

            //背景画像表示
            bg.setImageBitmap(bitmap);
        }catch(FileNotFoundException e) {
            //なにもしない
        }catch(IOException e) {
            e.printStackTrace();
        }

        // The ad is only requested here; when ads are disabled the view keeps whatever visibility
        // the layout gives it until onResume hides it.
        if(globals.adsEnabled) {
            //広告読み込み
            AdView adView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            adView.setVisibility(View.VISIBLE);
        }

        //ギャラリーではなく別画面から来た
        globals.backFromGarally = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every resume, so an ad shown earlier is hidden once adsEnabled has turned
        // false while the screen was away.
        if(!globals.adsEnabled) {
            AdView adView = (AdView) findViewById(R.id.adView);
            adView.setVisibility(View.GONE);
        }
    }

    //ギャラリー選択ボタンクリック
    class BtnSelectClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            //ギャラリーから来た
            globals.backFromGarally = true;

            //ギャラリーから選択
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // KitKat and later use the document picker, and older versions use
                // ACTION_GET_CONTENT. Both return to onActivityResult with REQUEST_GALLERY.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                // CATEGORY_OPENABLE limits the choice to documents that can be opened as a stream,
                // which openFileDescriptor in onActivityResult needs.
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

    //回転ボタン
    class BtnRotateClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            //まずimageviewの画像を取得
            BitmapDrawable bitmapDrawable = (BitmapDrawable) bg.getDrawable();

            // No drawable means no wallpaper is shown, for example after a delete or when no file
            // existed at start.
            if(bitmapDrawable == null) {
                //壁紙が設定されていない
                return;
            }

            //ビットマップに変換
            Bitmap beforeBitmap = bitmapDrawable.getBitmap();

            if(beforeBitmap == null) {
                return;
            }

            //元画像を90度回転
            Matrix m = new Matrix();
            // The filtered copy has width and height swapped, so a 1080 by 1920 image becomes 1920
            // by 1080.
            m.postRotate(90);
            //回転したのがnewbmp
            Bitmap newbmp = Bitmap.createBitmap(beforeBitmap, 0, 0, beforeBitmap.getWidth(), beforeBitmap.getHeight(), m, true);
            //画面に表示
            bg.setImageBitmap(newbmp);

            // Saving the rotated bitmap makes the rotation survive the next onCreate; each save
            // encodes the image again as JPEG at quality 80.
            saveJpeg(newbmp, "wallpaper.jpg");
        }
    }


    //壁画像削除ボタン
    class BtnDeleteClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            //画面を黒に
            bg.setImageBitmap(null);
            // Afterwards onCreate finds no file and takes the FileNotFoundException path.
            deleteFile("wallpaper.jpg");
        }
    }

    //ギャラリーからの帰り
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes and a cancelled picker reach only the super call below.
        if (requestCode == REQUEST_GALLERY && resultCode == RESULT_OK) {
            try {
                Uri uri = data.getData();
                ContentResolver cr = getContentResolver();
                ParcelFileDescriptor pfDescriptor = cr.openFileDescriptor(uri, "r");

                // Decodes at full size with no sampling, so the shown and stored bitmap has the
                // source's pixel dimensions.
                Bitmap bmp = BitmapFactory.decodeFileDescriptor(pfDescriptor.getFileDescriptor());

                pfDescriptor.close();

                // A document that is no image decodes to null and leaves the wallpaper as it is.
                if (bmp != null) {
                    bg.setImageBitmap(bmp);

                    // Overwrites any earlier wallpaper.jpg, so the chosen image replaces the last
                    // one across restarts.
                    saveJpeg(bmp, "wallpaper.jpg");
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //オリジナルファイル保存
    private void saveJpeg(Bitmap bm, String fileName) {
        // Starts null so the finally block closes the stream only when openFileOutput succeeded.
        FileOutputStream out = null;
        try {
            try {
                //ファイル出力ストリーム
                out = this.openFileOutput(fileName, MODE_PRIVATE);
                // Quality 80 on the 0 to 100 scale; PNG sources are stored as JPEG under the same
                // name too.
                bm.compress(Bitmap.CompressFormat.JPEG, 80, out);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }finally{
            try {
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
