/*
 * Drives the conversation editor through its real screens under Robolectric with native graphics.
 * Each test opens the editor from MainActivity by taking the intent the list starts, writes
 * balloons by picking an icon and pressing say, and taps balloons to edit them. It then checks
 * what is shown, what the conf table and realm hold after leaving, and what reopening shows. The
 * fields hold the application, the two activity controllers and the two speakers' icon ids. open
 * must run before any helper that reads c, and leave brings the list back so the next open can tap
 * it again.
 */
package net.brivovia.selftalking;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The editor's jobs, from the list (MainActivity) as the app opens the editor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConfActivityTest {
    /**
     * The running application cast to Globals; tests read the current DocId and the realm from it.
     */
    Globals g;
    ActivityController<MainActivity> main;
    ActivityController<ConfActivity> conf;
    ConfActivity c;
    /**
     * Icon row ids of the two speakers: taro is inserted in start, while mayu is looked up by name
     * after the list activity is set up, and stays 0 if no row has that name.
     */
    long mayu, taro;

    @Before
    public void start() {
        g = (Globals) RuntimeEnvironment.getApplication();
        IconAdapter icons = new IconAdapter(g);
        icons.globals = g;
        // insert returns the new row id; the colours go in as decimal strings of packed ints, so
        // Color.BLUE is passed as "-16776961".
        taro = icons.insert("1", "太郎", "", String.valueOf(Color.BLUE), String.valueOf(Color.WHITE));
        // setup runs create, start and resume, so the list is on screen before any tap.
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // The lookup runs only after MainActivity is set up, and the last row named 我が家のまゆちゃん
        // wins.
        Cursor cur = icons.getAllListLocal();
        while (cur.moveToNext()) if (cur.getString(cur.getColumnIndex("name")).equals("我が家のまゆちゃん")) mayu = cur.getLong(0);
    }

    /** Taps a view of the list (new, or a row) and runs the editor it starts. */
    void open(Runnable tap) {
        tap.run();
        // getNextStartedActivity hands over the intent that the tap started and removes it; if the
        // tap started nothing, i is null.
        Intent i = shadowOf(main.get()).getNextStartedActivity();
        // The list is paused and stopped before the editor is built, as happens when one activity
        // covers another.
        main.pause().stop();
        conf = Robolectric.buildActivity(ConfActivity.class, i).setup();
        c = conf.get();
    }

    void openNew() {
        open(() -> main.get().findViewById(R.id.btnNew).performClick());
    }

    void openRow(int row) {
        open(() -> {
            ListView lv = main.get().findViewById(R.id.listview);
            // performItemClick is given no view, the row's position and id 0.
            lv.performItemClick(null, row, 0);
        });
    }

    /** Back to the list, as the back button does. */
    void leave() {
        // The back button runs first so the editor does its own leaving work, which the later
        // title and realm checks read, before the lifecycle is wound down.
        c.findViewById(R.id.btn_back).performClick();
        conf.pause().stop().destroy();
        main.restart().start().resume();
        // Draining the main looper lets work posted during the restart run before the list is
        // inspected.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void click(int id) {
        c.findViewById(id).performClick();
    }

    /** Taps balloon i (its text), which selects it for editing. */
    void tap(int i) {
        // The tap goes to the text view inside the balloon, not to the balloon's root view.
        balloon(i).findViewById(R.id.textView).performClick();
    }

    String text(int id) {
        return ((TextView) c.findViewById(id)).getText().toString();
    }

    int iconShown(long id) {
        // Icon views in iconll use the icon's row id, cast to int, as their view id.
        return c.findViewById(R.id.iconll).findViewById((int) id).getVisibility();
    }

    void pickIcon(long id) {
        click(R.id.btnIcon);
        c.findViewById(R.id.iconll).findViewById((int) id).performClick();
    }

    /**
     * The icon is picked first, so the new balloon is spoken by that speaker.
     */
    void say(long icon, String text) {
        pickIcon(icon);
        EditText e = c.findViewById(R.id.editText);
        e.requestFocus();
        e.setText(text);
        click(R.id.btnSay);
    }

    View balloon(int i) {
        return ((LinearLayout) c.findViewById(R.id.ll)).getChildAt(i);
    }

    /** Each balloon as shown: align, name (when shown) and text, e.g. "0太郎:hi". */
    List<String> balloons() {
        LinearLayout ll = c.findViewById(R.id.ll);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < ll.getChildCount(); i++) {
            TextView t = ll.getChildAt(i).findViewById(R.id.textView);
            TextView n = ll.getChildAt(i).findViewById(R.id.nameView);
            // tag_align is read as stored, so a left balloon by taro gives "0太郎:hi", and a label
            // whose name view is hidden gives "1:C".
            out.add(t.getTag(R.id.tag_align) + "" + (n.getVisibility() == View.VISIBLE ? n.getText() : "") + ":" + t.getText());
        }
        return out;
    }

    /** The stored title of the conversation just written. */
    String title() {
        // Reads the conf row whose _id is the Globals DocId that the editor last used.
        Cursor cur = new DBOpenHelper(g).getReadableDatabase().query("conf", null, "_id=?", new String[]{"" + g.DocId}, null, null, null);
        assertTrue(cur.moveToFirst());
        return cur.getString(cur.getColumnIndex("title"));
    }

    @Test
    public void writeAlternatesSidesSavesOnLeavingAndReopens() {
        openNew();
        say(taro, "こんにちは");
        say(mayu, "やあ");
        say(mayu, "元気？");
        say(taro, "うん");
        // The first speaker's balloons are on side 0 and the other speaker's on side 2, and
        // consecutive balloons by one speaker keep that side.
        List<String> shown = Arrays.asList("0太郎:こんにちは", "2我が家のまゆちゃん:やあ", "2我が家のまゆちゃん:元気？", "0太郎:うん");
        assertEquals(shown, balloons());
        leave();
        // The title is taken from the first balloon as name「text」.
        assertEquals("太郎「こんにちは」", title());
        // Only one conversation has been saved, so the list has exactly one row.
        assertEquals(1, ((ListView) main.get().findViewById(R.id.listview)).getCount());
        openRow(0);
        assertEquals(shown, balloons());
        say(mayu, "また");  // the side follows the last balloon read back
        assertEquals("2我が家のまゆちゃん:また", balloons().get(4));
    }

    @Test
    public void aNewConversationWhoseFirstBalloonIsALabelIsTitledWithItsTextAlone() {
        openNew();
        say(taro, "昔々");
        tap(0);
        // Align turns taro's side-0 balloon into a label, side 1.
        click(R.id.btnAlign);
        leave();
        assertEquals("昔々", title());
    }

    /** Opens the editor's menu (btn_menu) and chooses the entry with this title. */
    void menu(String title) {
        c.findViewById(R.id.btn_menu).performClick();
        // Draining the looper lets the menu dialog appear before choose looks for it.
        idle();
        choose(title);
    }

    /** Chooses a row of the latest list dialog: a menu, a list or single-choice dialog. */
    static void choose(String title) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Both the platform and the appcompat AlertDialog expose their rows through getListView,
        // so either kind of dialog works here.
        ListView items = d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getListView()
                : ((androidx.appcompat.app.AlertDialog) d).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Rows are matched by String.valueOf of the item, so an entry is found only if it
            // renders exactly as the title.
            if (title.equals(String.valueOf(items.getItemAtPosition(i)))) {
                shadowOf(items).performItemClick(i);
                idle();
                return;
            }
        }
        // Reaching here means no row matched.
        throw new AssertionError("no entry " + title);
    }

    /** The documents provider that answers the picker: it serves a 40x20 PNG, red left, blue right. */
    public static class Docs extends ContentProvider {
        static final Uri PICTURE = Uri.parse("content://test.docs/image/1");
        @Override public boolean onCreate() { return true; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            Bitmap b = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
            b.eraseColor(Color.RED);
            for (int x = 20; x < 40; x++) for (int y = 0; y < 20; y++) b.setPixel(x, y, Color.BLUE);
            // The picture is written again to the cache on each call, and a read-only descriptor
            // of that file is returned.
            File f = new File(getContext().getCacheDir(), "picked.png");
            try (FileOutputStream out = new FileOutputStream(f)) {
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Answers the document picker that the activity has just started with the provider's picture. */
    static void answerPicker(Activity a) {
        // The provider must be registered before the result arrives, since the activity reads
        // Docs.PICTURE as soon as it receives it.
        Robolectric.setupContentProvider(Docs.class, "test.docs");
        Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
        // The started intent is a chooser that wraps an ACTION_OPEN_DOCUMENT intent in
        // EXTRA_INTENT.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Docs.PICTURE));
    }

    @Test
    public void editABalloon() {
        openNew();
        say(taro, "A");
        say(mayu, "B");
        say(taro, "C");
        tap(0);
        assertEquals(View.VISIBLE, c.findViewById(R.id.funcBar).getVisibility());
        assertEquals("A", text(R.id.editText));
        ((TextView) c.findViewById(R.id.editText)).setText("A2");
        click(R.id.btnSay);
        tap(1);
        // Picking taro while B is selected changes its speaker but not its side, giving "2太郎:B".
        pickIcon(taro);
        click(R.id.btnDup);
        // Dup inserts the copy right after the selected balloon.
        assertEquals(Arrays.asList("0太郎:A2", "2太郎:B", "2太郎:B", "0太郎:C"), balloons());
        tap(3);
        click(R.id.btnUp);
        click(R.id.btnUp);
        // C starts at index 3; up, up and down leave it at index 2, and align then turns its side
        // 0 into a label.
        click(R.id.btnDown);
        click(R.id.btnAlign);
        assertEquals(Arrays.asList("0太郎:A2", "2太郎:B", "1:C", "2太郎:B"), balloons());
        tap(0);
        // With A2 selected, delete removes the first balloon.
        click(R.id.btnDel);
        List<String> shown = Arrays.asList("2太郎:B", "1:C", "2太郎:B");
        assertEquals(shown, balloons());
        leave();
        openRow(0);
        assertEquals(shown, balloons());
    }

    @Test
    public void imageBalloonFromThePickerAndRotate() {
        openNew();
        say(taro, "見て");
        // After a balloon is said, the say button reads 画像 and clicking it starts the document
        // picker.
        assertEquals("画像", text(R.id.btnSay));
        click(R.id.btnSay);
        answerPicker(c);
        String text = balloons().get(1);
        assertTrue(text, text.startsWith("0太郎:<entryImage>"));
        // An image balloon's text is <entryImage> followed by a file name; the picture is stored
        // as that name plus .png among the app's private files.
        File png = c.getFileStreamPath(text.substring("0太郎:<entryImage>".length()) + ".png");
        Bitmap b = BitmapFactory.decodeFile(png.getPath());
        assertEquals(40, b.getWidth());
        // The picture is stored at its full 40 px width, and (5, 10) lies in its red left half.
        assertEquals(Color.RED, b.getPixel(5, 10));
        balloon(1).findViewById(R.id.entryImage).performClick();
        // Selecting an image balloon relabels the say button as 回転, which turns the stored file.
        assertEquals("回転", text(R.id.btnSay));
        click(R.id.btnSay);
        b = BitmapFactory.decodeFile(png.getPath());
        // The turn swaps the sides, so 40x20 becomes 20x40.
        assertEquals(20, b.getWidth());
        assertEquals(40, b.getHeight());
        assertEquals(Color.RED, b.getPixel(10, 5));  // a quarter turn clockwise: the left half is on top
        png.delete();
        click(R.id.btnSay);   // its file gone: nothing to turn
        assertTrue(!png.exists());
    }

    String copied(String spacing) {
        menu("会話テキストをコピー");
        choose(spacing);
        // Copying shares the text through a chooser that wraps an ACTION_SEND intent.
        Intent chooser = shadowOf(c).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void copyTextInBothSpacings() {
        openNew();
        say(taro, "朝です");
        say(mayu, "おはよう");
        click(R.id.btnSay);
        answerPicker(c);
        tap(0);
        click(R.id.btnAlign);  // the first one becomes a label
        // A label is copied as its bare text, a speaker's balloon as name「text」, and an image
        // balloon as ＜イメージ＞; 行間ツメ ends each line with one newline, while 一行アキ adds a blank line
        // after each.
        assertEquals("朝です\n我が家のまゆちゃん「おはよう」\n我が家のまゆちゃん「＜イメージ＞」\n", copied("行間ツメ"));
        assertEquals("朝です\n\n我が家のまゆちゃん「おはよう」\n\n我が家のまゆちゃん「＜イメージ＞」\n\n", copied("一行アキ"));
    }

    @Test
    public void menuChangesTheLook() {
        openNew();
        say(taro, "A");
        say(mayu, "B");
        tap(0);
        click(R.id.btnAlign);
        menu("背景カラー");
        Dialog d = ShadowDialog.getLatestDialog();
        ViewGroup picker = (ViewGroup) ((ViewGroup) d.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        // The swatch is the third child of the second row of the picker view inside the dialog's
        // custom panel.
        View swatch = ((ViewGroup) picker.getChildAt(1)).getChildAt(2);
        swatch.performClick();
        ((androidx.appcompat.app.AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        int color = ((ColorDrawable) swatch.getBackground()).getColor();
        // After the positive button, the frame's background takes the colour of the clicked
        // swatch.
        assertEquals(color, ((ColorDrawable) c.findViewById(R.id.frame).getBackground()).getColor());
        menu("吹き出しスタイル");
        choose("スタンダード（時刻＆既読）");
        TextView time = balloon(1).findViewById(R.id.timeView);
        // With the standard style, the time view of mayu's balloon, index 1, starts with a 既読
        // line.
        assertTrue(time.getText().toString().startsWith("既読\n"));
        menu("ラベル（地文）タイプ");
        choose("黒文字");
        // 黒文字 paints the label, balloon 0, in #333333 and is saved as labelStyle 1.
        assertEquals(Color.parseColor("#333333"), ((TextView) balloon(0).findViewById(R.id.textView)).getCurrentTextColor());
        menu("名前カラー（黒／白）");
        choose("白文字");
        assertEquals(Color.WHITE, ((TextView) balloon(1).findViewById(R.id.nameView)).getCurrentTextColor());
        menu("文字サイズ");
        choose("20");
        float sp = c.getResources().getDisplayMetrics().scaledDensity;
        // The size is in sp, and getTextSize returns pixels, so 20 becomes 20 times scaledDensity,
        // within 0.1.
        assertEquals(20 * sp, ((TextView) balloon(1).findViewById(R.id.textView)).getTextSize(), 0.1);
        menu("名前表示（ON/OFF）");
        choose("表示しない");
        // With names hidden, both the label and mayu's balloon show no name.
        assertEquals(Arrays.asList("1:A", "2:B"), balloons());
        menu("吹き出しスタイル");
        choose("クラシック");
        // The classic style inflates balloons that have no time view at all.
        assertEquals(null, balloon(1).findViewById(R.id.timeView));
        leave();
        // The look is kept per conversation in ConfAttr, keyed by the same DocId.
        ConfAttr attr = g.realm.where(ConfAttr.class).equalTo("_id", g.DocId).findFirst();
        assertEquals(color, attr.backgroundColor);
        assertEquals(1, attr.labelStyle);
        assertEquals(Color.WHITE, attr.nameColor);
        assertEquals(false, attr.nameEnabled);
    }

    @Test
    public void iconTagFilterHeaderAndScroll() {
        LocalIconTags tags = new LocalIconTags();
        tags.iconId = taro;
        tags.tags = "家族,友達";
        // The tags have to be in the realm before the editor opens, so that they are offered by
        // the tag menu.
        g.realm.beginTransaction();
        g.realm.copyToRealm(tags);
        g.realm.commitTransaction();
        openNew();
        // Ten balloons make the scroll view tall enough to scroll at the end of this test.
        for (int i = 0; i < 10; i++) say(taro, "行" + i);
        leave();
        openRow(0);
        menu("アイコンタグ指定");
        choose("友達");
        assertEquals(View.VISIBLE, iconShown(taro));
        assertEquals(View.GONE, iconShown(mayu));
        leave();   // the filter alone is kept with the conversation
        assertEquals("友達", g.realm.where(LocalTags.class).equalTo("confId", g.DocId).findFirst().iconTagFilter);
        openNew();  // a new conversation starts unfiltered
        assertEquals(View.VISIBLE, iconShown(mayu));
        leave();
        openRow(0);
        assertEquals(View.GONE, iconShown(mayu));
        // Clearing the filter takes no second choice.
        menu("アイコンタグ指定解除");
        assertEquals(View.VISIBLE, iconShown(mayu));
        leave();
        openRow(0);
        assertEquals(View.VISIBLE, iconShown(mayu));

        // Hiding the header swaps it for the toggle button, and the toggle swaps them back.
        click(R.id.btnHeaderHide);
        assertEquals(View.GONE, c.findViewById(R.id.conf_titlebar).getVisibility());
        assertEquals(View.VISIBLE, c.findViewById(R.id.btnHeaderToggle).getVisibility());
        click(R.id.btnHeaderToggle);
        assertEquals(View.VISIBLE, c.findViewById(R.id.conf_titlebar).getVisibility());
        assertEquals(View.GONE, c.findViewById(R.id.btnHeaderToggle).getVisibility());

        View sv = c.findViewById(R.id.scrollView);
        click(R.id.btnScrollLast);
        // Work that the click posted to the main looper runs before scrollY is read.
        idle();
        assertTrue(sv.getScrollY() > 0);
        click(R.id.btnScrolTop);
        idle();
        assertEquals(0, sv.getScrollY());
    }

    @Test
    public void eachWallpaperPickRotateDeleteAndTheEditorShowsIt() {
        openNew();
        say(taro, "A");
        menu("背景壁紙");
        // The menu entry starts EachWallpaperActivity, and its intent i is reused to open that
        // activity a second time.
        Intent i = shadowOf(c).getNextStartedActivity();
        conf.pause().stop();
        ActivityController<EachWallpaperActivity> wc = Robolectric.buildActivity(EachWallpaperActivity.class, i).setup();
        EachWallpaperActivity w = wc.get();
        w.findViewById(R.id.btnSelect).performClick();
        answerPicker(w);
        w.findViewById(R.id.btnRotate).performClick();
        wc.pause().stop().destroy();
        // The editor is resumed so it shows the saved wallpaper, now turned to 20x40.
        conf.restart().start().resume();
        Bitmap shown = ((BitmapDrawable) ((ImageView) c.findViewById(R.id.wallpaper)).getDrawable()).getBitmap();
        assertEquals(20, shown.getWidth());
        assertEquals(40, shown.getHeight());
        conf.pause().stop();
        wc = Robolectric.buildActivity(EachWallpaperActivity.class, i).setup();
        wc.get().findViewById(R.id.btnDelete).performClick();
        wc.pause().stop().destroy();
        conf.restart().start().resume();
        // After delete, the editor's wallpaper drawable holds no bitmap.
        assertEquals(null, ((BitmapDrawable) ((ImageView) c.findViewById(R.id.wallpaper)).getDrawable()).getBitmap());
    }

    @Test
    public void aPickThatIsNoImageKeepsTheWallpaper() throws IOException {
        openNew();
        say(taro, "A");
        menu("背景壁紙");
        EachWallpaperActivity w = Robolectric.buildActivity(EachWallpaperActivity.class, shadowOf(c).getNextStartedActivity()).setup().get();
        w.findViewById(R.id.btnSelect).performClick();
        answerPicker(w);
        w.findViewById(R.id.btnSelect).performClick();
        Intent chooser = shadowOf(w).getNextStartedActivityForResult().intent;
        File f = new File(w.getCacheDir(), "picked.txt");
        // A plain text file is picked the second time, so the pick is no image.
        java.nio.file.Files.write(f.toPath(), "no picture".getBytes());
        shadowOf(w).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        // The first pick's 40 px picture is still shown after that failed pick.
        assertEquals(40, ((BitmapDrawable) ((ImageView) w.findViewById(R.id.wallpaper)).getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void fullScreenShowsTheConversationAndCaptures() {
        openNew();
        say(taro, "A");
        say(mayu, "B");
        click(R.id.btnFullScreen);
        Intent i = shadowOf(c).getNextStartedActivity();
        conf.pause().stop();
        FullScreenActivity f = Robolectric.buildActivity(FullScreenActivity.class, i).setup().get();
        LinearLayout ll = f.findViewById(R.id.ll);
        // The full-screen view has exactly one row per balloon, and shows mayu's name on the
        // second.
        assertEquals(2, ll.getChildCount());
        assertEquals("B", ((TextView) ll.getChildAt(1).findViewById(R.id.textView)).getText().toString());
        assertEquals("我が家のまゆちゃん", ((TextView) ll.getChildAt(1).findViewById(R.id.nameView)).getText().toString());
        f.findViewById(R.id.btn_doCapture).performClick();  // the button FullScreenActivity hides on resume, as coded
        // Advancing the clock one second lets delayed capture work run before the media scanner is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        String path = ShadowMediaScannerConnection.getSavedPaths().iterator().next();
        // The capture is saved under SelfTalking on external storage and is handed to the media
        // scanner as image/jpeg.
        assertTrue(path, path.startsWith(android.os.Environment.getExternalStorageDirectory() + "/SelfTalking/"));
        assertEquals("[image/jpeg]", ShadowMediaScannerConnection.getSavedMimeTypes().toString());
        BitmapFactory.Options o = new BitmapFactory.Options();
        Bitmap shot = BitmapFactory.decodeFile(path, o);
        assertEquals("image/jpeg", o.outMimeType);
        // The shot is as wide as the full-screen window's decor view.
        assertEquals(f.getWindow().getDecorView().getWidth(), shot.getWidth());
    }
}
