/*
 * Settings screen for cloud sync, where the user signs in, creates an account, signs out with a
 * switch, imports on-device data or opens a web page about other devices. Credentials go to
 * Firebase Auth, and each result arrives later in a completion listener. The shared Globals object
 * holds cloudIsEnabled, and applyCloudStatus mirrors that flag into the switch and the button
 * visibility. onResume registers the activity as the Globals listener, so onCloudUserChanged can
 * repeat that refresh. The isNewAccount field carries state from account creation through the
 * sign-in that follows, so a default icon is added once.
 */
package net.brivovia.selftalking;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import java.util.List;

public class CloudActivity extends AppCompatActivity implements CloudListener, CompoundButton.OnCheckedChangeListener {

    EditText email_field;
    EditText password_field;
    Button btn_login;
    Button btn_createAccount;
    /**
     * Set only when the user accepts the account-created alert; loginAccount's completion reads it
     * and clears it on both success and failure.
     */
    boolean isNewAccount = false;

    Button btn_import;
    Button btn_otherDevices;

    /**
     * Application object cast in onCreate; it supplies the cloud flag, the listener registration,
     * import, cropping and icon creation.
     */
    Globals globals;

    Switch switch_cloudEnabled;

    /**
     * Private preferences file user_pref; its cloud_email and cloud_password keys prefill the form
     * in onResume.
     */
    SharedPreferences pref;


    private FirebaseAuth mAuth;
    private String TAG = "kuma:";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAuth = FirebaseAuth.getInstance();

        globals = (Globals) getApplication();

        pref = getSharedPreferences("user_pref", MODE_PRIVATE);
        setContentView(R.layout.activity_cloud);

        switch_cloudEnabled = (Switch) findViewById(R.id.switch_cloudEnabled);
        switch_cloudEnabled.setOnCheckedChangeListener(this);

        email_field = (EditText) findViewById(R.id.email_field);
        email_field.clearFocus();
        password_field = (EditText) findViewById(R.id.password_field);
        email_field.clearFocus();

        btn_login = (Button) findViewById(R.id.btn_login);
        btn_login.setOnClickListener(new btn_loginClickListener());
        btn_createAccount = (Button) findViewById(R.id.btn_createAccount);
        btn_createAccount.setOnClickListener(new btn_createAccountClickListener());

        btn_import = (Button) findViewById(R.id.btn_import);
        btn_import.setOnClickListener(new btn_importClickListener());

        btn_otherDevices = (Button) findViewById(R.id.btn_otherDevices);
        btn_otherDevices.setOnClickListener(new btn_otherDevicesClickListener());


        //Admob Banner
        if (globals.adsEnabled) {
            // The banner loads only when ads are enabled at creation; onResume hides it again if
            // the flag is off by then.
            AdView mAdView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            mAdView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (globals.adsEnabled==false) {
            AdView mAdView = (AdView) findViewById(R.id.adView);
            mAdView.setVisibility(View.GONE);
        }
        // Registering on every resume makes this screen the receiver of cloud callbacks from
        // Globals, including onCloudUserChanged.
        globals.setListener(this);

        //cloud-info
        String cloud_email = pref.getString("cloud_email", "");
        email_field.setText(cloud_email);
        password_field = (EditText) findViewById(R.id.password_field);
        email_field.clearFocus();
        // A successful login removes this key, so after that the empty default leaves the password
        // field blank.
        String cloud_password = pref.getString("cloud_password", "");
        password_field.setText(cloud_password);

        // Runs after the fields are filled so the switch and buttons match the current flag each
        // time the screen returns.
        applyCloudStatus();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * The completion alert appears as soon as globals.importData returns, with no check of its
     * outcome.
     */
    void importData(){
        globals.importData();
        showImportCompleteAlert();
    }

    void showImportConfirmAlert(){
        // Import runs only from OK; Cancel has a null listener, so the dialog just closes.
        new AlertDialog.Builder(CloudActivity.this)
                .setTitle("確認")
                .setMessage("端末内の全てのデータをクラウドにインポートしてもよろしいですか？")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        importData();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    void showImportCompleteAlert(){
        new AlertDialog.Builder(CloudActivity.this)
                .setTitle("インポート完了")
                .setMessage("全データのインポートが完了しました。")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }



    class btn_importClickListener implements View.OnClickListener {
        public void onClick(View v) {
            // キーボードを隠す
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);


            showImportConfirmAlert();
        }
    }

    class btn_otherDevicesClickListener implements View.OnClickListener {
        public void onClick(View v) {
            // キーボードを隠す
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            Uri uri = Uri.parse( "http://developer.example/app/#selftalking" );
            // ACTION_VIEW hands the link to an app that handles web URIs; startActivity throws
            // ActivityNotFoundException if none exists.
            Intent intent = new Intent( Intent.ACTION_VIEW, uri );
            startActivity( intent );
        }
    }



    class btn_createAccountClickListener implements View.OnClickListener {
        public void onClick(View v) {
            // キーボードを隠す
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            String email = email_field.getText().toString();
            String password = password_field.getText().toString();
            // Account creation starts only when both fields are non-empty; otherwise the tap does
            // nothing and shows no message.
            if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)) {
                createAccount(email, password);
            }
        }
    }


    class btn_loginClickListener implements View.OnClickListener {
        public void onClick(View v) {
            // キーボードを隠す
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            // While cloud sync is on, this button signs out instead of signing in.
            if (globals.cloudIsEnabled == true){
                logoutAcount();
            }else {
                String email = email_field.getText().toString();
                String password = password_field.getText().toString();
                if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)) {
                    loginAccount(email, password);
                }
            }
        }
    }


    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked == true){
            String email = email_field.getText().toString();
            String password = password_field.getText().toString();
            if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)) {
                loginAccount(email, password);
            } else {
                // No login is tried, so the switch goes back to the current cloud state.
                applyCloudStatus();
            }
        }else{
            // Cloud notifications are stopped before the Firebase sign-out.
            globals.removeCloudNotificationsListner();
            logoutAcount();
        }
    }


    @Override
    public void onCloudUserChanged(FirebaseUser currentUser) {
        applyCloudStatus();
    }

    void applyCloudStatus(){
        boolean cloudEnabled = globals.cloudIsEnabled;
        // Without detaching, setChecked would call onCheckedChanged. For example, a flag of false
        // against a checked switch would trigger removeCloudNotificationsListner and a second
        // sign-out.
        switch_cloudEnabled.setOnCheckedChangeListener(null);
        switch_cloudEnabled.setChecked(cloudEnabled);
        switch_cloudEnabled.setOnCheckedChangeListener(this);

        // Signed in shows import and other-devices buttons; signed out shows login and
        // create-account buttons instead.
        if (cloudEnabled == true){
            btn_login.setVisibility(View.GONE);
            btn_createAccount.setVisibility(View.GONE);
            btn_import.setVisibility(View.VISIBLE );
            btn_otherDevices.setVisibility(View.VISIBLE);
        }else{
            btn_login.setVisibility(View.VISIBLE);
            btn_createAccount.setVisibility(View.VISIBLE);
            btn_import.setVisibility(View.GONE);
            btn_otherDevices.setVisibility(View.GONE);
        }
    }



    @Override
    public void onCloudIconsRecieved(List<ListIconItem> icons) {

    }

    @Override
    public void onCloudListRecieved(List<TodoItem> items) {

    }

    @Override
    public void onCloudbgImageRecieved(String bgImageSrc) {

    }

    @Override
    public void onCloudEntryImageRecieved(String entryImageSrc) {

    }

    @Override
    public void onCloudConfRecieved(String confJson) {

    }



    void showCreateAccountSuccsessedAlert(final String email, final String password){
        new AlertDialog.Builder(CloudActivity.this)
                .setTitle("アカウント作成完了")
                .setMessage("アカウント作成が完了し、クラウド同期が有効になりました！\nクラウドデータは、端末内データとは別々に管理されます。既存の端末内データを使用したい場合はクラウド同期をオフにしていただくか、インポートボタンをタップして既存データをクラウドへ取り込んでください。")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        isNewAccount = true;
                        // Signs in with the same credentials right after creation, with the flag
                        // set first so the completion adds the default icon.
                        loginAccount(email, password);
                    }
                })
                .show();

    }

    public void createAccount(final String email, final String password) {
        mAuth.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        Log.d(TAG, "createUserWithEmail:onComplete:" + task.isSuccessful());

                        if (!task.isSuccessful()) {
                            Toast.makeText(CloudActivity.this, "アカウント作成に失敗しました。\n入力内容が適切かどうかご確認ください。",
                                    Toast.LENGTH_SHORT).show();
                        }else{
                            // Success does not sign in directly; that waits for OK on the alert.
                            showCreateAccountSuccsessedAlert(email, password);
                        }
                    }
                });
    }

    public void loginAccount(final String email, final String password) {
        mAuth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            Log.d(TAG, "ログイン成功");
                            //ログインできたらメールアドレスを端末内に保存（パスワードは保存せず、以前のものも消す）
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString("cloud_email", email);
                            editor.remove("cloud_password");
                            // commit writes synchronously, so the email is stored before the toast
                            // appears.
                            editor.commit();

                            // Only the first sign-in after account creation seeds the default
                            // icon.
                            if (isNewAccount == true){
                                setDefaultIcon();
                                isNewAccount = false;
                            }
                            Toast.makeText(CloudActivity.this, "ログイン成功！\nクラウド同期が有効になりました。",Toast.LENGTH_LONG).show();
                        }else{
                            isNewAccount = false;
                            Log.d(TAG, "ログイン失敗");
                            Log.d(TAG, task.getException().toString());
                            Toast.makeText(CloudActivity.this, "ログインに失敗しました。\n入力内容が適切かどうかご確認ください。",
                                    Toast.LENGTH_SHORT).show();
                            // Puts the switch back to the current flag after a failed attempt
                            // started from the switch.
                            applyCloudStatus();
                        }

                    }
                });
    }

    public void logoutAcount() {
        // getInstance returns the same default instance held in mAuth.
        FirebaseAuth auth = FirebaseAuth.getInstance();
        auth.signOut();
    }

    public void setDefaultIcon(){
        Log.d(TAG, "デフォルトアイコン生成開始");

        try {
            int resId = R.drawable.dmy_mayu;
            Bitmap src_origin = BitmapFactory.decodeResource(getResources(), resId);
            float scale = 80;
            // globals.cropImage gets the decoded drawable and a scale of 80.
            Bitmap cropedBitmap = globals.cropImage(src_origin, scale);
            int bgColor = Color.parseColor("#cccccc");

            // Colors are stored as decimal strings of signed ARGB ints, not as hex.
            // Color.parseColor("#cccccc") gives 0xFFCCCCCC, stored as "-3355444", and "#000000"
            // gives "-16777216".
            String bgcolor = String.valueOf(bgColor);
            String fgcolor = String.valueOf(Color.parseColor("#000000"));


            String name = "我が家のまゆちゃん";
            String tags = "";
            // Passes an empty string for the second argument and for the tags.
            globals.addIcon(name, "", bgcolor, fgcolor, cropedBitmap, tags);
            Log.d(TAG, "デフォルトアイコン生成完了");
        }catch(Exception e){
        }
    }


}
