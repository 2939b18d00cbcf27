/*
 * Hosts a web-based meeting page in a WebView and adds a native input bar for posting messages
 * under a chosen icon. onCreate loads two preferences, the rules-accepted flag and a persistent
 * device id. It builds the icon picker from either the cloud icons or the local icon table, then
 * points the WebView at the home page. Tapping send runs say(), which gathers the selected icon's
 * name, colors and JPEG image with the text, checks connectivity and rule acceptance, and hands
 * everything to CoactionAsyncTask. The task reports back on its worker thread through
 * onCoactionPostComplete, and postedHandler then finishes the UI update.
 */
package net.brivovia.selftalking;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.UUID;

public class CoactionActivity extends AppCompatActivity implements CoactionPostCompleteListner {

    WebView webView;
    String homeUrl;
    LinearLayout editBar;
    EditText editText;
    Button btnIcon;
    Button btnSay;
    CoactionAsyncTask task;
    String targetUrl;
    String postUrl;
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    boolean coactionRulesChecked = false;
    boolean reloadOnPostingEnabled = false;
    HorizontalScrollView iconBar;
    Globals globals;
    protected ArrayAdapter<String> adapter;
    private IconAdapter iconAdapter;
    String postResult = "";
    String deviceUid = "";
    protected AlertDialog alertDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Base address of the service. The home page and the post endpoint are both built from it,
        // and CoactionAsyncTask appends post.php to postUrl, so the value must end with a slash.
        targetUrl = "https://app.example/coaction/";
        postUrl = targetUrl;
        homeUrl = targetUrl + "conf/?room=0";

        globals = (Globals) this.getApplication();
        pref = getSharedPreferences("user_pref", MODE_PRIVATE);
        editor = pref.edit();

        // 利用規約チェック
        coactionRulesChecked = false;
        // Reads the stored acceptance flag, defaulting to false, and writes it back so the key
        // exists after the first launch.
        coactionRulesChecked = pref.getBoolean("coactionRulesChecked", false);
        editor.putBoolean("coactionRulesChecked", coactionRulesChecked);
        editor.commit();

        // UID設定
        deviceUid = UUID.randomUUID().toString();
        // The fresh random UUID is only a default. Once an id has been stored, the stored value
        // wins, so the id stays the same across launches for as long as the preferences survive.
        deviceUid = pref.getString("deviceUid", deviceUid);
        editor.putString("deviceUid", deviceUid);
        editor.commit();

        setTitle("みんな会議️");

        setContentView(R.layout.activity_coaction);

        editBar = (LinearLayout) findViewById(R.id.editBar);
        iconBar = (HorizontalScrollView) findViewById(R.id.iconBar);
        iconBar.setVisibility(View.GONE);
        editText = (EditText) findViewById(R.id.editText);
        // Losing focus also hides the soft keyboard. Both branches reset the send button to the
        // same label, a 72 dp width and the rounded background.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    im.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    btnSay.setText("送信");
                    btnSay.setWidth((int) dpToPx(72));
                    btnSay.setBackgroundResource(R.drawable.button_radius);

                } else {
                    btnSay.setText("送信");
                    btnSay.setWidth((int) dpToPx(72));
                    btnSay.setBackgroundResource(R.drawable.button_radius);
                }
            }
        });

        // iconBar
        btnIcon = (Button) findViewById(R.id.btnIcon);
        // Toggles the icon picker. Picking an icon hides it again through iconSelected.
        btnIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (iconBar.getVisibility() == View.VISIBLE) {
                    iconBar.setVisibility(View.GONE);
                } else {
                    iconBar.setVisibility(View.VISIBLE);
                }

            }
        });

        btnSay = (Button) findViewById(R.id.btnSay);
        btnSay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                say();

            }
        });

        // Must run after btnIcon and iconBar are bound, because it selects the first icon, which
        // writes btnIcon's background and tag and hides iconBar.
        setIconList();
        KeyboardUtils.initHidden(this);

        // WebView
        webView = (WebView) findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Stores the device id and a fixed appdate value on the page body through jQuery,
                // so the loaded page must define $. This runs after every finished load because
                // each navigation starts a fresh document.
                String argDeviceUid = "$('body').data('deviceUid', '" + deviceUid + "');";
                String argAppDate = "$('body').data('appdate', '190106');";

                argDeviceUid += argAppDate;
                webView.loadUrl("javascript:" + argDeviceUid);

                Log.d("kuma", url);
                // /coaction/conf | /?last=true | /coaction/battle のみ投稿できる
                if (url.contains("coaction/conf")) {
                    editBar.setVisibility(View.VISIBLE);
                } else if (url.contains("last=true")) {
                    editBar.setVisibility(View.VISIBLE);
                } else if (url.contains("coaction/battle")) {
                    editBar.setVisibility(View.VISIBLE);
                } else {
                    editBar.setVisibility(View.GONE);
                }

            }
        });
        webView.loadUrl(homeUrl);

        // JS有効
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // for Chrome://Inspect
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The loaded page must define doSleep, and doResume for onResume below, so it can pause
        // and resume its own activity with the screen.
        webView.loadUrl("javascript:doSleep();");
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.loadUrl("javascript:doResume();");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Adds one 40 dp square button per icon to the iconll row. In cloud mode the list comes from
     * globals.CloudIcons and each uuid is mapped to a numeric id; otherwise each row of the local
     * icon table supplies its _id. Each button's view id carries its icon id, so the click handler
     * can read it back with getId. The first icon is selected at once, which gives btnIcon the tag
     * that say() parses.
     */
    public void setIconList() {
        LinearLayout ll = (LinearLayout) findViewById(R.id.iconll);

        iconAdapter = new IconAdapter(this);
        iconAdapter.globals = globals;

        int i = 0;
        if (globals.cloudIsEnabled) {
            for (CloudIcon iconRaw : globals.CloudIcons ) {

                ListIconItem item = globals.getListIconItemFromCloudIcon(iconRaw);
                long iconimgid = globals.getIconId(iconRaw.uuid);

                Button b = new Button(this);
                BitmapDrawable d = new BitmapDrawable(getResources(), globals.crop(getIconImage(iconimgid)));
                setBackground( b, d );
                b.setId( Math.round(iconimgid) );
                WindowManager.LayoutParams params = new WindowManager.LayoutParams( WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT );
                params.height = Math.round(dpToPx(40));
                params.width = Math.round(dpToPx(40));
                b.setLayoutParams(params);

                b.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        long selectedIconId = v.getId();

                        iconSelected(selectedIconId);
                    }
                });

                ll.addView(b);

                if (i == 0) {
                    iconSelected(iconimgid);
                }

                i ++;
            }
        } else {
            Cursor cursor = iconAdapter.getAllList();

            // moveToFirst returns false on an empty table, which skips the loop and leaves no icon
            // selected.
            if (cursor.moveToFirst()) {

                do {

                    long iconimgid = cursor.getLong( cursor.getColumnIndex("_id") );

                    Button b = new Button(this);
                    BitmapDrawable d = new BitmapDrawable(getResources(), globals.crop(getIconImage(iconimgid)));
                    setBackground( b, d );
                    b.setId( Math.round(iconimgid) );
                    WindowManager.LayoutParams params = new WindowManager.LayoutParams( WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT );
                    params.height = Math.round(dpToPx(40));
                    params.width = Math.round(dpToPx(40));
                    b.setLayoutParams(params);

                    b.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            long selectedIconId = v.getId();

                            iconSelected(selectedIconId);
                        }
                    });

                    ll.addView(b);

                    if (i == 0) {
                        iconSelected(iconimgid);
                    }

                    i ++;

                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * Converts density-independent pixels to physical pixels for the current screen; for example,
     * 40 dp at a density of 2.0 gives 80 px.
     */
    public float dpToPx(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    /**
     * Shows the chosen icon on btnIcon and records its id as a string under tag_iconid. That tag
     * is the only place the current selection is kept, and say() parses it back with
     * Long.parseLong.
     */
    public void iconSelected(long selectedIconId) {

        BitmapDrawable d = new BitmapDrawable(getResources(), globals.crop(getIconImage(selectedIconId)));
        setBackground(btnIcon, d);
        btnIcon.setTag(R.id.tag_iconid, String.valueOf(selectedIconId));
        iconBar.setVisibility(View.GONE);

    }

    /**
     * Returns the icon's display name, or an empty string when nothing matches. The local branch
     * scans the rows returned for the id and keeps the name of the last row whose _id equals it.
     */
    public String getIconName(long id) {
        String name = "";

        if (globals.cloudIsEnabled) {
            String uuid = globals.getIconUuid( (int) id );
            ListIconItem item = globals.getIcon( (int) id );
            if (item != null) {
                name = item.getName();
            }
        } else {
            Cursor cursor = iconAdapter.getItem(id);

            if (cursor.moveToFirst()) {
                do {
                    if (Long.parseLong(cursor.getString(cursor.getColumnIndex("_id"))) == id) {
                        name = cursor.getString(cursor.getColumnIndex("name"));
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return name;
    }

    /**
     * Loads the icon's PNG from app-private storage, re-encodes it as JPEG at the given quality (0
     * to 100) and returns it as Base64. The file is named by the cloud uuid when cloud mode has
     * one for this id, and by the numeric id otherwise. A file that cannot be opened falls back to
     * the bundled dmy_mayu drawable.
     */
    public String getIconDataJpeg(long id, int quality) {
        Bitmap bmpImage;
        String fileName = String.valueOf(id);
        if (globals.cloudIsEnabled) {
            String cloudUuid = globals.getIconUuid( (int) id );
            if ( cloudUuid != null ) {
                fileName = cloudUuid;
            }
        }
        try {
            FileInputStream openFileInput = openFileInput( fileName + ".png");
            bmpImage = BitmapFactory.decodeStream(openFileInput);
            openFileInput.close();
        } catch (IOException e) {
            bmpImage = BitmapFactory.decodeResource(getResources(), R.drawable.dmy_mayu);
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmpImage.compress(Bitmap.CompressFormat.JPEG, quality, baos);

        return Base64.encodeToString( baos.toByteArray(), Base64.DEFAULT );
    }

    /**
     * Same file lookup and fallback as getIconDataJpeg, but encodes lossless PNG at full quality.
     */
    public String getIconData(long id) {
        Bitmap bmpImage;
        String fileName = String.valueOf(id);
        if (globals.cloudIsEnabled) {
            String cloudUuid = globals.getIconUuid( (int) id );
            if ( cloudUuid != null ) {
                fileName = cloudUuid;
            }
        }
        try {
            FileInputStream openFileInput = openFileInput( fileName + ".png");
            bmpImage = BitmapFactory.decodeStream(openFileInput);
            openFileInput.close();
        } catch (IOException e) {
            bmpImage = BitmapFactory.decodeResource(getResources(), R.drawable.dmy_mayu);
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmpImage.compress(Bitmap.CompressFormat.PNG, 100, baos);

        return Base64.encodeToString( baos.toByteArray(), Base64.DEFAULT );
    }

    /**
     * Same file lookup, but returns the decoded bitmap itself. The fallback here is
     * icon_anonymous, not dmy_mayu, so when the file is missing the picker and the posted image
     * differ.
     */
    public Bitmap getIconImage(long id) {
        Bitmap bmpImage;
        String fileName = String.valueOf(id);

        if (globals.cloudIsEnabled) {
            String cloudUuid = globals.getIconUuid( (int) id );
            if ( cloudUuid != null ) {
                fileName = cloudUuid;
            }
        }

        try {
            FileInputStream openFileInput = openFileInput( fileName + ".png");
            bmpImage = BitmapFactory.decodeStream(openFileInput);
            openFileInput.close();
        } catch (IOException e) {
            bmpImage = BitmapFactory.decodeResource(getResources(), R.drawable.icon_anonymous);
        }

        return bmpImage;

    }

    /**
     * Returns {foreground, background} as ARGB ints. It starts from dark gray on white and
     * replaces both with the icon's stored values when a match is found. Stored colors are decimal
     * strings, so "-13421773" parses to 0xFF333333.
     */
    public int[] getBalloonColor(long id) {
        int[] colors = {Color.parseColor( "#333333" ), Color.parseColor( "#ffffff" )};

        if (globals.cloudIsEnabled) {
            ListIconItem item = globals.getIcon( (int) id);
            if (item != null) {
                int fgcolor = Integer.parseInt(item.getFgcolor());
                int bgcolor = Integer.parseInt(item.getBgcolor());
                colors[0] = fgcolor;
                colors[1] = bgcolor;
            }
        } else {
            Cursor cursor = iconAdapter.getItem(id);

            if (cursor.moveToFirst()) {
                do {

                    if (Long.parseLong(cursor.getString(cursor.getColumnIndex("_id"))) == id) {
                        int fgcolor = Integer.parseInt(cursor.getString(cursor.getColumnIndex("fgcolor")));
                        int bgcolor = Integer.parseInt(cursor.getString(cursor.getColumnIndex("bgcolor")));
                        colors[0] = fgcolor;
                        colors[1] = bgcolor;
                    }

                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return colors;
    }

    /**
     * Uses setBackground from API 16 and the older setBackgroundDrawable below it.
     */
    public static void setBackground( View view, Drawable drawable ) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else {
            view.setBackgroundDrawable(drawable);
        }
    }

    /**
     * Drops the alpha byte and formats the remaining 24 bits as six uppercase hex digits; for
     * example, 0xFF333333 (-13421773) gives #333333.
     */
    public String getHexColor(int intColor) {
        int color = intColor & 0xffffff;
        return String.format("#%06X", color);
    }

    /**
     * Resets the input bar to its idle state and moves focus to the WebView, which in turn fires
     * editText's focus listener.
     */
    public void clearEditing() {
        editText.setText("");
        editText.setVisibility(View.VISIBLE);
        btnIcon.setVisibility(View.VISIBLE);
        iconBar.setVisibility(View.GONE);

        // キーボード閉じる
        KeyboardUtils.hide(this);

        webView.requestFocus();

    }

    // ネットワーク接続、規約同意のチェック
    private boolean checkForm() {
        // Network is checked first, so the rules popup appears only when the device is online.
        // When the rules are still pending, the popup's agree path runs say() again.
        boolean result = true;
        if (Util.netWorkCheck(getApplicationContext()) == false) {
            Toast.makeText( this, "端末がインターネット接続状態ではないようです", Toast.LENGTH_LONG ).show();
            result = false;

        } else if (coactionRulesChecked == false) {
            confirmRules();
            result = false;
        }

        return result;
    }

    public void confirmRules() {
        LinearLayout confirmation = (LinearLayout) findViewById(R.id.popup_confirmation);
        confirmation.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the rules page in an external viewer and disables the tapped button so it cannot be
     * tapped again.
     */
    public void showRulesButtonTapped(View v ) {
        Uri uri = Uri.parse("https://app.example/app/rules/coaction.html");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
        v.setEnabled(false);
    }

    /**
     * Sets and persists the flag before calling say(), so checkForm now passes and the message
     * that opened the popup gets sent.
     */
    public void agreeButtonTapped(View v) {
        coactionRulesChecked = true;
        editor.putBoolean("coactionRulesChecked", true);
        editor.commit();

        say();
        hideConfirmation(v);
    }

    public void hideConfirmation(View v) {
        LinearLayout confirmation = (LinearLayout) findViewById(R.id.popup_confirmation);
        confirmation.setVisibility(View.GONE);
    }

    /**
     * Builds and sends one post. Newlines become <br> so the page shows line breaks: "a", newline,
     * "b" becomes "a<br>b". The empty check runs after this replacement, so a lone newline counts
     * as text. It also runs before checkForm, so an empty box never opens the rules popup.
     */
    public void say() {
        // Requires that an icon has been selected, since the id exists only as btnIcon's tag.
        long selectedIconId = Long.parseLong(btnIcon.getTag(R.id.tag_iconid).toString());
        int[] colors = getBalloonColor(selectedIconId);
        String fgcolor = getHexColor(colors[0]);
        String bgcolor = getHexColor(colors[1]);
        String icon = "data:image/jpeg;base64," + getIconDataJpeg(selectedIconId, 90);
        String name = getIconName(selectedIconId);
        String mes = editText.getText().toString();
        String lf = "<br>";

        mes = mes.replace("\n", lf);

        // 空の場合は何もしない
        if (TextUtils.isEmpty(mes)) {
            return;
        }

        // キーボード閉じる
        KeyboardUtils.hide(this);

        // 同意・接続チェック
        if (checkForm() == false) {
            return;
        } else if (name.contains("我が家のまゆちゃん") || name.contains("名無しさん")) {
            Toast.makeText( this, "デフォルトのアイコン名は使用できません", Toast.LENGTH_LONG ).show();
            return;
        }

        // ボタンのロック＆クリア
        btnSay.setEnabled(false);
        editText.setVisibility(View.VISIBLE);
        btnIcon.setVisibility(View.VISIBLE);
        iconBar.setVisibility(View.GONE);

        // キーボード閉じる
        KeyboardUtils.hide(this);
        webView.requestFocus();

        // The current page URL goes to the server as the ref field.
        String refUrl = webView.getUrl();

        // say
        task = new CoactionAsyncTask(this);

        task.setListener(this);
        // Argument order must match the indices read in CoactionAsyncTask.doInBackground: url,
        // device id, name, message, foreground, background, icon data URI, referrer.
        task.execute(postUrl, deviceUid, name, mes, fgcolor, bgcolor, icon, refUrl);

    }
    @Override
    public void onCoactionPostComplete( String s ) {
        postResult = s;
        postedHandler.sendEmptyMessage(0);
    }

    /**
     * Created as a field while the activity is constructed, so it binds to the UI thread's looper.
     * Only a reply of exactly "-1" counts as failure and keeps the text for another try. Any other
     * result, null included, clears the input.
     */
    private Handler postedHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            btnSay.setEnabled(true);
            if (TextUtils.equals(postResult, "-1") ) {
                showFailedToSend();
            } else {
                editText.setText("");
            }

        }
    };

    private void showFailedToSend() {
        Toast.makeText( this, "送信に失敗しました", Toast.LENGTH_LONG ).show();
    }

    /**
     * Goes back to the home page, the room 0 conference, from whatever page is showing.
     */
    public void reload(View v) {
        // 更新処理
        Toast.makeText(this, "更新", Toast.LENGTH_SHORT).show();

        webView.loadUrl(homeUrl);
    }

}
