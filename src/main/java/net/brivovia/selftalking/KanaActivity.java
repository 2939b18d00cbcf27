/*
 * Keeps a list of replacement rules, each a before word and an after word. The rules are held as
 * two parallel string lists and saved as JSON arrays under the keys "before" and "after" in the
 * user_pref preferences. Adding a rule appends to both lists, saves them and rebuilds the
 * ListView; tapping a row asks for confirmation and then removes that index from both lists.
 * updateList reloads both lists from the preferences every time, so memory and display match the
 * last save.
 */
package net.brivovia.selftalking;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import org.json.JSONArray;

public class KanaActivity extends AppCompatActivity {

    ListView lv;
    //*** 変数定義 ***
    private EditText editTextBefore;
    private EditText editTextAfter;

    private ArrayList<String> beforeList;
    private ArrayList<String> afterList;
    /**
     * Display strings rebuilt by updateList; the adapter set there holds this same list.
     */
    private ArrayList<String> dispList = new ArrayList<>();
    private InputMethodManager inputMethodManager;
    SharedPreferences pref;
    Globals globals;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        pref = getSharedPreferences("user_pref", Context.MODE_PRIVATE);

        setContentView(R.layout.activity_kana);
        //*** 初期設定 ***

        //キーボードの表示を制御するためのInputMethodManagerを取得
        inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

        //追加ボタンのクリックリスナの登録
        Button btnAdd = (Button) findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(new BtnAddClickListener());

        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        editTextBefore = (EditText) findViewById(R.id.editTextBefore);
        editTextAfter = (EditText) findViewById(R.id.editTextAfter);

        lv = (ListView)findViewById(R.id.lv);

        updateList();

        // A plain tap on a row opens the delete confirmation for it.
        lv.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent,
                                            View view, int position, long id) {
                        /**
                         * position : 選択された項目
                         * view : 選択された項目のView
                         */
                        deleteItem(position);
                    }
                }
        );

        lv.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener(){
                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                                               View view, int position, long id) {

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                }
        );

        lv.setOnItemLongClickListener(
                new AdapterView.OnItemLongClickListener(){
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent,
                                                   View view, int position, long id) {

                        // Returning false reports the long press as not handled.
                        return false;
                    }
                }
        );
    }

    public void saveList(String key, ArrayList<String> list) {
        // Serialises the list as a JSON array string such as ["a","b"]. apply() updates the
        // in-memory preferences at once, so a loadList right after sees the new value.
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < list.size(); i++) {
            jsonArray.put(list.get(i));
        }

        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, jsonArray.toString());
        editor.apply();
    }

    public ArrayList<String> loadList(String key) {
        ArrayList<String> newList = new ArrayList<>();

        // A missing key gives "" and so an empty list; a parse failure is printed, and whatever
        // was collected before it is returned.
        String json = pref.getString(key, "");

        if(!json.equals("")) {
            try {
                JSONArray jsonArray = new JSONArray(json);

                for(int i = 0; i < jsonArray.length(); i++) {
                    newList.add(jsonArray.getString(i));
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        }

        return newList;
    }

    public void updateList() {
        beforeList = loadList("before");
        afterList = loadList("after");
        //表示するListを更新
        dispList.clear();
        if (beforeList.size() > 0) {
            for (int i = 0; i < beforeList.size(); i++) {
                String dispItem = beforeList.get(i)+ "　→　" + afterList.get(i);
                dispList.add(dispItem);
            }
        }

        //ListViewに表示
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, dispList);
        lv.setAdapter(adapter);
    }

    private void deleteItem(final int position){
        //AlertDialog.Builderクラスを使ってダイアログを作成
        new AlertDialog.Builder(this)
                .setTitle("確認")
                .setMessage("このルールを削除してよろしいですか？")
                .setPositiveButton("OK", new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton){
                        // Removing the same index from both lists keeps the rules paired; both
                        // lists are saved before updateList reloads them.
                        beforeList.remove(position);
                        afterList.remove(position);
                        saveList("before", beforeList);
                        saveList("after", afterList);
                        updateList();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }


    //追加ボタンのクリックリスナークラス
    class BtnAddClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v){
            String beforeStr = editTextBefore.getText().toString();
            String afterStr = editTextAfter.getText().toString();
            Context context = getApplicationContext();

            //対象ワード（before）が未入力
            if (beforeStr.matches("")) {
                Toast.makeText(context, "対象ワードが未入力です", Toast.LENGTH_LONG).show();
                return;
            }

            //キーボードを隠す
            inputMethodManager.hideSoftInputFromWindow(lv.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            //フォーカスをListViewに移す
            lv.requestFocus();

            //Editboxをリセット
            editTextBefore.setText("");
            editTextAfter.setText("");

            // Appends to the lists in memory and saves both, so the rebuilt display lists the new
            // rule last.
            beforeList.add(beforeStr);
            afterList.add(afterStr);
            saveList("before", beforeList);
            saveList("after", afterList);

            updateList();
        }
    }

}
