package net.brivovia.selftalking;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseUser;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The launcher: the list of conversations. Local rows come from TodoAdapter in the sort order of
 * the settings; in cloud mode Globals loads them and hands them to onCloudListRecieved. A tap opens
 * the conversation in ConfActivity, a long press opens the row menu.
 */
public class MainActivity extends AppCompatActivity implements CloudListener {
    Globals globals;
    SharedPreferences pref;
    private TodoAdapter todoAdapter;
    private ListView listview;
    List<TodoItem> list = new ArrayList<TodoItem>();
    private int pos;
    Snackbar tagSnackbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        globals = (Globals) this.getApplication();
        globals.setListener(this);
        pref = getSharedPreferences("user_pref", MODE_PRIVATE);

        setContentView(R.layout.activity_main);

        findViewById(R.id.btnNew).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openConf(-1);
            }
        });
        findViewById(R.id.btnTagFilter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterByConfTag();
            }
        });

        todoAdapter = new TodoAdapter(this);
        todoAdapter.globals = globals;

        listview = (ListView) findViewById(R.id.listview);
        listview.setEmptyView(findViewById(R.id.emptyView));
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openConf(list.get(position).get_id());
            }
        });
        registerForContextMenu(listview);

        if (globals.adsEnabled) {
            AdView adView = (AdView) findViewById(R.id.adView);
            adView.loadAd(new AdRequest.Builder().build());
            adView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!globals.adsEnabled) findViewById(R.id.adView).setVisibility(View.GONE);
        globals.isEditingConf = false;
        // Back from another screen: take the cloud callbacks again, reload the list (a conversation
        // may have been written) and rebuild the menu (coactionEnabled may have changed).
        globals.setListener(this);
        refreshListView();
        invalidateOptionsMenu();
    }

    void openConf(long id) {
        // ConfActivity starts a new conversation for -1 and loads the one with this id otherwise.
        globals.DocId = id;
        startActivity(new Intent(this, ConfActivity.class));
    }

    public void refreshListView() {
        Cursor mCursor = todoAdapter.getAllList(globals.sortByTitleEnabled, globals.sortInAscending);
        // In cloud mode the cursor is null and the rows arrive in onCloudListRecieved.
        if (mCursor == null) return;
        list.clear();
        // Tags are gathered from every row, as loadConfList does in the cloud, so the filter dialog
        // offers every tag.
        globals.ConfTags = new ArrayList<String>();
        while (mCursor.moveToNext()) {
            TodoItem item = new TodoItem();
            item.set_id(mCursor.getLong(mCursor.getColumnIndex("_id")));
            item.setTitle(mCursor.getString(mCursor.getColumnIndex("title")));
            item.setUpdated(mCursor.getString(mCursor.getColumnIndex("updated")));
            LocalTags lt = globals.realm.where(LocalTags.class).equalTo("confId", item.get_id()).findFirst();
            item.setTags(lt == null ? "" : lt.realmGet$tags());
            boolean matchesFilter = false;
            for (String s : item.getTags().split(",", -1)) {
                if (TextUtils.isEmpty(s)) continue;
                if (TextUtils.equals(s, globals.ConfTagFilter)) matchesFilter = true;
                if (!globals.ConfTags.contains(s)) globals.ConfTags.add(s);
            }
            if (TextUtils.isEmpty(globals.ConfTagFilter) || matchesFilter) list.add(item);
        }
        mCursor.close();
        dispList();
    }

    public void dispList() {
        //タグフィルターが解除されていればタグのSnackを消す
        if (TextUtils.isEmpty(globals.ConfTagFilter) && tagSnackbar != null) tagSnackbar.dismiss();
        listview.setAdapter(new TodoListAdapter(this, R.layout.row, list));
    }

    private void filterByConfTag() {
        if (globals.ConfTags.size() == 0) {
            Toast.makeText(this, "会話にタグを設定すると絞り込み表示ができます", Toast.LENGTH_SHORT).show();
            return;
        }
        final String tags[] = globals.ConfTags.toArray(new String[globals.ConfTags.size()]);
        new AlertDialog.Builder(this)
                .setTitle("タグで絞り込み")
                .setItems(tags, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        globals.ConfTagFilter = tags[which];
                        refreshListView();
                        tagSnackbar = Snackbar.make(listview, tags[which], Snackbar.LENGTH_INDEFINITE)
                                .setAction("戻す", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        globals.ConfTagFilter = "";
                                        refreshListView();
                                    }
                                });
                        tagSnackbar.show();
                    }
                })
                .show();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        pos = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        menu.setHeaderTitle("メニュー");
        menu.add(0, 0, 0, "タイトル変更");
        menu.add(0, 1, 0, "新規タグ");
        if (globals.ConfTags.size() > 0) menu.add(0, 2, 0, "タグ選択");
        // TodoAdapter copies and moves rows of the local table only. A move swaps the "updated"
        // values, so it is offered only while the list is in date order.
        if (!globals.cloudIsEnabled) {
            menu.add(0, 3, 0, "複製");
            if (!globals.sortByTitleEnabled) {
                menu.add(0, 4, 0, "上へ移動");
                menu.add(0, 5, 0, "下へ移動");
            }
        }
        menu.add(0, 6, 0, "削除");
        menu.add(0, 7, 0, "キャンセル");
        super.onCreateContextMenu(menu, view, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final TodoItem item = list.get(pos);
        switch (menuItem.getItemId()) {
            case 0://タイトル変更
                showInputDialog(item, false);
                return true;
            case 1://新規タグ
                showInputDialog(item, true);
                return true;
            case 2://タグ選択
                selectTags(item);
                return true;
            case 3://複製
                todoAdapter.duplicate(item.get_id(), this);
                refreshListView();
                return true;
            case 4://上へ移動
            case 5://下へ移動
                int target = menuItem.getItemId() == 4 ? pos - 1 : pos + 1;
                if (target < 0 || target >= list.size()) {
                    Toast.makeText(this, target < 0 ? "最上段です" : "最下段です", Toast.LENGTH_LONG).show();
                } else {
                    todoAdapter.move(item.get_id(), list.get(target).get_id());
                    refreshListView();
                }
                return true;
            case 6://削除
                new AlertDialog.Builder(this)
                        .setTitle("確認")
                        .setMessage("この会話を削除してもよろしいですか？")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                todoAdapter.delete(item.get_id(), MainActivity.this);
                                refreshListView();
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .show();
                return true;
            case 7://キャンセル
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    // android/res/layout/input_dialog.xml を利用する。タイトル変更と新規タグで共用。
    void showInputDialog(final TodoItem item, final boolean isTag) {
        View dialogView = getLayoutInflater().inflate(R.layout.input_dialog, null);
        final EditText edt = (EditText) dialogView.findViewById(R.id.edit1);
        edt.setText(isTag ? "" : item.getTitle());
        new AlertDialog.Builder(this)
                .setView(dialogView)
                .setTitle(isTag ? "新規タグ" : "タイトル変更")
                .setMessage(isTag ? "タグ名を入力してください" : "入力してください")
                .setPositiveButton(isTag ? "追加" : "完了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String inputStr = edt.getText().toString();
                        if (TextUtils.isEmpty(inputStr)) return;
                        if (isTag) {
                            // The new tag joins the row's tags, without empty fields or repeats.
                            List<String> names = new ArrayList<>();
                            for (String s : (item.getTags() + "," + inputStr).split(",", -1)) {
                                if (!TextUtils.isEmpty(s) && !names.contains(s)) names.add(s);
                            }
                            updateTags(item.get_id(), TextUtils.join(",", names));
                        } else {
                            changeTitle(item.get_id(), inputStr);
                        }
                    }
                })
                .setNegativeButton("キャンセル", null)
                .create().show();
    }

    void changeTitle(long id, String title) {
        // The cloud call reloads the list itself. Locally the row keeps its text and its "updated",
        // so it keeps its place.
        if (globals.cloudIsEnabled) {
            globals.updateConfTitle(id, title);
            return;
        }
        Cursor mCursor = todoAdapter.getItem(id);
        if (mCursor.moveToFirst()) {
            todoAdapter.update(id, title, mCursor.getString(mCursor.getColumnIndex("text")),
                    mCursor.getString(mCursor.getColumnIndex("updated")));
        }
        mCursor.close();
        refreshListView();
    }

    void selectTags(final TodoItem item) {
        final String tags[] = globals.ConfTags.toArray(new String[globals.ConfTags.size()]);
        final boolean[] checked = new boolean[tags.length];//各チェックボックスの初期値を設定する
        List<String> current = Arrays.asList(item.getTags().split(",", -1));
        for (int i = 0; i < tags.length; i++) checked[i] = current.contains(tags[i]);
        new AlertDialog.Builder(this)
                .setTitle("タグ選択")
                .setMultiChoiceItems(tags, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        checked[which] = isChecked;
                    }
                })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        List<String> names = new ArrayList<>();
                        for (int i = 0; i < tags.length; i++) if (checked[i]) names.add(tags[i]);
                        updateTags(item.get_id(), TextUtils.join(",", names));
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    void updateTags(long confId, String tags) {
        // The cloud call reloads the list itself. Locally one LocalTags entry per conversation holds
        // them in Realm, next to the icon tag filter that ConfActivity keeps there.
        if (globals.cloudIsEnabled) {
            globals.updateConfTags(confId, tags);
            return;
        }
        Realm realm = globals.realm;
        LocalTags entry = realm.where(LocalTags.class).equalTo("confId", confId).findFirst();
        realm.beginTransaction();
        if (entry == null) {
            entry = new LocalTags();
            entry.realmSet$confId(confId);
            entry.realmSet$tags(tags);
            realm.copyToRealm(entry);
        } else {
            entry.realmSet$tags(tags);
        }
        realm.commitTransaction();
        refreshListView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 0, 0, "アイコン");
        menu.add(0, 1, 0, "設定");
        menu.add(0, 2, 0, "読み方設定");
        // The shared meeting is offered only while its setting is on (on by default, as in
        // SettingsActivity).
        if (pref.getBoolean("coactionEnabled", true)) {
            menu.add(0, 3, 0, "みんな会議");
        }
        menu.add(0, 4, 0, "新作アプリのご紹介");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                startActivity(new Intent(this, IconActivity.class));
                return true;
            case 1:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case 2:
                startActivity(new Intent(this, KanaActivity.class));
                return true;
            case 3:
                startActivity(new Intent(this, CoactionActivity.class));
                return true;
            case 4:
                startActivity(new Intent(this, WebViewActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onCloudListRecieved(List<TodoItem> todoItems) {
        list.clear();
        list.addAll(todoItems);
        dispList();
    }

    @Override
    public void onCloudUserChanged(FirebaseUser currentUser) {
        // Logging in or out switches between the cloud and the local list.
        refreshListView();
    }

    @Override
    public void onCloudIconsRecieved(List<ListIconItem> listIcon) {
    }

    @Override
    public void onCloudbgImageRecieved(String dataUrl) {
    }

    @Override
    public void onCloudEntryImageRecieved(String dataUrl) {
    }

    @Override
    public void onCloudConfRecieved(String json) {
    }
}
