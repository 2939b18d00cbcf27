package net.brivovia.selftalking;

import android.content.DialogInterface;
import android.database.Cursor;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher's jobs, from MainActivity as the app starts it (Globals first). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    Globals g;
    ActivityController<MainActivity> controller;
    MainActivity a;
    TodoAdapter todo;

    @Before
    public void start() {
        g = (Globals) RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
        todo = new TodoAdapter(g);
        // The adapter is given the same Globals the app uses.
        todo.globals = g;
    }

    /** A stored conversation; "updated" in epoch milliseconds, as the editor stores it. */
    long add(String title, String updated) {
        // Every row gets an empty ConfData document as its text.
        return todo.insert(title, "{\"ConfData\":[]}", updated);
    }

    /** Back on the list, as after another screen: onResume reloads it. */
    void back() {
        // A full pause to resume cycle, because the list is reloaded only in onResume.
        controller.pause().stop().restart().start().resume();
    }

    /** Each row as shown: "title" or "title[tags]". */
    List<String> shown() {
        return CloudTest.rows(a);
    }

    /** The row menu as a long press opens it (AbsListView.showContextMenuForChild), then its entry with this title. */
    void rowMenu(int row, String title) {
        ListView lv = a.findViewById(R.id.listview);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Fails right away if no context menu opened for that row.
        assertTrue(lv.showContextMenuForChild(lv.getChildAt(row)));
        android.app.Dialog menu = ShadowDialog.getLatestDialog();
        // The context menu is a platform AlertDialog, unlike the AppCompat input dialogs read by
        // dialog().
        ListView items = ((android.app.AlertDialog) menu).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(String.valueOf(items.getItemAtPosition(i)))) {
                shadowOf(items).performItemClick(i);
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row menu entry " + title);
    }

    AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    void ok() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the dialog's action and the list reload finish before the next assertion.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    String started() {
        // getNextStartedActivity consumes the intent, so successive calls see successive starts.
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void startShowsTheListAndTheDefaultIcon() {
        assertEquals(0, ((ListView) a.findViewById(R.id.listview)).getCount());
        // With no rows, the empty view and the new button are shown.
        assertTrue(a.findViewById(R.id.emptyView).isShown());
        assertTrue(a.findViewById(R.id.btnNew).isShown());
        Cursor icon = new IconAdapter(g).getAllListLocal();
        assertTrue(icon.moveToFirst());
        assertEquals("我が家のまゆちゃん", icon.getString(icon.getColumnIndex("name")));
        // On first start a default icon is stored together with its picture file.
        assertTrue(g.getFileStreamPath(icon.getLong(icon.getColumnIndex("_id")) + ".png").exists());
    }

    @Test
    public void rowsFollowTheSortOrder() {
        add("b", "1700000001000");
        add("a", "1700000003000");
        add("c", "1700000002000");
        back();
        // By "updated" descending: a (…3000), then c (…2000), then b (…1000).
        assertEquals(Arrays.asList("a", "c", "b"), shown());  // default: newest first
        // Set on Globals directly; back() makes the list re-sort with them.
        g.sortByTitleEnabled = true;  // as SettingsActivity sets it
        g.sortInAscending = true;
        back();
        assertEquals(Arrays.asList("a", "b", "c"), shown());
    }

    @Test
    public void newAndOpenStartTheEditorAndTheListIsFreshOnReturn() {
        a.findViewById(R.id.btnNew).performClick();
        assertEquals(ConfActivity.class.getName(), started());
        // The new button starts the editor with DocId -1.
        assertEquals(-1, g.DocId);
        long id = add("まゆ「こんにちは」", "1700000005000");  // what the editor stores on leaving
        back();
        assertEquals(Arrays.asList("まゆ「こんにちは」"), shown());
        shadowOf((ListView) a.findViewById(R.id.listview)).performItemClick(0);
        assertEquals(ConfActivity.class.getName(), started());
        // Opening a row sets DocId to that row's id.
        assertEquals(id, g.DocId);
    }

    @Test
    public void rowMenu() {
        long idA = add("a", "1700000002000");
        add("b", "1700000001000");
        back();
        rowMenu(0, "タイトル変更");
        ((EditText) dialog().findViewById(R.id.edit1)).setText("a2");
        ok();
        Cursor c = todo.getItem(idA);
        c.moveToFirst();
        // Renaming changes only the title; the stored text stays as inserted.
        assertEquals("{\"ConfData\":[]}", c.getString(c.getColumnIndex("text")));  // text kept
        // A new tag is attached to the row it was created from and shows as "title[tag]".
        rowMenu(1, "新規タグ");
        ((EditText) dialog().findViewById(R.id.edit1)).setText("旅行");
        ok();
        assertEquals(Arrays.asList("a2", "b[旅行]"), shown());
        rowMenu(1, "上へ移動");
        assertEquals(Arrays.asList("b[旅行]", "a2"), shown());
        rowMenu(1, "タグ選択");
        // 旅行 is the only tag so far, so it is item 0 of the tag list.
        shadowOf(dialog().getListView()).performItemClick(0);
        ok();
        assertEquals(Arrays.asList("b[旅行]", "a2[旅行]"), shown());
        rowMenu(0, "複製");
        // The copy is placed at the top, titled "copy_" plus the original title, and without the
        // original's tags.
        assertEquals(Arrays.asList("copy_b", "b[旅行]", "a2[旅行]"), shown());
        rowMenu(0, "削除");
        // Delete asks first; the row is removed only after ok().
        assertEquals(3, shown().size());  // only after the confirmation
        ok();
        assertEquals(Arrays.asList("b[旅行]", "a2[旅行]"), shown());
    }

    @Test
    public void filterByTagAndClear() {
        add("a", "1700000002000");
        add("b", "1700000001000");
        back();
        rowMenu(0, "新規タグ");
        ((EditText) dialog().findViewById(R.id.edit1)).setText("x");
        ok();
        rowMenu(1, "新規タグ");
        ((EditText) dialog().findViewById(R.id.edit1)).setText("y");
        ok();
        a.findViewById(R.id.btnTagFilter).performClick();
        // Tags are listed in creation order, so item 1 is y; the filter is kept in
        // g.ConfTagFilter.
        shadowOf(dialog().getListView()).performItemClick(1);
        assertEquals("y", g.ConfTagFilter);
        assertEquals(Arrays.asList("b[y]"), shown());
        // The snackbar action clears the filter and every row returns.
        a.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals(Arrays.asList("a[x]", "b[y]"), shown());
    }

    @Test
    public void menuReachesTheOtherScreens() {
        Menu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        // Titles and screens are parallel arrays in menu order.
        String[] titles = {"アイコン", "設定", "読み方設定", "みんな会議", "新作アプリのご紹介"};
        Class<?>[] screens = {IconActivity.class, SettingsActivity.class, KanaActivity.class,
                CoactionActivity.class, WebViewActivity.class};
        assertEquals(titles.length, menu.size());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], menu.getItem(i).getTitle());
            // clickMenuItem takes the item's id, so the id is read from the built menu.
            shadowOf(a).clickMenuItem(menu.getItem(i).getItemId());
            assertEquals(screens[i].getName(), started());
        }
        // With coactionEnabled off, a rebuilt menu leaves out the みんな会議 entry and has one item
        // less.
        g.getSharedPreferences("user_pref", 0).edit().putBoolean("coactionEnabled", false).commit();
        menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        assertEquals(titles.length - 1, menu.size());
        for (int i = 0; i < menu.size(); i++) assertTrue(!"みんな会議".equals(menu.getItem(i).getTitle()));
    }
}
