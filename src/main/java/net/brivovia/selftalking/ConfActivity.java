package net.brivovia.selftalking;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;
import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.auth.FirebaseUser;

import io.realm.Realm;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity passes itself as listener to the LLayout, the LocalScrollView and Globals, and
 * implements bgTapped, onScrollChanged and the onCloud callbacks that those objects call back
 * into.
 */
public class ConfActivity extends AppCompatActivity implements BgTapListener,ScrollListener,CloudListener {
    /**
     * Shared by the single-choice dialogs for name display, name color, label style and font size.
     * Each click listener dismisses whatever dialog was stored last in alertDialog, so only one of
     * these dialogs can be open at a time.
     */
    protected ArrayAdapter<String> adapter;
    protected AlertDialog alertDialog;
    /** Global settings */
    Globals g;
    /**
     * Created in setIconList. In local mode, the lookups of icon names, colors and profile text
     * run queries through it, so setIconList has to run before any balloon is drawn, as onCreate
     * arranges.
     */
    private IconAdapter iAdapter;

    private static final int REQUEST_GALLERY = 0;
    /**
     * Document store used through getItem, insert and update on conversation rows. onCreate
     * creates it after setIconList and before loadAttr and dispConf, which read from it.
     */
    private TodoAdapter cAdapter;
    private int pos;
    /**
     * Display width in pixels, taken at the end of onCreate.
     */
    private float viewWidth;
    final int CHANGE_TEXT = 0;
    final int CHANGE_BACKGROUND = 1;

    /// バーなど
    LinearLayout titlebar;
    ImageButton btnPlayPause;
    ImageButton btnFullScreen;
    ImageButton btnScrollLast;
    ImageButton btnScrollTop;
    ImageButton btnHeaderHide;
    Button btnHeaderToggle;
    ImageButton btn_menu;

    LocalScrollView sv;
    EditText editText;
    Button btnSay;
    Button btnDup;
    Button btnIcon;
    LinearLayout editBar;
    HorizontalScrollView iconBar;
    LinearLayout funcBar;
    LLayout ll;
    LayoutInflater inflater;
    GestureDetector gd;
    View dialogView;
    private ArrayList<String> dialogIconList;

    /** 画面の背景 */
    ImageView bg;

    MyAsyncTask task;
    AdView mAdView;

    /** 音声合成 */
    Voice voice;
    VoiceText voiceText;
    private ArrayList<String> beforeList;
    private ArrayList<String> afterList;

    final int[] COLOR_TABLE = { -1, -4144960, -8355712, -16777216, -16192, -40864, -65536, -8388608, -8000,
            -20384, -32768, -8372224, -64, -160, -256, -8355840, -2031680, -5177504, -8323328, -12550144,
            -4128832, -10420384, -16711936, -16744448, -4128800, -10420304, -16711808, -16744384, -4128769,
            -10420225, -16711681, -16744320, -4136705, -10440449, -16744193, -16759680, -4144897, -10460929,
            -16776961, -16777088, -2047745, -5218049, -8388353, -12582784, -16129, -40705, -65281, -8388480,
            -16160, -40784, -65408, -8388544 };
    /// 編集系
    int mColor = Color.WHITE;
    /** Listtitem */
    List<LinearLayout> items = new ArrayList<>();
    HashMap<String, String> icon = new HashMap<>();
    /**
     * Label that btnSay shows while nothing is typed or selected. btnSay's click handler compares
     * the button's current text with this string and with the rotate label, so the label doubles
     * as the button's mode. Changing this text without also changing that comparison breaks the
     * image picker.
     */
    String cameraStr = "画像";
    KeyboardUtils keyboardUtils = new KeyboardUtils();
    /** header表示 */
    boolean statusbarEnabled = true;
    /**
     * Set in onCreate from Globals.isStillValid on the voice ending date. A ParseException leaves
     * the default false, which hides the play and pause button.
     */
    boolean voiceEnabled = false;
    boolean isVoiceEndingNoticed = false;
    boolean isBeforeVoiceNoticeDate = false;
    /**
     * Defaults to true, so a failed date parse keeps showNewFeature from showing its notice,
     * because that notice needs this flag to be false.
     */
    boolean isBeforeVoiceEndingDate = true;
    boolean isVoiceUser = false;
    boolean captureEnabled = true;
    boolean headerEnabled = true;

    /** 編集中 */
    int editId = -1;
    /**
     * Prefix that marks balloon text as an image entry. The rest of the text is the image id,
     * stored in app-private files as that id plus ".png". For example, the text entryImageTag +
     * "abc" loads abc.png.
     */
    String entryImageTag = "<entryImage>";
    /**
     * Alignment: 0 is left, 1 is center (a label), 2 is right. This is a shared scratch value that
     * textTapped, drawConf, execItemMenu, iconSelected and say each overwrite before use.
     */
    int align = 0;
    /**
     * Together with preIconId, records the side and icon of the last balloon. say uses them to
     * keep one speaker on one side and move a new speaker to the other side. The starting value 2
     * sends the first speaker in an empty conversation to the left.
     */
    int preAlign = 2;
    long preIconId = -1;
    boolean nameEnabled = true;
    /**
     * Style for centered balloons only: 0 is white text on a translucent dark fill, 1 is dark text
     * on a transparent fill, 2 is white text on a transparent fill.
     */
    int labelStyle = 0;
    int nameColor = Color.parseColor("#333333");
    int backgroundColor = Color.WHITE;
    /**
     * Text size passed to setTextSize, which treats it as sp. selectFontSize maps it to row
     * (fontSize-12)/2, so the values that are stored run from 12 to 20 in steps of 2.
     */
    int fontSize = 14;
    /**
     * 0 and 1 use the *_sns layouts, with 1 adding a time line; 2 uses the classic layouts. Below
     * Lollipop, onCreate forces 2.
     */
    int balloonStyle = 0;
    boolean voiceCacheEnabled = true;
    boolean recentIconEnabled = true;
    boolean dialogueEnabled = false;
    /** プリファレンス */
    SharedPreferences pref;
    /**
     * Time strings that setBalloonTimeStack generates before a redraw. getBalloonDateStr takes
     * them from the end, one for each non-centered balloon.
     */
    ArrayList<String> balloonTimeStack = new ArrayList<>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window calls below need API 21. They clear translucency and let the window paint the
        // status bar in the title bar's dark color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.rgb(60, 66, 87));
        }
        // Globals
        g = (Globals) this.getApplication();
        // Registers this screen for Globals callbacks. onResume registers again, so this screen is
        // the listener each time it comes back to the foreground.
        g.setListener(this);

        pref = getSharedPreferences("user_pref", AppCompatActivity.MODE_PRIVATE);

        // Each ParseException is swallowed, which leaves that flag at its field default.
        try {
            voiceEnabled = g.isStillValid(g.VoiceEndingDate);
        } catch (ParseException e) {
        }
        isVoiceEndingNoticed = pref.getBoolean("isVoiceEndingNoticed", isVoiceEndingNoticed);
        try {
            isBeforeVoiceNoticeDate = g.isStillValid(g.VoiceEndingNoticeDate);
        } catch (ParseException e) {
        }
        try {
            isBeforeVoiceEndingDate = g.isStillValid(g.VoiceEndingDate);
        } catch (ParseException e) {
        }
        isVoiceUser = pref.getBoolean("isVoiceUser", isVoiceUser);
        // Once voice is valid, the user is remembered as a voice user in preferences. After the
        // ending date passes, this is what lets showNewFeature show its notice.
        if (voiceEnabled) {
            isVoiceUser = true;
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("isVoiceUser", isVoiceUser);
            editor.commit();
        }
        voiceCacheEnabled = pref.getBoolean("voiceCacheEnabled", voiceCacheEnabled);
        captureEnabled = pref.getBoolean("captureEnabled", captureEnabled);
        headerEnabled = pref.getBoolean("headerEnabled", headerEnabled);

        recentIconEnabled = pref.getBoolean("recentIconEnabled", recentIconEnabled);
        fontSize = pref.getInt("fontSize", fontSize);
        // One-time reset guarded by isUpdatedFontSize. The first run after the key is absent
        // stores 14 whatever value was saved, then records the flag so later runs keep the user's
        // choice.
        if (!pref.getBoolean("isUpdatedFontSize",false)) {
            SharedPreferences.Editor editor = pref.edit();
            fontSize = 14;
            editor.putInt("fontSize", fontSize);
            editor.putBoolean("isUpdatedFontSize", true);
            editor.commit();
        }
        dialogueEnabled = pref.getBoolean("dialogueEnabled",dialogueEnabled);
        // 吹き出し種類
        balloonStyle = pref.getInt("balloonStyle",balloonStyle);
        // Below Lollipop only the classic balloons can be built, because setItem needs API 21 for
        // the SNS ones. So style 2 is stored, and the style item is left out of the menu.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            balloonStyle = 2;
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("balloonStyle", balloonStyle);
            editor.commit();
        }

        // 音声合成
        voiceText = new VoiceText();

        // Must come before every findViewById below, which all look up views in this layout.
        setContentView(R.layout.activity_conf);

        titlebar = (LinearLayout) findViewById(R.id.conf_titlebar);
        /// Back button
        ImageButton btn_back = (ImageButton)findViewById(R.id.btn_back);
        btn_back.setColorFilter(Color.argb(255, 255,255,255));
        btn_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 終了
                finish();
            }
        });
        /// Fullscreen button
        btnFullScreen = (ImageButton)findViewById(R.id.btnFullScreen);
        btnFullScreen.setColorFilter(Color.argb(255, 255,255,255));
        btnFullScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goFullScreen();
            }
        });

        btnScrollTop = (ImageButton)findViewById(R.id.btnScrolTop);
        btnScrollTop.setColorFilter(Color.argb(255, 255,255,255));
        btnScrollTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scrollToTop();
            }
        });

        btnScrollLast = (ImageButton)findViewById(R.id.btnScrollLast);
        btnScrollLast.setColorFilter(Color.argb(255, 255,255,255));
        btnScrollLast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Scrolls only when the LLayout is taller than the screen; a short conversation
                // stays where it is.
                if (ll.getHeight() > getDeviceSize().y) {
                    scrollToLast();
                }
            }
        });

        btnPlayPause = (ImageButton)findViewById(R.id.btnPlayPause);
        btnPlayPause.setColorFilter(Color.argb(255, 255,255,255));
        btnPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        // Without valid voice, the play and pause button and the spacer to its right are both
        // removed from the bar.
        if (!voiceEnabled) {
            btnPlayPause.setVisibility(View.GONE);
            findViewById(R.id.spacerRightOfBtnPlayPause).setVisibility(View.GONE);
        }

        btnHeaderHide = (ImageButton)findViewById(R.id.btnHeaderHide);
        btnHeaderHide.setColorFilter(Color.argb(255, 255,255,255));
        // Hiding the title bar shows the small toggle button in its place and persists
        // headerEnabled; btnHeaderToggle does the reverse. The block after these listeners
        // restores whichever state was saved.
        btnHeaderHide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnHeaderToggle.setVisibility(View.VISIBLE);
                titlebar.setVisibility(View.GONE);
                headerEnabled = false;
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("headerEnabled", headerEnabled);
                editor.commit();
            }
        });

        btn_menu = (ImageButton)findViewById(R.id.btn_menu);
        btn_menu.setColorFilter(Color.argb(255, 255,255,255));
        // registerForContextMenu together with openContextMenu in the click handler makes a plain
        // tap open the menu that onCreateContextMenu builds, rather than requiring a long press.
        registerForContextMenu(btn_menu);
        btn_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openContextMenu(view);
            }
        });

        btnHeaderToggle = (Button)findViewById(R.id.btnHeaderToggle);
        btnHeaderToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                btnHeaderToggle.setVisibility(View.GONE);
                titlebar.setVisibility(View.VISIBLE);
                headerEnabled = true;
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("headerEnabled", headerEnabled);
                editor.commit();
            }
        });
        if (headerEnabled) {
            btnHeaderToggle.setVisibility(View.GONE);
            titlebar.setVisibility(View.VISIBLE);
        } else {
            btnHeaderToggle.setVisibility(View.VISIBLE);
            titlebar.setVisibility(View.GONE);
        }

        /// Scrollview setup
        sv = (LocalScrollView) findViewById(R.id.scrollView);
        // Smooth scrolling is off, so the fullScroll calls in scrollToTop and scrollToLast jump
        // without animating.
        sv.setListener(this);
        sv.setSmoothScrollingEnabled(false);
        /// LinearLayout setup
        ll = (LLayout) findViewById(R.id.ll);
        ll.setListener(this);

        editBar = (LinearLayout) findViewById(R.id.editBar);
        iconBar = (HorizontalScrollView) findViewById(R.id.iconBar);
        funcBar = (LinearLayout) findViewById(R.id.funcBar);

        // Both bars start hidden. btnIcon toggles the icon bar, textTapped shows the edit bar, and
        // clearEditing hides both again.
        iconBar.setVisibility(View.GONE);
        funcBar.setVisibility(View.GONE);

        editText = (EditText) findViewById(R.id.editText);
        // Switches btnSay between image mode (narrow, labelled cameraStr) when focus leaves the
        // field and send mode (72 dp wide) when focus enters it. The click handler reads this
        // label to choose its action, and the keyboard is closed on focus loss.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    //Edittext loses focus here, you can close the keyboard
                    InputMethodManager inputMethodManager =
                            (InputMethodManager) getSystemService(
                                    INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(
                            v.getWindowToken(), 0);
                    btnSay.setText(cameraStr);
                    btnSay.setWidth((int) dpToPx(30));
                }else{
                    btnSay.setText("送信");
                    btnSay.setWidth((int) dpToPx(72));
                    btnSay.setBackgroundResource(R.drawable.button_radius);

                }
            }
        });

        // アイコン選択
        btnIcon = (Button) findViewById(R.id.btnIcon);
        btnIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 開閉トグル
                if (iconBar.getVisibility() == View.VISIBLE) {
                    iconBar.setVisibility(View.GONE);
                } else {
                    iconBar.setVisibility(View.VISIBLE);
                }
            }
        });

        btnSay = (Button) findViewById(R.id.btnSay);
        btnSay.setText(cameraStr);
        btnSay.setWidth((int) dpToPx(30));
        btnSay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The image branch marks the document edited and saves it before the picker opens.
                // For a new conversation this assigns Globals.DocId, which setEntryImage later
                // uses for the upload. The rotate label appears only for a selected image balloon.
                if (btnSay.getText().toString().equals(cameraStr)) {
                    g.Edited = true;
                    saveData();
                    chooseEntryImage();
                } else if (btnSay.getText().toString().equals("回転")) {
                    adjustRotate();
                } else {
                    say();
                }
            }
        });

        // Delete, duplicate, up, down and align all go through execItemMenu, which does nothing
        // while no balloon is selected.
        Button btnDel = (Button) findViewById(R.id.btnDel);
        btnDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                execItemMenu("delete");
            }
        });

        btnDup = (Button) findViewById(R.id.btnDup);
        btnDup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                execItemMenu("duplicate"); // 複製する
            }
        });

        Button btnUp = (Button) findViewById(R.id.btnUp);
        btnUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                execItemMenu("up");
            }
        });

        Button btnDown = (Button) findViewById(R.id.btnDown);
        btnDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { execItemMenu("down"); }
        });

        Button btnAlign = (Button) findViewById(R.id.btnAlign);
        btnAlign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { execItemMenu("align"); }
        });


        // Cleared before the icon bar is built, so the last conversation's icon tag filter does
        // not hide icons here.
        g.resetConfAttr();
        // Builds the icon bar before any balloon is drawn. In local mode this also fills
        // Globals.IconTags, which the tag filter in dispConf relies on.
        setIconList();

        /** Todoアダプター */
        cAdapter = new TodoAdapter(this);
        cAdapter.globals = g;

        // Loads name, name color, label style and background color before dispConf, so the first
        // drawing of the balloons already uses them.
        loadAttr();

        // 編集中データがあれば表示
        if (g.DocId > -1) {
            dispConf();
        }

        KeyboardUtils.initHidden(this);

        // AdMob表示
        if (g.adsEnabled) {
            // mAdView stays null when ads are off, which is why setFullScreen checks it for null
            // before use.
            mAdView = (AdView) findViewById(R.id.adView);
            final AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            mAdView.setVisibility(View.VISIBLE);
        }

        g.backFromGarally = false;

        // 下部に画面半分の余白を作る
        Point deviceSize = getDeviceSize();
        // For example, on a display 1920 pixels tall the bottom padding is 960, so the last
        // balloon can be scrolled up to the middle of the screen.
        ll.setPadding(16, 16, 16, deviceSize.y/2);

        // Uses the deprecated Display.getWidth, so this is the width in raw pixels.
        viewWidth = ((WindowManager) this.getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay().getWidth();

        showNewFeature();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Looks up the ad view again and hides it whenever ads are off when the screen resumes.
        if(!g.adsEnabled){
            AdView mAdView = (AdView) findViewById(R.id.adView);
            mAdView.setVisibility(View.GONE);
        }

        g.DocomoDialogEnabled = false;
        g.isEditingConf = true;
        g.setListener(this);
        // The background is read again on every resume, for instance after returning from the
        // wallpaper screen that menu item 3 opens.
        loadWallpaper();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        g.DocomoDialogEnabled = false;
    }

    /**
     * Shows the notice at most once: only for a stored voice user who has not yet been notified,
     * and only after isBeforeVoiceEndingDate has turned false. Pressing OK persists
     * isVoiceEndingNoticed, so the dialog does not return.
     */
    public void showNewFeature() {
        if (isVoiceUser == true && !isVoiceEndingNoticed
                && !isBeforeVoiceEndingDate) {
            new AlertDialog.Builder(this)
                    .setTitle("お知らせ")
                    .setMessage("アプリのご利用ありがとうございます。\n皆様からご好評いただいてきた音声再生機能ですが、提供元との契約内容変更に伴い、2017年2月末日を持って一旦サービスを終了させていただくことになりました。\n勝手ではございますが、何卒ご了承くださいますようお願い申し上げますm(_ _)m")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            isVoiceEndingNoticed = true;
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putBoolean("isVoiceEndingNoticed", isVoiceEndingNoticed);
                            editor.commit();
                        }
                    })
                    .show();
        }
    }

    /**
     * Touches that no child view consumes reach the activity and end the current editing.
     */
    @Override public boolean onTouchEvent(MotionEvent event) {

        clearEditing();

        return true;
    }

    /**
     * Sets the LLayout's minimum height to the screen height each time focus changes, so even a
     * few balloons leave the container filling the screen.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        Point deviceSize = getDeviceSize();
        ll.setMinimumHeight(deviceSize.y);

    }

    /**
     * Display size in pixels from Display.getSize. It is used for the bottom padding, the minimum
     * height, and the taller-than-screen checks before scrolling.
     */
    public Point getDeviceSize() {
        Display dp = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        dp.getSize(size);
        return size;
    }

    /** ステータスバーの高さを取得する */
    public static int getStatusBarHeight(final AppCompatActivity win) {
        // Retrieve the top of the window
        final Rect rect = new Rect();
        // The top of the visible display frame is the space taken above the window's content,
        // which is the status bar when it is shown.
        win.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        return rect.top;
    }

    public void goFullScreen() {
        Intent intent = new Intent(this, FullScreenActivity.class);
        startActivity(intent);
    }

    /**アイテムタグをseqにする */
    public void refreshItemTag() {
        // Sets each balloon's text tag, and its image tag if it has one, to the balloon's index in
        // items. This keeps tags usable as indices after inserts, deletes and moves. textTapped
        // and imageTapped parse these tags into editId.
        if (items.size() <= 0) return;

        for (int index = 0; index < items.size(); index++) {
            LinearLayout balloon = items.get(index);
            BalloonTextView tv = (BalloonTextView) balloon.findViewById(R.id.textView);
            tv.setTag(index);
            ImageView iv = (ImageView) balloon.findViewById(R.id.entryImage);

            if (iv != null) {
                iv.setTag(index);
            }
        }
    }

    /**
     * 発言の編集
     *
     * @param menu delete, duplicate, up, down, align
     */
    public void execItemMenu(String menu) {
        if (editId < 0) return;

        // Finds the balloon whose tag equals editId. If no balloon matches, the method returns
        // without changing anything.
        int realPos = -1;
        for (int index = 0; index < items.size(); index++) {
            LinearLayout balloon = items.get(index);
            BalloonTextView tv = (BalloonTextView) balloon.findViewById(R.id.textView);
            if (((int)tv.getTag()) == editId) realPos = index;
        }
        if (realPos < 0) return;

        LinearLayout balloon = items.get(editId);
        BalloonTextView tv = (BalloonTextView) balloon.findViewById(R.id.textView);
        String str = tv.getText().toString();
        // Reads the text, icon id and alignment from the tags, so any rebuilt copy of the balloon
        // keeps them.
        int iconId = Integer.parseInt(tv.getTag(R.id.tag_iconid).toString());
        align = Integer.parseInt(tv.getTag(R.id.tag_align).toString());


        // Marks the document dirty, so the next saveData writes it; onPause, the menu and the
        // picker each call saveData.
        g.Edited = true;

        switch (menu) {
            // Deselects the balloon, then removes it from the container and from items at the same
            // index, keeping the two lists aligned.
            case "delete":
                setUnselected(balloon);
                ll.removeViewAt(realPos); //Listview から削除
                items.remove(realPos); //管理配列から削除

                // 画像付き発言だった場合
                if (str.contains(entryImageTag)) {
                    File file = getFileStreamPath(editText.getText().toString()
                            .replaceAll(entryImageTag, "") +".png");
                    if (file.exists()) {
                        file.delete();

                    }
                }

                Toast.makeText(this, "発言を削除しました", Toast.LENGTH_LONG).show();
                // Clears editId before clearEditing, so clearEditing does not try to deselect a
                // balloon that no longer exists.
                editId = -1;
                editText.setText("");
                clearEditing();

                break;
            // The copy is a fresh view from setItem, inserted right after the original in both
            // lists. clearEditing then renumbers the tags.
            case "duplicate":
                setUnselected(balloon);
                LinearLayout tv_new = setItem(str, iconId, align);
                ll.addView(tv_new, realPos + 1); // 表示
                items.add(realPos + 1, tv_new); // 管理配列に追加
                Toast.makeText(this, "発言を複製しました", Toast.LENGTH_LONG).show();
                clearEditing();
                break;
            // Moving rebuilds the balloon instead of moving the old view, selects the new one, and
            // shifts editId with it so the selection follows. For example, editId 3 moving up puts
            // the balloon at index 2 and sets editId to 2, then refreshItemTag renumbers every
            // tag.
            case "up":
                if (realPos <= 0) {return;}
                if (items.size() < 2) return;

                LinearLayout tvItem = setItem(str, iconId, align);
                setSelected(tvItem);
                ll.removeViewAt(realPos); //Listview から削除
                ll.addView(tvItem, realPos-1);
                items.remove(realPos);
                items.add(realPos-1, tvItem);
                editId -= 1;
                refreshItemTag();
                break;
            case "down":
                // Stops at the last index; otherwise this mirrors up, using +1.
                if (realPos >= items.size()-1) {return;}
                if (items.size() < 2) return;

                LinearLayout tvItem1 = setItem(str, iconId, align);
                setSelected(tvItem1);
                ll.removeViewAt(realPos); //Listview から削除
                ll.addView(tvItem1, realPos+1);
                items.remove(realPos);
                items.add(realPos+1, tvItem1);
                editId += 1;
                refreshItemTag();

                break;
            // Cycles 0, 1, 2 and back to 0 (left, center, right). For centered entries setItem
            // hides the name, so the icon button is hidden as well.
            case "align":
                align += 1;
                if (align > 2) {align = 0;}

                // アイコン更新
                if (align == 1) { // 中央寄せ
                    btnIcon.setVisibility(View.GONE);
                } else {
                    btnIcon.setVisibility(View.VISIBLE);
                }
                LinearLayout tvItem2 = setItem(str, iconId, align);
                setSelected(tvItem2);
                ll.removeViewAt(realPos); //Listview から削除
                ll.addView(tvItem2, realPos);
                items.remove(realPos);
                items.add(realPos, tvItem2);
                refreshItemTag();
                break;
        }
    }

    /**
     * Marks a balloon as selected: hides its arrow, gives a GradientDrawable background a 5-pixel
     * translucent dark stroke, and pads an image entry by 12 so the selection shows. setUnselected
     * undoes each step with a transparent stroke and zero padding.
     */
    public void setSelected(LinearLayout cl) {
        cl.findViewById(R.id.arrowView).setVisibility(View.INVISIBLE);
        BalloonTextView tv = (BalloonTextView) cl.findViewById(R.id.textView);
        Drawable bgDrawable = tv.getBackground();

        if (bgDrawable instanceof GradientDrawable) {
            ((GradientDrawable) bgDrawable).setStroke(5, Color.parseColor("#33000000"));
        }
        ImageView iv = (ImageView) cl.findViewById(R.id.entryImage);
        if (iv != null) {
            iv.setPadding(12,12,12,12);
        }
    }

    /**
     * Reverse of setSelected. It is called before a balloon is deleted or duplicated, and by
     * clearEditing on the balloon that was selected.
     */
    public void setUnselected(LinearLayout cl) {
        cl.findViewById(R.id.arrowView).setVisibility(View.VISIBLE);
        BalloonTextView tv = (BalloonTextView) cl.findViewById(R.id.textView);

        Drawable bgDrawable = tv.getBackground();
        if (bgDrawable instanceof GradientDrawable) {
            ((GradientDrawable) bgDrawable).setStroke(5, Color.parseColor("#00000000"));
        }

        ImageView iv = (ImageView) cl.findViewById(R.id.entryImage);

        if (iv != null) {
            iv.setPadding(0,0,0,0);
        }
    }

    public void textTapped(View view) {
        // Clears any earlier selection first, which also renumbers the tags, so the tag read below
        // matches this balloon's index.
        clearEditing();
        final BalloonTextView tv = (BalloonTextView) view;

        int[] location = new int[2];
        tv.getLocationOnScreen(location);
        // The scroll target is the current scrollY plus the balloon's Y on screen, minus 250
        // pixels. For example, scrollY 1000 and screen Y 900 scroll to 1650, which leaves the
        // balloon near the top of the view.
        int posToScrollTo = location[1];


        int scrollY = sv.getScrollY();

        editId = Integer.parseInt(tv.getTag().toString());
        Log.d("kuma", String.valueOf(editId));

        // スクロール位置よりちょい下へ移動
        sv.smoothScrollTo(0, scrollY + posToScrollTo - 250);

        // Because editId is already set, iconSelected rebuilds this balloon at its position with
        // the same icon and marks the document edited. setSelected therefore runs afterwards, on
        // the new view now in items.
        String str = tv.getText().toString();
        editText.setText(str);
        align = Integer.parseInt(tv.getTag(R.id.tag_align).toString());
        // アイコン更新
        long iconid = Long.parseLong(tv.getTag(R.id.tag_iconid).toString());
        iconSelected(iconid);

        // Setup style
        setSelected(items.get(editId));
        btnSay.setText("送信");
        btnSay.setWidth((int) dpToPx(72));
        btnSay.setBackgroundResource(R.drawable.button_radius);

        if (align == 1) { // 中央寄せ
            btnIcon.setVisibility(View.GONE);
        } else {
            btnIcon.setVisibility(View.VISIBLE);
        }
        // 編集バー表示
        funcBar.setVisibility(View.VISIBLE);

        // 画像付き発言の場合は特別な制約が入る
        if (str.contains(entryImageTag)) {
            btnSay.setText("回転");
            btnSay.setWidth((int) dpToPx(72));
            btnSay.setBackgroundResource(R.drawable.button_radius);
            editText.setVisibility(View.INVISIBLE);
            btnDup.setVisibility(View.INVISIBLE);
        } else {
            btnSay.setText("送信");
            btnSay.setWidth((int) dpToPx(72));
            btnSay.setBackgroundResource(R.drawable.button_radius);
            editText.setVisibility(View.VISIBLE);
            btnDup.setVisibility(View.VISIBLE);
        }

        KeyboardUtils.hide(this);
        // Brings the bars back in case scrolling had hidden them.
        setFullScreen(false); // ステータスバー復帰
    }

    /**
     * Image balloons hide their text view, so a tap on the image finds the balloon from the
     * image's index tag. It then hands the hidden text view, which holds the marker text, to
     * textTapped.
     */
    public void imageTapped(View view) {
        clearEditing();
        editId = Integer.parseInt(view.getTag().toString());
        LinearLayout rowData = items.get(editId);
        BalloonTextView tv = (BalloonTextView) rowData.findViewById(R.id.textView);
        editText.setVisibility(View.INVISIBLE);
        btnDup.setVisibility(View.INVISIBLE);
        textTapped(tv);
    }

    public void clearEditing() {
        // Renumbers the tags first, so a balloon just added by say, duplicate or drawConf has an
        // index tag before anything reads it.
        refreshItemTag();
        if (editId >= 0) {
            setUnselected(items.get(editId));
            editText.setText("");
        }
        // After the reset, btnSay is back in image mode, the icon and duplicate buttons are
        // visible, and both extra bars are hidden.
        editId = -1;
        editText.setVisibility(View.VISIBLE);
        btnSay.setText(cameraStr);
        btnSay.setWidth((int) dpToPx(30));

        btnIcon.setVisibility(View.VISIBLE); // レイアウト戻す

        btnDup.setVisibility(View.VISIBLE); // レイアウト戻す
        iconBar.setVisibility(View.GONE); // アイコンバー非表示
        funcBar.setVisibility(View.GONE); // 編集バー非表示

        KeyboardUtils.hide(this);
        ll.requestFocus();
        // Restarts the count of downward scroll events that onScrollChanged uses to enter full
        // screen.
        scrollCount = 0;
    }

    @SuppressWarnings("deprecation")
    public static void setBackground(final View v, final Drawable background) {
        // View.setBackground exists from API 16; older versions use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            v.setBackground(background);
        } else {
            v.setBackgroundDrawable(background);
        }
    }

    /**
     * Converts dp to pixels with the display density. For example, 30 dp at density 2.0 is 60 px.
     */
    public float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources()
                .getDisplayMetrics());
    }

    public void setIconList() {
        List<ListIconItem> thisitems = new ArrayList<ListIconItem>();
        /** 端末分のIconAdapter */
        iAdapter = new IconAdapter(this);
        iAdapter.globals = g;
        thisitems.clear();

        // In cloud mode the list comes from Globals.CloudIcons, and each item gets its local id
        // through getIconId. When that list is still empty, the cursor from getAllList is not
        // read, and the bar is filled later by onCloudIconsRecieved.
        if (g.cloudIsEnabled) {
            if (g.CloudIcons.size() > 0) {
                for (CloudIcon ci : g.CloudIcons) {

                    ListIconItem rowItem = g.getListIconItemFromCloudIcon(ci);
                    rowItem.set_id(g.getIconId(ci.uuid));

                    thisitems.add(rowItem);
                }
                applyIconList(thisitems);
            } else {
                // クラウド待ち
                iAdapter.getAllList();
            }
        } else {
            // Local mode reads every icon row. As it goes, it rebuilds Globals.IconTags as the
            // distinct non-empty tags across all icons, taken from each icon's LocalIconTags comma
            // list. IconTags is cleared only when at least one row exists.
            Cursor dbIcon = iAdapter.getAllList();
            if (dbIcon.moveToFirst()) {
                g.IconTags.clear();
                do {
                    ListIconItem rowItem = new ListIconItem();
                    rowItem.set_id(dbIcon.getInt(dbIcon.getColumnIndex("_id")));
                    rowItem.setName(dbIcon.getString(dbIcon.getColumnIndex("name")));
                    rowItem.setProfile(dbIcon.getString(dbIcon.getColumnIndex("profile")));
                    rowItem.setBgcolor(dbIcon.getString(dbIcon.getColumnIndex("bgcolor")));
                    rowItem.setFgcolor(dbIcon.getString(dbIcon.getColumnIndex("fgcolor")));
                    rowItem.setUpdated(dbIcon.getString(dbIcon.getColumnIndex("updated")));
                    thisitems.add(rowItem);

                    LocalIconTags lt = g.realm.where(LocalIconTags.class).equalTo("iconId", rowItem.get_id()).findFirst();
                    String str = "";
                    if (lt != null) str = lt.tags;
                    // The limit -1 keeps empty parts; for example, "a,,b," splits into a, empty,
                    // b, empty. The empty parts are skipped below, and a tag already present is
                    // not added twice.
                    String[] tags =  str.split(",", -1);
                    for (String tag : tags) {
                        boolean isSameTagExists = false;
                        for (String t : g.IconTags) {
                            if (TextUtils.equals(tag,t)) isSameTagExists = true;
                        }
                        if (!isSameTagExists) {
                            if (!TextUtils.isEmpty(tag)) g.IconTags.add(tag);
                        }
                    }

                } while (dbIcon.moveToNext());

                // The filter can only be applied once the buttons it shows and hides exist.
                applyIconList(thisitems);
                applyIconTagFilter();
            }
            dbIcon.close();
        }
    }

    public void applyIconList(List<ListIconItem> thisitems) {
        // アイコンセレクト
        final LinearLayout container = (LinearLayout) findViewById(R.id.iconll);

        for (ListIconItem rowItem : thisitems) {

            // ユーザアイコン
            long iconId = rowItem.get_id();
            // Each icon becomes a 40 dp Button whose view id is the icon id rounded to int.
            // Clicks, applyRecentIconOrder, saveRecentIconOrders and applyIconTagFilter all
            // recover the icon id from getId().
            Button iconBtn = new Button(this);
            Bitmap seedImage = getIconImage(iconId);
            final Bitmap croppedImage = g.crop(seedImage);

            Drawable drawable = new BitmapDrawable(getResources(), croppedImage);
            setBackground(iconBtn, drawable);
            iconBtn.setId(Math.round(iconId));
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams( WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT );
            layoutParams.height = Math.round(dpToPx(40));
            layoutParams.width = Math.round(dpToPx(40));
            iconBtn.setLayoutParams(layoutParams);

            iconBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    long clickedIconId = view.getId();
                    iconSelected(clickedIconId);
                    // With recent ordering on, the tapped button moves to the front of the bar.
                    if (recentIconEnabled) moveIcon(view);
                }
            });
            container.addView(iconBtn);
            // Selecting each icon as it is added leaves the last one in the list as the current
            // icon, until applyRecentIconOrder or the tag filter picks another.
            iconSelected(iconId);
        }
        // 最近使ったアイコン順をセット
        if (recentIconEnabled) applyRecentIconOrder();
    }
    /**
     * 最近使ったアイコン順をセット
     */
    public void applyRecentIconOrder() {
        final LinearLayout container = (LinearLayout) findViewById(R.id.iconll);
        // The stored order is oldest first, because saveRecentIconOrders reverses it. Moving each
        // match to the front in turn therefore leaves the most recent icon first. For example, a
        // stored "5,2,9" produces the bar 9, 2, 5 with 9 selected; an unset key returns early.
        String[] recentIconOrders = getArray("recentIconOrders");
        if (recentIconOrders == null) return;
        if (recentIconOrders.length < 1) return;
        for (String id : recentIconOrders) {
            for (int i = 0; i < container.getChildCount(); i++){
                View btn = container.getChildAt(i);
                if (btn == null) continue;
                if (String.valueOf(btn.getId()).equals(id)) {
                    // 先頭に移動
                    moveIcon(btn);
                    iconSelected(btn.getId());
                }
            }
        }

    }
    /**
     * 最近使ったアイコン移動
     */
    public void moveIcon(View view) {
        // Removing the view and adding it back at index 0 puts it first, and the other children
        // shift right by one.
        final LinearLayout container = (LinearLayout) findViewById(R.id.iconll);
        container.removeView(view);
        container.addView(view,0);
    }
    /**
     * 最近使ったアイコン順を保存
     */
    public void saveRecentIconOrders() {
        // Writes the button ids in reverse display order; for example, the bar 9, 2, 5 is saved as
        // "5,2,9", which applyRecentIconOrder replays into the same order.
        final LinearLayout container = (LinearLayout) findViewById(R.id.iconll);
        int count = container.getChildCount();
        String[] recentIconOrders = new String[count];
        for (int i = 0; i < count ; i++){
            int j = (count-1) - i;
            View btn = container.getChildAt(i);
            // A missing child leaves an empty string in its slot.
            recentIconOrders[j] = "";
            if (btn == null) continue;
            recentIconOrders[j] =  String.valueOf(btn.getId());
        }
        saveArray(recentIconOrders, "recentIconOrders");
    }

    /**
     * 配列の形式でSharedPreferencesを保存
     *
     * @param array
     * @param arrayName
     */
    public void saveArray(String[] array, String arrayName) {
        // Values are joined with commas, so no value may itself contain a comma, because getArray
        // splits on them. commit writes to disk synchronously.
        StringBuffer buffer = new StringBuffer();
        int cnt = 0;
        for (int len = array.length; cnt < len; cnt++) {
            buffer.append(array[cnt] + ",");
        }
        String buf = buffer.toString();
        // Drops the trailing comma the loop leaves: ["3", "1"] gives "3,1," and then "3,1". An
        // empty array leaves "".
        if (buf.length() > 0) buf = buf.substring(0, buf.length() - 1);
        pref.edit().putString(arrayName, buf).commit();
    }

    /**
     * カンマ区切りの文字列を配列分割
     * @param arrayName
     * @return
     */
    public String[] getArray(String arrayName) {
        // An unset or empty key gives null rather than an empty array, so callers must check for
        // null. split drops trailing empty strings; for example, "5,," gives one element.
        String arrayData = pref.getString(arrayName, "");
        if (arrayData == null) return null;
        if (arrayData.length() == 0) return null;
        return arrayData.split(",");
    }


    /**
     * アイコンバーの選択操作
     *
     * @param itemId アイコンID
     */
    public void iconSelected(long itemId) {
        // Shows the chosen icon on btnIcon and stores its id in btnIcon's tag. say reads the id
        // back from that tag, so an icon must have been selected before any message is sent.
        Bitmap seedImage = getIconImage(itemId);
        final Bitmap croppedImage = g.crop(seedImage);
        Drawable drawable = new BitmapDrawable(getResources(), croppedImage);
        setBackground(btnIcon, drawable);
        btnIcon.setTag(R.id.tag_iconid, String.valueOf(itemId));

        // アイコンバー非表示
        iconBar.setVisibility(View.GONE);

        // With no balloon selected, the call only changes the current icon.
        if (editId < 0) return;
        // Otherwise the selected balloon is rebuilt at the same position with the new icon,
        // keeping its text and alignment, and it stays selected.
        int realPos = -1;
        for (int index = 0; index < items.size(); index++) {
            LinearLayout balloon = items.get(index);
            BalloonTextView tv = (BalloonTextView) balloon.findViewById(R.id.textView);
            if (((int)tv.getTag()) == editId) realPos = index;
        }
        if (realPos < 0) return;

        LinearLayout balloon = items.get(editId);
        BalloonTextView tv = (BalloonTextView) balloon.findViewById(R.id.textView);
        String str = tv.getText().toString();
        align = Integer.parseInt(tv.getTag(R.id.tag_align).toString());

        g.Edited = true;

        LinearLayout tvItem2 = setItem(str, itemId, align);
        setSelected(tvItem2);
        ll.removeViewAt(realPos); //Listview から削除
        ll.addView(tvItem2, realPos);
        items.remove(realPos);
        items.add(realPos, tvItem2);
        refreshItemTag();
    }

    /**
     * Comma-separated tags for an icon, taken from the cloud ListIconItem or from the icon's
     * LocalIconTags row in Realm. The result is empty when nothing is found, which
     * applyIconTagFilter treats as no match.
     */
    public String getIconTags(long id) {
        String tags = "";
        if (g.cloudIsEnabled) {
            ListIconItem icon = g.getIcon((int)id);
            if (icon != null) {
                tags = icon.getTags();
                Log.d("kuma", "タグ取得；"+tags);
            }
        } else {
            LocalIconTags lt = g.realm.where(LocalIconTags.class)
                    .equalTo("iconId",id)
                    .findFirst();
            if (lt != null) tags = lt.tags;
        }

        return tags;
    }

    /**
     * In cloud mode, an icon whose uuid contains the emoji marker takes the rest of the uuid as
     * its name; for example, "emoji:X" gives "X". Name display is also forced on, here and in
     * Globals.confAttr. setItem hides the icon image for such icons, so the name is what appears.
     */
    public String getIconName(long id) {
        String name = "";
        if (g.cloudIsEnabled) {
            String uuid = g.getIconUuid((int)id);

            if (uuid != null && uuid.contains("emoji:")) {
                name = uuid.replace("emoji:","");
                nameEnabled = true;
                g.confAttr.realmSet$nameEnabled(nameEnabled);
                return name;
            }
            ListIconItem icon = g.getIcon((int)id);
            if (icon != null) name = icon.getName();
        } else {
            // Local mode keeps the name of the last row whose _id equals id, and returns an empty
            // string when there is none.
            Cursor icons = iAdapter.getItem(id);
            if (icons.moveToFirst()) {
                do {
                    if (Long.parseLong(icons.getString(icons.getColumnIndex("_id"))) == id) {
                        name = icons.getString(icons.getColumnIndex("name"));
                    }
                } while (icons.moveToNext());
            }
            icons.close();
        }
        return name;
    }

    /**
     * Reads <id>.png, or in cloud mode <uuid>.png when a uuid is known, from app-private files.
     * Any IOException, including a missing file, falls back to the anonymous icon drawable.
     */
    public Bitmap getIconImage(long id) {
        Bitmap bm;
        String fileName = String.valueOf(id);
        if (g.cloudIsEnabled) {
            String iconUuid = g.getIconUuid((int)id);
            if (iconUuid != null) fileName = iconUuid;
        }
        try {
            FileInputStream in = openFileInput(fileName + ".png");
            bm = BitmapFactory.decodeStream(in);
            in.close();
        } catch (IOException e) {
            bm = BitmapFactory.decodeResource(getResources(), R.drawable.icon_anonymous);
        }
        return bm;
    }

    /**
     * Returns the profile column of the matching local icon row, or an empty string.
     */
    public String getIconVoice(Long id) {
        String voice = "";
        Cursor icons = iAdapter.getItem(id);
        if (icons.moveToFirst()) {
            do {
                if (Long.parseLong(icons.getString(icons.getColumnIndex("_id"))) == id) {
                    voice = icons.getString(icons.getColumnIndex("profile"));
                }
            } while (icons.moveToNext());
        }
        return voice;
    }

    // fgcolor bgcolorを返す
    public int[] getBalloonColor(long id) {
        // Defaults to dark gray text on white when no icon matches. Stored colors are decimal int
        // strings parsed with Integer.parseInt; for example, "-1" is opaque white.
        int[] colArr = {Color.parseColor("#333333"), Color.parseColor("#ffffff")};

        if (g.cloudIsEnabled) {
            ListIconItem icon = g.getIcon((int)id);
            if (icon != null) {
                int fg = Integer.parseInt(icon.getFgcolor());
                int bg = Integer.parseInt(icon.getBgcolor());
                colArr[0] = fg;
                colArr[1] = bg;
            }
        } else {
            Cursor icons = iAdapter.getItem(id);
            if (icons.moveToFirst()) {
                do {
                    if (Long.parseLong(icons.getString(icons.getColumnIndex("_id"))) == id) {
                        int fg = Integer.parseInt(icons.getString(icons.getColumnIndex("fgcolor")));
                        int bg = Integer.parseInt(icons.getString(icons.getColumnIndex("bgcolor")));
                        colArr[0] = fg;
                        colArr[1] = bg;
                    }
                } while (icons.moveToNext());
            }
            icons.close();
        }
        return colArr;
    }

    /**
     * 発言を追加する
     *
     * @param say 発言
     * @param iconId アイコンID
     * @param align 0:左 1:中央 2:右
     * @return 吹き出しのレイアウト
     */
    public LinearLayout setItem(String say, long iconId, int align) {
        // Listviewに反映
        if (balloonStyle < 2 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Styles 0 and 1 on Lollipop and later go to the SNS builder; every other case
            // continues to the classic layouts below.
            return setItemForSNSTheme(say, iconId, align);
        }
        // Reaching this point means a classic layout is used, so balloonStyle is set to 2 in
        // memory. It is not saved to preferences here.
        balloonStyle = 2; // 下位互換性
        LayoutInflater inflater = getLayoutInflater();
        // Picks one of six layouts from the alignment and the image marker. Any align value other
        // than 0 or 2 gets a center layout.
        LinearLayout cl;
        // MEMO:LayoutInflaterで予め変換
        if (align == 0) {
            if (say.contains(entryImageTag)) {
                cl = (LinearLayout) inflater.inflate(R.layout.balloon_left_image, null);
            } else {
                cl = (LinearLayout) inflater.inflate(R.layout.balloon_left, null);
            }
        } else if (align == 2) {
            if (say.contains(entryImageTag)) {
                cl = (LinearLayout) inflater.inflate(R.layout.balloon_right_image, null);
            } else {
                cl = (LinearLayout) inflater.inflate(R.layout.balloon_right, null);
            }
        } else {
            if (say.contains(entryImageTag)) {
                cl = (LinearLayout) inflater.inflate(R.layout.balloon_center_image, null);
            } else {
                cl = (LinearLayout) inflater.inflate(R.layout.balloon_center, null);
            }
        }
        ImageView iconImage = (ImageView) cl.findViewById(R.id.iconImage);
        Bitmap seedImage = getIconImage(iconId);
        final Bitmap croppedImage = g.crop(seedImage);
        iconImage.setImageBitmap(croppedImage);

        // Emoji icons have no picture to show, so the icon view keeps its space but is made
        // invisible.
        if (g.cloudIsEnabled) {
            String uuid = g.getIconUuid((int) iconId);
            if (uuid != null && uuid.contains("emoji:")) {
                iconImage.setVisibility(View.INVISIBLE);
            }
        }

        View arrowView = cl.findViewById(R.id.arrowView);
        TextView nameView = (TextView) cl.findViewById(R.id.nameView);

        BalloonTextView textView = (BalloonTextView) cl.findViewById(R.id.textView);
        // A tap on the text selects the balloon through textTapped.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textTapped(v);
            }
        };
        textView.setOnClickListener(listener);

        int[] balloonColor = getBalloonColor(iconId);
        Drawable bgDrawable = textView.getBackground();

        // Colors are applied only when the text background is a GradientDrawable; any other
        // background keeps the look set by the layout.
        if (bgDrawable instanceof GradientDrawable) {
            ((GradientDrawable) bgDrawable).setStroke(5, Color.parseColor("#00000000"));

            // Labels drop the arrow and the name, and take their colors from labelStyle. Image
            // labels keep the layout's own colors.
            if (align == 1) { // 中央（ラベル）
                arrowView.setBackgroundColor(Color.parseColor("#00000000"));
                arrowView.setVisibility(View.GONE);
                nameView.setTextColor(Color.parseColor("#00000000"));
                nameView.setVisibility(View.GONE);
                if (!say.contains(entryImageTag)) {
                    switch (labelStyle) {
                        case 0: // 半透明
                            textView.setTextColor(Color.parseColor("#FFFFFF"));
                            textView.setTextSize(fontSize);
                            ((GradientDrawable) bgDrawable).setColor(Color.parseColor("#66000000"));
                            break;
                        case 1: // 濃文字
                            textView.setTextColor(Color.parseColor("#333333"));
                            textView.setTextSize(fontSize);
                            ((GradientDrawable) bgDrawable).setColor(Color.parseColor("#00000000"));
                            break;
                        case 2: // 白文字
                            textView.setTextColor(Color.parseColor("#FFFFFF"));
                            textView.setTextSize(fontSize);
                            ((GradientDrawable) bgDrawable).setColor(Color.parseColor("#00000000"));
                            break;
                    }
                }
            } else {
                // Side balloons use the icon's colors for the fill, the arrow and the text. The
                // name row follows nameColor and nameEnabled.
                if (!say.contains(entryImageTag)) {
                    ((GradientDrawable) bgDrawable).setColor(balloonColor[1]);
                    arrowView.setBackgroundColor(balloonColor[1]);
                    textView.setTextColor(balloonColor[0]);
                    textView.setTextSize(fontSize);
                }
                nameView.setTextColor(nameColor);
                if (nameEnabled) {
                    nameView.setVisibility(View.VISIBLE);
                    nameView.setText(getIconName(iconId));
                } else {
                    nameView.setVisibility(View.GONE);
                }
            }
        }
        WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        Point maxSize = new Point();
        disp.getSize(maxSize);


        // The text width is capped at 70% of the display width; for example, a display 1080 px
        // wide gives 756 px.
        int px = (int)(maxSize.x * 0.7);
        textView.setMaxWidth(px);
        textView.setText(say);

        // getProp, execItemMenu, iconSelected and say read these tags back, so every balloon built
        // here must carry them. The icon id is stored as a Long, and readers parse its toString.
        textView.setTag(R.id.tag_iconid, iconId);
        textView.setTag(R.id.tag_align, align);

        // 画像モードならImageViewを表示する
        if (say.contains(entryImageTag)) {
            arrowView.setBackgroundColor(Color.parseColor("#00000000"));
            arrowView.setVisibility(View.INVISIBLE);
            textView.setVisibility(View.GONE);
            ImageView entryImage = (ImageView) cl.findViewById(R.id.entryImage);
            String imageId = say.replaceAll(entryImageTag,"");
            String fileName = imageId + ".png";
            entryImage.setTag(R.id.tag_entryImage, fileName);

            loadEntryImage(entryImage, fileName);
        }
        return cl;
    }

    /**
     * Loads a private file into the view with rounded corners at half the display width. A missing
     * file returns silently and leaves the view as it was inflated, which lets cloud mode fill it
     * in later.
     */
    private void loadEntryImage(ImageView entryImage, String fileName) {
        FileInputStream fs = null;
        try {
            fs = openFileInput(fileName);
        } catch (FileNotFoundException e) {
            // 有無の判定
        }
        if (fs == null) return;

        final Bitmap bm = BitmapFactory.decodeStream(fs);
        try {
            fs.close();
        } catch (IOException e) {
        }

        final Bitmap croppedImage = getCroppedBitmap(bm);
        entryImage.setImageBitmap(croppedImage);
        ViewGroup.LayoutParams params = entryImage.getLayoutParams();
        // Half the display width in raw pixels; for example, 1080 gives 540. The height is left to
        // the layout.
        params.width = ((WindowManager) this.getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay().getWidth() / 2;
        entryImage.setLayoutParams(params);

    }
    public void say() {
        g.Edited = true;

        // The icon id comes from btnIcon's tag, which iconSelected sets.
        long currentIconId = Long.parseLong(btnIcon.getTag(R.id.tag_iconid).toString());
        String message = editText.getText().toString();
        editText.setText("");

        // 吹き出しの追加
        if (editId < 0){
            if (items.size() > 0) {
                LinearLayout mitem = items.get(items.size()-1);
                BalloonTextView tv = (BalloonTextView) mitem.findViewById(R.id.textView);
                preAlign = Integer.parseInt(tv.getTag(R.id.tag_align).toString());
                preIconId = Long.parseLong(tv.getTag(R.id.tag_iconid).toString());
            }
            if (currentIconId == preIconId) {
                align = preAlign;
            } else {
                align = 0;
                if (preAlign == 0) { align = 2; }
            }

            LinearLayout cl = setItem(message, currentIconId, align);
            // The balloon is added at the end of both items and the container; clearEditing below
            // gives it its index tag.
            items.add(cl); // 表示
            ll.addView(cl);

            preIconId = currentIconId;
            preAlign = align;

            if (ll.getHeight() > getDeviceSize().y) {
                scrollToLast();
            }
        } else {
            // Editing replaces the selected balloon in place with the typed text and the current
            // icon, keeping the alignment that textTapped read.
            int realPos = -1;
            for (int index = 0; index < items.size(); index++) {
                LinearLayout balloon = items.get(index);
                BalloonTextView tv = (BalloonTextView) balloon.findViewById(R.id.textView);
                if (((int)tv.getTag()) == editId) realPos = index;
            }
            if (realPos < 0) return;

            LinearLayout tvItem2 = setItem(message, currentIconId, align);
            ll.removeViewAt(realPos); //Listview から削除
            ll.addView(tvItem2, realPos);
            items.remove(realPos);
            items.add(realPos, tvItem2);
        }
        clearEditing();
    }

    public void scrollToTop() {
        // Posted to the scroll view's queue so it runs after pending layout, for example after a
        // balloon was just added.
        sv.post(new Runnable() {
            @Override
            public void run() {
                sv.fullScroll(View.FOCUS_UP);
            }
        });
    }

    public void scrollToLast() {
        sv.post(new Runnable() {
            @Override
            public void run() {
                sv.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    public void dispConf() {
        long id = g.DocId;
        if (id < 0) { return; }

        // Keeps the keyboard closed while a saved conversation opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        ll.removeAllViews();
        items.clear();

        // 会話データを取得
        String prop = "";
        Cursor conf = cAdapter.getItem(id);
        // In cloud mode getItem only asks for the conversation and returns null, so nothing is open
        // here. The conversation is drawn when onCloudConfRecieved delivers it.
        if (g.cloudIsEnabled) return;

        // Keeps the text column of the last row returned, and prop stays empty when there is none.
        if (conf.moveToFirst()) {
            do {
                prop = conf.getString(conf.getColumnIndex("text"));
            } while (conf.moveToNext());
        }
        conf.close();

        // The icon tag filter belongs to the document: it is reset, then restored from this
        // document's LocalTags before the balloons are drawn.
        g.iconTagFilter = "";
        LocalTags lt = g.realm.where(LocalTags.class).equalTo("confId",id).findFirst();
        if (lt != null) g.iconTagFilter = lt.iconTagFilter;
        applyIconTagFilter();

        drawConf(prop);

    }

    public void drawConf(String conf) {

        // Saves pending edits first, and only when Globals.Edited is set, because the redraw
        // discards every view. The option dialogs pass getProp() evaluated before this call, so
        // the content redrawn is exactly what was on screen.
        saveData();

            try {
                JSONObject confObj = new JSONObject(conf);
                JSONArray jsonArray = confObj.getJSONArray("ConfData");
                // One time string is generated per entry before any balloon is built, and
                // setItemForSNSTheme takes them as it draws.
                setBalloonTimeStack(jsonArray.length());

                // Cleared again here because onCloudConfRecieved calls drawConf without going
                // through dispConf.
                items.clear();
                ll.removeAllViews();
                for (int i =0; i < jsonArray.length();i++ ) {
                    JSONObject entry = jsonArray.getJSONObject((i));

                    long iconId = Long.parseLong(entry.getString("iconId"));
                    String str = entry.getString("text");
                    // getProp writes numbers, and getString returns them as text, which is then
                    // parsed. For example, {"text":"hi","iconId":3,"align":0} becomes a left
                    // balloon for icon 3.
                    align = Integer.parseInt(entry.getString("align"));
                    LinearLayout cl = setItem(str, iconId, align);
                    items.add(cl);

                    ll.addView(cl);

                }

                // Gives each new balloon its index tag and resets the edit bar.
                clearEditing();

            } catch (JSONException e) {
                // A JSONException, for instance from an empty string, is only logged. If parsing
                // fails before the array is read, the views currently on screen are left as they
                // are.
                e.printStackTrace();
            }

    }

    /**
     * 編集中データをJSON文字列にする
     * @return JSONObject data string
     */
    public String getProp() {

        // Serializes items in display order to
        // {"ConfData":[{"text":..,"iconId":..,"align":..},...]}. A JSONException leaves the result
        // as the empty string.
        String conf = "";
        try {
            JSONObject jsonObject = new JSONObject();
            JSONArray jsonArray = new JSONArray();

            for (LinearLayout cl : items) {
                BalloonTextView tv = (BalloonTextView) cl.findViewById(R.id.textView);
                String str = tv.getText().toString();
                int iconId = Integer.parseInt(tv.getTag(R.id.tag_iconid).toString());
                int align = Integer.parseInt(tv.getTag(R.id.tag_align).toString());

                JSONObject jsonObject1 = new JSONObject();
                jsonObject1.put("text",str);
                jsonObject1.put("iconId",iconId);
                jsonObject1.put("align",align);

                jsonArray.put(jsonObject1);
            }
            jsonObject.put("ConfData", jsonArray);
            conf = jsonObject.toString(); // データ送信用
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("kuma", conf);
        return conf;
    }

    public void saveData() {
        Log.d("kuma","保存準備");
        // Does nothing unless Globals.Edited is set. The flag is cleared before writing, so one
        // round of edits is saved once.
        if (!g.Edited) return;

        String title = "タイトル未設定";

        String prop = getProp();

        // 更新日時
        Long currentTS = new Date().getTime();

        g.Edited = false;

        // A new document (DocId < 0) is inserted with a title built from its first entry, and the
        // returned id becomes Globals.DocId; later saves update that row.
        long docId = g.DocId;
        if (docId < 0) {
            if (items.size() > 0) {
                LinearLayout cl = items.get(0);
                BalloonTextView tv = (BalloonTextView) cl.findViewById(R.id.textView);
                String str = tv.getText().toString();
                long iconId = Long.parseLong(tv.getTag(R.id.tag_iconid).toString());
                // テキストがイメージの場合
                if (str.contains(entryImageTag)) { str = "イメージ"; }
                // For example, icon "A" saying "hi" on a side gives A「hi」, a centered "end" gives
                // just end, and an image entry uses the image word in place of its text.
                title = str;
                int textAlign = Integer.parseInt(tv.getTag(R.id.tag_align).toString());
                // センタリングの場合はアイコン名を入れない
                if (textAlign != 1) {
                    title = getIconName(iconId) + "「" + str + "」";
                }
            }
            g.DocId = cAdapter.insert(title, prop, currentTS.toString());

        } else {
            // Cloud mode recomputes the title from the first entry on every save, always including
            // the name. Local mode keeps the title already stored on the row.
            if (g.cloudIsEnabled) {
                if (items.size() > 0) {
                    LinearLayout cl = items.get(0);
                    BalloonTextView tv = (BalloonTextView) cl.findViewById(R.id.textView);
                    long iconId = Long.parseLong(tv.getTag(R.id.tag_iconid).toString());
                    String str = tv.getText().toString();
                    if (str.contains(entryImageTag)) {
                        str = "イメージ";
                    }
                    title = getIconName(iconId) + "「" + str + "」";
                }
                cAdapter.update(g.DocId, title, prop, currentTS.toString());
            } else {
                /** 現在のtitleを取得 */
                Cursor conf = cAdapter.getItem(g.DocId);
                if (conf.moveToFirst()) {
                    do {
                        title = conf.getString(conf.getColumnIndex("title"));
                    } while (conf.moveToNext());
                }
                conf.close();

                cAdapter.update(g.DocId, title, prop, currentTS.toString());
            }
        }
        // Runs only after DocId is known, since saveAttr returns at once while DocId is below
        // zero.
        saveAttr();
        /** LOCAL ONLY */
        if (!g.cloudIsEnabled) {
            // Stores this document's icon tag filter in Realm inside a write transaction, creating
            // the LocalTags row the first time; dispConf reads it back.
            Realm realm = g.realm;
            // 新規の場合
            LocalTags lt = g.realm.where(LocalTags.class).equalTo("confId",g.DocId).findFirst();
            if (lt == null) {
                lt = new LocalTags();
                lt.confId = g.DocId;
                lt.iconTagFilter = g.iconTagFilter;
                realm.beginTransaction();
                realm.copyToRealm(lt);
                realm.commitTransaction();
            } else { // 編集の場合
                realm.beginTransaction();
                lt.iconTagFilter = g.iconTagFilter;
                realm.commitTransaction();
            }
        }
        if (recentIconEnabled) saveRecentIconOrders();

        Log.d("kumapyonDD", "保存完了 DocId: " + String.valueOf(g.DocId));
    }

    @Override
    public void bgTapped() {
        // Taps within 500 ms of entering full screen are ignored, because setFullScreen sets
        // isScrolling.
        if (isScrolling) return;
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // Saving on pause covers leaving the screen by back, home or another activity. The picker
        // flow and menu item 3 also save before they start their activities.
        saveData();
        super.onPause();
    }

    /**
     * Counts consecutive downward scroll events; full screen starts on the eleventh, after which
     * the count starts over.
     */
    int scrollCount = 0;
    @Override
    public void onScrollChanged(LocalScrollView scrollView, int x, int y, int oldx, int oldy) {
        // Any upward scroll restores the bars at once and resets the count. Downward scrolling
        // never hides the bars while a balloon is being edited, or when the content fits on the
        // screen.
        if (y < oldy) {
            scrollCount = 0;
            setFullScreen(false);
        } else {
            if (editId >= 0) return;
            if (scrollCount < 10) {
                scrollCount++;
                return;
            }
            scrollCount = 0;

            if (ll.getHeight() > getDeviceSize().y) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                    setFullScreen(true);
                }
            }
        }

    }

    /**
     * True for 500 ms after setFullScreen(true) hides the bars, during which bgTapped ignores
     * taps.
     */
    boolean isScrolling = false;
    public void setFullScreen(boolean isFullScreen) {
        if (isFullScreen) {
            // Hiding happens only on the first call while the bars are shown. Showing always
            // restores the edit bar and the ad, and shows the header toggle only when the header
            // is hidden.
            if (statusbarEnabled) {
                statusbarEnabled = false;
                editBar.setVisibility(View.GONE);
                if (mAdView != null) mAdView.setVisibility(View.GONE);
                btnHeaderToggle.setVisibility(View.GONE);

                isScrolling = true;
                Handler handler  = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        isScrolling = false;
                    }
                }, 500);
            }
        } else {
            statusbarEnabled = true;
            editBar.setVisibility(View.VISIBLE);
            if (mAdView != null) mAdView.setVisibility(View.VISIBLE);
            if (!headerEnabled) btnHeaderToggle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 画像回転
     */
    public void adjustRotate() {
        if (editId < 0) { return; }
        // The file name comes from editText, which textTapped loaded with the marker text; for
        // example, marker plus "abc" gives abc.png.
        String fileName = editText.getText().toString()
                .replaceAll(entryImageTag, "") + ".png";
        FileInputStream fs = null;
        try {
            fs = openFileInput(fileName);
        } catch (FileNotFoundException e) {
        }
        // Decoding runs even when opening failed. BitmapFactory returns null for a null stream,
        // and the check below catches that.
        final Bitmap bm = BitmapFactory.decodeStream(fs);
        try {
            if (fs != null) fs.close();
        } catch (IOException e) {
        }
        // A missing or unreadable file leaves the balloon as it is.
        if (bm == null) { return; }
        // Each press turns the image 90 degrees clockwise and overwrites the same file. It then
        // updates the selected balloon's image view without rebuilding the balloon.
        Bitmap rotated = rotatePicture(bm, 90);

        g.savePng(rotated, fileName);
        LinearLayout layout = items.get(editId);
        ImageView iv = (ImageView) layout.findViewById(R.id.entryImage);
        final Bitmap croppedImage = getCroppedBitmap(rotated);
        iv.setImageBitmap(croppedImage);
    }

    /**
     * Returns null for a null input. Otherwise createBitmap builds a new bitmap sized to the
     * rotated bounds; for example, 400x300 becomes 300x400 at 90 degrees, and filter=true smooths
     * the result.
     */
    public Bitmap rotatePicture(Bitmap mBitmap, float degrees) {
        if (null == mBitmap) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(mBitmap, 0, 0, mBitmap.getWidth(),
                mBitmap.getHeight(), matrix, true);
    }

    public void chooseEntryImage(){
        g.backFromGarally = true;
        // The picker result arrives later in onActivityResult, so editId is kept in
        // Globals.SelectId. setEntryImage restores it from there, so the picked image replaces the
        // selected balloon or, with -1, is added as a new one.
        g.SelectId = editId;

        // API 19 and later use ACTION_OPEN_DOCUMENT; older versions use ACTION_GET_CONTENT. Both
        // use REQUEST_GALLERY, which onActivityResult checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Storage Access Frameworkが対象
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(Intent.createChooser(intent,"Select Picture"), REQUEST_GALLERY);
        } else {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);

            startActivityForResult(Intent.createChooser(intent,"Select Picture"), REQUEST_GALLERY);
        }

    }

    /**
     * 画像を保存して発言として追加する（クラウド時はアップロードも行う）
     * @param bitmap
     */
    public void setEntryImage(Bitmap bitmap) {
        // Each image gets a random UUID file name, so files do not collide. The balloon text
        // becomes the marker plus that UUID and goes through say like typed text, with say reading
        // it from editText.
        final String uuid = UUID.randomUUID().toString();
        String fileName = uuid+".png";
        g.savePng(bitmap,fileName);
        // In cloud mode the image is also uploaded under the current DocId, which the save before
        // the picker opened made sure exists.
        if (g.cloudIsEnabled) g.uploadEntryImage(g.DocId, fileName, bitmap);
        // 編集IDを合わせる
        editId = (int)g.SelectId;
        String message = entryImageTag+uuid;
        editText.setText(message);
        say();
    }

    /**
     * ギャラリーから選択された画像を発言画像にする
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        if (requestCode == REQUEST_GALLERY) {

            if (resultCode == RESULT_OK) {

                try {
                    ParcelFileDescriptor parcelFileDescriptor;
                    // Opens the chosen image through a read-only descriptor from the content
                    // resolver, then resizes it with ImageUtils before storing it.
                    // FileNotFoundException and IOException are only logged, so a failed pick adds
                    // nothing.
                    parcelFileDescriptor = getContentResolver().openFileDescriptor(data.getData(), "r");
                    FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                    Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor);
                    parcelFileDescriptor.close();

                    bitmap = ImageUtils.resizeBitmapToEntryImageSize(this, bitmap, g.cloudIsEnabled);
                    setEntryImage(bitmap);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reads a JSON array string stored under key into a list of strings. A missing key gives an
     * empty list; a parse error partway through keeps the strings read so far.
     */
    public ArrayList<String> loadList(String key) {
        ArrayList<String> arrayList = new ArrayList<>();
        String json = pref.getString(key, "");
        if (!json.equals("")) {
            try {
                JSONArray jsonArray = new JSONArray(json);
                for (int i = 0; i < jsonArray.length(); i++) {
                    arrayList.add(jsonArray.getString(i));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return arrayList;
    }

    /**
     * メニュー設定
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Saves before the menu opens, so a new document gets its DocId before an action such as
        // posting uses it.
        saveData();

        boolean docomoDialogEnabled = g.DocomoDialogEnabled;

        // The dialogue item is offered only while isAnnouncedDialogueExpired is unset and there is
        // more than one local icon. Otherwise the flag is set and dialogueEnabled is saved as
        // false, so once hidden it stays hidden.
        dialogueEnabled = false;
        boolean isAnnouncedDialogueExpired = pref.getBoolean("isAnnouncedDialogueExpired", false);
        if (!isAnnouncedDialogueExpired && iAdapter.getLocalIconCount() > 1) {
            dialogueEnabled = true;
        } else {
            // オフにする
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("dialogueEnabled", dialogueEnabled);
            editor.putBoolean("isAnnouncedDialogueExpired",true);
            editor.commit();
        }

        String filterLabel = "アイコンタグ指定";
        if (!TextUtils.isEmpty(g.iconTagFilter)) {
            filterLabel = "アイコンタグ指定解除";
        }
        menu.setHeaderTitle("メニュー");
        // onContextItemSelected matches the item ids 0 to 11. Ids 1 and 5 are added only when
        // their conditions hold.
        menu.add(0, 0, 0, "作品のアップロード公開...");
        if (dialogueEnabled) {
            menu.add(0, 1, 0, "自動対話について");
        }

        menu.add(0, 2, 0, "会話テキストをコピー");
        menu.add(0, 3, 0, "背景壁紙");
        menu.add(0, 4, 0, "背景カラー");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            menu.add(0, 5, 0, "吹き出しスタイル");
        }
        menu.add(0, 6, 0, "ラベル（地文）タイプ");
        menu.add(0, 7, 0, "名前表示（ON/OFF）");
        menu.add(0, 8, 0, "名前カラー（黒／白）");
        menu.add(0, 9, 0, "文字サイズ");
        menu.add(0, 10, 0, filterLabel);

        menu.add(0, 11, 0, "キャンセル");
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                // 絵文字アイコンの確認
                for (LinearLayout ll : items) {
                    BalloonTextView tv = (BalloonTextView) ll.findViewById(R.id.textView);
                    int iconId = Integer.parseInt(tv.getTag(R.id.tag_iconid).toString());
                    String uuid = g.getIconUuid(iconId);
                    if (uuid != null && uuid.contains("emoji:")) {
                        new AlertDialog.Builder(this)
                                .setTitle("【アラート】")
                                .setMessage("絵文字アイコンが含まれているため作品を投稿できません。")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                        return true;
                    }
                }
                postConf();
                return true;
            case 1:
                expireDialogue();
                return true;
            case 2:
                copyConfTextDialog();
                return true;
            case 3:
                // Forces a save, which gives a new document its DocId, before the wallpaper screen
                // starts.
                g.Edited = true;
                saveData();
                Intent intent3 = new Intent(ConfActivity.this, EachWallpaperActivity.class);
                startActivity(intent3);
                return true;
            case 4:
                chooseBgColor();
                return true;
            case 5:
                selectBalloonStyle();
                return true;
            case 6:
                selectLabelStyle();
                return true;
            case 7:
                toggoleDispName();
                return true;
            case 8:
                toggleNameColor();
                return true;
            case 9:
                selectFontSize();
                return true;
            case 10:
                selectIconTagFilter();
                return true;
            case 11:
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /// 自動対話廃止
    void expireDialogue() {
        // Takes effect once: the first call turns dialogue off, records the announcement flag and
        // shows the notice, and later calls do nothing.
        boolean isAnnouncedDialogueExpired = pref.getBoolean("isAnnouncedDialogueExpired", false);
        if (!isAnnouncedDialogueExpired) {
            {
                SharedPreferences.Editor editor = pref.edit();
                dialogueEnabled = false;
                editor.putBoolean("dialogueEnabled", dialogueEnabled);
                editor.putBoolean("isAnnouncedDialogueExpired",true);
                editor.commit();

                new AlertDialog.Builder(this)
                        .setTitle("【お知らせ】")
                        .setMessage("ご好評いただいておりました「自動対話」機能ですが、このたび提供元との契約内容変更に伴い、サービスを終了させていただくことになりました。誠に勝手ではございますが、何卒ご了承くださいますようお願い申し上げますm(_ _)m")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .show();
            }
        }
    }

    void selectIconTagFilter() {
        // With no tags known, only a hint is shown. An active filter is cleared by this same menu
        // item; otherwise the user picks one of Globals.IconTags. Both changes mark the document
        // edited, so saveData stores the filter with it.
        if (g.IconTags.size() == 0) {
            Toast.makeText(this,"アイコン画面でタグを設定すると絞り込み表示ができます",Toast.LENGTH_SHORT).show();
            return;
        }
        if (!TextUtils.isEmpty(g.iconTagFilter)) {
            g.iconTagFilter = "";
            g.Edited = true;
            applyIconTagFilter();
            Toast.makeText(this,"アイコンタグ指定を解除しました",Toast.LENGTH_SHORT).show();
            return;
        }
        final String[] tags = g.IconTags.toArray(new String[g.IconTags.size()]);
        new AlertDialog.Builder(this)
                .setTitle("タグで絞り込み")
                .setItems(tags, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        g.iconTagFilter = tags[which];
                        g.Edited = true;
                        applyIconTagFilter();
                    }
                })
                .show();
    }

    void applyIconTagFilter() {
        Log.d("kuma","アイコンタグフィルタ指定："+" "+g.iconTagFilter);

        // An empty filter shows every icon and leaves the current icon as it is.
        if (TextUtils.isEmpty(g.iconTagFilter)) {
            setAllIconsVisible();
            return;

        }

        LinearLayout container = (LinearLayout) findViewById(R.id.iconll);
        Log.d("kuma", "アイコン欄の子要素数：" + container.getChildCount());
        int targetCount = 0;
        // Each button is hidden, then shown when any of its icon's comma tags equals the filter
        // exactly. While nothing is being edited, the first match becomes the current icon. For
        // example, the filter "cat" matches the tags "dog,cat" but not "cats".
        for (int i = 0; i < container.getChildCount(); i++) {
            Button btn = (Button) container.getChildAt(i);
            if (btn == null) continue;
            btn.setVisibility(View.GONE);
            long iconId = btn.getId();
            String tags = getIconTags(iconId);
            String[] tagArr = tags.split(",", -1);
            btn.setVisibility(View.GONE);
            for (String tag : tagArr) {
                Log.d("kuma", tag);
                if (TextUtils.equals(tag,g.iconTagFilter)) {
                    btn.setVisibility(View.VISIBLE);
                    // 編集中でなければ最初に一致したアイコンを選択
                    if (targetCount == 0 && editId == -1) {
                        iconSelected(iconId);
                    }
                    targetCount++;
                }
            }
        }
        // 存在しないフィルタは削除
        if (targetCount == 0) {
            setAllIconsVisible();
            g.iconTagFilter = "";
        }
    }

    /**
     * Shows every button in the icon bar again.
     */
    void setAllIconsVisible() {
        LinearLayout container = (LinearLayout) findViewById(R.id.iconll);
        for (int i = 0; i < container.getChildCount(); i++) {
            Button btn = (Button) container.getChildAt(i);
            if (btn == null) continue;
            btn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * There is nothing to post for an empty conversation. Otherwise the current document id is
     * passed to PostActivity through Globals.SelectId.
     */
    private void postConf() {
        if (items.size() <= 0) return;
        g.SelectId = g.DocId;
        Intent intent = new Intent(this,PostActivity.class);
        startActivity(intent);
    }

    private void copyConfTextDialog() {
        if (items.size() <= 0) return;
        // Row 0 copies with no blank lines, and row 1 adds a blank line after each entry. This
        // local array has the same name as the balloon list field.
        final String[] items = {"行間ツメ","一行アキ"};
        new AlertDialog.Builder(this)
                .setTitle("行間隔を選択")
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which){
                            case 0:
                                copyConfText(false);
                                break;
                            case 1:
                                copyConfText(true);
                                break;
                        }
                    }
                })
                .show();
    }

    /**
     * Builds plain text, one entry per line: side balloons as Name「text」, centered labels as the
     * text alone, images as "＜イメージ＞". blankLineBetween adds a blank line after each entry. For example, A
     * saying "hi" followed by the label "end" gives "A「hi」\nend\n".
     */
    private void copyConfText(boolean blankLineBetween) {
        if (items.size() <= 0) return;

        // Works from getProp's JSON rather than from the views, so it sees the same data that
        // saveData would write.
        String conf = getProp();

            try {
                JSONObject confObj = new JSONObject(conf);
                JSONArray jsonArray = confObj.getJSONArray("ConfData");

                String text = "";
                for (int i =0; i < jsonArray.length();i++ ) {
                    JSONObject entry = jsonArray.getJSONObject((i));

                    long iconId = Long.parseLong(entry.getString("iconId"));
                    String str = entry.getString("text");
                    if (str.contains(entryImageTag)) { str = "＜イメージ＞"; }
                    String iconName = getIconName(iconId);
                    int textAlign = Integer.parseInt(entry.getString("align"));
                    if (textAlign != 1) { // センタリング以外
                        text += iconName +"「";
                    }
                    text += str;
                    if (textAlign != 1) { // センタリング以外
                        text += "」";
                    }
                    text += "\n";
                    if (blankLineBetween) {
                        text += "\n";
                    }
                }

                // テキストを他アプリに渡す
                sendTextToOtherApp(text);

            } catch (JSONException e) {
                e.printStackTrace();
            }
    }

    private void copyToClipboard(String text) {
        // Puts the text on the primary clip with a ClipDescription labelled text_data and a single
        // MIME type, then confirms with a toast.
        ClipData.Item item = new ClipData.Item(text);
        String[] mimeType = new String[1];
        mimeType[0] = "text/uri-list"; // コピー時のMIMEタイプ
        ClipData cd = new ClipData(new ClipDescription("text_data", mimeType), item);
        // コピー処理
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        cm.setPrimaryClip(cd);
        Toast.makeText(this,"会話テキストをクリップボードにコピーしました",Toast.LENGTH_LONG).show();

    }

    /**
     * 他アプリにテキストを連携する
     * @param text
     */
    private void sendTextToOtherApp(String text){
        // ACTION_SEND with text/plain, shown through a chooser, lets the user pick the app that
        // receives the text.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(intent, "アプリ選択"));
    }

    void chooseBgColor() {
        // Opens the picker at the current background color. Only OK applies the choice to the
        // frame and marks the document edited; saveAttr then stores backgroundColor with the
        // document.
        ColorPickerDialogBuilder
                .with(this)
                .setTitle("背景カラー選択")
                .initialColor(backgroundColor)
                .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                .density(8)
                .setOnColorSelectedListener(new OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(int selectedColor) {
                    }
                })
                .setPositiveButton("ok", new ColorPickerClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                        backgroundColor = selectedColor;
                        g.Edited = true;
                        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.frame);
                        frameLayout.setBackgroundColor(backgroundColor);
                    }
                })
                .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .build()
                .show();
    }

    private void toggoleDispName() {
        /** ラベル表示・非表示 */
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice);
        adapter.add("表示する");
        adapter.add("表示しない");
        dialog.setTitle("名前表示");

        // what has radiobutton choice
        nameEnabled = pref.getBoolean("nameEnabled",nameEnabled);
        boolean item_checked = nameEnabled ? false : true;
        dialog.setSingleChoiceItems(adapter, item_checked ? 1 : 0,
                onDialogClickListener_name);
        alertDialog = dialog.create();
        alertDialog.show();
    }

    private void toggleNameColor() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice);
        adapter.add("黒文字");
        adapter.add("白文字");
        dialog.setTitle("名前カラー");
        // Dark gray checks row 0, and any other stored color checks row 1.
        nameColor = Color.parseColor("#333333");
        nameColor = pref.getInt("nameColor", nameColor);
        // what has radiobutton choice
        boolean item_checked = nameColor == Color.parseColor("#333333") ? true : false;
        dialog.setSingleChoiceItems(adapter, item_checked ? 0 : 1,
                onDialogClickListener_name_color);
        alertDialog = dialog.create();
        alertDialog.show();
    }

    private void selectLabelStyle() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice);
        adapter.add("半透明");
        adapter.add("黒文字");
        adapter.add("白文字");
        dialog.setTitle("ラベルタイプ");
        // The label style value is used directly as the checked row.
        labelStyle = 0;
        labelStyle = pref.getInt("labelStyle", labelStyle);
        int item_checked = labelStyle;
        dialog.setSingleChoiceItems(adapter, item_checked ,
                onDialogClickListener_label);
        alertDialog = dialog.create();
        alertDialog.show();
    }

    /**
     * 選択ダイアログのリスナー
     */

    private DialogInterface.OnClickListener onDialogClickListener_name = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Each of these listeners saves the choice to preferences, dismisses the dialog, marks
            // the document edited and redraws from getProp, so every balloon is rebuilt with the
            // new setting.
            nameEnabled = true;
            if (which == 1 ) nameEnabled = false;
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("nameEnabled", nameEnabled);
            editor.commit();
            alertDialog.dismiss();
            g.Edited = true;
            drawConf(getProp());
        }
    };

    private DialogInterface.OnClickListener onDialogClickListener_name_color = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Row 0 gives dark gray, and any other row gives white.
            nameColor = Color.parseColor("#333333");
            if (which != 0) {
                nameColor = Color.parseColor("#ffffff");
            }
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("nameColor", nameColor);
            editor.commit();
            alertDialog.dismiss();
            g.Edited = true;
            drawConf(getProp());
        }
    };

    private DialogInterface.OnClickListener onDialogClickListener_label = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            SharedPreferences.Editor editor = pref.edit();
            // The row index becomes labelStyle directly, matching the cases in setItem.
            labelStyle = which;
            editor.putInt("labelStyle", labelStyle);
            editor.commit();
            alertDialog.dismiss();
            g.Edited = true;
            drawConf(getProp());
        }
    };
    /**
     * Stores this document's name, name color, label style and background color, and is skipped
     * until the document has an id. Cloud mode builds a fresh ConfAttr with backgroundData null
     * and passes it to Globals.saveAttr. Local mode creates or updates the Realm row inside a
     * transaction. fontSize and balloonStyle are not included.
     */
    public void saveAttr() {

        if (g.DocId < 0) return;
        if (g.cloudIsEnabled) {
            ConfAttr thisAttr = new ConfAttr();
            thisAttr.realmSet$_id(g.DocId);
            thisAttr.realmSet$nameEnabled(nameEnabled);
            thisAttr.realmSet$labelStyle(labelStyle);
            thisAttr.realmSet$nameColor(nameColor);
            thisAttr.realmSet$backgroundColor(backgroundColor);
            thisAttr.realmSet$backgroundData(null);
            g.saveAttr(thisAttr);
        } else {
            Realm realm = g.realm;
            // 新規の場合
            ConfAttr thisAttr = g.realm.where(ConfAttr.class).equalTo("_id",g.DocId).findFirst();
            if (thisAttr == null) {
                thisAttr = new ConfAttr();
                thisAttr.realmSet$_id(g.DocId);
                thisAttr.realmSet$nameEnabled(nameEnabled);
                thisAttr.realmSet$nameColor(nameColor);
                thisAttr.realmSet$labelStyle(labelStyle);
                thisAttr.realmSet$backgroundColor(backgroundColor);
                realm.beginTransaction();
                realm.copyToRealm(thisAttr);
                realm.commitTransaction();
            } else { // 編集の場合
                realm.beginTransaction();
                thisAttr.realmSet$nameEnabled(nameEnabled);
                thisAttr.realmSet$nameColor(nameColor);
                thisAttr.realmSet$labelStyle(labelStyle);
                thisAttr.realmSet$backgroundColor(backgroundColor);
                realm.commitTransaction();
            }
        }

    }

    public void loadAttr() {


        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.frame);

        // Settings come first from Globals.confAttr in cloud mode, or else from the global
        // preferences. For an existing document they are then taken from its own ConfAttr, which
        // wins. Name, name color and label style taken from a ConfAttr are copied into
        // preferences; background color is not.
        if (g.cloudIsEnabled && g.confAttr != null) {
            ConfAttr thisAttr = g.confAttr;
            nameEnabled = thisAttr.realmGet$nameEnabled();
            nameColor = thisAttr.realmGet$nameColor();
            labelStyle = thisAttr.realmGet$labelStyle();
            backgroundColor = thisAttr.realmGet$backgroundColor();
            SharedPreferences.Editor editor = pref.edit();
            editor.putBoolean("nameEnabled", nameEnabled);
            editor.putInt("nameColor", nameColor);
            editor.putInt("labelStyle", labelStyle);
            editor.commit();
            frameLayout.setBackgroundColor(backgroundColor);
        } else {
            nameEnabled = pref.getBoolean("nameEnabled", nameEnabled);
            nameColor = pref.getInt("nameColor", nameColor);
            labelStyle = pref.getInt("labelStyle", labelStyle);
            backgroundColor = pref.getInt("backgroundColor", backgroundColor);
            frameLayout.setBackgroundColor(backgroundColor);
        }

        if (g.DocId >= 0) {
            if (g.cloudIsEnabled) {
                if (g.confAttr != null) {
                    ConfAttr thisAttr = g.confAttr;
                    nameEnabled = thisAttr.realmGet$nameEnabled();
                    nameColor = thisAttr.realmGet$nameColor();
                    labelStyle = thisAttr.realmGet$labelStyle();
                    backgroundColor = thisAttr.realmGet$backgroundColor();
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("nameEnabled", nameEnabled);
                    editor.putInt("nameColor", nameColor);
                    editor.putInt("labelStyle", labelStyle);
                    editor.commit();
                    frameLayout.setBackgroundColor(backgroundColor);
                }
            } else {
                ConfAttr thisAttr = g.realm.where(ConfAttr.class).equalTo("_id", g.DocId).findFirst();
                if (thisAttr != null) {
                    nameEnabled = thisAttr.realmGet$nameEnabled();
                    nameColor = thisAttr.realmGet$nameColor();
                    labelStyle = thisAttr.realmGet$labelStyle();
                    backgroundColor = thisAttr.realmGet$backgroundColor();
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("nameEnabled", nameEnabled);
                    editor.putInt("nameColor", nameColor);
                    editor.putInt("labelStyle", labelStyle);
                    editor.commit();
                    frameLayout.setBackgroundColor(backgroundColor);
                }
            }
        }
    }

    public void loadWallpaper() {
        /* 背景壁紙セット */
        bg = (ImageView) findViewById(R.id.wallpaper);

        Bitmap bm = null;

        // Local mode starts from the shared wallpaper.jpg, or null when that file is absent, and a
        // document's own background image replaces it when present. Cloud mode uses only the
        // document's image, and a null result clears the view.
        if (!g.cloudIsEnabled) {
            try {
                FileInputStream in = openFileInput("wallpaper.jpg");
                bm = BitmapFactory.decodeStream(in);
                in.close();
            } catch (IOException e) {
                bm = null;
            }
        }

        if (g.DocId >= 0) {
            if (g.cloudIsEnabled) {
                if (g.confAttr != null) bm = g.confAttr.getBackgroundImage();
            } else {
                ConfAttr thisAttr = g.realm.where(ConfAttr.class).equalTo("_id", g.DocId).findFirst();
                if (thisAttr != null) {
                    Bitmap bm2 = thisAttr.getBackgroundImage();
                    if (bm2 != null) bm = bm2;
                }
            }
        }
        bg.setImageBitmap(bm);
    }


    /**
     * 四角の画像を角丸にする
     *
     * @param bitmap 四角い画像
     * @return 角丸の画像
     */
    public Bitmap getCroppedBitmap(Bitmap bitmap) {
        //角丸に切り抜いた画像を格納するBitmapを作成
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        //角丸に切り抜いた画像を格納するBitmapに描画するCanvasを作成
        Canvas canvas = new Canvas(output);
        //切り抜く矩形を作成
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        //角丸に切り抜く矩形を作成(RectFにすることで少数点以下も保持）
        RectF rectF = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        //角丸の丸みの半径
        float roundPx = bitmap.getWidth() / 18;
        // Corner radii are a fixed fraction of each side, computed with integer division. For
        // example, a 720x540 image gets radii 40 and 30.
        float roundPy = bitmap.getHeight() / 18;
        // The SRC_IN mode below keeps the image only where the rounded rectangle was painted, so
        // the corners stay transparent in the ARGB_8888 output.
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        //角丸矩形（第2引数の値丸みの半径）を描画
        canvas.drawRoundRect(rectF, roundPx, roundPy, paint);
        //重なる画像を描画する際のモードを設定
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        //canvasにbitmapの内容をrectの大きさで描画
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;//角丸の画像を返す
    }

    private void selectFontSize() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice);
        adapter.add("12");
        adapter.add("14（Default）");
        adapter.add("16");
        adapter.add("18");
        adapter.add("20");
        dialog.setTitle("会話文字サイズ");

        // The row index is (fontSize-12)/2; for example, 16 gives row 2. The listener inverts it
        // with which*2+12.
        int item_checked = (fontSize -12)/2;
        dialog.setSingleChoiceItems(adapter, item_checked,
                onDialogClickListener_font);
        alertDialog = dialog.create();
        alertDialog.show();
    }

    private DialogInterface.OnClickListener onDialogClickListener_font = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            SharedPreferences.Editor editor = pref.edit();
            // fontSize is stored only in preferences, because saveAttr does not include it, and
            // this listener leaves Globals.Edited unchanged.
            fontSize = which *2 + 12;
            editor.putInt("fontSize", fontSize);
            editor.commit();
            // 再表示
            drawConf(getProp());
            alertDialog.dismiss();
        }
    };

    @Override
    public void onCloudConfRecieved(String result) {
        Log.d("kuma", "クラウドconf受信");
        if (result == null) {
            Toast.makeText(this, "読み込みエラーです。このデータは破損している可能性があります。", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        loadAttr();
        drawConf(result);

        applyIconTagFilter();
    }

    @Override
    public void onCloudListRecieved(List<TodoItem> cloudItems) {

    }

    @Override
    public void onCloudUserChanged(FirebaseUser user) {

    }

    @Override
    public void onCloudIconsRecieved(List<ListIconItem> cloudItems) {
        // Builds the icon buttons from the received list, then applies the tag filter to them.
        Log.d("kuma", "クラウドアイコン受信（conf）: "+ String.valueOf(cloudItems.size()));
        applyIconList(cloudItems);
        applyIconTagFilter();
    }

    @Override
    public void onCloudEntryImageRecieved(String fileName) {

        // Finds the first image balloon whose stored file name matches and reloads its image now
        // that the file exists. Balloons without an image view are skipped.
        for (LinearLayout balloon : items) {
            ImageView iv = (ImageView) balloon.findViewById(R.id.entryImage);
            if (iv == null) continue;
            String imgFileName = iv.getTag(R.id.tag_entryImage).toString();
            if (TextUtils.equals(imgFileName, fileName)) {
                loadEntryImage(iv, fileName);
                break;
            }
        }
    }
    @Override
    public void onCloudbgImageRecieved(String fileName) {
        // Reloads the background once the image file has arrived.
        loadWallpaper();
    }

    void selectBalloonStyle() {
        // The row index becomes balloonStyle directly: 0 and 1 use the SNS layouts, and 2 uses the
        // classic ones. The conversation is redrawn to apply the change, and style 1 shows a toast
        // about its time stamps.
        final String[] items = {"スタンダード", "スタンダード（時刻＆既読）","クラシック"};
        new AlertDialog.Builder(this)
                .setTitle("吹き出しスタイル選択")
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor editor = pref.edit();
                        balloonStyle = which;
                        editor.putInt("balloonStyle", balloonStyle);
                        editor.commit();
                        // 再表示
                        drawConf(getProp());
                        if (balloonStyle == 1) Toast.makeText(ConfActivity.this,"発言時刻は毎回ランダムに自動挿入されます",Toast.LENGTH_LONG).show();
                    }
                })
                .show();
    }

    /**
     * Builds a balloon the same way setItem does, but from the *_sns layouts. Centered labels use
     * fontSize-2, side balloons get a tinted reply-arrow drawable that is mirrored for the right
     * side, and style 1 adds a time line and hides the icon on right-side balloons.
     */
    public LinearLayout setItemForSNSTheme(String say, long iconId, int align) {
        // Listviewに反映

            LayoutInflater inflater = getLayoutInflater();
            LinearLayout cl;
            // MEMO:LayoutInflaterで予め変換
            if (align == 0) { // left
                if (say.contains(entryImageTag)) {
                    cl = (LinearLayout) inflater.inflate(R.layout.balloon_left_image_sns, null);
                } else {
                    cl = (LinearLayout) inflater.inflate(R.layout.balloon_left_sns, null);
                }
            } else if (align == 2) { // right
                if (say.contains(entryImageTag)) {
                    cl = (LinearLayout) inflater.inflate(R.layout.balloon_right_image_sns, null);
                } else {
                    cl = (LinearLayout) inflater.inflate(R.layout.balloon_right_sns, null);
                }
            } else { // center
                if (say.contains(entryImageTag)) {
                    cl = (LinearLayout) inflater.inflate(R.layout.balloon_center_image_sns, null);
                } else {
                    cl = (LinearLayout) inflater.inflate(R.layout.balloon_center_sns, null);
                }
            }
            ImageView iconImage = (ImageView) cl.findViewById(R.id.iconImage);
            Bitmap seedImage = getIconImage(iconId);
            final Bitmap croppedImage = g.crop(seedImage);
            iconImage.setImageBitmap(croppedImage);

            if (g.cloudIsEnabled) {
                String uuid = g.getIconUuid((int) iconId);
                if (uuid != null && uuid.contains("emoji:")) {
                    iconImage.setVisibility(View.INVISIBLE);
                }
            }

            View arrowView = cl.findViewById(R.id.arrowView);
            TextView nameView = (TextView) cl.findViewById(R.id.nameView);
            BalloonTextView textView = (BalloonTextView) cl.findViewById(R.id.textView);
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    textTapped(v);
                }
            };
            textView.setOnClickListener(listener);
            TextView timeView = (TextView) cl.findViewById(R.id.timeView);

            int[] balloonColor = getBalloonColor(iconId);
            Drawable bgDrawable = textView.getBackground();

            if (bgDrawable instanceof GradientDrawable) {
                ((GradientDrawable) bgDrawable).setStroke(5, Color.parseColor("#00000000"));

                if (align == 1) { // 中央（ラベル）
                    arrowView.setBackgroundColor(Color.parseColor("#00000000"));
                    arrowView.setVisibility(View.GONE);
                    nameView.setTextColor(Color.parseColor("#00000000"));
                    nameView.setVisibility(View.GONE);
                    // 既読部分
                    timeView.setVisibility(View.GONE);

                    if (!say.contains(entryImageTag)) {
                        switch (labelStyle) {
                            case 0: // 半透明
                                textView.setTextColor(Color.parseColor("#FFFFFF"));
                                // Labels are two sizes smaller than side balloons; for example, 14
                                // gives 12.
                                textView.setTextSize(fontSize-2);
                                ((GradientDrawable) bgDrawable).setColor(Color.parseColor("#66000000"));
                                break;
                            case 1: // 濃文字
                                textView.setTextColor(Color.parseColor("#333333"));
                                textView.setTextSize(fontSize-2);
                                ((GradientDrawable) bgDrawable).setColor(Color.parseColor("#00000000"));
                                break;
                            case 2: // 白文字
                                textView.setTextColor(Color.parseColor("#FFFFFF"));
                                textView.setTextSize(fontSize-2);
                                ((GradientDrawable) bgDrawable).setColor(Color.parseColor("#00000000"));
                                break;
                        }
                    }
                } else {
                    if (!say.contains(entryImageTag)) {
                        ((GradientDrawable) bgDrawable).setColor(balloonColor[1]);
                        Drawable arrowIcon;

                        // getDrawable(int) and setTint need API 21, which setItem checks before
                        // calling this method.
                        if (align == 2) {
                            arrowIcon = getDrawable(R.mipmap.ic_reply_black_24dp_right);
                        } else {
                            arrowIcon = getDrawable(R.mipmap.ic_reply_black_24dp);
                        }
                        arrowIcon.setTint(balloonColor[1]);
                        arrowView.setBackground(arrowIcon);
                        textView.setTextColor(balloonColor[0]);
                        textView.setTextSize(fontSize);

                    }
                    // 既読部分
                    timeView.setTextColor(nameColor);

                    nameView.setTextColor(nameColor);
                    if (nameEnabled) {
                        nameView.setVisibility(View.VISIBLE);
                        nameView.setText(getIconName(iconId));
                    } else {
                        nameView.setVisibility(View.GONE);
                    }
                }
            }
            WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
            Display disp = wm.getDefaultDisplay();
            Point maxSize = new Point();
            disp.getSize(maxSize);


            int px = (int)(maxSize.x * 0.7);
            textView.setMaxWidth(px);
            textView.setText(say);

            textView.setTag(R.id.tag_iconid, iconId);
            textView.setTag(R.id.tag_align, align);

            // 画像モードならImageViewを表示する
            if (say.contains(entryImageTag)) {
                arrowView.setBackgroundColor(Color.parseColor("#00000000"));
                arrowView.setVisibility(View.INVISIBLE);
                textView.setVisibility(View.GONE);
                ImageView entryImage = (ImageView) cl.findViewById(R.id.entryImage);
                String imageId = say.replaceAll(entryImageTag,"");
                String fileName = imageId + ".png";
                entryImage.setTag(R.id.tag_entryImage, fileName);
                loadEntryImage(entryImage, fileName);
            }
            // Only style 1 shows times. Each non-centered balloon takes one string from
            // balloonTimeStack through getBalloonDateStr.
            if (balloonStyle == 1) {
                if (align != 1) {
                    timeView.setText(getBalloonDateStr(align));
                    timeView.setVisibility(View.VISIBLE);
                }
                if (align == 2) iconImage.setVisibility(View.GONE);
            } else {
                timeView.setVisibility(View.GONE);
            }

            return cl;

    }

    /**
     * Takes the last string from balloonTimeStack, or the current time as HH:mm when the stack is
     * empty, as it is for balloons added after the redraw. Left balloons get the time alone, and
     * right ones get the 既読 line above it. For example, a stack of [12:00, 11:30] gives 11:30 to
     * the next call.
     */
    String getBalloonDateStr(int align) {
        if (align == 1) return "";

        int size = balloonTimeStack.size();
        String date = "";

        if (size > 0) {
            date = balloonTimeStack.get(size-1);
            balloonTimeStack.remove(size-1);
        } else {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
            Calendar calendar= Calendar.getInstance();
            Date date2 = calendar.getTime();
            formatter.applyPattern("HH:mm");
            date = formatter.format(date2);
        }
        if (align == 0) return date;

        return "既読\n" + date;
    }

    /**
     * Fills the stack with size times, going back from now by a random 1 to 60 minutes at each
     * step. For example, now 12:00 with steps of 5 and 20 gives 12:00, 11:55, 11:35. Since
     * getBalloonDateStr takes from the end, balloons drawn earlier get earlier times.
     */
    void setBalloonTimeStack(int size) {
        balloonTimeStack.clear();;

        String date = "";
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Calendar calendar= Calendar.getInstance();
        for (int i = 0; i < size;i++) {
            Date date2 = calendar.getTime();
            formatter.applyPattern("HH:mm");
            date = formatter.format(date2);
            balloonTimeStack.add(date);

            // 1 ~ 60分遡る
            int rand = (int)(Math.random() * 60.0)+1;
            calendar.add(Calendar.MINUTE, -rand);
            Log.d("kuma",String.valueOf(rand));
        }
    }

}
