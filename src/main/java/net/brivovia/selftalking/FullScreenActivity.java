/*
 * Shows one stored conversation full screen as a column of speech balloons, with buttons and
 * system bars hidden, so it can be captured as an image. onCreate loads preferences and display
 * attributes through loadAttr. dispConf then either reads the conversation JSON from the local
 * database and passes it to drawConf, or, in cloud mode, leaves drawing to onCloudConfRecieved.
 * drawConf fills balloonTimeStack first and then builds one row per entry with setItem, which
 * picks a classic or SNS-style layout and reads the shared style fields set earlier. doCapture
 * hides the chrome, waits one second, and writes a JPEG of the root view to external storage.
 */
package net.brivovia.selftalking;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseUser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered with LLayout as its background-tap listener in onCreate, and with globals as the
 * cloud listener in onResume, so cloud data reaches this activity through the CloudListener
 * callbacks near the end.
 */
public class FullScreenActivity extends AppCompatActivity implements BgTapListener,CloudListener {

    Button btn_doFullScreen;
    Button btn_doCapture;
    TextView tv_notice;

    LLayout ll;
    ProgressDialog progressDialog;
    ImageView bg;

    private IconAdapter iconAdapter;
    private TodoAdapter todoAdapter;

    /**
     * A balloon text containing this marker is an image entry. Removing the marker leaves the base
     * name of a PNG in app-private storage, so "<entryImage>abc" loads "abc.png".
     */
    String entryImageTag = "<entryImage>";

    /**
     * Rows built by drawConf, kept so onCloudEntryImageRecieved can find the image view whose tag
     * matches a file that arrives later; dispConf clears it together with the layout.
     */
    List<LinearLayout> items = new ArrayList<LinearLayout>();
    HashMap<String, String> icon = new HashMap<String, String>();

    private float viewWidth;
    int align;

    KeyboardUtils keyboardUtils = new KeyboardUtils();



    /**
     * Both fields are static, so the one-second tap window is shared by every instance of this
     * activity.
     */
    private static final long CLICK_DELAY = 1000;
    private static long mOldClickTime;

    /**
     * Defaults only: loadAttr replaces the name and color values from preferences or ConfAttr, and
     * onCreate reads fontSize and balloonStyle from preferences.
     */
    boolean nameEnabled = true;
    int labelStyle = 0;
    int nameColor = Color.parseColor("#333333");
    int backgroundColor = Color.WHITE;
    int fontSize = 14;
    /**
     * Values below 2 select the SNS-style layouts in setItem, and 1 additionally shows a time next
     * to each non-centered balloon.
     */
    int balloonStyle = 0;//2=従来の吹き出し（API 21未満では常に2）

    /**
     * Filled newest-first by setBalloonTimeStack; getBalloonDateStr pops from the end, so rows
     * built earlier receive earlier times.
     */
    ArrayList<String> balloonTimeStack = new ArrayList<String>();

    SharedPreferences pref;
    Globals globals;
    /**
     * Holds the last requested bar state; each tap requests the opposite of it.
     */
    boolean isNavigationbarHidden = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window-level fullscreen flag hides the status bar independently of the system UI
        // flags set later in setNavigationbarHide.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        globals = ((Globals) this.getApplication());

        pref = getSharedPreferences("user_pref", Context.MODE_PRIVATE);

        fontSize = pref.getInt("fontSize", fontSize);
        balloonStyle = pref.getInt("balloonStyle", balloonStyle);
        // The SNS path calls Context.getDrawable(int) and Drawable.setTint, which need API 21, so
        // older devices are pinned to the classic style.
        if( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ) balloonStyle = 2;

        iconAdapter = new IconAdapter(this);
        iconAdapter.globals = globals;


        // Must run before any findViewById below, and before loadAttr, which looks up R.id.frame.
        setContentView(R.layout.activity_full_screen);
        ll = (LLayout) findViewById(R.id.ll);
        ll.setListener(this);

        btn_doFullScreen = (Button) findViewById(R.id.btn_doFullScreen);
        btn_doFullScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setNavigationbarHideThis();
            }
        });
        btn_doCapture = (Button) findViewById(R.id.btn_doCapture);
        btn_doCapture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doCapture();
            }
        });
        tv_notice = (TextView) findViewById(R.id.tv_notice);

        todoAdapter = new TodoAdapter(this);
        todoAdapter.globals = globals;


        // Runs before dispConf so that every row built there already uses the loaded name, label
        // and color settings.
        loadAttr();

        // A negative DocId means there is no document to show; dispConf checks the same condition
        // itself.
        if (globals.DocId > -1) dispConf();

        KeyboardUtils.initHidden(this);

        //width 取得
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        viewWidth = wm.getDefaultDisplay().getWidth();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering the listener on every resume lets cloud callbacks, which may arrive after
        // onCreate, reach this instance.
        globals.isEditingConf = false;
        globals.setListener(this);

        // Reloaded on each resume; onCloudbgImageRecieved calls it again when a background image
        // arrives.
        loadWallpaper();

        // ボタン類を非表示にする
        btn_doFullScreen.setVisibility(View.INVISIBLE);
        btn_doCapture.setVisibility(View.INVISIBLE);
        tv_notice.setVisibility(View.INVISIBLE);
        Toast.makeText(this, "【フルスクリーン表示モード】\nスクショの際などにご利用ください。画面タップでナビゲーションバーも非表示にできます。", Toast.LENGTH_LONG).show();

    }

    public void showGuide() {
        // The flag is committed before the dialog is built, so the guide appears at most once,
        // even if it is dismissed without pressing OK.
        boolean showed = pref.getBoolean("info160715", false);
        if (!showed) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("info160715", true);
            editor.commit();

            AlertDialog.Builder alertDialog;
            alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle("【スクショ機能について】").setMessage("「全画面イメージを保存」ボタンでスクショ保存が可能になっておりますが、お使いの端末によってはステータスバーが残ってしまうケースがあるようです。そのような場合は「全画面表示を確認」ボタンを押してから、端末のハードキーで直接スクショ撮影をおこなってください。").
                    setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        // Empty handler: the button only closes the dialog.
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).show();
        }
    }

    // 背景をタップ
    @Override
    public void bgTapped(){
        // Called by LLayout on a background tap. Repeated taps inside the one-second window are
        // dropped before the bars are toggled.
        Log.d("kuma","背景たっぷされた");
        if (!isClickEvent()){
            return;
        }
        setNavigationbarHide(FullScreenActivity.this,!isNavigationbarHidden);
    }

    /**
     * Accepts at most one event per CLICK_DELAY. Rejected taps do not move the window: taps at 0,
     * 600 and 1200 ms give true, false, true.
     */
    public static boolean isClickEvent() {
        long now = System.currentTimeMillis();
        if (now - mOldClickTime < CLICK_DELAY) {
            return false;
        }
        mOldClickTime = now;
        return true;
    }


    /**
     * Cloud mode resolves the icon through its uuid and ListIconItem; local mode scans the adapter
     * cursor and keeps the name of the last row whose _id matches. The result is "" when nothing
     * matches.
     */
    public String getIconName(long itemId) {
        String iconName = "";
        if (globals.cloudIsEnabled){
            int iid = (int)itemId;
            String uuid = globals.getIconUuid(iid);
            // An emoji icon's uuid carries the prefix "emoji:" and the rest is used as its name,
            // e.g. "emoji:X" gives "X". As a side effect, names are switched on both in this
            // activity and in globals.confAttr, so later rows also show names.
            if ( uuid != null && uuid.contains("emoji:")) {
                iconName = uuid.replace("emoji:", "");
                nameEnabled = true;
                globals.confAttr.realmSet$nameEnabled(true);
                return iconName;
            }
            ListIconItem icon = globals.getIcon(iid);
            // nullでないときのみ名前を反映
            if (icon!= null) iconName = icon.getName();

        }else{
            Cursor cc = iconAdapter.getItem(itemId);
            if (cc.moveToFirst()) {
                do {
                    // The _id column is read as a string and parsed, so a non-numeric value throws
                    // NumberFormatException.
                    if (Long.parseLong(cc.getString(cc.getColumnIndex("_id"))) == itemId) {
                        iconName = cc.getString(cc.getColumnIndex("name"));
                    }
                } while (cc.moveToNext());
            }
            // The cursor is closed on both the found and the not-found path.
            cc.close();
        }

        return iconName;
    }

    /**
     * Icons are read from "<name>.png" in app-private files. Locally the id itself is the name, so
     * id 7 reads "7.png"; in cloud mode the icon's uuid replaces it when globals knows one.
     */
    public Bitmap getIconImage(long id) {
        String uuid = String.valueOf(id);
        if (globals.cloudIsEnabled){
            String uuid2 = globals.getIconUuid((int) id);
            if (uuid2 != null) uuid = uuid2;
        }

        Bitmap bmp;
        try {
            FileInputStream in = openFileInput(uuid + ".png");
            bmp = BitmapFactory.decodeStream(in);
            in.close();
        }catch (IOException e){
            bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.dmy_mayu);
        }

        return bmp;
    }

    /**
     * Returns {text color, balloon color}, defaulting to dark gray on white. Stored colors are
     * decimal ARGB ints in string form, so "-1" parses to opaque white.
     */
    public int[] getBalloonColor(long itemId) {
        int[] color = {Color.parseColor("#333333"), Color.parseColor("#ffffff")};
        if (globals.cloudIsEnabled){
            ListIconItem icon = globals.getIcon((int)itemId);
            if (icon != null){
                int fg = Integer.parseInt(icon.getFgcolor());
                int bg = Integer.parseInt(icon.getBgcolor());
                color[0] = fg;
                color[1] = bg;
            }

        }else{
            // As in getIconName, the last matching cursor row wins; without a match the defaults
            // are kept.
            Cursor cc = iconAdapter.getItem(itemId);
            if (cc.moveToFirst()) {
                do {
                    if (Long.parseLong(cc.getString(cc.getColumnIndex("_id"))) == itemId) {
                        int fg = Integer.parseInt(cc.getString(cc.getColumnIndex("fgcolor")));
                        int bg = Integer.parseInt(cc.getString(cc.getColumnIndex("bgcolor")));
                        color[0] = fg;
                        color[1] = bg;
                    }
                } while (cc.moveToNext());
            }
            cc.close();
        }

        return color;
    }

    /**
     * Builds one balloon row. Align 0 is left, 2 is right and any other value is center, and each
     * has a text and an image layout variant.
     */
    public LinearLayout setItem(String text, long item, int align) {
        // Styles 0 and 1 on API 21 and later go to the SNS builder. Any other case resets
        // balloonStyle to 2, so later rows of this screen also use the classic layouts.
        if (balloonStyle < 2 && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)) {
            return setItemForSNSTheme(text, item, align);
        } else {
            balloonStyle = 2;
        }
        LinearLayout ll;
        LayoutInflater inflater = getLayoutInflater();

        if (align == 0) {
            if (text.contains(entryImageTag)) {
                ll = (LinearLayout) inflater.inflate(R.layout.balloon_left_image, null);
            } else {
                ll = (LinearLayout) inflater.inflate(R.layout.balloon_left, null);
            }
        } else if (align == 2) {
            if (text.contains(entryImageTag)) {
                ll = (LinearLayout) inflater.inflate(R.layout.balloon_right_image, null);
            } else {
                ll = (LinearLayout) inflater.inflate(R.layout.balloon_right, null);
            }
        } else {
            if (text.contains(entryImageTag)) {
                ll = (LinearLayout) inflater.inflate(R.layout.balloon_center_image, null);
            } else {
                ll = (LinearLayout) inflater.inflate(R.layout.balloon_center, null);
            }
        }

        ImageView iconImage = (ImageView) ll.findViewById(R.id.iconImage);
        Bitmap bmp = getIconImage(item);
        iconImage.setImageBitmap(globals.crop(bmp));
        // 絵文字を設定している場合は絵文字のみを表示させる
        if (globals.cloudIsEnabled) {
            String uuid = globals.getIconUuid((int) item);
            if (uuid != null && uuid.contains("emoji:")){
                iconImage.setVisibility(View.INVISIBLE);
            }
        }



        View arrowView = ll.findViewById(R.id.arrowView);

        // and for text
        TextView nameView = (TextView) ll.findViewById(R.id.nameView);
        BalloonTextView textView = (BalloonTextView)ll.findViewById(R.id.textView);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                textTapped(view);
            }
        });

        int[] balloonColors = getBalloonColor(item);
        Drawable background = textView.getBackground();

        // Colors and visibility are applied only when the layout's balloon background is a
        // GradientDrawable; otherwise the layout's own styling stays as it is.
        if (background instanceof GradientDrawable) {
            GradientDrawable gradientDrawable = (GradientDrawable) background;
            gradientDrawable.setStroke(5, Color.parseColor("#00000000"));
            // Centered rows act as captions: no arrow and no name. labelStyle 0 is white text on
            // black at alpha 0x66, 1 is dark text with no fill, and 2 is white text with no fill;
            // other values keep the layout's colors.
            if (align == 1) {
                arrowView.setBackgroundColor(Color.parseColor("#00000000"));
                arrowView.setVisibility(View.GONE);
                nameView.setTextColor(Color.parseColor("#00000000"));
                nameView.setVisibility(View.GONE);
                if (!text.contains(entryImageTag)) {
                    // スタイル切り替え
                    switch (labelStyle) {
                        case 0:
                            textView.setTextColor(Color.parseColor("#FFFFFF"));
                            textView.setTextSize(fontSize);
                            gradientDrawable.setColor(Color.parseColor("#66000000"));
                            break;
                        case 1:
                            textView.setTextColor(Color.parseColor("#333333"));
                            textView.setTextSize(fontSize);
                            gradientDrawable.setColor(Color.parseColor("#00000000"));
                            break;
                        case 2:
                            textView.setTextColor(Color.parseColor("#FFFFFF"));
                            textView.setTextSize(fontSize);
                            gradientDrawable.setColor(Color.parseColor("#00000000"));
                            break;
                    }
                }
            } else {
                if (!text.contains(entryImageTag)) {
                    // The balloon and its arrow share the icon's background color, so the arrow
                    // blends into the bubble.
                    gradientDrawable.setColor(balloonColors[1]);
                    arrowView.setBackgroundColor(balloonColors[1]);
                    textView.setTextColor(balloonColors[0]);
                    textView.setTextSize(fontSize);
                }
                nameView.setTextColor(nameColor);
                if (nameEnabled) {
                    nameView.setVisibility(View.VISIBLE);
                    nameView.setText(getIconName(item));
                } else {
                    // INVISIBLE rather than GONE keeps the row height the same whether or not
                    // names are shown.
                    nameView.setVisibility(View.INVISIBLE);
                }
            }
        }

        @SuppressWarnings("deprecation")
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        Point point = new Point();
        disp.getSize(point);
        // Text balloons may use at most 70 percent of the display width, e.g. 756 px on a 1080 px
        // wide screen.
        textView.setMaxWidth((int)(point.x * 0.70));

        textView.setText(text);
        // The icon id and alignment are stored on the view under resource tag keys, so they stay
        // attached to it after building.
        textView.setTag(R.id.tag_iconid,item);
        textView.setTag(R.id.tag_align,align);

        // Image entries hide the text and the arrow. The resolved file name is stored as a tag so
        // that a later cloud delivery can be matched to this view.
        if (text.contains(entryImageTag)) {
            arrowView.setBackgroundColor(Color.parseColor("#00000000"));
            arrowView.setVisibility(View.INVISIBLE);
            textView.setVisibility(View.GONE);
            ImageView entryImage = (ImageView) ll.findViewById(R.id.entryImage);
            String tag = text.replaceAll(entryImageTag, "") + ".png";
            entryImage.setTag(R.id.tag_entryImage, tag);
            loadEntryImage(entryImage, tag);
        }

        return ll;
    }

    /**
     * エントリーイメージのロード
     */
    private void loadEntryImage(ImageView target, String path) {
        // Loads a PNG from app-private storage, rounds its corners and sizes the view to half the
        // display width, e.g. 540 px on a 1080 px wide screen.
        Bitmap bmp;
        FileInputStream in = null;

        try {
            in = openFileInput(path);
        } catch (FileNotFoundException e) {
        }
        // When the file is not there yet, the view is left empty; onCloudEntryImageRecieved calls
        // this again once the file is reported.
        if (in == null) return;


        bmp = BitmapFactory.decodeStream(in);
        try {
            in.close();
        } catch (IOException e) {
        }
        bmp = getCroppedBitmap(bmp);

        target.setImageBitmap(bmp);

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        ViewGroup.LayoutParams lp = target.getLayoutParams();
        lp.width = disp.getWidth() / 2;
        target.setLayoutParams(lp);

    }

    public void dispConf() {
        long id = globals.DocId;
        // Rebuilds the screen from the document selected in globals.DocId.
        if (id < 0) return;

        // キーボードが表示されないようにする
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Removed all the views on the linearlayout
        ll.removeAllViews();
        // Clearing both the layout and the row list keeps them in step, so a second call does not
        // append duplicate rows.
        items.clear();

        Cursor cc = todoAdapter.getItem(id);

        // クラウドの場合は受信時に描画する (getItem returns null then, so no cursor is open here)
        if (globals.cloudIsEnabled) return;

        String text = "";
        // If several rows come back, the text of the last one is used.
        if (cc.moveToFirst()) {
            do {
                text = cc.getString(cc.getColumnIndex("text"));
            } while (cc.moveToNext());
        }
        cc.close();
        drawConf(text);
    }

    /**
     * Expects JSON shaped like {"ConfData":[{"text":"hi","iconId":"3","align":"0"}]}, where iconId
     * and align are strings that are parsed to numbers.
     */
    public void drawConf(String text) {
        try {
            JSONObject parentJson = new JSONObject(text);
            JSONArray jarray = parentJson.getJSONArray("ConfData");
            // The timestamp stack gets one entry per row before any row is built, because
            // setItemForSNSTheme pops from it.
            setBalloonTimeStack(jarray.length());

            for (int i = 0; i < jarray.length(); i++) {
                JSONObject entry = jarray.getJSONObject(i);

                String itemText = entry.getString("text");
                long iconId = Long.parseLong(entry.getString("iconId"));
                // Writes the shared align field, which therefore holds the alignment of the last
                // row built.
                align = Integer.parseInt(entry.getString("align"));
                LinearLayout linearLayout = setItem(itemText, iconId, align);

                items.add(linearLayout);
                ll.addView(linearLayout);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Chooses the source of the name, label and background settings and applies the background
     * color to R.id.frame.
     */
    public void loadAttr() {
        // プリファレンスからカラー情報などを読み込む
        // クラウドが有効な場合はクラウド上の設定情報を優先使用
        if (globals.cloudIsEnabled && globals.confAttr != null) {
            ConfAttr confAttr = globals.confAttr;
            nameEnabled = confAttr.realmGet$nameEnabled();
            nameColor = confAttr.realmGet$nameColor();
            labelStyle = confAttr.realmGet$labelStyle();
            backgroundColor = confAttr.realmGet$backgroundColor();

            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("nameEnabled", nameEnabled);
            editor.putInt("nameColor", nameColor);
            editor.putInt("labelStyle", labelStyle);
            editor.commit();

            // 背景色を反映
            View v = findViewById(R.id.frame);
            v.setBackgroundColor(backgroundColor);
            return;
        }
        // Preference values, with the current fields as defaults, are used first; they are
        // replaced below when a document's attributes are found.
        nameEnabled = pref.getBoolean("nameEnabled", nameEnabled);
        nameColor = pref.getInt("nameColor", nameColor);
        labelStyle = pref.getInt("labelStyle", labelStyle);

        // 背景色を反映
        View v = findViewById(R.id.frame);
        backgroundColor = pref.getInt("backgroundColor", backgroundColor);
        v.setBackgroundColor(backgroundColor);

        long id = globals.DocId;
        if (id < 0) return;

        if (globals.cloudIsEnabled) {
            ConfAttr attr = globals.confAttr;
            if(attr != null) {
                nameEnabled = attr.realmGet$nameEnabled();
                nameColor = attr.realmGet$nameColor();
                labelStyle = attr.realmGet$labelStyle();
                backgroundColor = attr.realmGet$backgroundColor();

                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("nameEnabled", nameEnabled);
                editor.putInt("nameColor", nameColor);
                editor.putInt("labelStyle", labelStyle);
                editor.commit();

                // 背景色を反映
                v.setBackgroundColor(backgroundColor);
            }

        } else {
            // Local documents keep their attributes in a ConfAttr row whose _id equals the
            // document id; if there is none, the preference values stay.
            ConfAttr attr = globals.realm.where(ConfAttr.class).equalTo("_id", id).findFirst();
            if (attr != null) {
                nameEnabled = attr.realmGet$nameEnabled();
                nameColor = attr.realmGet$nameColor();
                labelStyle = attr.realmGet$labelStyle();
                backgroundColor = attr.realmGet$backgroundColor();

                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("nameEnabled", nameEnabled);
                editor.putInt("nameColor", nameColor);
                editor.putInt("labelStyle", labelStyle);
                editor.commit();

                // 背景色を反映
                v.setBackgroundColor(backgroundColor);
            }
        }
    }

    /**
     * Chooses a wallpaper: the shared "wallpaper.jpg" in local mode, then the document's own
     * background image when there is one.
     */
    public void loadWallpaper() {
        Bitmap bmp = null;
        bg = (ImageView)findViewById(R.id.wallpaper);
        // ファイルから壁紙を読み込む
        if (! globals.cloudIsEnabled) {
            try {
                FileInputStream in = openFileInput("wallpaper.jpg");
                bmp = BitmapFactory.decodeStream(in);
                in.close();
            }catch (IOException e){
                bmp = null;
            }
        }
        long id = globals.DocId;
        if (id < 0) {
            bg.setImageBitmap(bmp);
            return;
        }

        if (globals.cloudIsEnabled) {
            ConfAttr attr = globals.confAttr;
            // In cloud mode the document's image replaces the bitmap even when it is null.
            if (attr != null) bmp = attr.getBackgroundImage();
        } else {
            ConfAttr attr = globals.realm.where(ConfAttr.class).equalTo("_id", id).findFirst();
            if (attr != null){
                Bitmap backgroundImage = attr.getBackgroundImage();
                // In local mode a document without its own image keeps the shared wallpaper as a
                // fallback.
                if (backgroundImage != null) bmp = backgroundImage;
            }
        }

        bg.setImageBitmap(bmp);
    }

    /**
     * @param text      　吹き出しに記載されるテキスト
     * @param item      　アイコンID
     * @param align     　寄せ位置（0:左揃え,1:中揃え,2:右揃え）
     */
    public LinearLayout setItemForSNSTheme(String text, long item, int align) {
        // Same structure as setItem, plus a time label, a tinted reply-icon arrow and a text size
        // reduced by 2 for centered rows, e.g. 14 becomes 12.
        LinearLayout ll;
        LayoutInflater inflater = getLayoutInflater();

        if (align == 0) {
            if (text.contains(entryImageTag)) {
                ll = (LinearLayout) inflater.inflate(R.layout.balloon_left_image_sns, null);
            } else {
                ll = (LinearLayout) inflater.inflate(R.layout.balloon_left_sns, null);
            }
        } else if (align == 2) {
            if (text.contains(entryImageTag)) {
                ll = (LinearLayout) inflater.inflate(R.layout.balloon_right_image_sns, null);
            } else {
                ll = (LinearLayout) inflater.inflate(R.layout.balloon_right_sns, null);
            }
        } else {
            if (text.contains(entryImageTag)) {
                ll = (LinearLayout) inflater.inflate(R.layout.balloon_center_image_sns, null);
            } else {
                ll = (LinearLayout) inflater.inflate(R.layout.balloon_center_sns, null);
            }
        }

        ImageView iconImage = (ImageView) ll.findViewById(R.id.iconImage);
        Bitmap bmp = getIconImage(item);
        iconImage.setImageBitmap(globals.crop(bmp));
        // 絵文字を設定している場合は絵文字のみを表示させる
        if (globals.cloudIsEnabled) {
            String uuid = globals.getIconUuid((int) item);
            if (uuid != null && uuid.contains("emoji:")){
                iconImage.setVisibility(View.INVISIBLE);
            }
        }



        View arrowView = ll.findViewById(R.id.arrowView);

        // and for text
        TextView nameView = (TextView) ll.findViewById(R.id.nameView);
        BalloonTextView textView = (BalloonTextView)ll.findViewById(R.id.textView);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                textTapped(view);
            }
        });

        TextView timeView = (TextView)ll.findViewById(R.id.timeView);

        int[] balloonColors = getBalloonColor(item);
        Drawable background = textView.getBackground();

        if (background instanceof GradientDrawable) {
            GradientDrawable gradientDrawable = (GradientDrawable) background;
            gradientDrawable.setStroke(5, Color.parseColor("#00000000"));
            if (align == 1) {
                arrowView.setBackgroundColor(Color.parseColor("#00000000"));
                arrowView.setVisibility(View.GONE);
                nameView.setTextColor(Color.parseColor("#00000000"));
                nameView.setVisibility(View.GONE);
                // Centered rows never show a time; getBalloonDateStr returns "" for them as well.
                timeView.setVisibility(View.GONE);
                if (!text.contains(entryImageTag)) {
                    // スタイル切り替え
                    switch (labelStyle) {
                        case 0:
                            textView.setTextColor(Color.parseColor("#FFFFFF"));
                            textView.setTextSize(fontSize - 2);
                            gradientDrawable.setColor(Color.parseColor("#66000000"));
                            break;
                        case 1:
                            textView.setTextColor(Color.parseColor("#333333"));
                            textView.setTextSize(fontSize - 2);
                            gradientDrawable.setColor(Color.parseColor("#00000000"));
                            break;
                        case 2:
                            textView.setTextColor(Color.parseColor("#FFFFFF"));
                            textView.setTextSize(fontSize - 2);
                            gradientDrawable.setColor(Color.parseColor("#00000000"));
                            break;
                    }
                }
            } else {
                if (!text.contains(entryImageTag)) {
                    gradientDrawable.setColor(balloonColors[1]);
                    Drawable replyIcon;
                    // Right-aligned rows use a mirrored reply icon so the tail points toward the
                    // right edge.
                    if (align == 2) {
                        replyIcon = getDrawable(R.mipmap.ic_reply_black_24dp_right);
                    } else {
                        replyIcon = getDrawable(R.mipmap.ic_reply_black_24dp);
                    }
                    // Tinting the arrow with the balloon color makes the tail match the bubble.
                    replyIcon.setTint(balloonColors[1]);
                    arrowView.setBackground(replyIcon);


                    textView.setTextColor(balloonColors[0]);
                    textView.setTextSize(fontSize);
                }
                timeView.setTextColor(nameColor);
                nameView.setTextColor(nameColor);
                if (nameEnabled) {
                    nameView.setVisibility(View.VISIBLE);
                    nameView.setText(getIconName(item));
                } else {
                    // Unlike the classic layout, GONE removes the name's space when names are off.
                    nameView.setVisibility(View.GONE);
                }
            }
        }

        @SuppressWarnings("deprecation")
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        Point point = new Point();
        disp.getSize(point);
        textView.setMaxWidth((int)(point.x * 0.70));

        textView.setText(text);
        textView.setTag(R.id.tag_iconid,item);
        textView.setTag(R.id.tag_align,align);


        if (text.contains(entryImageTag)) {
            arrowView.setBackgroundColor(Color.parseColor("#00000000"));
            arrowView.setVisibility(View.INVISIBLE);
            textView.setVisibility(View.GONE);
            ImageView entryImage = (ImageView) ll.findViewById(R.id.entryImage);
            String tag = text.replaceAll(entryImageTag, "") + ".png";
            entryImage.setTag(R.id.tag_entryImage, tag);
            loadEntryImage(entryImage, tag);
        }



        // Only style 1 shows times and removes the icon on right-aligned rows; style 0 hides the
        // time label.
        if(balloonStyle ==1)
        {
            if(align != 1)
            {
                // Each call pops one entry from balloonTimeStack, so the order in which rows are
                // built decides which time each row gets.
                timeView.setText(getBalloonDateStr(align));
                timeView.setVisibility(View.VISIBLE);
            }

            //右揃えのアイコン削除
            if(align == 2)
            {
                iconImage.setVisibility(View.GONE);
            }
        }else
            {
                timeView.setVisibility(View.GONE);
            }
        return ll;
    }


    /**
     * Returns the time text for one balloon: "" for centered rows, the popped time for left rows,
     * and the popped time under a 既読 (read) line for right rows, e.g. "既読\n11:35".
     */
    String getBalloonDateStr(int align)
    {
        String ret = "";
        //中揃えには時刻を付けない
        if(align == 1)
        {
            return "";
        }

        // Centered rows return before this point, so they consume no entry; when more entries
        // remain than non-centered rows, the newest times are never used.
        if(balloonTimeStack.size()>0)
        {
            ret = balloonTimeStack.get(balloonTimeStack.size() - 1);
            balloonTimeStack.remove(balloonTimeStack.size() - 1);
        }else //スタックが空の場合は現在時刻
            {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            Calendar cal = Calendar.getInstance();
            Date date = cal.getTime();
            // The pattern given to the constructor is replaced here, so only hours and minutes are
            // printed.
            sdf.applyPattern("HH:mm");
            ret = sdf.format(date);
            }

        if(align == 0)
        {
            //left
        }else
            {
                //right
                ret = "既読\n" + ret;
            }
        return ret;

    }

    /**
     * Fills the stack with size times in HH:mm, starting at now and going back 1 to 60 random
     * minutes per step. With now 12:00 and steps of 5 and 20 minutes, the stack is [12:00, 11:55,
     * 11:35], and the first row built receives 11:35.
     */
    void setBalloonTimeStack(int size)
    {
        balloonTimeStack.clear();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Calendar cal = Calendar.getInstance();

        for(int i=0;i<size;i++)
        {

            Date date = cal.getTime();
            sdf.applyPattern("HH:mm");

            //stackに記録したから降順
            balloonTimeStack.add(sdf.format(date));

            //1~60分ランダムに減算
            int deltaTime = (int)(Math.random()*60)+1;
            cal.add(Calendar.MINUTE, -deltaTime);
            Log.d("kuma",String.valueOf(deltaTime));
        }
    }

    /**
     * Hides the on-screen buttons and notice before requesting hidden bars, so neither appears in
     * the view.
     */
    public void setNavigationbarHideThis(){
        // ボタン類を非表示にする
        btn_doFullScreen.setVisibility(View.INVISIBLE);
        btn_doCapture.setVisibility(View.INVISIBLE);
        tv_notice.setVisibility(View.INVISIBLE);
        setNavigationbarHide(FullScreenActivity.this,true);
    }

    /**
     * ナビゲーションバーの表示/非表示の切替をおこなう
     *
     * @param activity 対象のActivity
     * @param hide 非表示にする場合はtrue
     */
    public void setNavigationbarHide(AppCompatActivity activity, boolean hide) {
        // The flag is stored before the API branches, so later toggles flip it even on devices
        // where no hiding flags are set.
        isNavigationbarHidden = hide;
        View view = activity.getWindow().getDecorView();
        // SDK_INT > 18 means API 19 and later, where immersive sticky mode keeps bars hidden after
        // a swipe.
        if (hide && Build.VERSION.SDK_INT > 18) {
            // 以下はAPI 19以上で使用可能
            view.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                            View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else if (hide && Build.VERSION.SDK_INT > 15) {
            // 以下はAPI 16以上 ~ 19未満で使用可能
            view.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_FULLSCREEN);
        } else if (hide && Build.VERSION.SDK_INT > 13) {
            // 以下はAPI 14以上 ~ 16未満で使用可能
            view.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        } else {
            // 指定しない場合は、従来のステータスバーのみ使用する。
            view.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_VISIBLE);
        }


    }

    /**
     * layoutからbitmapを取得
     * @param view
     * @return
     */
    public Bitmap getViewBitmap(View view) {
        // The drawing cache is released when caching is switched off, so a copy is made before
        // that step; null is returned when no cache could be built.
        view.setDrawingCacheEnabled(true); //キャッシュを取得
        Bitmap bitmap = view.getDrawingCache();
        if (bitmap == null) return null;
        Bitmap bitmap2 = Bitmap.createBitmap(bitmap); //新しいビットマップを生成
        view.setDrawingCacheEnabled(false);
        return bitmap2;
    }

    /**
     * スクリーンショットのbitmapを取得
     * @param view
     * @return
     */
    public Bitmap getScreenBitmap(View view) {
        // The root view covers the whole window, so the capture includes the wallpaper and
        // background frame, not only the balloon column.
        return getViewBitmap(view.getRootView()); //rootViewでスクリーンショット
    }

    /**
     * 全画面キャプチャをおこない、画像として保存する
     */
    public void doCapture(){
        // Cancelable, so the user can close the spinner; the capture is still posted.
        progressDialog = new ProgressDialog(FullScreenActivity.this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("キャプチャを保存しています");
        progressDialog.setCancelable(true);
        progressDialog.show();

        // ボタン類を非表示にする
        btn_doFullScreen.setVisibility(View.INVISIBLE);
        btn_doCapture.setVisibility(View.INVISIBLE);
        tv_notice.setVisibility(View.INVISIBLE);
        setNavigationbarHideThis();

        // The one-second delay gives the bars time to hide and the layout time to redraw before
        // the view is read.
        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
                captureAndSave();
            }
        }, 1000);
    }

    /**
     * キャプチャを保存する
     */
    public void captureAndSave(){
        // Success restores the bars, buttons and notice. Any IOException leads to the alert about
        // granting storage access.
        Bitmap screenBitmap = getScreenBitmap(ll);
        try {
            saveBitmapToGarally(screenBitmap);
            progressDialog.dismiss();
            Toast.makeText(this, "端末のギャラリー内に画像を保存しました", Toast.LENGTH_LONG).show();
            setNavigationbarHide(FullScreenActivity.this, false);
            // ボタン類の表示を復活させる
            btn_doFullScreen.setVisibility(View.VISIBLE);
            btn_doCapture.setVisibility(View.VISIBLE);
            tv_notice.setVisibility(View.VISIBLE);
        } catch (IOException e) {
            progressDialog.dismiss();
            showAlertForMarshmallow();
        }
    }

    /**
     * 画像ファイルを端末のギャラリーに保存する
     * @param bmp
     * @throws IOException
     */
    public void saveBitmapToGarally(Bitmap bmp) throws IOException {
        // Saves into a folder named SelfTalking in the external storage root. mkdir creates only
        // that last folder.
        File filePath = new File(Environment.getExternalStorageDirectory().getPath() + "/SelfTalking/");
        try {
            if(!filePath.exists()){
                filePath.mkdir();
            }
        } catch (SecurityException e) {
            e.printStackTrace();
            throw e;
        }

        Date mDate = new Date();
        SimpleDateFormat fileNameDate = new SimpleDateFormat("yyyyMMdd_HHmmss");
        // Names follow yyyyMMdd_HHmmss.jpg, so two captures in the same second write to the same
        // file.
        String fileName = fileNameDate.format(mDate) + ".jpg";
        String attachName = filePath.getAbsolutePath() + "/" + fileName;
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(attachName);
            // JPEG at quality 100; the stream is flushed and closed before the media scan runs.
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        // Has the media scanner register the file with MediaStore, so the gallery lists it.
        MediaScannerConnection.scanFile(this, new String[]{attachName}, new String[]{"image/jpeg"}, null);

    }

    /**
     * Taps on balloon text toggle the bars directly, without the one-second debounce used for
     * background taps.
     */
    public void textTapped(View view) {
        setNavigationbarHide(FullScreenActivity.this, !isNavigationbarHidden);
    }

    public void imageTapped(View view) {
        setNavigationbarHide(FullScreenActivity.this, !isNavigationbarHidden);
    }

    /**
     * Explains that storage access must be granted in the app's system settings; OK only closes
     * the dialog.
     */
    public void showAlertForMarshmallow(){
        AlertDialog.Builder alertDialog;
        alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("【Android6.0以降をお使いの方へ】").setMessage("Android6.0から外部SDへのアクセスにはアプリ毎の許可が必要になりました。\nお手数ですが「設定」→「アプリ」→「ひとり会議」→「許可」と進み「ストレージ」をオンにしてから再度お試しください。").
                setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();
    }





    //-----------cloud listener--------------
    @Override
    public void onCloudConfRecieved(String text){
        Log.d ("kuma", "クラウドconf受信（fullScreenAct）");
        // A null text closes the screen after a toast saying the data could not be read and may be
        // damaged.
        if (text == null) { // 無を返す・・・なんらかのエラー
            Toast.makeText(this, "読み込みエラーです。このデータは破損している可能性があります。", Toast.LENGTH_LONG).show();
            this.finish();
            return;
        }else {
            Log.d ("kuma", "かいわどろー");
            // Attributes are reloaded first because globals.confAttr may only be set by now, so
            // the rows drawn next use the cloud colors.
            loadAttr();
            drawConf(text);
        }
    }

    @Override
    public void onCloudListRecieved(List<TodoItem> items) {
    }

    @Override
    public void onCloudIconsRecieved(List<ListIconItem> items) {
        Log.d("kuma", "クラウドアイコン受信（conf）: " + String.valueOf(items.size()));
    }

    @Override
    public void onCloudUserChanged(FirebaseUser user) {

    }

    @Override
    public void onCloudEntryImageRecieved(String uuid){
        // The uuid is compared with the tag set by setItem, which includes ".png", so callers must
        // pass the full file name. Only the first matching row is reloaded.
        for (final LinearLayout ll : items) {
            ImageView entryImage = (ImageView) ll.findViewById(R.id.entryImage);
            if (entryImage != null) {
                String tag = entryImage.getTag(R.id.tag_entryImage).toString();
                if (TextUtils.equals(tag, uuid)) {
                    loadEntryImage(entryImage, uuid);
                    break;
                }
            }
        }
    }

    @Override
    public void onCloudbgImageRecieved(String uuid) {
        // Any background image delivery reloads the whole wallpaper choice, whatever uuid arrives.
        loadWallpaper();
    }

    /**
     * 画像を角丸にトリミングするメソッド
     * @param bitmap トリミングする画像
     * @return トリミングした画像
     */
    public Bitmap getCroppedBitmap(Bitmap bitmap) {

        // もとの画像と同サイズの空のBitmapを作成
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // Source and destination rectangles are equal, so the image is drawn one-to-one without
        // scaling.
        Rect rect = new Rect(0, 0, width, height);
        RectF rectf = new RectF(0, 0, width, height);

        // 空のBitmapに角丸矩形を描画
        Bitmap roundedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(roundedBitmap);

        Paint paint = new Paint();

        paint.setAntiAlias(true);

        // Corner radii are one eighteenth of each side using integer division, e.g. 540 by 360
        // gives radii 30 and 20.
        canvas.drawRoundRect(rectf, width / 18, height / 18, paint);
        // SRC_IN keeps source pixels only where the rounded rectangle was drawn, which leaves the
        // corners transparent in the ARGB_8888 bitmap.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        // もとのbitmapの変わりに角丸に切り抜いたbitmapを返す
        return roundedBitmap;
    }
}
