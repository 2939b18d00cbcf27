/*
 * Settings screen that shows and edits the app's preferences. They are stored in the private
 * "user_pref" SharedPreferences file, and the sort order is also mirrored into the shared Globals
 * application object. onCreate finds each widget and attaches a listener that writes its
 * preference when it changes. onResume reads the stored values back into the widgets each time the
 * screen returns, and any listener that a changed value fires writes that same value again. The
 * passcode switch follows the lock flag kept through PrefUtil instead, and isInitChange stops that
 * restore from acting as a user toggle.
 */
package net.brivovia.selftalking;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;
import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import net.brivovia.selftalking.util.PrefUtil;
import net.brivovia.selftalking.util.ShowToast;

public class SettingsActivity extends AppCompatActivity{

    /**
     * Application object cast to Globals; read for the ads, test-mode and cloud flags, and written
     * with the current sort order.
     */
    Globals G;
    Switch switch_passcodeEnabled;
    Switch switch_sortByTitleEnabled;
    Switch switch_recentIconEnabled;
    Switch switch_dialogueEnabled;
    Switch switch_coactionEnabled;
    Switch switch_trimEnabled;
    Spinner spinner_sort;
    Button billingButton;
    /**
     * True only from just before onResume restores the passcode switch until right after it, or
     * until setPasscode consumes it.
     */
    boolean isInitChange = false;
    /**
     * Order matters: onItemSelected reads positions 0 to 3 as updated ascending, updated
     * descending, title ascending and title descending, and onResume maps the stored flags back to
     * the same positions, so reordering the labels means changing both.
     */
    private String[] spinner_sort_items = new String[]{
            "更新日時（昇順）",
            "更新日時（降順）",
            "タイトル名（昇順）",
            "タイトル名（降順）"
    };

    protected ArrayAdapter<String> adapter;
    SharedPreferences pref;
    protected AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // G and pref are set before anything else because every listener below and onResume read
        // them.
        G = (Globals) this.getApplication();
        pref = getSharedPreferences("user_pref", MODE_PRIVATE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setTitle("設定");

        switch_passcodeEnabled = (Switch) findViewById(R.id.passcodeEnabled);
        // The listener ignores isChecked; setPasscode reads the switch state itself after checking
        // the init guard.
        switch_passcodeEnabled
                .setOnCheckedChangeListener(
                    new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            setPasscode();
                        }
                    }
                );

        switch_sortByTitleEnabled = (Switch) findViewById(R.id.sortByTitleEnabled);
        switch_sortByTitleEnabled
                .setOnCheckedChangeListener(
                        new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                // Writes only the title flag and leaves sortInAscending as it was,
                                // so the spinner does not move until onResume works out its
                                // position from both keys.
                                SharedPreferences.Editor editor = pref.edit();
                                editor.putBoolean("sortByTitleEnabled", isChecked);
                                editor.commit();
                                G.sortByTitleEnabled = isChecked;
                            }
                        }
                );

        spinner_sort = (Spinner)findViewById( R.id.spinner_sort );
        // Local adapter: spinner_item draws the closed spinner and the platform layout draws the
        // open list.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, spinner_sort_items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);// simple_spinner_dropdown_item
        spinner_sort.setAdapter(adapter);
        spinner_sort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                boolean title = false;
                boolean asc = false;
                // Maps the position to two flags that both start false. For example, position 2
                // gives title=true and asc=true, while position 1 keeps both false for updated
                // descending. Any other position also leaves both false.
                switch(position){
                    case 0:
                        asc = true;
                        break;
                    case 1:
                        break;
                    case 2:
                        title = true;
                        asc = true;
                        break;
                    case 3:
                        title = true;
                        break;
                    default: break;
                }
                // Both keys are committed together and then copied into G, so the stored and
                // in-memory sort orders match after each selection.
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("sortByTitleEnabled", title);
                editor.putBoolean("sortInAscending", asc);
                editor.commit();
                G.sortByTitleEnabled = title;
                G.sortInAscending = asc;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // This switch and the three below write only to user_pref and have no Globals field;
        // onResume reads each with a default of true, so they show as on until first changed.
        switch_recentIconEnabled = (Switch) findViewById(R.id.recentIconEnabled);
        switch_recentIconEnabled
                .setOnCheckedChangeListener(
                        new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                SharedPreferences.Editor editor = pref.edit();
                                editor.putBoolean("recentIconEnabled", isChecked);
                                editor.commit();
                            }
                        }
                );

        switch_dialogueEnabled = (Switch) findViewById(R.id.dialogueEnabled);
        switch_dialogueEnabled
                .setOnCheckedChangeListener(
                        new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                SharedPreferences.Editor editor = pref.edit();
                                editor.putBoolean("dialogueEnabled", isChecked);
                                editor.commit();
                            }
                        }
                );

        switch_coactionEnabled = (Switch) findViewById(R.id.coactionEnabled);
        switch_coactionEnabled
                .setOnCheckedChangeListener(
                        new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                SharedPreferences.Editor editor = pref.edit();
                                editor.putBoolean("coactionEnabled", isChecked);
                                editor.commit();
                            }
                        }
                );

        switch_trimEnabled = (Switch) findViewById(R.id.trimEnabled);
        switch_trimEnabled
                .setOnCheckedChangeListener(
                        new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                SharedPreferences.Editor editor = pref.edit();
                                editor.putBoolean("trimEnabled", isChecked);
                                editor.commit();
                            }
                        }
                );
        // Opens an external web page through an ACTION_VIEW intent; the site button below does the
        // same with another address.
        ImageButton imgBtn = findViewById(R.id.docomo);
        imgBtn.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Uri uri = Uri.parse("https://dev.smt.jalraro.ne.jp");
                        Intent i = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(i);
                    }
                }
        );

        Button siteButton = (Button) findViewById(R.id.site);
        siteButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Uri uri = Uri.parse("https://developer.example/app/");
                        Intent i = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(i);
                    }
                }
        );

        Button b = (Button) findViewById(R.id.billingButton);
        b.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(SettingsActivity.this, BillingActivity.class);
                        startActivity(intent);
                    }
                }
        );
        // Kept in a field so onResume can disable it.
        billingButton = b;

        // The ad is requested only when the screen is created; if G.adsEnabled is false at a later
        // resume, onResume hides the view.
        if(G.adsEnabled){
            AdView mAdView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            mAdView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With ads disabled, the ad view is hidden and the billing button is turned off, except in
        // test mode, where billing stays reachable.
        if(!G.adsEnabled) {
            AdView mAdView = (AdView) findViewById(R.id.adView);
            mAdView.setVisibility(View.GONE);

            if(!G.isTestMode) {
                billingButton.setEnabled(false);
            }
        }

        // setChecked calls the listener only when the checked state actually changes. The flag is
        // set first so that setPasscode ignores a change caused by restoring a locked state here,
        // and cleared after it, so the user's next tap is handled even when nothing changed.
        isInitChange = true;
        // The switch is set from PrefUtil's isLocked value, so after returning from the
        // registration screen it shows the stored flag rather than the last tap.
        boolean isLocked = checkIsLocked();
        switch_passcodeEnabled.setChecked(isLocked);
        isInitChange = false;

        // Reverse of the spinner mapping: for example, title=true with asc=false selects position
        // 3, and absent keys give false, false, which is position 1.
        boolean title = pref.getBoolean("sortByTitleEnabled", false);
        boolean asc = pref.getBoolean("sortInAscending", false);
        switch_sortByTitleEnabled.setChecked(title);
        int pos;
        if(title){
            pos = asc? 2 : 3;
        }else{
            pos = asc? 0 : 1;
        }
        // 指定番号のオブジェクトを選択状態にする
        spinner_sort.setSelection(pos);

        boolean recentIconEnabled = pref.getBoolean("recentIconEnabled",true);
        switch_recentIconEnabled.setChecked(recentIconEnabled);

        boolean dialogueEnabled = pref.getBoolean("dialogueEnabled",true);
        switch_dialogueEnabled.setChecked(dialogueEnabled);

        boolean coactionEnabled = pref.getBoolean("coactionEnabled",true);
        switch_coactionEnabled.setChecked(coactionEnabled);

        boolean trimEnabled = pref.getBoolean("trimEnabled",true);
        switch_trimEnabled.setChecked(trimEnabled);

        Button wallpaperButton = (Button) findViewById(R.id.wallpaperButton);
        Button bgColorButton = (Button) findViewById(R.id.bgColorButton);
        // The wallpaper and background colour buttons are hidden in cloud mode; the check runs on
        // every resume, so a change to G.cloudIsEnabled shows on the next return.
        if(G.cloudIsEnabled){
            wallpaperButton.setVisibility(View.GONE);
            bgColorButton.setVisibility(View.GONE);
        }else{
            wallpaperButton.setVisibility(View.VISIBLE);
            bgColorButton.setVisibility(View.VISIBLE);
        }
    }

    public void privacyButtonTapped(View v){
        Uri uri = Uri.parse("https://developer.example/app/rules/prrivacy_policy_of_apps.html");
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(i);
    }

    public void cloudButtonTapped(View v) {
        Intent intent = new Intent(SettingsActivity.this, CloudActivity.class);
        // Resets the shared ConfTagFilter before starting the cloud screen.
        G.ConfTagFilter = "";
        startActivity(intent);
    }

    public void wallpaperButtonTapped(View v){
        Intent intent = new Intent(SettingsActivity.this, WallpaperActivity.class);
        startActivity(intent);
    }

    public void bgColorButtonTapped(View v){
        // The stored background colour, or white when none is set, seeds the picker.
        final int BgColor = pref.getInt("backgroundColor", Color.WHITE);
        ColorPickerDialogBuilder.with(SettingsActivity.this)
                .setTitle("背景カラー選択")
                .initialColor(BgColor)
                .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                .density(8)
                .setOnColorSelectedListener(new OnColorSelectedListener()
                {
                    @Override
                    public void onColorSelected(int selectedColor) {}})
                .setPositiveButton("ok", new ColorPickerClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {
                        SharedPreferences.Editor editor = pref.edit();
                        // Stores the picked colour as an int; nothing else is refreshed here.
                        editor.putInt("backgroundColor", selectedColor);
                        editor.commit();
                    }})
                .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {}}).build().show();
    }

    // パスコードの設定変更を有効にする
    private void setPasscode() {
        // Returns without acting when the call comes from onResume restoring the stored state,
        // locked or not (e.g. registration left without a code), and clears the flag so the next
        // user toggle is handled.
        if (isInitChange) {
            // 初回の設定時は何もしない
            isInitChange = false;
            return;
        }
        // On leads to onLock, which only starts the registration screen and writes nothing; off
        // leads to onUnlock, which clears the stored state at once. Either way, onResume later
        // sets the switch from the stored flag.
        if (switch_passcodeEnabled.isChecked()) {
            // パスコードON
            onLock();
        } else {
            // パスコードOFF
            onUnlock();
        }
    }

    // パスコードをロックする
    public void onLock() {
        // パスコード登録画面へ遷移
        startActivity(InitPassCodeActivity.createIntent(getApplicationContext()));
    }

    // パスコードを解除する
    public void onUnlock() {
        // ロック解除する
        PrefUtil.setBool(getApplicationContext(), "isLocked", false);
        // パスコードを消す
        PrefUtil.setInt(getApplicationContext(), "password", 0);

        // Shown after both values are written: the lock flag is false and the stored password is
        // replaced by 0.
        ShowToast.show("パスコードを解除しました", this);
    }

    // ロック状態を保持しているか
    // @return ロック状態保持: true, ロック解除: false
    protected boolean checkIsLocked() {
        // onResume uses this to set the passcode switch.
        return PrefUtil.getBool(getApplicationContext(), "isLocked");
    }
}
