/*
 * Lists the user's speaker icons and lets each one be added, renamed, recolored, re-imaged,
 * rotated, reordered, tagged or deleted. In local mode rows come from an IconAdapter cursor, a
 * "<id>.png" file in private storage and a Realm LocalIconTags entry; in cloud mode each change
 * goes to globals and the whole list arrives back through onCloudIconsRecieved. globals.SelectId
 * carries the target icon across dialogs, activity results and callbacks, and
 * globals.IconTagFilter limits which rows are shown. A new picture goes through selectPicture,
 * onActivityResult, ColorUtils.getDominantColor1 and finally callbackMethod, which stores the row
 * and saves the image.
 */
package net.brivovia.selftalking;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;
import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseUser;

import io.realm.Realm;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Registers itself with globals as the CloudListener and receives the dominant image color through
 * ColorUtilsCallbacks.callbackMethod.
 */
public class IconActivity extends AppCompatActivity implements ColorUtils.ColorUtilsCallbacks, CloudListener {
    /**
     * Posted 100 ms after a new image is saved; when it runs it first drops any other queued
     * copies of itself, so several posts lead to one reload.
     */
    private Runnable delayedUpdate;
    SharedPreferences pref;
    /**
     * Field map of the last icon read by getItem, or the map returned by the color screen.
     */
    HashMap<String, String> hashMap;


    /**
     * Request codes for startActivityForResult; onActivityResult tells the returning screen apart
     * by these values.
     */
    public static int GALLARY_INTENT = 1;
    public static int COLOR_INTENT = 2;
    public static int CROP_INTENT = 3;
    public static int VOICE_INTENT = 4;

    private ListView listview;
    private IconAdapter iconAdapter;

    IconImageArrayAdapter iconImageArrayAdapter;

    /**
     * Defaults to true and is overwritten from the "trimEnabled" preference; it chooses
     * CropActivity over the system image picker.
     */
    boolean trimEnabled = true;
    /**
     * Only becomes true when globals.isStillValid accepts VoiceEndingDate; it decides whether
     * context menu item 11 is added.
     */
    boolean voiceEnabled = false;

    private Context ctxt;

    /**
     * Row index captured by onCreateContextMenu and read back by onContextItemSelected to find the
     * icon in list.
     */
    private int pos;
    Globals globals;

    /**
     * Rows backing the adapter; local loads clear and refill this same object, while the cloud
     * callback replaces the reference.
     */
    List<ListIconItem> list = new ArrayList<ListIconItem>();

    private Handler mHandler = new Handler();
    /**
     * Indefinite snackbar naming the active tag filter; dismissed when the filter is cleared, when
     * an icon is added and when the screen is destroyed.
     */
    Snackbar tagSnackbar;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The listener is set before the first load so that cloud results requested during
        // refreshListView are delivered to this activity.
        super.onCreate(savedInstanceState);
        globals = (Globals) this.getApplication();

        globals.setListener(this);


        // SharedPreferences インスタンス取得
        pref = getSharedPreferences("user_pref", MODE_PRIVATE);

        //画像トリミングオプションの読み込み
        trimEnabled = pref.getBoolean("trimEnabled", trimEnabled);

        try {
            // A ParseException is swallowed, which leaves voiceEnabled false.
            if(globals.isStillValid(globals.VoiceEndingDate))voiceEnabled = true;
        } catch (ParseException e) {
        }


        ctxt = null;

        pos =0;

        setContentView(R.layout.activity_icon);
        setTitle("アイコン");

        Button btnAdd = (Button)findViewById(R.id.btnAdd);
        btnAdd.setText("+アイコン追加");
        btnAdd.setOnClickListener(new AddBtnClickListener());

        Button btnIconTagFilter = (Button)findViewById(R.id.btnIconTagFilter);
        btnIconTagFilter.setText("タグ切替");
        btnIconTagFilter.setOnClickListener(new IconTagFilterBtnClickListener());


        // globals is assigned to the adapter before refreshListView so that the first getAllList
        // call already has it.
        iconAdapter = new IconAdapter(this);
        iconAdapter.globals = globals;

        listview = (ListView) findViewById(R.id.listview);

        refreshListView();

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view,
                                    int arg2, long arg3) {
                // A plain tap opens the same context menu as a long press, so onCreateContextMenu
                // records pos in both cases.
                openContextMenu(view);
            }
        });

        registerForContextMenu(listview);

        delayedUpdate = new Runnable() {
            @Override
            public void run() {
                mHandler.removeCallbacks(delayedUpdate);
                refreshListView();
            }
        };

        // The ad is loaded only if ads are enabled when the screen is created; onResume hides the
        // view if they have been turned off since.
        if(globals.adsEnabled) {
            AdView adView = (AdView) findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            adView.setVisibility(View.VISIBLE);
        }

        // Reset here; selectPicture sets it to true just before leaving for a picker.
        globals.backFromGarally = false;

    }

    @Override
    protected void onResume() {
        super.onResume();
         // Re-checked on every return, so an ad view stays hidden after ads are disabled
         // elsewhere.
         if(!globals.adsEnabled)((AdView) findViewById(R.id.adView)).setVisibility(View.GONE);
        globals.isEditingConf = false;
        // Registered again because another screen may have replaced the listener while this one
        // was in the background.
        globals.setListener(this);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        Log.d("kuma","アイコン画面onDestroy");
        if(tagSnackbar!=null)tagSnackbar.dismiss();
        // Clearing the filter means the next visit starts unfiltered; in cloud mode the icons are
        // reloaded through globals on the way out.
        globals.IconTagFilter = "";
        if(globals.cloudIsEnabled)globals.loadIcons();
    }

    /**
     * Clears the rows and notifies the current adapter before fetching, so stale rows are not
     * shown while a cloud reply is pending.
     */
    public void refreshListView(){
        list.clear();
        // The adapter shows this list: in cloud mode it stays empty until onCloudIconsRecieved.
        if(iconImageArrayAdapter!=null)iconImageArrayAdapter.notifyDataSetChanged();
        getList();
    }

    public void getList(){
        Cursor mCursor = iconAdapter.getAllList();

        // In cloud mode getAllList only asks for the icons and returns null, so no cursor is open
        // here; the method returns with the list left empty and no adapter set. The cloud listener
        // fills the list later through onCloudIconsRecieved.
        if(globals.cloudIsEnabled)return;

        // With an empty cursor, IconTags is left as it was, list stays empty and dispList still
        // runs.
        if (mCursor.moveToFirst()){
            // The tag catalogue is rebuilt from scratch on every local load, so a tag no longer
            // used by any icon drops out of the filter choices.
            globals.IconTags.clear();
            do{
                ListIconItem listitem = new ListIconItem();
                listitem.set_id(mCursor.getInt(mCursor.getColumnIndex("_id")));
                listitem.setName(mCursor.getString(mCursor.getColumnIndex("name")));
                listitem.setProfile(mCursor.getString(mCursor.getColumnIndex("profile")));
                listitem.setBgcolor(mCursor.getString(mCursor.getColumnIndex("bgcolor")));
                listitem.setFgcolor(mCursor.getString(mCursor.getColumnIndex("fgcolor")));
                listitem.setUpdated(mCursor.getString(mCursor.getColumnIndex("updated")));

                //アイコンのファイルを得る処理
                String filename = String.valueOf(listitem.get_id())+".png";
                FileInputStream fis = null;
                try {
                    fis = openFileInput(filename);
                } catch (FileNotFoundException e) {
                }
                listitem.setBitmap(BitmapFactory.decodeStream(fis));
                try {
                    if (fis != null) fis.close();
                } catch (IOException e) {
                }

                //登録されているタグたち
                String tags = "";
                // Tags are stored as one comma-joined string per icon in Realm; when there is no
                // entry the tags are an empty string.
                LocalIconTags tagEntry = globals.realm.where(LocalIconTags.class).equalTo("iconId",listitem.get_id()).findFirst();
                if(tagEntry!=null)tags = tagEntry.realmGet$tags();
                listitem.setTags(tags);

                // A limit of -1 keeps empty pieces, for example "a,,b" gives ["a","","b"] and ""
                // gives [""]; the empty pieces are skipped below.
                String tagsary[] = tags.split(",", -1);

                boolean matchesFilter = false;

                //グローバルにタグをため込んでいく
                for(String s:tagsary){
                    // The row matches when any of its non-empty tags equals the current filter.
                    if(!TextUtils.isEmpty(s)&&TextUtils.equals(s,globals.IconTagFilter))matchesFilter=true;
                    boolean alreadyListed = false;
                    // A linear duplicate check keeps IconTags unique in first-seen order; icons
                    // tagged "cat,dog" and "dog" give [cat, dog].
                    for(String ss:globals.IconTags){
                        if(TextUtils.equals(s,ss))alreadyListed=true;
                    }
                    if(!alreadyListed) {
                        if(!TextUtils.isEmpty(s))globals.IconTags.add(s);
                    }
                }

                // With no filter every row is kept; otherwise only matching rows are, although
                // every row's tags still feed IconTags.
                if(TextUtils.isEmpty(globals.IconTagFilter)||matchesFilter)list.add(listitem);
            }while (mCursor.moveToNext());
        }
        mCursor.close();




        dispList();


    }

    public void dispList(){

        //タグフィルターが解除されていればタグのSnackを消す
        if(TextUtils.isEmpty(globals.IconTagFilter)){
            if(tagSnackbar!=null)tagSnackbar.dismiss();
        }

        // A fresh adapter is built around the list object each time; the notifyDataSetChanged
        // calls elsewhere rely on that same object being mutated.
        iconImageArrayAdapter = new IconImageArrayAdapter(this, R.layout.list_icon_image_item, list);
        listview.setAdapter(iconImageArrayAdapter);
    }

    class AddBtnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            // Clearing the filter first keeps the new icon visible, and SelectId -1 tells
            // callbackMethod to create a row rather than update one.
            globals.IconTagFilter = "";
            if(tagSnackbar!=null)tagSnackbar.dismiss();

            globals.SelectId=-1;

            selectPicture();

        }
    }

    private void filterByIconTag(){
        if(globals.IconTags.size()==0){

            Toast.makeText(this, "アイコンにタグを設定すると絞り込み表示ができます", Toast.LENGTH_SHORT).show();
            return;
        }

        // The dialog items are a snapshot of IconTags, so which indexes straight into this array.
        final String tags[] = globals.IconTags.toArray(new String[globals.IconTags.size()]);

        new AlertDialog.Builder(this)
                .setTitle("タグで絞り込み")
                .setItems(tags, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The filter is set before refreshListView so that getList applies it; the
                        // snackbar then names the chosen tag.
                        globals.IconTagFilter = tags[which];
                        refreshListView();

                        showTagSnackbar(tags[which]);
                    }
                })
                .show();
    }

    private void showTagSnackbar(String tagName){

         // LENGTH_INDEFINITE keeps the snackbar up until its action clears the filter or dispList
         // dismisses it once the filter is empty.
         tagSnackbar = Snackbar.make((LinearLayout)findViewById(R.id.iconMl), tagName, Snackbar.LENGTH_INDEFINITE)
                .setAction("戻す", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        globals.IconTagFilter = "";
                        refreshListView();
                    }
                });
        tagSnackbar.show();
    }

    class IconTagFilterBtnClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            filterByIconTag();
        }
    }


    public void selectPicture(){



        // Flags a pending image pick before leaving the screen.
        globals.backFromGarally = true;

        //画像トリミングオプションによって分岐
        if(trimEnabled) {
            //トリミングあり

            Intent intent = new Intent();
            // The cropped image comes back through globals.CarryingBitmap rather than through the
            // result intent.
            intent.setClassName("net.brivovia.selftalking", "net.brivovia.selftalking.CropActivity");
            startActivityForResult(intent, CROP_INTENT);


        }else{
            //トリミングなし
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // KitKat and later use ACTION_OPEN_DOCUMENT, earlier versions ACTION_GET_CONTENT;
                // both return a URI in the intent data that the GALLARY_INTENT branch reads.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), GALLARY_INTENT);

            } else {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), GALLARY_INTENT);
            }
        }

    }

    /**
     * Holds the picked image between onActivityResult and the asynchronous callbackMethod, which
     * saves or uploads it.
     */
    private Bitmap croppedBmp;


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (requestCode == COLOR_INTENT) {

            // The color screen returns the edited field map under the "hashMap" key.
            hashMap = (HashMap<String, String>) intent.getSerializableExtra("hashMap");

            if(globals.cloudIsEnabled){
                // In cloud mode only the two colors are sent, and the method returns before
                // super.onActivityResult.
                globals.updateIconColor(globals.SelectId,hashMap.get("fgcolor"),hashMap.get("bgcolor"));
                return;
            }else {

                //Dialogから実際の処理に飛ぶ構造ができてないので、応急処置
                iconAdapter.update(
                        globals.SelectId,
                        hashMap.get("updated"),
                        hashMap.get("name"),
                        hashMap.get("profile"),
                        hashMap.get("bgcolor"),
                        hashMap.get("fgcolor"));

                refreshListView();
            }
        }else if((requestCode == CROP_INTENT || requestCode == GALLARY_INTENT) && resultCode == RESULT_OK){

                if(requestCode == CROP_INTENT){


                    // Without a carried bitmap the pick is abandoned before any color work begins.
                    if(globals.CarryingBitmap == null){

                        return;
                    }else {
                        croppedBmp = globals.CarryingBitmap;
                    }


                }else if(requestCode ==GALLARY_INTENT){

                    //画像選択時
                    try {

                        Uri uri = intent.getData();
                        // Opens the URI read-only, decodes it and crops it with globals.cropImage
                        // (argument 80f); any I/O error abandons the pick.
                        ParcelFileDescriptor pfDescriptor = getContentResolver().openFileDescriptor(uri, "r");
                        Bitmap pickedBmp = BitmapFactory.decodeFileDescriptor(pfDescriptor.getFileDescriptor());

                        //CROP
                        croppedBmp = globals.cropImage(pickedBmp,80f);
                        pfDescriptor.close();

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        return;
                    }
                }

                //共通操作
                ColorUtils mColorUtils = new ColorUtils();
                mColorUtils.setCallbacks(this);
                mColorUtils.getDominantColor1(croppedBmp);

        }

        super.onActivityResult(requestCode, resultCode, intent);
    }


    //CallBackで飛ぶ先

    @Override
    public void callbackMethod(int result) {

            // The balloon color is the dominant color lightened with lighter2 (factor 2f), and the
            // text color is fixed; colors are stored as decimal int strings, so #333333 becomes
            // "-13421773" (0xFF333333).
            int bgColor = ColorUtils.lighter2(result,2f);
            int fgColor = Color.parseColor("#333333");

            Long updated = new Date().getTime();
            String bgcolor = String.valueOf(bgColor);
            String fgcolor = String.valueOf(fgColor);
            String name = "名無しさん";
            String profile = "";

            // A negative SelectId marks a new icon; the local insert returns the new row id, which
            // is kept in SelectId so the PNG below is named after it.
            if(globals.SelectId<0) {
                if(globals.cloudIsEnabled){
                    // The cloud add receives the bitmap itself and returns before the local PNG
                    // save and reload.
                    globals.addIcon(name,profile,bgcolor, fgcolor,croppedBmp,"");
                    return;
                }else {
                    long id = iconAdapter.insert(updated.toString(), name, profile, bgcolor, fgcolor);
                    globals.SelectId = id;
                }
            }
            else {
                if(globals.cloudIsEnabled){
                    // Replacing the image of an existing cloud icon sends only the new bitmap.
                    globals.updateIconSrc(globals.SelectId,croppedBmp);
                    return;
                }else {

                    //クラウドOFFの時はupdateの走らせ方が違うので注意
                    Cursor mCursor = iconAdapter.getItem(globals.SelectId);

                    String updatedStr = "";
                    if (mCursor.moveToFirst()) {
                        do {
                            name = mCursor.getString(mCursor.getColumnIndex("name"));
                            profile = mCursor.getString(mCursor.getColumnIndex("profile"));
                            fgcolor = mCursor.getString(mCursor.getColumnIndex("fgcolor"));
                            updatedStr = mCursor.getString(mCursor.getColumnIndex("updated"));
                        } while (mCursor.moveToNext());
                    }
                    mCursor.close();

                    iconAdapter.update(globals.SelectId, updatedStr, name, profile, bgcolor, fgcolor);

                }
            }


        // Uses the same "<id>.png" name that getList reads, so the next reload shows the new
        // image.
        String filename = String.valueOf(globals.SelectId)+".png";
        globals.savePng(croppedBmp,filename);

        //画像はメニューから回転できることを案内
        Toast.makeText(this, "画像はメニューから回転可能です", Toast.LENGTH_SHORT).show();

        // The reload runs through delayedUpdate 100 ms later.
        mHandler.postDelayed(delayedUpdate, 100);

    }

    /**
     * Rotates by 90 degrees with postRotate, so width and height swap, for example 200x100 becomes
     * 100x200; an icon without a decoded image is skipped.
     */
    public void rotatePicture(Bitmap bitmap){

        if(bitmap ==null)return;

        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), matrix, true);

        if(globals.cloudIsEnabled){

            // In cloud mode the rotated bitmap is uploaded and the refresh comes back through the
            // cloud callback.
            globals.updateIconSrc(globals.SelectId,rotatedBitmap);

        }else{

            String filename = String.valueOf(globals.SelectId)+".png";

            // In local mode the PNG is overwritten in place and the list is reloaded so the row
            // shows the rotated image.
            globals.savePng(rotatedBitmap,filename);

            refreshListView();
        }


    }

    public void selectVoice(){

        Intent intent = new Intent();
        // Opens the voice settings screen with request code VOICE_INTENT.
        intent.setClassName("net.brivovia.selftalking", "net.brivovia.selftalking.VoiceSettingActivity");
        startActivityForResult(intent,VOICE_INTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view,
                                    ContextMenu.ContextMenuInfo menuInfo)
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Recorded here because onContextItemSelected receives no row position of its own.
        pos = info.position;

        //リストをロングタッチしたときのメニュー
        menu.setHeaderTitle("メニュー");
        // Item ids 0 to 12 are matched by the switch in onContextItemSelected; id 8 appears only
        // when some tag exists, and id 11 only when voice is enabled.
        menu.add(0, 0, 0, "名前変更");
        menu.add(0, 1, 0, "テキストカラー");
        menu.add(0, 2, 0, "吹き出しカラー");
        menu.add(0, 3, 0, "画像変更");
        menu.add(0, 4, 0, "画像回転（90度）");
        menu.add(0, 5, 0, "上へ移動");
        menu.add(0, 6, 0, "下へ移動");

        menu.add(0, 7, 0, "新規タグ");
        if(globals.IconTags.size()>0)menu.add(0, 8, 0, "タグ選択");

        menu.add(0, 9, 0, "削除");
        menu.add(0, 10, 0, "キャンセル");
        if(voiceEnabled)menu.add(0, 11, 0, "音声設定");
        menu.add(0, 12, 0, "カラー設定");
        super.onCreateContextMenu(menu, view, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // Set before any branch runs, so the dialogs, pickers and activity results started from
        // here all act on this row's icon.
        globals.SelectId = list.get(pos).get_id();
        switch (menuItem.getItemId())
        {
            case 0://名前変更
                showInputDialog(list.get(pos).getName());
                return true;
            case 1://テキストカラー

                chooseColor(list.get(pos),true);

                return true;
            case 2://吹き出しカラー

                chooseColor(list.get(pos),false);


                return true;
            case 3://画像変更
                selectPicture();
                return true;
            case 4://画像回転
                rotatePicture(list.get(pos).getBitmap());
                return true;
            case 5://上へ移動
                // The first row cannot move up.
                if(pos<1){
                    Toast.makeText(this, "最上段です", Toast.LENGTH_LONG).show();
                }else {


                    if(globals.cloudIsEnabled){

                        globals.updateIconOrder(globals.SelectId,"up",true);

                    }else {

                        // In local mode the database swap is mirrored in memory: the updated
                        // stamps and the positions are exchanged so the list matches without a
                        // reload. With pos 3 (stamp A) and pos 2 (stamp B), the moved icon ends at
                        // pos 2 with B, and the other icon at pos 3 with A.
                        long up_id = list.get(pos - 1).get_id();

                        iconAdapter.move(globals.SelectId, up_id);

                        //アップデートの日にちの入れ替え（ソートに意味）
                        String dnUpdated = list.get(pos).getUpdated();
                        String upUpdated = list.get(pos - 1).getUpdated();
                        list.get(pos).setUpdated(upUpdated);
                        list.get(pos - 1).setUpdated(dnUpdated);

                        ListIconItem dnItem = list.get(pos);
                        ListIconItem upItem = list.get(pos - 1);

                        list.set(pos, upItem);
                        list.set(pos - 1, dnItem);

                        if (iconImageArrayAdapter != null) {
                            iconImageArrayAdapter.notifyDataSetChanged();
                        }
                    }

                }
                        return true;
            case 6://下へ移動
                // Refuses the last row; with 5 rows, pos 4 is greater than 3.
                if (pos > list.size() - 2) {
                    Toast.makeText(this, "最下段です", Toast.LENGTH_LONG).show();
                } else {



                    if(globals.cloudIsEnabled){

                        globals.updateIconOrder(globals.SelectId,"down",true);

                    }else {

                        // Same swap as the move up, but with the row below.
                        long down_id = list.get(pos + 1).get_id();
                        iconAdapter.move(globals.SelectId, down_id);

                        //アップデートの日にちの入れ替え（ソートに意味）
                        String dnUpdated = list.get(pos).getUpdated();
                        String upUpdated = list.get(pos + 1).getUpdated();
                        list.get(pos).setUpdated(upUpdated);
                        list.get(pos + 1).setUpdated(dnUpdated);

                        ListIconItem dnItem = list.get(pos);

                        ListIconItem upItem = list.get(pos + 1);

                        list.set(pos, upItem);
                        list.set(pos + 1, dnItem);

                        if (iconImageArrayAdapter != null) {
                            iconImageArrayAdapter.notifyDataSetChanged();
                        }
                    }

                }

                return true;
            case 9://削除

                // At least one icon must remain; the count is of the rows shown, so an active tag
                // filter changes it.
                if(list.size()<2) {
                    Toast.makeText(this, "アイコンは最低1つ以上必要です", Toast.LENGTH_LONG).show();
                }else{

                    new AlertDialog.Builder(IconActivity.this)
                            .setTitle("確認")
                            .setMessage("このアイテムを削除してもよろしいですか？")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {


                                    // Runs only after OK is pressed and deletes whichever id is in
                                    // globals.SelectId at that moment.
                                    if(globals.cloudIsEnabled) {

                                        globals.deleteIcon(globals.SelectId);

                                    }else {

                                        // The local row is deleted and the list reloaded, then the
                                        // matching "<id>.png" file is removed.
                                        iconAdapter.delete(globals.SelectId);
                                        refreshListView();
                                        //ここではエントリーの削除としてファイル削除処理
                                        String filename = String.valueOf(globals.SelectId) + ".png";
                                        deleteFile(filename);
                                    }
                                }

                            })
                            .setNegativeButton("Cancel", null)
                            .show();

                }

                return true;

            case 10://キャンセル

                return true;
            case 7: //新規タグ
                showNewTagDialog();
                return true;
            case 8: //タグ選択
                selectTags();
                return true;
            case 11: //音声設定
                selectVoice();

                return true;
            case 12: //カラー設定
                // ColorSelectDialog receives the icon's current field map, and its result comes
                // back in the COLOR_INTENT branch.
                Intent colorIntent = new Intent(this, ColorSelectDialog.class);
                colorIntent.putExtra("hashMap", getItem(globals.SelectId));
                startActivityForResult(colorIntent, COLOR_INTENT);
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    void showNewTagDialog(){
        // android/res/layout/input_dialog.xml を利用する。
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        // Reuses the input_dialog layout with an empty text field; setTag ignores an empty entry.
        View dialogView = inflater.inflate(R.layout.input_dialog, null);
        alertDialogBuilder.setView(dialogView);

        final EditText edt = (EditText)dialogView.findViewById(R.id.edit1);
        edt.setText("");

        alertDialogBuilder.setTitle("新規タグ");
        alertDialogBuilder.setMessage("タグ名を入力してください");

        alertDialogBuilder.setPositiveButton("追加", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {

                //入力された文字列
                String tagName = edt.getText().toString();

                setTag(tagName);
            }
        });
        alertDialogBuilder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialogBuilder.create().show();
    }

    /**
     * Adds one tag to the selected icon's comma-joined tags, dropping empty pieces and duplicates.
     * "cat,,dog" plus "bird" becomes "cat,dog,bird", and plus "dog" becomes "cat,dog".
     */
    void setTag(String tagname){

        if(TextUtils.isEmpty(tagname))return;

        long iconId = globals.SelectId;
        if(iconId<0)return;



        String tags = "";

        // The current tags are taken from the in-memory row rather than from Realm.
        for (ListIconItem item : list) {
            if (item.get_id() == iconId) {
                tags = item.getTags();
                break;
            }
        }

        //文字列の処理
        String[] tagsary = tags.split(",", -1);

        List<String> nameList = new ArrayList<>();

        boolean alreadyTagged = false;//入力済か

        for(String s:tagsary){
            if(!TextUtils.isEmpty(s))nameList.add(s);//空字を登録しない
            if(TextUtils.equals(s,tagname))alreadyTagged=true;
        }

        if(!alreadyTagged) nameList.add(tagname);//入力済でなければ登録

        //明快な文字列に戻す
        String newTags = "";
        // Rejoins the names with commas and no trailing comma.
        for(int j=0;j<nameList.size();j++){
            newTags += nameList.get(j);
            if(j<nameList.size()-1)newTags += ",";
        }

       //アイコンのタグDBを更新
        updateIconTags(newTags);
    }

    /**
     * In cloud mode the new string goes to globals; in local mode the Realm entry is created or
     * overwritten, and the list is reloaded so IconTags and the filter see the change.
     */
    void updateIconTags(String tags){

        long iconId = globals.SelectId;
        if(iconId<0)return;

        if(globals.cloudIsEnabled){
            globals.updateIconTags(iconId,tags);
        }else{

            //なければ追加
            Realm realm = globals.realm;

            LocalIconTags entry = realm.where(LocalIconTags.class).equalTo("iconId", iconId).findFirst();

            if (entry == null) {
                LocalIconTags createdTags = new LocalIconTags();
                createdTags.realmSet$iconId(iconId);
                createdTags.realmSet$tags(tags);
                // A new object is copied into Realm inside a transaction; an existing managed
                // entry must also be changed inside one.
                realm.beginTransaction();
                realm.copyToRealm(createdTags);
                realm.commitTransaction();
            }else{
                realm.beginTransaction();
                entry.realmSet$tags(tags);
                realm.commitTransaction();
            }

            refreshListView();
        }

    }

    /**
     * Shows every known tag as a checkbox, pre-checked for those the icon already has, and saves
     * the checked set in click order. With tags [cat, dog, bird] and icon "dog", checkedtags
     * starts as [1]; checking cat makes it [1, 0], and OK saves "dog,cat".
     */
    void selectTags(){

        long iconId = globals.SelectId;
        if(iconId<0)return;

        if(globals.IconTags.size()==0)return;

        final String tags[] = globals.IconTags.toArray(new String[globals.IconTags.size()]);
        final ArrayList<Integer> checkedtags = new ArrayList<>();

        String iconTags = "";

        for (ListIconItem item : list) {
            if (item.get_id() == iconId) {
                iconTags = item.getTags();
                break;
            }
        }

        boolean[] linked = new boolean[tags.length];//各チェックボックスの初期値を設定する
        String[] tagsary = iconTags.split(",", -1);
        for(String s:tagsary){
            for(int i=0;i<tags.length;i++){
                if(!TextUtils.isEmpty(s)&&TextUtils.equals(s,tags[i])){
                    Log.d("kuma","マッチ："+s);
                    linked[i]=true;//表示はチェック済みに
                    checkedtags.add(i);//最初からチェックのあったものは変更履歴に入っている
                }
            }
        }


        new AlertDialog.Builder(this)
                .setTitle("タグ選択")
                .setMultiChoiceItems(tags, linked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        if (isChecked) {
                            // ユーザーがチェックしたアイテムを checkedtags に追加する
                            checkedtags.add(which);
                        } else {
                            // ユーザーがチェックを外したアイテムを checkedtags から削除する
                            checkedtags.remove(Integer.valueOf(which));
                        }
                    }
                })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {


                        //変更を加えたタグをメモリーに記録
                        String newTags = "";
                        // Joins the checked tag names with commas; if nothing is checked, the
                        // icon's tags become empty.
                        for(int j=0;j<checkedtags.size();j++){
                            newTags += tags[checkedtags.get(j)];
                            if(j<checkedtags.size()-1)newTags += ",";
                        }

                        Log.d("kuma","タグ選択結果："+newTags);

                        //アイコンのタグDBを更新
                        updateIconTags(newTags);
                    }
                }).setNegativeButton("Cancel", null)
                .show();
    }

///////////////////////////////
    //InputDialog
    public void showInputDialog(String namestr){
        // android/res/layout/input_dialog.xml を利用する。
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.input_dialog, null);
        alertDialogBuilder.setView(dialogView);

        final EditText edt = (EditText)dialogView.findViewById(R.id.edit1);
        // Pre-fills the current name; the entered text is passed to changeName as it is.
        edt.setText(namestr);

        alertDialogBuilder.setTitle("名前変更");
        alertDialogBuilder.setMessage("入力してください");

        alertDialogBuilder.setPositiveButton("完了", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {

                //入力された文字列で名前を変更する
                String inputStr = edt.getText().toString();
                changeName(inputStr);
            }
        });
        alertDialogBuilder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        alertDialogBuilder.create().show();
    }
///////////////////////////////
    public void changeName(String newName){



        if(globals.cloudIsEnabled){
            globals.updateIconName(globals.SelectId,newName);
        }else {

            String profile = "";
            String bgcolor = String.valueOf(Color.parseColor("#ffffff"));
            String fgcolor = String.valueOf(Color.parseColor("#333333"));

            Cursor mCursor = iconAdapter.getItem(globals.SelectId);

            String updated = "";
            if (mCursor.moveToFirst()) {
                do {
                    profile = mCursor.getString(mCursor.getColumnIndex("profile"));
                    bgcolor = mCursor.getString(mCursor.getColumnIndex("bgcolor"));
                    fgcolor = mCursor.getString(mCursor.getColumnIndex("fgcolor"));
                    updated = mCursor.getString(mCursor.getColumnIndex("updated"));
                } while (mCursor.moveToNext());
            }
            mCursor.close();

            iconAdapter.update(globals.SelectId, updated, newName, profile, bgcolor, fgcolor);
            refreshListView();
        }

    }

    /**
     * Builds the icon's string field map and also stores it in the hashMap field. In cloud mode it
     * looks up globals.SelectId rather than id; fields that are not found stay as empty strings.
     */
    public HashMap<String, String> getItem(long id){

        hashMap = new HashMap<String, String>();

        String bgcolor="";
        String name = "", profile = "", fgcolor = "";
        String updated = "";

        if(globals.cloudIsEnabled){
            ListIconItem icon = globals.getIcon((int) globals.SelectId);
            if(icon!=null) {
                name = icon.getName();
                profile = icon.getProfile();
                bgcolor = icon.getBgcolor();
                fgcolor = icon.getFgcolor();
                updated = icon.getUpdated();
            }
        }else {

            Cursor mCursor = iconAdapter.getItem(id);
            if (mCursor.moveToFirst()) {
                do {
                    name = mCursor.getString(mCursor.getColumnIndex("name"));
                    profile = mCursor.getString(mCursor.getColumnIndex("profile"));
                    bgcolor = mCursor.getString(mCursor.getColumnIndex("bgcolor"));
                    fgcolor = mCursor.getString(mCursor.getColumnIndex("fgcolor"));
                    updated = mCursor.getString(mCursor.getColumnIndex("updated"));
                } while (mCursor.moveToNext());
            }
            mCursor.close();
        }

        // The "_id" key always carries the requested id, even when no row was found.
        hashMap.put("_id", String.valueOf(id));
        hashMap.put("updated", updated);
        hashMap.put("name", name);
        hashMap.put("profile", profile);
        hashMap.put("bgcolor", bgcolor);
        hashMap.put("fgcolor", fgcolor);

        return hashMap;
    }


@Override
public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_icon, menu);
    return true;
}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        switch (id){
            // Same steps as the add button: clear the filter, mark a new icon, then pick a
            // picture.
            case R.id.action_add_icon:
                globals.IconTagFilter = "";
                if(tagSnackbar!=null)tagSnackbar.dismiss();
                globals.SelectId=-1;

                selectPicture();
                return true;
            case R.id.action_tag:
                //タグによる絞り込み表示
                filterByIconTag();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


///////////
    void chooseColor(ListIconItem item ,boolean isTextColor){

        String title;
        int initcolor = Integer.parseInt(item.getBgcolor());

        if(isTextColor){
            title = "テキストカラー選択";
            initcolor = Integer.parseInt(item.getFgcolor());
        }else{
            title = "吹き出しカラー選択";
        }

        //ColorPicker
        ColorPickerDialogBuilder
                .with(this)
                .setTitle(title)
                .initialColor(initcolor)
                .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                .density(8)
                .showAlphaSlider(false)

                //いらないかもだけど一応残しておく
                .setOnColorSelectedListener(new OnColorSelectedListener() {
                    // Live selection changes are ignored; only the OK button applies a color.
                    @Override
                    public void onColorSelected(int selectedColor) {

                    }
                })
                .setPositiveButton("ok", new ColorPickerClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors) {

                        // Only the chosen side takes selectedColor; the other keeps its stored
                        // value, so both colors can be sent together.
                        int fgcolor = Integer.parseInt(item.getFgcolor());
                        int bgcolor = Integer.parseInt(item.getBgcolor());

                        if(isTextColor){
                            fgcolor = selectedColor;
                        }else {
                            bgcolor = selectedColor;
                        }

                        if(globals.cloudIsEnabled){

                            globals.updateIconColor(globals.SelectId,String.valueOf(fgcolor),String.valueOf(bgcolor));

                        }else {

                            //クラウドOFFの時はこっち
                            iconAdapter.update(item.get_id(), item.getUpdated(), item.getName(), item.getProfile(), String.valueOf(bgcolor), String.valueOf(fgcolor));
                            refreshListView();
                        }

                    }
                })
                .setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .build()
                .show();



    }

    @Override
    public void onCloudUserChanged(FirebaseUser user) {
        // A change of cloud user reloads the list, which in cloud mode requests that user's icons.
        refreshListView();

    }

    @Override
    public void onCloudIconsRecieved(List<ListIconItem> icons) {
        Log.d("kuma","クラウドアイコン受信");
        // The received list replaces the rows as given, and dispList binds a new adapter to it.
        list = icons;
        dispList();


    }


    @Override
    public void onCloudConfRecieved(String conf) {

    }

    @Override
    public void onCloudListRecieved(List<TodoItem> list) {

    }

    @Override
    public void onCloudbgImageRecieved(String image) {

    }

    @Override
    public void onCloudEntryImageRecieved(String image) {

    }


}
