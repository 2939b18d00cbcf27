/*
 * Screen that publishes the selected conversation: the user fills in a code, a poster name, a
 * title and optional PR text, agrees to the rules and taps post. postConf checks the form and
 * builds four JSON strings: the conf, the icons the conf uses, display attributes with reading
 * pairs, and poster details. It hands them, with a device id kept per install, to MyAsyncTask. The
 * conf comes from SQLite, or in cloud mode from CloudJsonString, which onCloudConfRecieved fills
 * after onResume asks Globals to load it. On success onPostComplete opens the returned id in the
 * browser.
 */
package net.brivovia.selftalking;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseUser;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostActivity extends AppCompatActivity implements PostCompleteListner, CloudListener {
    SharedPreferences pref;
    SharedPreferences.Editor editor;

    EditText editCode;
    EditText editPoster;
    EditText editTitle;
    EditText editPr;

    Button btnPost;
    Button btnShowRules;

    CheckBox checkRules;
    CheckBox checkVoice;

    private IconAdapter iconAdapter;
    private TodoAdapter todoAdapter;

    String targetUrl;
    MyAsyncTask task;
    Globals globals;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("劇場への作品公開");

        // グローバル定数クラス
        globals = (Globals)this.getApplication();
        // The Application object must be a Globals. The URL read here is only a default, since
        // checkForm picks the target again before each post.
        targetUrl = globals.ActualUrl;

        // preference取得&Editor
        pref = getSharedPreferences("user_pref", Context.MODE_PRIVATE);
        editor = pref.edit();

        // 音声許可取得
        try {
            // If the date cannot be parsed, the exception is ignored and voiceEnabled keeps its
            // initial false, which hides the voice checkbox.
            voiceEnabled = globals.isStillValid(globals.VoiceEndingDate);
        } catch (ParseException e) {
        }

        // ルールチェック状態呼び出し
        boolean rulesChecked = pref.getBoolean("rulesChecked", false);
        // Each setting is read and written straight back, so its key exists in the preferences
        // with its current or default value.
        editor.putBoolean("rulesChecked", rulesChecked);
        editor.commit();

        // 設定読み込み
        String delCode = pref.getString("delCode", "");
        editor.putString("delCode", delCode);
        editor.commit();

        String poster = pref.getString("poster", "");
        editor.putString("poster", poster);
        editor.commit();

        // The fresh UUID only serves as the default: the first run stores it, and later runs read
        // back that stored id, so it stays the same per install.
        deviceUid = UUID.randomUUID().toString();
        deviceUid = pref.getString("deviceUid", deviceUid);
        editor.putString("deviceUid", deviceUid);
        editor.commit();

        // テーブル定義
        iconAdapter = new IconAdapter(this);
        iconAdapter.globals = globals;
        todoAdapter = new TodoAdapter(this);
        todoAdapter.globals = globals;

        // 画面インスタンス取得
        setContentView(R.layout.activity_post);
        editCode = (EditText)findViewById(R.id.editCode);
        editCode.setFilters(filters);
        editCode.setText(delCode);

        editPoster = (EditText)findViewById(R.id.editPoster);
        editPoster.setText(poster);

        editTitle = (EditText)findViewById(R.id.editTitle);
        editPr = (EditText)findViewById(R.id.editPr);
        checkVoice = (CheckBox)findViewById(R.id.checkVoice);

        // Without voice rights the checkbox is hidden, and posterToJson also sends voice false
        // whatever the box's state.
        if(!voiceEnabled) {
            checkVoice.setVisibility(View.GONE);
        }

        btnPost = (Button)findViewById(R.id.btnPost);
        btnPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postConf();
            }
        });

        btnShowRules = (Button)findViewById(R.id.showRules);
        btnShowRules.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRules();
            }
        });

        checkRules = (CheckBox)findViewById(R.id.checkRules);
        checkRules.setChecked(rulesChecked);
        // The rules box state is saved on every click, so onCreate restores it the next time the
        // screen opens.
        checkRules.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkRules.isChecked())
                {
                    editor.putBoolean("rulesChecked", true);
                    editor.commit();
                } else {
                    editor.putBoolean("rulesChecked", false);
                    editor.commit();
                }
            }
        });

        // キーボード制御
        KeyboardUtils.initHidden(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This screen registers for the Globals cloud callbacks before a load is requested. In
        // cloud mode the conf of SelectId is reloaded on every resume and arrives in
        // onCloudConfRecieved.
        globals.setListener(this);
        if(globals.cloudIsEnabled)
            globals.loadConf((int)globals.SelectId);
    }

    private void showRules() {
        Uri uri = Uri.parse("http://app-rules.example/app/rules/");
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(i);
    }

    /**
     * Checks run in order: network, then the rules box, then the required fields (title, code and
     * poster; PR may be empty). Each failure shows a toast and returns false. Once all pass, the
     * code and poster name are saved even if the upload later fails.
     */
    private boolean checkForm() {
        //ネットワーク接続状況をチェック
        if (!Util.netWorkCheck(getApplicationContext())) {
            Toast.makeText(this, "端末がインターネット接続状態ではないようです", Toast.LENGTH_LONG).show();
            return false;
        }
        if (!checkRules.isChecked()) {
            Toast.makeText(this, "利用規約を確認してチェックを入れてください", Toast.LENGTH_LONG).show();
            return false;
        }

        //未入力だったらポストしない
        if (editTitle.getText().toString().equals("") || editCode.getText().toString().equals("") || editPoster.getText().toString().equals("")) {
            Toast.makeText(this, "入力されていない必須項目があります", Toast.LENGTH_LONG).show();
            return false;
        }

        //保存
        editor.putString("delCode", editCode.getText().toString());
        editor.commit();

        editor.putString("poster", editPoster.getText().toString());
        editor.commit();

        //投稿先指定
        targetUrl = globals.ActualUrl;
        String poster = editPoster.getText().toString();
        String code = editCode.getText().toString();
        // One particular poster name and code pair sends the post to the LocalhostUrl of Globals;
        // any other input keeps ActualUrl.
        if(poster.equals("devPoster") && code.equals("1234")) {
            targetUrl = globals.LocalhostUrl;
        }

        return true;
    }

    private void postConf() {
        //キーボード非表示
        KeyboardUtils.hide(this);

        if(!checkForm()) return;

        String json_conf = confToJson();
        // In cloud mode the conf is "" until onCloudConfRecieved has run: nothing is posted then.
        if(json_conf.equals("")) {
            Toast.makeText(this, "会話を読み込み中です。しばらくしてからもう一度お試しください", Toast.LENGTH_LONG).show();
            return;
        }
        // iconToJson reads the icon ids out of the conf string built just above, so only icons the
        // conversation uses are sent.
        String json_icon = iconToJson(json_conf);
        String json_attr = attrToJson();
        String json_poster = posterToJson();

        // AsyncTaskインスタンス生成
        task = new MyAsyncTask(this);
        //リスナ設定
        task.setListener(this);
        //アップロード開始！
        task.execute(targetUrl, json_conf, json_icon, json_attr, json_poster, deviceUid);
    }

    /**
     * Wraps the fields in an object under the key json_poster, e.g.
     * {"json_poster":{"apptype":2,"passcode":…,"voice":"false"}}. voice is the string true only
     * when the box is checked and voice is allowed.
     */
    public String posterToJson() {
        String delCode = editCode.getText().toString();
        String poster = editPoster.getText().toString();
        String title = editTitle.getText().toString();
        String desc = editPr.getText().toString();
        String voice = checkVoice.isChecked() && voiceEnabled ? "true" : "false";

        JSONObject jsonPoster = new JSONObject();

        try {
            JSONObject jsObj = new JSONObject();
            jsObj.put("apptype", 2);
            jsObj.put("passcode", delCode);
            jsObj.put("poster", poster);
            jsObj.put("title", title);
            jsObj.put("pr", desc);
            jsObj.put("voice", voice);
            jsonPoster.put("json_poster", jsObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return String.valueOf(jsonPoster);
    }

    public String attrToJson() {
        // Colours are stored as ints and sent as #RRGGBB. With nothing stored, the defaults are a
        // white background and a #333333 name colour.
        String backgroundColor = getHexColor(pref.getInt("backgroundColor", Color.parseColor("#ffffff")));
        int labelStyle = pref.getInt("labelStyle", 0);
        String infoColor = getHexColor(pref.getInt("nameColor", Color.parseColor("#333333")));
        boolean nameEnabled = pref.getBoolean("nameEnabled", true);

        JSONObject jsonAttr = new JSONObject();

        try {
            JSONObject jsObj = new JSONObject();
            jsObj.put("backgroundColor", backgroundColor);
            jsObj.put("labelStyle", labelStyle);
            jsObj.put("infoColor", infoColor);
            jsObj.put("nameEnabled", String.valueOf(nameEnabled));
            // kana goes in as a string holding a JSON array, not as a nested array, so the
            // receiver gets escaped JSON text.
            jsObj.put("kana", getKanaJsonString());
            jsonAttr.put("json_attr", jsObj);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return String.valueOf(jsonAttr);
    }

    /**
     * Returns an empty string in cloud mode until the cloud conf has arrived, and in SQLite mode
     * when no row matches SelectId.
     */
    public String confToJson() {
        String sendJsonString = "";

        // CloudID
        if(globals.cloudIsEnabled) {
            sendJsonString = CloudJsonString;
        } else {
            // SQLite
            long confId = globals.SelectId;
            Cursor cur = todoAdapter.getItem(confId);
            if(cur.moveToFirst()) {
                // If several rows come back, the last row's text wins. The characters < and >
                // become their full-width forms, so the conf text sent on carries no angle
                // brackets.
                do {
                    sendJsonString = cur.getString(cur.getColumnIndex("text")).replace("<","＜").replace(">","＞");
                } while(cur.moveToNext());
            }
            cur.close();
        }

        return sendJsonString;
    }

    /**
     * Collects the distinct iconId values from the conf's ConfData array. It keeps only the icons
     * with those ids, from the cloud list or the local table, and serialises them as
     * {"json_icon":[...]} with hex colours and each image as Base64. If the conf is not valid
     * JSON, the ids gathered before the error are kept; with none gathered, no icons are sent.
     */
    public String iconToJson(String confjson) {
        List<Long> iconIdList = new ArrayList<>();
        // Filled anew on each post, so a second post in this screen sends each icon once.
        iconList.clear();

        try {
            JSONObject jsObj = new JSONObject(confjson);
            JSONArray events = jsObj.getJSONArray("ConfData");

            for(int i=0; i< events.length(); i++){
                JSONObject event = events.getJSONObject(i);
                // iconId is stored as a string in each event. A value that is not a number throws
                // NumberFormatException, which the JSONException catch does not take.
                long id = Long.parseLong(event.getString("iconId"));
                if(!iconIdList.contains(id))
                    iconIdList.add(id);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("kumapyonDD", "JSONエラーだよ！");
        }

        // クラウドアイコンの場合
        if(globals.cloudIsEnabled) {
            for(CloudIcon icon : globals.CloudIcons) {
                // Cloud icons are matched through the id that Globals maps from each uuid, the
                // same kind of id the conf events carry.
                if(!iconIdList.contains((long) globals.getIconId(icon.uuid)))
                    continue;

                ListIconItem item = new ListIconItem();
                item.set_id(globals.getIconId(icon.uuid));
                item.setName(globals.decodeUrlString(icon.name));
                // Black text on grey is the fallback and the try below overwrites it. If only
                // bgcolor fails to parse, the new fgcolor stays on the grey background.
                item.setFgcolor(String.valueOf(Color.parseColor("#000000")));
                item.setBgcolor(String.valueOf(Color.parseColor("#cccccc")));
                try {
                    item.setFgcolor(String.valueOf(Color.parseColor(icon.fgcolor)));
                    item.setBgcolor(String.valueOf(Color.parseColor(icon.bgcolor)));
                } catch(StringIndexOutOfBoundsException e) {
                } catch(IllegalArgumentException e) {
                }
                item.setProfile("");
                item.setUpdated("");

                // 添え付け画像用処理
                // ローカルストレージファイルが存在しているかどうか
                String iconFileName = String.valueOf(item.get_id()) + ".png";
                FileInputStream iconStream = null;
                try {iconStream = openFileInput(iconFileName);} catch (FileNotFoundException e) {}

                Bitmap iconImage = BitmapFactory.decodeStream(iconStream);
                if (iconStream != null) try {iconStream.close();} catch (IOException e) {}
                item.setBitmap(iconImage);

                // リストに加える
                iconList.add(item);
            }
        }
        // ローカルアイコンの場合
        else {
            Cursor cursor = iconAdapter.getAllList();
            if (cursor.moveToFirst()) {
                do {
                    // Only rows whose _id appears in the conf become items; the rest are skipped.
                    long id = cursor.getInt(cursor.getColumnIndex("_id"));
                    if (!iconIdList.contains(id))
                        continue;

                    ListIconItem item = new ListIconItem();
                    item.set_id(cursor.getInt(cursor.getColumnIndex("_id")));
                    item.setName(cursor.getString(cursor.getColumnIndex("name")));
                    item.setProfile(cursor.getString(cursor.getColumnIndex("profile")));
                    item.setBgcolor(cursor.getString(cursor.getColumnIndex("bgcolor")));
                    item.setFgcolor(cursor.getString(cursor.getColumnIndex("fgcolor")));
                    item.setUpdated(cursor.getString(cursor.getColumnIndex("updated")));

                    // 添え付け画像用処理
                    // ローカルストレージファイルが存在しているかどうか
                    String iconFileName = String.valueOf(item.get_id()) + ".png";
                    FileInputStream iconStream = null;
                    try {iconStream = openFileInput(iconFileName);} catch (FileNotFoundException e) {}

                    Bitmap iconImage = BitmapFactory.decodeStream(iconStream);
                    if (iconStream != null) try {iconStream.close();} catch (IOException e) {}
                    item.setBitmap(iconImage);

                    // リストに加える
                    iconList.add(item);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        JSONObject jsonIcon = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            final int l = iconList.size();
            for (int i = 0; i < l; i++) {
                JSONObject jsObj = new JSONObject();
                ListIconItem item = iconList.get(i);
                jsObj.put("iconId", item.get_id());
                jsObj.put("name", item.getName());
                jsObj.put("profile", item.getProfile());
                // Items keep colours as int strings, so they are parsed back with parseInt and
                // then masked to #RRGGBB.
                jsObj.put("bgcolor", getHexColor(Integer.parseInt(item.getBgcolor())));
                jsObj.put("fgcolor", getHexColor(Integer.parseInt(item.getFgcolor())));
                // src holds the icon image as JPEG Base64 text read by getIconData.
                jsObj.put("src", getIconData(item.get_id()));

                jsonArray.put(jsObj);
            }
            //アイコンの数確認
            Log.d("kuma", String.valueOf(jsonArray.length()));
            jsonIcon.put("json_icon", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return String.valueOf(jsonIcon);
    }

    /**
     * In cloud mode the file is named by the icon's uuid rather than its numeric id. A missing or
     * unreadable file falls back to a bundled placeholder drawable. The image is re-encoded as
     * JPEG at quality 90 and returned as Base64 with DEFAULT flags, which break the output into
     * lines.
     */
    public String getIconData(long id) {
        Bitmap iconImage;
        String iconKey = String.valueOf(id);
        if(globals.cloudIsEnabled) iconKey = globals.getIconUuid((int)id);

        FileInputStream iconStream = null;
        try {
            iconStream = openFileInput(iconKey + ".png");
            iconImage = BitmapFactory.decodeStream(iconStream);
            iconStream.close();
        } catch (IOException e) {
            // 画像ファイルが無い場合は、ダミー画像を使う
            iconImage = BitmapFactory.decodeResource(getResources(), R.drawable.dmy_mayu);
        }

        //プロフィール画像設定
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        iconImage.compress(Bitmap.CompressFormat.JPEG, 90, baos);
        return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Drops the alpha byte and pads to six hex digits. For example, Color.parseColor("#cccccc") is
     * 0xFFCCCCCC, which masks to 0xCCCCCC and gives "#CCCCCC".
     */
    public String getHexColor(int iColor) {
        return  String.format("#%06X", (0xFFFFFF & iColor));
    }

    // 非同期処理からの返り値を得るリスナ
    @Override
    public void onPostComplete(String response) {
        // response is null when the upload failed: that is shown instead of a page. This runs on
        // the task's worker thread.
        if(response == null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(PostActivity.this, "投稿に失敗しました", Toast.LENGTH_LONG).show();
                }
            });
            return;
        }
        //ブラウザを開く
        Uri uri = Uri.parse(targetUrl + "?id=" + response);
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(i);
    }

    // 音声認識許可ユーザー
    boolean voiceEnabled = false;

    // デバイスID
    String deviceUid = "";

    // 英数字以外を許可しないフィルター
    private InputFilter[] filters = new InputFilter[] {new MyFilter()};
    /**
     * Judges each inserted chunk as a whole: typing a keeps it, typing - drops it, and pasting
     * ab-c drops all four characters. Deletions still work, since their replacement is empty
     * anyway.
     */
    class MyFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            if (source.toString().matches("^[a-zA-Z0-9]+$")) {
                return source;
            } else {
                return "";
            }
        }
    }

    // icon入れる配列宣言
    private List<ListIconItem> iconList = new ArrayList<>();

    // 読み仮名リストの読み込み
    public ArrayList<String> loadList(String listId) {
        // A missing key or malformed JSON gives an empty list, and entries parsed before an error
        // stay in it.
        ArrayList<String> sAry = new ArrayList<String>();
        String sJsonString = pref.getString(listId, "");
        if (!sJsonString.equals("")) {
            try {
                JSONArray jsonArrayList = new JSONArray(sJsonString);
                for (int i = 0; i < jsonArrayList.length(); i++) {
                    sAry.add(jsonArrayList.getString(i));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return sAry;
    }

    // クラウドから受信したconf
    String CloudJsonString = "";

    // 読み仮名Json生成
    public String getKanaJsonString() {
        // Entries of before and after are paired by index, e.g. [{"before":…,"after":…}]. With no
        // before entries the result is "[]".
        final ArrayList<String> beforeList = loadList("before");
        final ArrayList<String> afterList = loadList("after");
        if(beforeList.size() == 0) {
            return "[]";
        }

        //生成したArrayListをJsonArray＿JsonObjectにして返す
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();

        try {
            for (int i = 0; i < beforeList.size(); i++) {
                jsonObject = new JSONObject();
                jsonObject.put("before", beforeList.get(i));
                jsonObject.put("after", afterList.get(i));
                jsonArray.put(jsonObject);
            }

            return jsonArray.toString();

        } catch (JSONException e) {
            e.printStackTrace();
            return "[]";
        }
    }

    // クラウド読み込み用

    @Override
    public void onCloudConfRecieved(String json) {
        Log.d("kuma", "クラウドconf受信");
        // A null conf shows an error and closes the screen. Otherwise the conf is kept for
        // confToJson, which sends it on the next post.
        if(json == null) {
            Toast.makeText(this, "読み込みエラーです。このデータは破損している可能性があります。", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        CloudJsonString = json;
    }
    @Override
    public void onCloudIconsRecieved(List<ListIconItem> icons) {
        // Icons are not taken from here, because iconToJson reads globals.CloudIcons directly.
        Log.d("kuma", "クラウドアイコン受信（conf）: " + String.valueOf(icons.size()));
    }
    /**
     * The remaining callbacks are required by CloudListener but do nothing on this screen.
     */
    @Override
    public void onCloudUserChanged(FirebaseUser user) {}
    @Override
    public void onCloudEntryImageRecieved(String imgstr) {}
    @Override
    public void onCloudbgImageRecieved(String imgstr) {}
    @Override
    public void onCloudListRecieved(List<TodoItem> itemList) {}
}
