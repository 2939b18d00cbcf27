/*
 * Keeps app-wide state for the app, prepares local Realm storage with a stepwise schema migration,
 * shows the passcode screen when the app comes to the foreground, and mirrors conversations
 * ("confs") and speaker icons to Firebase Realtime Database and Storage for the signed-in user.
 * Local conversation JSON ("ConfData" with numeric icon ids) is turned into cloud line JSON
 * ("linesJson" with icon uuids) and back. The small numeric ids the screens use are keys into
 * idDict and idIconDict, which loadConfList and loadIcons rebuild from scratch. Every cloud write
 * also writes a notification node stamped with this device's uuid, and listeners on other devices
 * reload after a delay. Results reach the screens asynchronously through the one CloudListener,
 * and onCreate must run init before initCloud because initCloud reads the preferences init opens.
 */
package net.brivovia.selftalking;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;

import androidx.multidex.MultiDex;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import io.realm.DynamicRealm;
import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmMigration;
import io.realm.RealmSchema;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.brivovia.selftalking.util.LogUtil;
import net.brivovia.selftalking.util.PrefUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself for activity lifecycle callbacks so it can tell when the first activity starts
 * after none were visible.
 */
public class Globals extends Application implements Application.ActivityLifecycleCallbacks{

    /**
     * Opened in init from "user_pref"; initCloud and importData read it, so init must run first.
     */
    SharedPreferences pref;
    /**
     * Default Realm instance, opened once in init; importData reads tags and conversation
     * attributes from it.
     */
    Realm realm;

    String LocalhostUrl ;
    String ActualUrl ;
    long SelectId ;

    boolean isTestMode=false ;
    /**
     * These defaults are only fallbacks: init replaces them with the stored preference values when
     * those keys exist.
     */
    boolean adsEnabled=true;
    /**
     * Chooses the child that loadConfList orders by ("title" or "updated") and whether it re-sorts
     * the result by title.
     */
    boolean sortByTitleEnabled=false;
    /**
     * In loadConfList, true appends items in server order and false prepends them, so the list
     * comes out reversed.
     */
    boolean sortInAscending=false;

    String VoiceEndingDate="2017-03-01";
    String VoiceEndingNoticeDate="2017-02-14" ;

    boolean Edited=false ;
    boolean DocomoDialogEnabled=false ;
    long DocomoDialogIconId=1 ;

    /**
     * Speakers and SpeakersCode are parallel: index i of the label array pairs with index i of the
     * code array, so both must keep the same length and order.
     */
    String [] Speakers = new String[]{ "らしいっす", "女の子", "お姉さん", "お兄さん", "おじさん", "クマー" };
    String [] SpeakersCode = new String[]{ "show", "haruka", "hikari", "takeru", "santa", "bear" };
    /**
     * Emotions and EmotionsCode are parallel in the same way as the speaker arrays above.
     */
    String [] Emotions = new String[]{ "普通", "喜び", "悲しみ", "怒り" };
    String [] EmotionsCode = new String[]{ "", "happiness", "sadness", "anger" };

    /**
     * Recreated and cleared on every init call, so the voice cache starts empty each time the
     * process starts.
     */
    VoiceCacher voiceCacher ;

    Bitmap CarryingBitmap ;

    // カメラ/ギャラリーのみで使用
    Boolean backFromGarally = false ;


    private String TAG = "kuma:";

    // クラウドサービス共通設定
    public boolean cloudIsEnabled = false ;
    /**
     * The single receiver of every cloud result; the Firebase callbacks call it directly, so a
     * listener must be set before sign-in state or loaded data arrives.
     */
    private CloudListener listener = null ;
    public void setListener(CloudListener myListener){ listener = myListener ; }
    public void removeListener(){ listener = null ; }
    private FirebaseAuth mAuth ;
    private FirebaseAuth.AuthStateListener mAuthListener ;
    /**
     * Null while signed out; most cloud methods return at once when it is null, and the auth
     * listener keeps it current.
     */
    FirebaseUser cloudUser = null ;
    /**
     * Persisted random id of this install; it stamps each notification so a device ignores its own
     * changes, and it prefixes the uuids made during import.
     */
    String deviceUuid ;

    // クラウドサービス内部設定
    FirebaseDatabase database ;
    FirebaseStorage storage ;
    // IDの代替物リスト
    SparseArray<String> idDict = new SparseArray<>();
    /**
     * Same idea as idDict but for icons: numeric id handed to screens maps to the icon's cloud
     * uuid.
     */
    SparseArray<String> idIconDict = new SparseArray<>();
    /**
     * Raw icons from the last loadIcons, after tag filtering, in the same order as their ids 1..n
     * in idIconDict.
     */
    public List<CloudIcon> CloudIcons = new ArrayList<CloudIcon>() ;
    // 次に挿入するのに使うID(SQLiteでの持ち方を維持)
    int wkIdNext = 1 ;
    /**
     * Next free numeric id for each dictionary; loads set it to one past the last id they handed
     * out, and getJsonStringFromLinesJson also advances the icon counter for icons it has to
     * register.
     */
    int wkIconIdNext = 1 ;
    // 会話ごとの属性設定
    long DocId ;
    /**
     * Attributes of the conversation currently open; extractPropsJson and resetConfAttr replace it
     * with a new object rather than editing it.
     */
    ConfAttr confAttr ;
    boolean bgImageRepeat = false ;
    /**
     * These three values are saved into the conversation's propsJson by saveAttr and read back by
     * extractPropsJson.
     */
    String iconTagFilter = "";
    String bgImage = "";
    /**
     * Marker placed in front of a cached image name in a local line's text, e.g.
     * "<entryImage>photo" refers to the private file "photo.png".
     */
    String entryImageTag = "<entryImage>";
    /**
     * While true, insertConf and getlinesJsonFromLocalJsonString build uuids from deviceUuid and
     * the local id, and addIcon skips its own delayed reload.
     */
    boolean isImporting = false ;

    /**
     * Both stay false until the one-shot reads in clearCloudNotifications return; the continuous
     * notification listeners act only when the matching flag is true.
     */
    boolean isNewNotification_icon = false ;
    boolean isNewNotification_list = false ;
    /**
     * While true, a change notification from another device does not schedule an icon reload.
     */
    boolean isEditingConf = false ;

    /**
     * Empty means no filtering; otherwise loadConfList hands on only conversations with this exact
     * tag, while ConfTags still collects every tag seen.
     */
    String ConfTagFilter="" ;
    List<String> ConfTags = new ArrayList<>() ;
    /**
     * Same rule as the conversation filter, applied by loadIcons to icons and IconTags.
     */
    String IconTagFilter="" ;
    List<String> IconTags = new ArrayList<>() ;

    /**
     * When true, the next loadIcons deletes each icon's cached PNG before building items, so
     * images are decoded again from cloud data; loadIcons then sets it back to false.
     */
    boolean NeedResetCache=false ;

    /**
     * When the signed-in email equals adminEmail and debugUid is not empty, the read paths (sync,
     * loadConf, loadConfList, loadIcons) use debugUid instead of the user's own uid; the write
     * paths keep using the user's uid.
     */
    String adminEmail = "admin@mail.example";
    String debugUid = "";

    /**
     * MultiDex.install has to run here, before any class from a secondary dex file is loaded.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    /**
     * Reads local preferences, configures Realm with schema version 3 and its migration, opens the
     * default instance and starts an empty voice cache.
     */
    public void init(){
        LocalhostUrl = "http://192.168.11.9:8888/theater/" ;
        ActualUrl = "http://app-site.example/theater/" ;
        // The private preference file also holds deviceUuid and the conversation display defaults
        // used by importData.
        pref = getSharedPreferences("user_pref", MODE_PRIVATE);

        // ローカル設定
        adsEnabled = pref.getBoolean("adsEnabled",adsEnabled) ;
        sortByTitleEnabled = pref.getBoolean("sortByTitleEnabled",sortByTitleEnabled) ;
        sortInAscending = pref.getBoolean("sortInAscending",sortInAscending) ;

        // 会話テキスト保存関連
        Realm.init(this);
        // Steps run in sequence because each block raises oldVersion: a version 0 database gets
        // ConfAttr, then the two tag tables, then the iconTagFilter field, ending at 3; a version
        // 2 database runs only the last step.
        RealmMigration migration = new RealmMigration() {
            @Override
            public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
                RealmSchema schema = realm.getSchema();
                if (oldVersion == 0) {
                    schema.create("ConfAttr").addField("_id", long.class)
                            .addField("nameEnabled", boolean.class)
                            .addField("labelStyle", int.class)
                            .addField("nameColor", int.class)
                            .addField("backgroundColor", int.class)
                            .addField("backgroundData", byte[].class);
                    oldVersion++;
                }
                if (oldVersion == 1) {
                    schema.create("LocalTags").addField("confId", long.class)
                            .addField("tags", String.class);
                    schema.create("LocalIconTags").addField("iconId", long.class)
                            .addField("tags", String.class);
                    oldVersion++;
                }
                // The last step does not raise oldVersion since no later step follows; a new step
                // would need its own block here and a higher schemaVersion below.
                if (oldVersion == 2) {
                    schema.get("LocalTags").addField("iconTagFilter", String.class);
                }
            }
        };
        // Realm オブジェクト初期化とマイグレーション
        RealmConfiguration config = new RealmConfiguration.Builder()
                .schemaVersion(3) // スキーマを更新したので、バージョンも上げる
                .migration(migration)
                .build();
        Realm.setDefaultConfiguration(config);
        // Guards against opening a second instance when init runs again on the same object.
        if (realm == null) {
            realm = Realm.getDefaultInstance();
        }

        // 音声キャッシュ開始
        voiceCacher = new VoiceCacher( );
        voiceCacher.clear();

    }

    /**
     * Returns true only while the current time is before the start of the given day, parsed as
     * yyyy-MM-dd in the device time zone; from midnight of that day on it returns false, and a
     * badly formed string throws ParseException.
     */
    public boolean isStillValid(String InputDate) throws ParseException {
        Date now = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date logedInDate = sdf.parse(InputDate);
        return now.before(logedInDate);
    }

    /**
     * Draws an anti-aliased rounded rectangle whose corner radii are half the width and half the
     * height, which is an ellipse filling the bitmap, then draws the source with SRC_IN so only
     * pixels inside that shape survive; an 80x80 input becomes a circle of diameter 80 with
     * transparent corners.
     */
    public Bitmap crop(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        Rect srcRect = new Rect(0,0,width,height);
        Rect dstRect = srcRect;
        RectF rectF = new RectF(0,0,width,height) ;
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        canvas.drawRoundRect(rectF,width/2,height/2,paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, srcRect, dstRect, paint);
        return output;
    }

    /**
     * Creates one starter icon only when the local icon table is empty, so it runs once per fresh
     * install; any exception is swallowed so startup goes on without it.
     */
    public void setDefaultIcon(){
        try{
            IconAdapter iconDb = new IconAdapter(this);
            if (iconDb.getLocalIconCount() > 0 ) return;
            int albumWidth = 80;
            Bitmap bitmap = BitmapFactory.decodeResource( getResources(), R.drawable.dmy_mayu);
            bitmap = cropImage(bitmap, albumWidth);
            Long created = new Date().getTime();
            String bgcolor = String.valueOf(Color.parseColor("#7ade40"));
            String fgcolor = String.valueOf( Color.parseColor("#000000"));
            // The cache file is named after the value the insert returns plus ".png", the same
            // "<id>.png" pattern importData uses to find local icon images.
            String fileName = iconDb.insert( created.toString(), "我が家のまゆちゃん", "", bgcolor, fgcolor ) + ".png" ;
            savePng(bitmap, fileName);
            Log.d( TAG, "デフォルトアイコン生成完了");
        }
        catch (Exception e) { }
    }

    /**
     * Writes into app-private storage at quality 70, replacing any file of the same name; failures
     * are only printed.
     */
    public void saveJpeg(Bitmap bitmap, String fileName) {
        try {
            FileOutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // PNGファイルを内部ストレージに保存します。
    public void savePng(Bitmap bitmap, String fileName) {
        try {
            FileOutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE);
            // PNG is lossless, so the quality argument has no effect here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 70, out);
            out.close();
            Log.d( "kuma", "画像保存成功");
        } catch (IOException e) {
            Log.d( "kuma", "画像保存エラー");
            e.printStackTrace();
        }
    }

    /**
     * Center-crops the largest square and scales it so its side becomes maxPx: the factor is maxPx
     * divided by the shorter side. For a 200x100 bitmap with maxPx 80 the factor is max(0.4, 0.8)
     * = 0.8, the square starts at x=50, y=0 with side 100, and the result is 80x80.
     */
    public Bitmap cropImage(Bitmap bitmap, float maxPx) {
        // 現在の幅と高さを取得
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // リサイズの倍率を取得
        float mag = Math.max(maxPx/width, maxPx/height);
        // 切り取りする幅を短辺より取得
        int cuttingLength = Math.min(width, height);
        // リサイズ用のMatrixオブジェクトを生成
        Matrix matrix = new Matrix();
        // 倍率に応じたリサイズ内容をセットする
        matrix.postScale(mag, mag);
        // 切り取り処理
        bitmap = Bitmap.createBitmap(
                bitmap,
                (width - cuttingLength)/2,
                (height -cuttingLength)/2,
                cuttingLength,
                cuttingLength,
                matrix,
                true);
        return bitmap;
    }

    @Override
    public void onCreate(){
        // The activity set must exist before callbacks are registered, init must precede initCloud
        // because initCloud reads pref, and setDefaultIcon comes last so storage is ready.
        super.onCreate();
        activityStack = new HashSet<>();
        registerActivityLifecycleCallbacks(this);
        init();

        // クラウドサービス設定
        initCloud() ;
        setDefaultIcon() ;
    }

    @Override
    public void onTerminate() {
        // Tears down in reverse of setup: lifecycle callbacks, notification listeners, the auth
        // listener, then the screen listener.
        unregisterActivityLifecycleCallbacks(this);
        removeCloudNotificationsListner();
        removeCloudListener();
        removeListener();
        super.onTerminate();
    }

    //------------------------------------

    private boolean isLaunchApp;

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    /**
     * An empty set means no activity was visible, so this start is an app launch or a return from
     * the background. When activity A opens B, B starts before A stops, the set is not empty and
     * no passcode check happens.
     */
    @Override
    public void onActivityStarted(Activity activity) {
        LogUtil.w("activityStack.size() = " + activityStack.size());
        if (activityStack.size() == 0) {
            LogUtil.w("起動");
            isLaunchApp = true;
        }
        activityStack.add(activity.hashCode());

        // アプリ起動時 or バックグラウンドから戻った時
        if(isLaunchApp) {
            isLaunchApp = false;
            // ロックしている時 ＝ 暗証番号画面を表示する
            if(checkIsLocked() && ! backFromGarally) {
                Log.d("kuma","ロックしている");
                activity.startActivity(ConfirmPassCodeActivity.createIntent(getApplicationContext()));
            }
            else{
                backFromGarally = false ;
                Log.d("kuma","ロックしてない");
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    /**
     * Once the set is empty every activity is in the background, and the next start runs the lock
     * check.
     */
    @Override
    public void onActivityStopped(Activity activity) {
        activityStack.remove(activity.hashCode());
        LogUtil.w("activityStack.size() = " + activityStack.size());
        if (activityStack.size() == 0) {
            LogUtil.w("終了");
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * Hash codes of activities that have started but not yet stopped.
     */
    private HashSet<Integer> activityStack;

    /**
     * ロック中かチェック。
     *
     * @return true＝ロック中 / false＝ロックなし
     */
    protected boolean checkIsLocked() {
        return PrefUtil.getBool(getApplicationContext(), "isLocked");
    }

    // -----------------
    private void initCloud(){

        // Gets the Firebase instances, makes sure a persistent device uuid exists, turns on
        // offline persistence and attaches the auth listener that drives all cloud loading.
        database = FirebaseDatabase.getInstance();
        storage = FirebaseStorage.getInstance();

        // On first launch no uuid is stored, so a random one is made and committed synchronously;
        // it then stays the same for the life of the install.
        deviceUuid = pref.getString( "deviceUuid", deviceUuid );
        if ( deviceUuid == null ) {
            deviceUuid = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("deviceUuid", deviceUuid);
            editor.commit();
        }
        Log.d( TAG, "deviceUuid: " + deviceUuid );

        // Offline persistence has to be enabled before the first database reference is used, which
        // is why this comes before any getReference call.
        FirebaseDatabase.getInstance().setPersistenceEnabled(true);

        mAuth = FirebaseAuth.getInstance();
        // Firebase calls this when the listener is attached and on every sign-in change; it skips
        // calls that carry the same user object as before.
        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(FirebaseAuth firebaseAuth) {
                FirebaseUser user = firebaseAuth.getCurrentUser();
                if ( cloudUser == user ) return ;
                cloudUser = user ;
                // On sign-in it keeps the user's subtree synced offline, tells the screens,
                // attaches the change listeners and loads icons; on sign-out it only disables the
                // cloud flag and reports a null user.
                if ( cloudUser != null) {
                    Log.d(TAG, "ログイン中:" + cloudUser.getEmail());
                    cloudIsEnabled = true;
                    String uid = cloudUser.getUid();
                    if(TextUtils.equals(cloudUser.getEmail(), adminEmail) && !TextUtils.isEmpty(debugUid)){
                        // 本番ユーザの更新
                        uid = debugUid;
                    }
                    DatabaseReference myRef = database.getReference("users/" + uid );
                    myRef.keepSynced(true);
                    listener.onCloudUserChanged( cloudUser );
                    addCloudNotificationsListner() ;
                    loadIcons() ;
                } else {
                    Log.d(TAG, "・ログアウト中");
                    cloudIsEnabled = false;
                    listener.onCloudUserChanged( cloudUser );
                }
            }
        };
        addCloudListener();
    }

    void addCloudListener(){
        mAuth.addAuthStateListener(mAuthListener);
    }

    void removeCloudListener() {
        if ( mAuthListener != null ) mAuth.removeAuthStateListener(mAuthListener);
    }

    /**
     * Reads both notification nodes once; the callbacks set the flags to true, and only then do
     * the continuous listeners start reacting, so the value already stored when they attach causes
     * no reload.
     */
    public void clearCloudNotifications(){
        if(cloudUser==null)return;
        DatabaseReference notificationsRef = this.database.getReference("users/" + cloudUser.getUid() + "/notifications") ;

        notificationsRef.child("iconChanged").addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        isNewNotification_icon = true ;
                        CloudNotification item = dataSnapshot.getValue(CloudNotification.class);
                        if(item!=null)Log.d(TAG, "消費icon:" + item.key + ": " + item.deviceUuid) ;
                    }
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        // Failed to read value
                        Log.d(TAG, "Failed to read value.", databaseError.toException());
                    }
                });
        notificationsRef.child("listChanged").addListenerForSingleValueEvent(
                new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        isNewNotification_list = true ;
                        CloudNotification item = dataSnapshot.getValue(CloudNotification.class);
                        if(item!=null)Log.d(TAG, "消費conf:" + item.key + ": " + item.deviceUuid) ;
                    }
                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Log.w(TAG, "loadPost:onCancelled", databaseError.toException());
                    }
                });
    }


    ValueEventListener cloudNotificationsListner_icon ;
    ValueEventListener cloudNotificationsListner_list ;

    /**
     * Order matters: existing listeners are detached first so they are never doubled, then the
     * one-shot reads run, then the continuous listeners are attached.
     */
    public void addCloudNotificationsListner(){

        if(cloudUser==null)return;

        // すでにリスナー取り付け中の場合、一度取り外します。
        removeCloudNotificationsListner();
        // 最新を消費します。
        clearCloudNotifications();

        Log.d(TAG, "リスナー追加") ;

        DatabaseReference notificationsRef = this.database.getReference("users/" + cloudUser.getUid() + "/notifications") ;

        cloudNotificationsListner_icon = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                CloudNotification item = dataSnapshot.getValue(CloudNotification.class);
                // Reacts only to a notification written by another device and only after the
                // one-shot read has set the flag.
                if(item!=null&&!TextUtils.equals(item.deviceUuid, deviceUuid)&&isNewNotification_icon){    // 自分以外から　かつ　新着のみ
                    Log.d(TAG, "変化：" + item.key ) ;
                    if(!isEditingConf) {
                        // The reload waits 3 seconds on the calling thread's looper, and
                        // NeedResetCache makes loadIcons drop cached images so changed pictures
                        // are read again.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                NeedResetCache = true ;
                                loadIcons();
                            }
                        }, 3000);
                    }
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Getting Post failed, log a message
                Log.w(TAG, "loadPost:onCancelled", databaseError.toException());
            }
        };
        notificationsRef.child("iconChanged").addValueEventListener(cloudNotificationsListner_icon);

        cloudNotificationsListner_list = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                CloudNotification item = dataSnapshot.getValue(CloudNotification.class);
                // Same rule as for icons; the conversation list is reloaded 3 seconds later and is
                // not held back by isEditingConf.
                if(item!=null&&!TextUtils.equals(item.deviceUuid, deviceUuid) && isNewNotification_list){    // 自分以外から　かつ　新着のみ
                    Log.d(TAG, "変化：" + item.key ) ;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadConfList() ;
                        }
                    }, 3000);
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Getting Post failed, log a message
                Log.w(TAG, "loadPost:onCancelled", databaseError.toException());
            }
        };
        notificationsRef.child("listChanged").addValueEventListener(cloudNotificationsListner_list);

    }

    /**
     * Detaches from the same notification paths and resets the flags, so a later attach goes
     * through the one-shot consume step again.
     */
    public void removeCloudNotificationsListner(){
        if(cloudUser==null)return;
        if ( cloudNotificationsListner_icon != null ) {
            mAuth.addAuthStateListener(mAuthListener);
            database.getReference("users/" + cloudUser.getUid() + "/notifications").child("iconChanged").removeEventListener(cloudNotificationsListner_icon);
            isNewNotification_icon = false ;
            cloudNotificationsListner_icon = null ;
        }
        if ( cloudNotificationsListner_list != null ) {
            mAuth.addAuthStateListener(mAuthListener);
            database.getReference("users/" + cloudUser.getUid() + "/notifications").child("listChanged").removeEventListener(cloudNotificationsListner_list);
            isNewNotification_list = false ;
            cloudNotificationsListner_list = null ;
        }
    }


    /**
     * Creates a cloud conversation and returns the numeric id now mapped to it, or -1 when signed
     * out. The full record goes under confs/<uuid>, a lighter summary record under list/<uuid>,
     * then a listChanged notification is written.
     */
    public long insertConf(String title, String orignalLinesJson, String tags ) {
        if(cloudUser==null)return -1 ;
        // Empty when the local JSON cannot be parsed, in which case an empty line list is stored.
        String cleansedLinesJson = getlinesJsonFromLocalJsonString( orignalLinesJson ) ;
        CloudConf myConf = new CloudConf() ;
        myConf.linesJson = cleansedLinesJson ;
        myConf.summary = title ;
        myConf.tags = tags ;
        if ( isImporting ) {
            // During import the uuid is built from the install's uuid and the local conversation
            // id, so importing the same local row again writes to the same cloud node.
            myConf.uuid = deviceUuid + "-" + String.valueOf(DocId) ;
            Log.d( TAG, myConf.uuid );
        }
        // The list record omits the lines, so loadConfList can read every conversation without
        // downloading its text.
        Map<String, Object> postValuesList = new HashMap<>();
        postValuesList.put( "uuid", myConf.uuid );
        postValuesList.put( "created", myConf.created );
        postValuesList.put( "updated", myConf.updated );
        postValuesList.put( "title", myConf.title );
        postValuesList.put( "summary", myConf.summary );
        postValuesList.put( "tags", myConf.tags );

        DatabaseReference myRef = database.getReference( "users/" + cloudUser.getUid() );

        myRef.child("confs").child( myConf.uuid ).setValue( myConf );
        myRef.child("list").child( myConf.uuid ).setValue( postValuesList );

        Map<String, Object> postValuesNtf = new HashMap<>();
        postValuesNtf.put( "key", "listChanged" );
        postValuesNtf.put( "deviceUuid", deviceUuid );
        postValuesNtf.put( "updated", myConf.updated );
        myRef.child("notifications").child( "listChanged" ).setValue( postValuesNtf );
        this.idDict.put( wkIdNext, myConf.uuid );

        // Maps the current counter to the uuid, then advances it and returns the value it had;
        // with wkIdNext at 5 the new conversation gets id 5 and the counter becomes 6.
        return ++wkIdNext - 1 ;
    }

    /**
     * Updates only the listed children with updateChildren, so title, tags and propsJson in the
     * cloud are kept.
     */
    public void updateConf(long DocId, String title, String orignalLinesJson ) {

        if(cloudUser==null)return ;
        String confUuid = this.idDict.get((int) DocId) ;
        // キーが無い場合 何も出来ない
        if ( confUuid == null ) return ;
        String cleansedLinesJson = getlinesJsonFromLocalJsonString( orignalLinesJson );
        // The cleansed lines are empty when the local JSON could not be parsed, and writing that
        // would wipe the stored lines.
        if ( TextUtils.isEmpty(cleansedLinesJson) ) return ;    // linesJson未取得でアップデートすると破壊的変更になる 未連携時の対処矯正
        // Timestamps are stored in seconds; getTodoItemFromCloudConf multiplies by 1000 when
        // building list items.
        long updated = System.currentTimeMillis() / 1000L ;

        Map<String, Object> childUpdates = new HashMap<>();
        childUpdates.put( "linesJson", cleansedLinesJson );
        childUpdates.put( "summary", title );
        childUpdates.put("updated", updated );

        Map<String, Object> childUpdatesList = new HashMap<>();
        childUpdatesList.put( "summary", title );
        childUpdatesList.put( "updated", updated );

        DatabaseReference myRef = database.getReference( "users/" + cloudUser.getUid() );

        myRef.child("confs").child( confUuid ).updateChildren( childUpdates );
        myRef.child("list").child( confUuid ).updateChildren( childUpdatesList );

        Map<String, Object> childUpdatesNtf = new HashMap<>();
        childUpdatesNtf.put( "key", "listChanged" );
        childUpdatesNtf.put( "deviceUuid", deviceUuid );
        childUpdatesNtf.put( "updated", updated );

        myRef.child("notifications").child( "listChanged" ).setValue( childUpdatesNtf );

    }

    /**
     * Removes both the list and full records and notifies other devices; the id stays in idDict
     * until the next loadConfList rebuilds it.
     */
    public void deleteConf( long docId ){
        if(cloudUser==null) return;
        String confUuid = this.idDict.get((int) docId) ;
        // キーが無い場合 何も出来ない
        if ( confUuid == null ) return ;
        Log.d( TAG, "会話データ削除：" + String.valueOf( docId ) + " : " + confUuid ) ;
        DatabaseReference myRef = database.getReference( "users/" + cloudUser.getUid() );
        myRef.child("list").child( confUuid ).removeValue();
        myRef.child("confs").child( confUuid ).removeValue();

        Map<String, Object> childUpdatesNtf = new HashMap<>();
        childUpdatesNtf.put( "key", "listChanged" );
        childUpdatesNtf.put( "deviceUuid", deviceUuid );
        childUpdatesNtf.put( "updated", System.currentTimeMillis() / 1000L );

        myRef.child("notifications").child( "listChanged" ).setValue( childUpdatesNtf );
    }

    // 必要な情報のみ更新します。
    void saveAttr( ConfAttr confAttr ){
        // Saves the display attributes as one JSON string under propsJson of the conversation
        // whose id is in the DocId field, not an id passed in.
        if(cloudUser==null)return ;
        String uuid = this.idDict.get((int) this.DocId) ;
        // キーが無い場合 何も出来ない
        if ( uuid == null ) return ;

        // Masks to 24 bits and prints six hex digits, dropping alpha: a color of 0xFF336699
        // becomes "#336699".
        String bgColor_str = String.format("#%06X", (0xffffff & confAttr.realmGet$backgroundColor()) ) ;
        String nameColor_str = String.format("#%06X", (0xffffff & confAttr.realmGet$nameColor()) ) ;

        try {
            // Key names must match what extractPropsJson reads; note that labelStyle is stored
            // under "labelType".
            JSONObject attrJson = new JSONObject();
            attrJson.put("nameEnabled", confAttr.realmGet$nameEnabled());
            attrJson.put("labelType", confAttr.realmGet$labelStyle());
            attrJson.put("infoColor", nameColor_str);
            attrJson.put("bgColor", bgColor_str);
            attrJson.put("iconTagFilter", this.iconTagFilter);
            attrJson.put("bgImageRepeat", this.bgImageRepeat);
            attrJson.put("bgImage", this.bgImage);

            database.getReference( "users/" + cloudUser.getUid() ).child("confs").child(uuid).child("propsJson").setValue( attrJson.toString() );

            Log.d( TAG, "属性保存：" + uuid + " : " + attrJson.toString() ) ;

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // １会話をロードします。
    void loadConf( long DocId ){
        // Reads one conversation once and hands the screen its local JSON, or null when the record
        // is missing or malformed; on a cancelled read the screen gets no callback.
        if(cloudUser==null) return;
        final String confUuid = idDict.get((int)DocId) ;
        if ( confUuid == null ) return ;

        // Uses the same debug uid redirection as the other read paths.
        String uid = cloudUser.getUid();
        if(TextUtils.equals(cloudUser.getEmail(), adminEmail) && !TextUtils.isEmpty(debugUid)){
            // 本番ユーザの更新
            uid = debugUid;
        }
        DatabaseReference myRef = database.getReference( "users/" + uid +"/confs" );



        myRef.child(confUuid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                CloudConf myConf ;
                try{
                    // Data of the wrong shape makes getValue throw one of these two exceptions;
                    // both are reported as a null conversation.
                    myConf = dataSnapshot.getValue(CloudConf.class);
                } catch(DatabaseException e){
                    listener.onCloudConfRecieved( null );
                    return ;
                } catch(ClassCastException e){
                    listener.onCloudConfRecieved( null );
                    return ;
                }

                if ( myConf == null ){
                    Log.d(TAG, "cloudConfがnullです" );
                    listener.onCloudConfRecieved( null );
                    return ;
                }
                // Converting the lines may register new icon ids; propsJson is applied before the
                // callback so confAttr is ready when the screen receives the text.
                String json = getJsonStringFromLinesJson( confUuid, myConf.linesJson );
                extractPropsJson( confUuid, myConf.propsJson ) ;
                listener.onCloudConfRecieved( json );
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.w(TAG, "Failed to read value.", databaseError.toException() );
            }
        });
    }

    /**
     * Sorts the list in place by title with String.compareTo, descending when asc is false; a pair
     * where either title is null compares as equal. The same list object is returned.
     */
    private static ArrayList<TodoItem> SortTodoItem(ArrayList<TodoItem> Items, final boolean asc) {
        Collections.sort(Items, new Comparator<TodoItem>() {
            public int compare(TodoItem p1, TodoItem p2) {
                if (p1.getTitle() != null && p2.getTitle() != null) {
                    if ( asc ) return p1.getTitle().compareTo(p2.getTitle());
                    else       return p2.getTitle().compareTo(p1.getTitle());
                }
                else {
                    return 0;
                }
            }
        });
        return Items;
    }

    /**
     * Reads the whole summary list once, ordered by title or update time, then rebuilds idDict,
     * the tag list and the next id before handing the items to the screen.
     */
    void loadConfList(){
        if(cloudUser==null)return;

        String orderBy = (sortByTitleEnabled)?"title":"updated" ;
        String uid = cloudUser.getUid();
        if(TextUtils.equals(cloudUser.getEmail(), adminEmail) && !TextUtils.isEmpty(debugUid)){
            // 本番ユーザの更新
            uid = debugUid;
        }
        Query myRef = database.getReference( "users/" + uid +"/list" )
                                          .orderByChild(orderBy);
        myRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                ArrayList<TodoItem> items = new ArrayList<>() ;
                // Ids from earlier loads stop being valid here, so screens must use ids from the
                // latest list.
                idDict.clear();
                ConfTags = new ArrayList<String>() ;
                int n=1 ;
                for (DataSnapshot postSnapshot: dataSnapshot.getChildren()) {
                    CloudConf conf ;
                    try{
                        conf = postSnapshot.getValue(CloudConf.class) ;
                        if ( conf == null ) continue ;
                    } catch( DatabaseException | ClassCastException e ){
                        // 形式不良のデータは飛ばす
                        continue ;
                    }

                    // タグを解析しタグ情報に反映
                    String[] e_tags = decodeUrlString(conf.tags).split(",", -1);
                    // split with -1 keeps trailing empty pieces, and empty pieces are neither
                    // matched nor collected: "a,b," gives "a", "b" and "", and only "a" and "b"
                    // are added.
                    boolean matchesTagFilter = false;
                    for (String e_tag : e_tags) {
                        if (!TextUtils.isEmpty(e_tag) && TextUtils.equals(e_tag, ConfTagFilter)) {
                            matchesTagFilter = true;
                        }
                        boolean isNewTag = true;
                        for (String keeping_tag : ConfTags) {
                            if (TextUtils.equals(e_tag, keeping_tag)) {
                                isNewTag = false;
                            }
                        }
                        if (isNewTag && !TextUtils.isEmpty(e_tag))
                            ConfTags.add(e_tag);
                    }
                    // A conversation that fails the filter is skipped only after its tags were
                    // collected, so the tag list always shows every tag.
                    if (!TextUtils.isEmpty(ConfTagFilter) && !matchesTagFilter)
                        continue;

                    TodoItem item = getTodoItemFromCloudConf(conf) ;
                    // Ids follow server order even when items are prepended: with A, B, C ordered
                    // by updated and descending display, the list reads C(3), B(2), A(1).
                    item.set_id( n );
                    if ( sortInAscending ) {
                        items.add(item);
                    } else {
                        items.add(0, item);
                    }
                    idDict.put( n, conf.uuid ) ;
                    ++n ;
                }

                if ( sortByTitleEnabled ) {
                    items = SortTodoItem(items, sortInAscending);
                }
                // n is one past the last id given out, so insertConf continues numbering after the
                // loaded conversations.
                wkIdNext = n ;
                listener.onCloudListRecieved( items );
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.w(TAG, "Failed to read value.", databaseError.toException() );
            }
        });
    }

    /**
     * The full record gets URL-encoded tags while the list record gets them as typed; readers pass
     * both through decodeUrlString, which leaves plain text and plus signs as they are. The list
     * is then reloaded.
     */
    public void updateConfTags(long DocId, String tags ){
        if(cloudUser == null )return;
        String confUuid = idDict.get((int)DocId) ;
        // キーが無い場合 何も出来ない
        if ( confUuid == null ) return ;

        Map<String, Object> childUpdates = new HashMap<>();
        childUpdates.put( "tags", encodeUrlString( tags ) );

        Map<String, Object> childUpdatesList = new HashMap<>();
        childUpdatesList.put( "tags", tags );

        DatabaseReference myRef = database.getReference( "users/" + cloudUser.getUid() );
        myRef.child("confs").child( confUuid ).updateChildren( childUpdates );
        myRef.child("list").child( confUuid ).updateChildren( childUpdatesList );

        Map<String, Object> childUpdatesNtf = new HashMap<>();
        childUpdatesNtf.put( "key", "listChanged" );
        childUpdatesNtf.put( "deviceUuid", deviceUuid );
        childUpdatesNtf.put( "updated", System.currentTimeMillis() / 1000L );
        myRef.child("notifications").child( "listChanged" ).setValue( childUpdatesNtf );

        loadConfList();

    }

    /**
     * Same pattern as the tag update; an empty title is ignored so the list entry never loses its
     * title.
     */
    public void updateConfTitle(long DocId, String title ){

        if(cloudUser==null) return;
        String confUuid = idDict.get((int)DocId) ;
        // キーが無い場合 何も出来ない
        if ( confUuid == null ) return ;
        if ( TextUtils.isEmpty(title) ) return ;

        Map<String, Object> childUpdates = new HashMap<>();
        childUpdates.put( "title", encodeUrlString( title ) );

        Map<String, Object> childUpdatesList = new HashMap<>();
        childUpdatesList.put( "title", title );

        DatabaseReference myRef = database.getReference( "users/" + cloudUser.getUid() );
        myRef.child("confs").child( confUuid ).updateChildren( childUpdates );
        myRef.child("list").child( confUuid ).updateChildren( childUpdatesList );

        Map<String, Object> childUpdatesNtf = new HashMap<>();
        childUpdatesNtf.put( "key", "listChanged" );
        childUpdatesNtf.put( "deviceUuid", deviceUuid );
        childUpdatesNtf.put( "updated", System.currentTimeMillis() / 1000L );
        myRef.child("notifications").child( "listChanged" ).setValue( childUpdatesNtf );

        loadConfList();

    }

    /**
     * Falls back to the summary when there is no title, and turns seconds into a millisecond
     * string: an updated value of 1234 becomes "1234000".
     */
    public TodoItem getTodoItemFromCloudConf(CloudConf conf){
        TodoItem instance = new TodoItem() ;
        String title = conf.title ;
        if(TextUtils.isEmpty(title)) title = conf.summary ;
        instance.setTitle( decodeUrlString(title) );
        instance.setUpdated( String.valueOf(conf.updated * 1000L) );
        instance.setTags(decodeUrlString(conf.tags));
        return instance ;
    }


    /**
     * Clears the open conversation's attributes before import so no earlier conversation's
     * background or filter carries over.
     */
    void resetConfAttr(){
        // propsJsonをごっそり置き換え
        this.confAttr = new ConfAttr() ;
        this.bgImageRepeat = false ;
        this.iconTagFilter = "";
        this.bgImage = "";
    }

    // propsJson_strからこの会話の属性を読み込みます。
    void extractPropsJson( String confUuid, String propsJson_str ) {

        // A new ConfAttr is always made first, so a null propsJson leaves defaults. Keys are read
        // in order, and a missing one throws JSONException, which ends reading with earlier values
        // kept.
        this.confAttr = new ConfAttr() ;
        if ( propsJson_str == null ) return ;

        try {
            Log.d( TAG, propsJson_str );
            JSONObject json = new JSONObject(propsJson_str);
            // 各パラメータを更新
            // ・nameEnabled：会話名表示可否
            confAttr.realmSet$nameEnabled( json.getBoolean("nameEnabled"));
            // ・labelStyle
            confAttr.realmSet$labelStyle( json.getInt("labelType"));

            // ・backgroundColor, nameColor：背景色と会話名表示文字色
            try {
                String bgColor_str = json.getString("bgColor");
                // Colors stored without the leading sign are accepted: "336699" becomes "#336699"
                // before parsing.
                if ( bgColor_str.contains("#") == false ) bgColor_str = "#" + bgColor_str ;
                confAttr.realmSet$backgroundColor( Color.parseColor(bgColor_str));
                String infoColor_str = json.getString("infoColor");
                if ( infoColor_str.contains("#") == false ) infoColor_str = "#" + infoColor_str ;
                confAttr.realmSet$nameColor(Color.parseColor(infoColor_str));
            } catch (StringIndexOutOfBoundsException e) { }

            // ・bgImageRepeat, iconTagFilter, bgImage
            this.bgImageRepeat = json.getBoolean("bgImageRepeat");
            this.iconTagFilter = json.getString("iconTagFilter");
            this.bgImage = json.getString("bgImage");
            // When the background file is not cached it is downloaded and createBgImageCache
            // notifies later; when it is cached it is decoded now and the screen is told at once.
            if ( !TextUtils.isEmpty( this.bgImage ) ) {
                // キャッシュがある場合はそのまま読み込み
                if ( !getFileStreamPath( this.bgImage ).exists() ) {
                    // 無い場合はキャッシュ生成
                    createBgImageCache( confUuid, this.bgImage ) ;
                }
                else {
                    try {
                        FileInputStream fileInputStream = openFileInput( this.bgImage );
                        Bitmap bitmap= BitmapFactory.decodeStream(fileInputStream);
                        this.confAttr.setBackgroundImage(bitmap);
                        listener.onCloudbgImageRecieved( this.bgImage ) ;
                    } catch (FileNotFoundException e1) { }
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Turns cloud line JSON into the local {"ConfData":[...]} form, with text, numeric iconId and
     * align per line. A null, empty or unparsable input returns an empty ConfData list.
     */
    public String getJsonStringFromLinesJson( String confUuid, String linesJson_str ){

        if ( linesJson_str != null ) Log.d( TAG, linesJson_str );

        String json = "{\"ConfData\":[]}";
        if ( linesJson_str == null ){
            // 未取得状態
            Log.d( TAG, "linesJsonがnullです" );
        }
        else if ( TextUtils.isEmpty( linesJson_str ) ){
            // setしたが未保存状態？
            Log.d( TAG, "linesJsonが空白です" );
        }
        else{
            try {
                // Wrapping the array in an object lets JSONObject parse it and pick it out by key.
                linesJson_str = "{\"linesJson\":" + linesJson_str + "}";
                // The whole text is URL-decoded before parsing, and each message is decoded once
                // more below.
                linesJson_str = decodeUrlString( linesJson_str );
                Log.d( TAG, linesJson_str );
                JSONObject o = new JSONObject( linesJson_str );
                JSONArray array = o.getJSONArray("linesJson");
                JSONObject item = new JSONObject();
                JSONArray itemArray = new JSONArray();
                for( int i=0; i < array.length(); i++ ) {
                    JSONObject value = array.getJSONObject(i);
                    String iconUuid = value.getString("iconUuid") ;
                    // Emoji entries always get a fresh id even when already mapped, and unknown
                    // uuids (id 0) get one too; with wkIconIdNext at 7 such a line gets id 7 and
                    // the counter moves to 8.
                    long iconId = getIconId(iconUuid) ;
                    // ハッシュに無い場合
                    if ( iconUuid.contains("emoji:") ) {
                        // 絵文字の場合
                        idIconDict.append(this.wkIconIdNext, iconUuid);
                        iconId = this.wkIconIdNext++ ;
                    }
                    else if ( iconId == 0 ) {
                        idIconDict.append( this.wkIconIdNext, iconUuid );
                        iconId = this.wkIconIdNext++ ;
                    }

                    String type = value.getString("type");
                    int align;
                    // right maps to 2, center to 1, and left or anything else to 0;
                    // getlinesJsonFromLocalJsonString applies the reverse mapping.
                    switch(type) {
                        case "right":
                            align = 2;
                            break;
                        case "center":
                            align = 1;
                            break;
                        case "left":
                        default:
                            align = 0;
                            break;
                    }
                    String line = value.getString("mes");
                    line = decodeUrlString( line );
                    // Cloud text stores line breaks as "<br>"; the reverse happens when saving.
                    line = line.replace("<br>", "\n" );

                    // "#entry-image#photo.jpg" becomes "<entryImage>photo". When "photo.png" is
                    // not in private storage, "photo.jpg" is downloaded from the conversation's
                    // storage folder and saved as "photo.png".
                    if(line.contains("#entry-image#")) {
                        String filename = line.replace("#entry-image#", "");
                        String cacheName = filename.replace(".png", "").replace(".PNG", "").replace(".jpg", "").replace(".JPG", "").replace(".jpeg", "").replace(".JPEG", "").replace(".Jpeg", "").replace(".png", "");
                        line = entryImageTag + cacheName ;   // 識別用タグを付加

                        if ( !getFileStreamPath( cacheName + ".png" ).exists() ) {
                            // キャッシュ無い時はキャッシュを作ります。
                            createEntryImageCache( confUuid, filename ) ;
                        }
                    }

                    item = new JSONObject();
                    item.put("text", line );
                    item.put("iconId", iconId );
                    item.put("align", align);
                    itemArray.put(item);

                }
                item = new JSONObject();
                item.put("ConfData", itemArray );
                json = item.toString() ;

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return json ;
    }

    /**
     * Reverse of getJsonStringFromLinesJson: local lines become {mes, iconUuid, type} objects in a
     * JSON array string. Returns an empty string when the input cannot be parsed, which updateConf
     * treats as nothing to save.
     */
    public String getlinesJsonFromLocalJsonString( String orignalLinesJson ){

        String cleansedLinesJson_str = "";
        String line ;
        String iconUuid ;
        long iconId ;
        String align ;

        try {
            JSONArray lines = new JSONArray();
            JSONObject o = new JSONObject( orignalLinesJson );
            JSONArray array = o.getJSONArray("ConfData");
            JSONObject item ;
            for( int i=0; i < array.length(); i++ ) {
                JSONObject value = array.getJSONObject(i);
                line = value.getString("text") ;

                line = line.replace("\n", "<br>" );

                // <entryImage>の場合、#entry-image#形式のファイル名に置き換え
                if ( line.contains( entryImageTag ) ){
                    // "<entryImage>photo" becomes "#entry-image#photo.png", since local cached
                    // images are always PNG.
                    String filename = line.replace(entryImageTag, "") ;
                    filename += ".png" ;    // キャッシュ画像の拡張子を付加
                    line = "#entry-image#" + filename ;
                }

                // getString also accepts a numeric value, so ids stored as numbers or as digit
                // strings both parse.
                iconId = Long.parseLong(value.getString("iconId"));
                // An id missing from idIconDict becomes "unknown-id". During import the uuid is
                // instead built the same way addIcon builds it for a local icon id, so lines point
                // to the icons importData uploads.
                iconUuid = getIconUuid((int) iconId);
                if ( isImporting ) iconUuid = deviceUuid + "-" + String.valueOf(iconId);

                int col = Integer.parseInt(value.getString("align"));
                switch( col ){
                    case 2:
                        align = "right";
                        break;
                    case 1:
                        align = "center";
                        break;
                    case 0:
                    default:
                        align = "left";
                        break;
                }
                item = new JSONObject() ;
                item.put("mes", line);
                item.put("iconUuid", iconUuid );
                item.put("type", align);
                lines.put( item );
            }
            cleansedLinesJson_str = lines.toString() ;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return cleansedLinesJson_str ;
    }



    /**
     * Turns HTML numeric entities for double quote, single quote and backslash into
     * backslash-escaped characters, e.g. "&#34;" becomes a backslash followed by a quote.
     */
    public static String unescape(String src) {
        src = src.replace("&#34;", "\\\"");
        src = src.replace("&#39;", "\\'");
        src = src.replace("&#92;", "\\\\");
        return src ;
    }

    /**
     * Escapes every "%" not followed by two hex digits as "%25" and every "+" as "%2B" so
     * URLDecoder keeps them, then decodes and applies unescape: "50%+a%20b" becomes "50%+a b".
     */
    public String decodeUrlString(String strencoded) {
        //URLデコード処理
        String decoded_str = strencoded ;
        try {
            decoded_str = decoded_str.replaceAll("%(?![0-9a-fA-F]{2})", "%25");
            decoded_str = decoded_str.replaceAll("\\+", "%2B");
            //吐き出されるフォーマットが異なるため置換えてある。
            //+を無視できないので先に置換。
            decoded_str = URLDecoder.decode(decoded_str, "UTF8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        decoded_str = unescape( decoded_str ) ;
        return decoded_str ;
    }

    /**
     * Output is what decodeUrlString reverses; if encoding throws, the input is returned
     * unchanged.
     */
    public String encodeUrlString(String motoString) {
        //URLエンコード処理
        String encoded_str = motoString ;
        try {
            // URLEncoder writes a space as "+", which decodeUrlString keeps as a plus sign, so it
            // is written as "%20": "a b" is stored as "a%20b" and reads back as "a b".
            encoded_str = URLEncoder.encode( encoded_str, "UTF8").replace("+", "%20");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encoded_str ;
    }



    // -------------------------------
    // アイコン

    void loadIcons() {
        // Reads all icons once ordered by their order field, rebuilds CloudIcons, idIconDict and
        // IconTags, and hands the filtered items to the screen.
        if(cloudUser == null) return;

        String uid = cloudUser.getUid();
        if(TextUtils.equals(cloudUser.getEmail(), adminEmail) && !TextUtils.isEmpty(debugUid)){
            // 本番ユーザの更新
            uid = debugUid;
        }
        Query myRef = database.getReference("users/" + uid + "/icons").orderByChild("order");
        myRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                List<ListIconItem> items = new ArrayList<>();

                CloudIcons.clear();
                idIconDict.clear();
                IconTags.clear();

                Log.d(TAG,"クラウドアイコンキャッシュリセットフラグ: " + String.valueOf(NeedResetCache));

                int n = 1;
                for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                    CloudIcon item;
                    try {
                        item = postSnapshot.getValue(CloudIcon.class);
                        if (item == null) continue;
                    } catch (DatabaseException | ClassCastException e) {
                        continue;
                    }


                    // Name and tags are decoded before tags are split and before
                    // getListIconItemFromCloudIcon builds the item.
                    item.name = decodeUrlString(item.name);
                    item.tags = decodeUrlString(item.tags);

                    // タグを解析しタグ情報に反映
                    String[] i_tags = decodeUrlString(item.tags).split(",", -1);
                    boolean matchesTagFilter = false;
                    for (String i_tag : i_tags) {
                        if (!TextUtils.isEmpty(i_tag) && TextUtils.equals(i_tag, IconTagFilter)) {
                            matchesTagFilter = true;
                        }
                        boolean isNewTag = true;
                        for (String keeping_tag : IconTags) {
                            if (TextUtils.equals(i_tag, keeping_tag)) {
                                isNewTag = false;
                            }
                        }
                        if (isNewTag && !TextUtils.isEmpty(i_tag))
                            IconTags.add(i_tag);
                    }

                    // Cache deletion happens before the filter check, so hidden icons also lose
                    // their cached image when a reset is requested.
                    if ( NeedResetCache ) {
                        String filename = item.uuid + ".png" ;
                        deleteFile( filename );
                    }
                    // An icon that fails the filter gets no id, so it is also missing from
                    // CloudIcons and idIconDict.
                    if (!TextUtils.isEmpty(IconTagFilter) && !matchesTagFilter) continue;

                    ListIconItem myListIconItem = getListIconItemFromCloudIcon(item) ;
                    myListIconItem.set_id( n );
                    items.add( myListIconItem );
                    idIconDict.put( n, item.uuid ) ;
                    CloudIcons.add( item );
                    ++n;
                }
                // One past the last id, so new icon ids from line conversion do not collide with
                // loaded ones.
                wkIconIdNext = n ;

                NeedResetCache = false ;
                listener.onCloudIconsRecieved( items );
                Log.d(TAG,"クラウドアイコン読み込み完了");


            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.w(TAG, "Failed to read value.", databaseError.toException() );
            }
        });
    }

    /**
     * Builds a display item from a cloud icon, starting from black on gray and replacing those
     * when the stored colors parse. The picture comes from the cached PNG when present, otherwise
     * from the JPEG data URL, otherwise from the PNG data URL; with neither, no bitmap is set.
     */
    public ListIconItem getListIconItemFromCloudIcon(CloudIcon item) {
        ListIconItem instance = new ListIconItem() ;
        instance.setName( decodeUrlString(item.name) );
        // 初期化
        instance.setFgcolor(String.valueOf( Color.parseColor("#000000")));
        instance.setBgcolor(String.valueOf( Color.parseColor("#cccccc")));
        instance.setTags(decodeUrlString(item.tags));
        instance.setOrder(item.order);

        try {
            // Stored colors look like "#RRGGBB"; the item keeps them as decimal strings of the
            // parsed int, the form addIcon and updateIconColor take back in.
            instance.setFgcolor(String.valueOf( Color.parseColor(item.fgcolor)));
            instance.setBgcolor(String.valueOf( Color.parseColor(item.bgcolor)));
        } catch (StringIndexOutOfBoundsException | IllegalArgumentException e) { }

        instance.setProfile("");
        instance.setUpdated("");

        // データ（src, srcjpeg）を無駄に保持しない
        String filename = item.uuid + ".png" ;
        if ( getFileStreamPath( filename ).exists() ) {
            // キャッシュがある場合はそのまま読み込み
            FileInputStream fileInputStream=null ;
            try {
                fileInputStream = openFileInput( filename );
            } catch (FileNotFoundException e) { }
            instance.setBitmap( BitmapFactory.decodeStream(fileInputStream) ) ;
            try {
                if ( fileInputStream != null ) fileInputStream.close();
            } catch (IOException e) { }
        } else {
            if (item.srcjpeg.contains("data:image/jpeg;base64,")) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                byte[] AvatarByteArray = Base64.decode(item.srcjpeg.replace("data:image/jpeg;base64,", ""), Base64.DEFAULT);
                Bitmap AvatarBitMap =   BitmapFactory.decodeByteArray(AvatarByteArray, 0, AvatarByteArray.length)
                        .copy(Bitmap.Config.ARGB_8888, true);
                instance.setBitmap( AvatarBitMap ) ;
                savePng(AvatarBitMap, item.uuid + ".png") ;
            }
            else if (item.src.contains("data:image/png;base64,")) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                byte[] AvatarByteArray = Base64.decode(item.src.replace("data:image/png;base64,", ""), Base64.DEFAULT);
                Bitmap AvatarBitMap =   BitmapFactory.decodeByteArray(AvatarByteArray, 0, AvatarByteArray.length )
                        .copy(Bitmap.Config.ARGB_8888, true);
                instance.setBitmap( AvatarBitMap ) ;
                // A PNG with transparency is only cached locally; an opaque one is re-uploaded as
                // JPEG by updateIconSrcEntity, which also caches it.
                if ( AvatarBitMap.hasAlpha() ) {
                    savePng( AvatarBitMap, item.uuid + ".png") ;
                }
                else {
                    // JPEG化
                    updateIconSrcEntity(item.uuid, AvatarBitMap);
                    Log.d( "kuma", "jpeg変換しました：" + item.name) ;
                }
            }
        }

        return instance ;
    }



    // 一覧の先頭に挿入します。
    public void addIcon(String name, String id, String bgcolor, String fgcolor, Bitmap bitmap, String tags ){
        // 追加した順に表示するため、
        // リスト全要素の順序をすべて下げる。
        for ( CloudIcon i : CloudIcons ) {
            // Moves every loaded icon down one place without notifying, so the new icon can take
            // order 0. Each call reads orders from the last load; with orders 0, 1, 2 the writes
            // end at 1, 2, 3.
            long iconId = getIconId( i.uuid ) ;
            updateIconOrder( iconId, "down", false );
        }

        // A random uuid, except when a local id is given during import, where it becomes
        // deviceUuid-id so repeating the import overwrites the same node.
        String uuid = UUID.randomUUID().toString();

        if ( !TextUtils.isEmpty( id ) ) {
            uuid = deviceUuid + "-" + id ;
        }
        // ファイルにキャッシュ保存します。
        savePng(bitmap, uuid + ".png" ) ;

        // Colors arrive as decimal int strings; "-16777216", opaque black, becomes "#000000".
        bgcolor = String.format("#%06X", (0xffffff & Integer.valueOf(bgcolor)) ) ;
        fgcolor = String.format("#%06X", (0xffffff & Integer.valueOf(fgcolor)) ) ;

        // アルファがある場合は透過保持、ない場合はJPEG保存として区別。
        String src = "", srcjpeg = "";
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Only one of src and srcjpeg is filled and the other stays empty, which tells readers
        // which format to decode.
        if ( bitmap.hasAlpha() ) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] bitmapdata = baos.toByteArray();
            src = "data:image/png;base64," + Base64.encodeToString(bitmapdata, Base64.NO_WRAP);
        }
        else {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos);
            byte[] bitmapdata = baos.toByteArray();
            srcjpeg = "data:image/jpeg;base64," + Base64.encodeToString(bitmapdata, Base64.NO_WRAP);
        }

        Map<String, Object> postValues = new HashMap<>();
        postValues.put( "uuid", uuid ) ;
        postValues.put( "name", encodeUrlString( name ) ) ;
        postValues.put( "src", src ) ;
        postValues.put( "srcjpeg", srcjpeg ) ;
        postValues.put( "bgcolor", bgcolor ) ;
        postValues.put( "fgcolor", fgcolor ) ;
        postValues.put( "tags", encodeUrlString( tags ) ) ;
        postValues.put( "order", 0 ) ;

        DatabaseReference myRef = database.getReference( "users/" + cloudUser.getUid() );
        myRef.child("icons").child( uuid ).setValue( postValues );

        Map<String, Object> childUpdatesNtf = new HashMap<>();
        childUpdatesNtf.put( "key", "iconChanged" );
        childUpdatesNtf.put( "deviceUuid", deviceUuid );
        childUpdatesNtf.put( "updated", System.currentTimeMillis() / 1000L );

        myRef.child("notifications").child( "iconChanged" ).setValue( childUpdatesNtf );

        // During import a single reload runs at the end of importData instead of one per icon.
        if ( !isImporting )
        {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadIcons() ;
                }
            }, 1000);
        }

    }

    /**
     * Returns a fresh item built from the matching cloud icon, or null when the id or icon is not
     * found.
     */
    public ListIconItem getIcon( int docId ) {
        ListIconItem item = null ;
        String uuid = idIconDict.get(docId) ;
        for ( CloudIcon i : CloudIcons ) {
            if ( i.uuid == uuid ) {
                item = getListIconItemFromCloudIcon(i);
                break;
            }
        }
        return item;
    }

    /**
     * Never returns null: unmapped ids give "unknown-id".
     */
    public String getIconUuid( int docId ){
        String uuid = idIconDict.get(docId) ;
        if ( uuid == null ) uuid = "unknown-id" ;

        return uuid ;
    }

    /**
     * Linear search over the map; 0 means not found, since ids always start at 1.
     */
    public int getIconId( String uuid ) {
        int id = 0 ;

        for (int i = 0; i < idIconDict.size(); i++) {
            int key = idIconDict.keyAt(i);
            String value = idIconDict.get(key).toString() ;
            if ( TextUtils.equals( uuid, value ) ) {
                id = key ;
                break;
            }
        }
        return id ;
    }



    // アイコン削除
    public void deleteIcon( long docId ){
        // Deletes the cloud record and the cached PNG, notifies other devices and reloads after
        // one second.
        if(cloudUser==null) return;
        String uuid = idIconDict.get((int)docId) ;
        // キーが無い場合 何も出来ない
        if ( uuid == null ) return ;

        DatabaseReference myRef = database.getReference( "users/" + cloudUser.getUid() );
        myRef.child("icons").child( uuid ).removeValue();

        // キャッシュそのものを削除
        deleteFile( uuid + ".png" );

        Map<String, Object> childUpdatesNtf = new HashMap<>();
        childUpdatesNtf.put( "key", "iconChanged" );
        childUpdatesNtf.put( "deviceUuid", deviceUuid );
        childUpdatesNtf.put( "updated", System.currentTimeMillis() / 1000L );
        myRef.child("notifications").child( "iconChanged" ).setValue( childUpdatesNtf );

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadIcons() ;
            }
        }, 1000);


    }

    // アイコン差し替え
    public void updateIconSrc(long docId, Bitmap bitmap ){
        // Does nothing for an id not in the map; otherwise re-uploads the picture and reloads
        // after one second.
        String uuid = idIconDict.get((int)docId) ;

        // キーが無い場合 何も出来ない
        if ( uuid == null ) return ;

        // JPEG化
        updateIconSrcEntity( uuid, bitmap );

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadIcons() ;
            }
        }, 1000);

    }

    /**
     * Caches the picture as PNG under the icon's uuid, uploads it as PNG if it has transparency or
     * JPEG at quality 85 if not, clears the other field and notifies; callers handle reloading.
     */
    public void updateIconSrcEntity( String uuid, Bitmap bitmap ){

        if ( bitmap == null ) return ;

        // ファイルにキャッシュ保存します。
        savePng(bitmap, uuid + ".png" ) ;

        // JPEG化
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        String src = "", srcjpeg = "";
        if ( bitmap.hasAlpha() ) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] bitmapdata = baos.toByteArray();
            src = "data:image/png;base64," + Base64.encodeToString(bitmapdata, Base64.NO_WRAP);
        } else {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos);
            byte[] bitmapdata = baos.toByteArray();
            srcjpeg = "data:image/jpeg;base64," + Base64.encodeToString(bitmapdata, Base64.NO_WRAP);
        }

        Map<String, Object> childUpdates = new HashMap<>();
        childUpdates.put( "src", src );
        childUpdates.put( "srcjpeg", srcjpeg );

        DatabaseReference myRef = database.getReference( "users/" + cloudUser.getUid() );
        myRef.child("icons").child( uuid ).updateChildren( childUpdates );

        Map<String, Object> childUpdatesNtf = new HashMap<>();
        childUpdatesNtf.put( "key", "iconChanged" );
        childUpdatesNtf.put( "deviceUuid", deviceUuid );
        childUpdatesNtf.put( "updated", System.currentTimeMillis() / 1000L );
        myRef.child("notifications").child( "iconChanged" ).setValue( childUpdatesNtf );

    }
    // アイコン色変更
    public void updateIconColor(long docId, String fgcolor, String bgcolor ){
        // Ignores empty colors; the decimal int strings are stored as "#RRGGBB", for example "-1"
        // becomes "#FFFFFF".
        if(cloudUser==null)return;
        String uuid = idIconDict.get((int)docId) ;
        // キーが無い場合 何も出来ない
        if ( uuid == null ) return ;
        if ( TextUtils.isEmpty(fgcolor) ||  TextUtils.isEmpty(bgcolor) ) return ;

        bgcolor = String.format("#%06X", (0xffffff & Integer.valueOf(bgcolor)) ) ;
        fgcolor = String.format("#%06X", (0xffffff & Integer.valueOf(fgcolor)) ) ;

        Map<String, Object> childUpdates = new HashMap<>();
        childUpdates.put( "bgcolor", bgcolor );
        childUpdates.put( "fgcolor", fgcolor );

        DatabaseReference myRef = database.getReference( "users/" + cloudUser.getUid() );
        myRef.child("icons").child( uuid ).updateChildren( childUpdates );

        Map<String, Object> childUpdatesNtf = new HashMap<>();
        childUpdatesNtf.put( "key", "iconChanged" );
        childUpdatesNtf.put( "deviceUuid", deviceUuid );
        childUpdatesNtf.put( "updated", System.currentTimeMillis() / 1000L );
        myRef.child("notifications").child( "iconChanged" ).setValue( childUpdatesNtf );

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadIcons() ;
            }
        }, 1000);

    }
    // アイコン名変更
    public void updateIconName(long docId, String name ){
        // An empty name is ignored; the name is stored URL-encoded and loadIcons decodes it.
        if(cloudUser == null)return;
        String uuid = idIconDict.get((int)docId) ;
        // キーが無い場合 何も出来ない
        if ( uuid == null ) return ;
        if ( TextUtils.isEmpty(name) ) return ;

        Map<String, Object> childUpdates = new HashMap<>();
        childUpdates.put( "name", encodeUrlString( name ) );

        DatabaseReference myRef = database.getReference( "users/" + cloudUser.getUid() );
        myRef.child("icons").child( uuid ).updateChildren( childUpdates );

        Map<String, Object> childUpdatesNtf = new HashMap<>();
        childUpdatesNtf.put( "key", "iconChanged" );
        childUpdatesNtf.put( "deviceUuid", deviceUuid );
        childUpdatesNtf.put( "updated", System.currentTimeMillis() / 1000L );
        myRef.child("notifications").child( "iconChanged" ).setValue( childUpdatesNtf );

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadIcons() ;
            }
        }, 1000);

    }
    // アイコンタグ変更
    public void updateIconTags(long docId, String tags ){
        // Tags are stored URL-encoded; loadIcons decodes them before splitting.
        if(cloudUser==null)return;
        String uuid = idIconDict.get((int)docId) ;
        // キーが無い場合 何も出来ない
        if ( uuid == null ) return ;

        Map<String, Object> childUpdates = new HashMap<>();
        childUpdates.put( "tags", encodeUrlString( tags ) );

        DatabaseReference myRef = database.getReference( "users/" + cloudUser.getUid() );
        myRef.child("icons").child( uuid ).updateChildren( childUpdates );

        Map<String, Object> childUpdatesNtf = new HashMap<>();
        childUpdatesNtf.put( "key", "iconChanged" );
        childUpdatesNtf.put( "deviceUuid", deviceUuid );
        childUpdatesNtf.put( "updated", System.currentTimeMillis() / 1000L );
        myRef.child("notifications").child( "iconChanged" ).setValue( childUpdatesNtf );

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadIcons() ;
            }
        }, 1000);
    }

    // アイコン順番変更
    public void updateIconOrder(long docId, String direction, boolean isFullList ){
        // Swaps an icon with its neighbor by order value: moving B at 3 up gives newOrder 2, any
        // other icon at 2 is set to 3, then B is set to 2. Moving up from 0 keeps 0. Notification
        // and reload happen only when isFullList is true.
        if(cloudUser==null)return;
        if ( TextUtils.isEmpty(direction) ) return ;
        ListIconItem i = getIcon( (int)docId ) ;
        if ( i == null ) return ;
        String uuid = idIconDict.get( (int)docId ) ;
        if ( uuid == null ) return ;
        int newOrder ;
        if ( TextUtils.equals( direction, "up" ) ) {
            // 上にあるもの順番を１つ下げる
            newOrder = i.getOrder() - 1 ;
            if ( newOrder < 0 ) newOrder = 0 ;
            for ( CloudIcon target : CloudIcons )
            {
                if ( uuid != target.uuid && target.order == newOrder ) {
                    Map<String, Object> childUpdates = new HashMap<>();
                    childUpdates.put( "order", newOrder + 1 );
                    database.getReference( "users/" + cloudUser.getUid() )
                            .child("icons").child( target.uuid ).updateChildren( childUpdates );
                }
            }
        }
        else {
            // 下にあるもの順番を１つ上げる
            newOrder = i.getOrder() + 1 ;
            for ( CloudIcon target : CloudIcons )
            {
                if ( uuid != target.uuid && target.order == newOrder ) {
                    Map<String, Object> childUpdates = new HashMap<>();
                    childUpdates.put( "order", newOrder - 1 );
                    database.getReference( "users/" + cloudUser.getUid() )
                            .child("icons").child( target.uuid ).updateChildren( childUpdates );
                }
            }
        }

        Map<String, Object> childUpdates = new HashMap<>();
        childUpdates.put( "order", newOrder );

        DatabaseReference myRef = database.getReference( "users/" + cloudUser.getUid() );
        myRef.child("icons").child( uuid ).updateChildren( childUpdates );

        // 指定時のみ通知と再読み込みを行う
        if ( isFullList ){
            Map<String, Object> childUpdatesNtf = new HashMap<>();
            childUpdatesNtf.put( "key", "iconChanged" );
            childUpdatesNtf.put( "deviceUuid", deviceUuid );
            childUpdatesNtf.put( "updated", System.currentTimeMillis() / 1000L );
            myRef.child("notifications").child( "iconChanged" ).setValue( childUpdatesNtf );

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadIcons() ;
                }
            }, 1000);
        }

    }

    public void createEntryImageCache( String confUuid, String filename ){
        // Downloads at most 3 MiB (3,145,728 bytes) from the conversation's storage folder; a
        // larger file fails and only the failure is logged.
        StorageReference Ref = storage.getReference().child( "users/" + cloudUser.getUid() + "/confs" ).child(confUuid).child(filename) ;
        Ref.getBytes(1024*1024*3)
                .addOnSuccessListener(new OnSuccessListener<byte[]>() {
                    @Override
                    public void onSuccess(byte[] bytes) {
                        Bitmap image = null ;
                        if ( bytes != null ) {
                            image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        }
                        // 拡張子をシンプルにpngに置き換え
                        String filename_renameed = filename.replace(".jpg", ".png").replace(".jpeg", ".png").replace(".JPG", ".png").replace(".JPEG", ".png") ;
                        savePng(image, filename_renameed);
                        listener.onCloudEntryImageRecieved( filename_renameed );
                        Log.d(TAG, "キャッシュ生成: " + filename_renameed );
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.d(TAG, "画像の受信失敗: " + filename );
                    }
                });
    }

    public void createBgImageCache( String confUuid, String filename ){
        // Unlike entry images, the background is cached under its own stored name as JPEG,
        // matching the file extractPropsJson looks for.
        StorageReference Ref = storage.getReference().child( "users/" + cloudUser.getUid() + "/confs" ).child(confUuid).child(filename) ;
        Ref.getBytes(1024*1024*3)
                .addOnSuccessListener(new OnSuccessListener<byte[]>() {
                    @Override
                    public void onSuccess(byte[] bytes) {
                        Bitmap image = null ;
                        if ( bytes != null ) {
                            image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                            confAttr.setBackgroundImage( image ) ;
                            saveJpeg(image, filename);
                            listener.onCloudbgImageRecieved( filename );
                            Log.d(TAG, "キャッシュ生成: " + filename );
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        Log.d(TAG, "画像の受信失敗: " + filename );
                    }
                });
    }

    // 画像をアップロード
    public void uploadEntryImage( long docId, String filename, Bitmap image ){
        // Uploads the image as PNG to the conversation's storage folder under the given name, the
        // same path createEntryImageCache downloads from.
        if(cloudUser==null)return;
        String uuid = idDict.get((int)docId) ;
        // キーが無い場合 何も出来ない
        if ( uuid == null ) return ;

        StorageReference storageRef = storage.getReference().child( "users/" + cloudUser.getUid() + "/confs" );

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress( Bitmap.CompressFormat.PNG, 70, baos);
        byte[] bytes = baos.toByteArray();

        UploadTask uploadTask = storageRef.child(uuid).child(filename).putBytes(bytes);

        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                // Handle unsuccessful uploads
            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
            }
        });
    }

    // 壁紙をアップロード
    public void uploadBgImage( long docId, Bitmap image ){
        // Each call picks a new random ".jpg" name, caches the image locally, sets it on confAttr
        // and saves the attributes before the upload finishes, so propsJson already names the
        // file.
        if(cloudUser==null)return;
        String uuid = idDict.get((int)docId) ;
        // キーが無い場合 何も出来ない
        if ( uuid == null ) return ;

        this.bgImage = UUID.randomUUID().toString() + ".jpg" ;

        StorageReference storageRef = storage.getReference().child( "users/" + cloudUser.getUid() + "/confs" );

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress( Bitmap.CompressFormat.JPEG, 70, baos);
        byte[] bytes = baos.toByteArray();
        saveJpeg( image, this.bgImage );
        this.confAttr.setBackgroundImage( image );
        saveAttr( this.confAttr );

        UploadTask uploadTask = storageRef.child(uuid).child(this.bgImage).putBytes(bytes);

        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                // Handle unsuccessful uploads
            }
        }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                Log.d(TAG, "壁紙アップロード完了");
            }
        });
    }




    // 移植
    public void importData(){

        // Copies every local icon, then every local conversation with its tags, attributes,
        // background and inline images to the cloud; icons go first so their uuids exist when line
        // icon ids are converted.
        this.isImporting = true ;

        // 初期化：本文テキスト
        resetConfAttr() ;

        IconAdapter iconAdapter = new IconAdapter(this);
        iconAdapter.globals = this;
        Cursor cursorIcon = iconAdapter.getAllListLocal();
        if (cursorIcon.moveToFirst()) {
            do {
                ListIconItem item = new ListIconItem();
                item.set_id( cursorIcon.getInt(cursorIcon.getColumnIndex("_id")));
                item.setName(cursorIcon.getString(cursorIcon.getColumnIndex("name")));
                item.setProfile(cursorIcon.getString(cursorIcon.getColumnIndex("profile")));
                item.setBgcolor(cursorIcon.getString(cursorIcon.getColumnIndex("bgcolor")));
                item.setFgcolor(cursorIcon.getString(cursorIcon.getColumnIndex("fgcolor")));
                item.setUpdated(cursorIcon.getString(cursorIcon.getColumnIndex("updated")));

                String filename = String.valueOf( item.get_id() ) + ".png" ;
                FileInputStream fileInputStream=null ;
                try {
                    fileInputStream = this.openFileInput( filename );
                } catch (FileNotFoundException e1) { }
                Bitmap bitmap= BitmapFactory.decodeStream(fileInputStream);
                item.setBitmap(bitmap);
                try {
                    if (fileInputStream != null) fileInputStream.close();
                } catch (IOException e) { }

                String tags = "" ;
                String docId = String.valueOf( item.get_id() ) ;
                // Icon tags live in Realm, keyed by the local icon id.
                LocalIconTags localIconTags = realm.where(LocalIconTags.class).equalTo("iconId", item.get_id()).findFirst();
                if(localIconTags != null ) tags = localIconTags.realmGet$tags() ;

                // Passing the local id makes addIcon build the same deviceUuid-id uuid that
                // imported lines refer to.
                this.addIcon( item.getName(), docId, item.getBgcolor(), item.getFgcolor(), bitmap, tags ) ;

            } while (cursorIcon.moveToNext());
        }
        cursorIcon.close();


        TodoAdapter todoAdapter = new TodoAdapter(this);
        todoAdapter.globals = this;
        Cursor cursor = todoAdapter.getAllListLocal( false, false );
        if (cursor.moveToFirst()) {
            do {
                int docId = cursor.getInt(cursor.getColumnIndex("_id"));
                String title = cursor.getString(cursor.getColumnIndex("title"));
                String linesJson = cursor.getString(cursor.getColumnIndex("text"));
                String tags = "" ;
                LocalTags localTags = realm.where(LocalTags.class).equalTo("confId", docId).findFirst();
                if(localTags != null ) tags = localTags.realmGet$tags() ;
                // 属性関連も取得
                ConfAttr localAttr = realm.where(ConfAttr.class).equalTo("_id", docId).findFirst();
                // Conversations without stored attributes take the global display preferences as
                // their values.
                if(localAttr == null ) {
                    localAttr = new ConfAttr() ;
                    localAttr.realmSet$nameEnabled( pref.getBoolean("nameEnabled", true) );
                    localAttr.realmSet$nameColor( pref.getInt("nameColor", 0) );
                    localAttr.realmSet$labelStyle( pref.getInt("labelStyle", 0) );
                    localAttr.realmSet$backgroundColor( pref.getInt("backgroundColor", Color.parseColor("#ffffff")) );
                }

                this.iconTagFilter = "" ;
                if(localTags != null ) this.iconTagFilter = localTags.realmGet$iconTagFilter() ;
                // insertConf builds the import uuid from DocId, so it must hold the local id
                // first; it is then replaced with the returned numeric id so saveAttr and the
                // uploads find the conversation in idDict.
                this.DocId = docId ;
                this.DocId = this.insertConf( title, linesJson, tags) ;
                this.bgImage = "" ;
                this.bgImageRepeat = false ;
                // ここが壁紙キャッシュインポート
                Bitmap bitmap = localAttr.getBackgroundImage() ;
                if ( bitmap != null ) {
                    // uploadBgImage sets bgImage and saves confAttr; the save below then writes
                    // this conversation's own attributes together with that background name.
                    this.uploadBgImage(this.DocId, bitmap);
                }
                saveAttr(localAttr);

                // 追記：linesJsonの各行のメッセージに<entryImage>が含まれる場合、その画像をアップロードする
                try {
                    // JSONでループ
                    JSONObject o = new JSONObject( linesJson );
                    JSONArray lines = o.getJSONArray("ConfData");
                    for( int i = 0, l = lines.length(); i < l; i++ ) {
                        JSONObject json = lines.getJSONObject( i );
                        String mes = json.getString("text") ;
                        // Each inline image marker is turned into its cached file name and, when
                        // that file exists, uploaded under the conversation.
                        if ( mes.contains( this.entryImageTag ) ){
                            // メッセージ中の<entryImage>を<fileName>.pngに置き換えます。
                            mes = mes.replace(this.entryImageTag, "") ;
                            mes += ".png" ;
                            FileInputStream fileInputStream=null ;
                            try {
                                fileInputStream = this.openFileInput( mes );
                            } catch (FileNotFoundException e1) { }
                            if ( fileInputStream != null ) {
                                Bitmap image = BitmapFactory.decodeStream(fileInputStream);
                                this.uploadEntryImage(this.DocId, mes, image);
                                try {
                                    fileInputStream.close();
                                } catch (IOException e) { }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            } while(cursor.moveToNext());
        }
        cursor.close();

            // Also without local conversations: the flag must not stay on after the import.
            this.isImporting = false ;

            // One icon reload five seconds later replaces the per-icon reloads skipped during
            // import.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadIcons() ;
                }
            }, 5000);


        // TODO: プログレス表示が必要かも。


    }


}
