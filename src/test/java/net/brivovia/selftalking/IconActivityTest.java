/*
 * Robolectric tests that drive the icon screen the way the launcher's first menu entry opens it,
 * then check the list rows, the stored pictures and the editor's icon bar. open() runs before each
 * test and sets up the shared Globals application, a fake documents provider under "test.docs",
 * the launcher and the icon screen it starts. The helpers read every row through the list adapter,
 * tap rows and pick entries of the latest list dialog by title, type into input dialogs and tap
 * colour swatches. Most helpers idle the main looper first, so posted work and dialog changes have
 * landed before anything is asserted. picture() writes a PNG that Docs serves, so result intents
 * can carry a content Uri.
 */
package net.brivovia.selftalking;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The icon jobs (add, row menu, colour screen), from IconActivity as the launcher's menu opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IconActivityTest {
    /**
     * Name a freshly added icon gets; row assertions for new icons start with it.
     */
    static final String NEW = "名無しさん";
    /**
     * Shared application object; the tests read SelectId and set CarryingBitmap and DocId on it,
     * as the screens do.
     */
    Globals g;
    MainActivity main;
    IconActivity a;

    @Before
    public void open() {
        g = (Globals) RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(Docs.class, "test.docs");
        // The launcher is set up first because the icon screen is reached only through its options
        // menu.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        a = icons();
    }

    /** The launcher's menu entry アイコン and the screen that it starts. */
    IconActivity icons() {
        shadowOf(main).clickMenuItem(0);
        // The intent the launcher just started is handed to buildActivity, so the icon screen gets
        // exactly what the launcher sent; each call builds a fresh screen, which is how a test
        // picks up changed preferences.
        return Robolectric.buildActivity(IconActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    static void idle() {
        // idleFor advances the main looper clock by 200 ms, so tasks posted with a delay inside
        // that window run too, not only pending ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** Each row as shown: name, balloon colour, text colour, tags, and whether a picture is shown. */
    List<String> rows() {
        idle();
        ListView lv = a.findViewById(R.id.listview);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < lv.getCount(); i++) {
            // getView with a null convertView inflates a fresh row for each index, so rows past
            // the visible children are read as well and no recycled view carries old state.
            View v = lv.getAdapter().getView(i, null, lv);
            // Gives, for example, "名無しさん ff00f200 ff333333 " (name, balloon colour, text colour,
            // then tags); the tags text follows a space even when empty, so expected strings end
            // in a space, and " 画像なし" is appended only when the image view has no drawable.
            rows.add(((TextView) v.findViewById(R.id.item_text)).getText() + " " + swatch(v, R.id.icon_bgcolor) + " "
                    + swatch(v, R.id.icon_fgcolor) + " " + ((TextView) v.findViewById(R.id.textView_iconTags)).getText()
                    + (((ImageView) v.findViewById(R.id.item_image)).getDrawable() == null ? " 画像なし" : ""));
        }
        return rows;
    }

    static String swatch(View row, int id) {
        // The swatch colour is the default colour of the background GradientDrawable's colour
        // state list; Integer.toHexString prints ARGB in lowercase without leading zeros, so
        // 0xff333333 becomes "ff333333" while a colour with alpha 0 would come out shorter.
        return Integer.toHexString(((GradientDrawable) row.findViewById(id).getBackground()).getColor().getDefaultColor());
    }

    /** Taps a row, which opens its menu, and chooses the entry with this title. */
    void menu(int row, String title) {
        idle();
        ListView lv = a.findViewById(R.id.listview);
        // getChildAt indexes only views already laid out, so the row has to be on screen; idling
        // first lets the list finish laying out.
        lv.performItemClick(lv.getChildAt(row), row, row);
        choose(title);
    }

    /** Chooses an entry of the latest list dialog. */
    static void choose(String title) {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        // The latest dialog may be an AppCompat or a platform AlertDialog, and the two have no
        // common type that exposes getListView, hence the two casts.
        ListView items = d instanceof AlertDialog ? ((AlertDialog) d).getListView() : ((android.app.AlertDialog) d).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Entries are matched on the String form of each adapter item, which is the shown
            // title.
            if (title.equals(String.valueOf(items.getItemAtPosition(i)))) {
                shadowOf(items).performItemClick(i);
                idle();
                return;
            }
        }
        // Fails the test with the missing title instead of silently doing nothing.
        throw new AssertionError("no entry " + title);
    }

    static AlertDialog dialog() {
        // Throws ClassCastException if the latest dialog is a platform AlertDialog, so callers use
        // it only after opening AppCompat dialogs.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void ok(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Types into the latest input dialog and presses its positive button. */
    static void type(String text) {
        ((EditText) dialog().findViewById(R.id.edit1)).setText(text);
        // edit1 is the input field of the single-line input dialog; ok() presses the positive
        // button and idles.
        ok(dialog());
    }

    /** Taps a swatch of the open colour picker (rows of swatches follow the preview bar), then ok. */
    static int pickSwatch(int row, int col) {
        // The picker is the first child of the AppCompat custom frame; its child 0 is the preview
        // bar.
        ViewGroup picker = (ViewGroup) ((ViewGroup) dialog().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        // Swatch rows follow the preview bar, so row r sits at child 1 + r; pickSwatch(3, 5) taps
        // the sixth swatch of child 4.
        View swatch = ((ViewGroup) picker.getChildAt(1 + row)).getChildAt(col);
        swatch.performClick();
        ok(dialog());
        // Returns the tapped swatch's own colour, so the test compares against whatever the
        // palette holds without hard-coding it.
        return ((ColorDrawable) swatch.getBackground()).getColor();
    }

    /** A w x h picture in one colour whose left 30% is another, as a PNG behind a content Uri. */
    Uri picture(int w, int h, int color, int stripe) throws IOException {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        Paint p = new Paint();
        p.setColor(stripe);
        // The stripe width uses integer division: a 200 x 100 picture gets a stripe over x 0 to 59
        // (200 * 3 / 10 = 60).
        new Canvas(b).drawRect(0, 0, w * 3 / 10, h, p);
        // Docs.file is set in the same statement, so the provider serves this file; each call
        // overwrites it, so only the latest picture is reachable.
        try (FileOutputStream out = new FileOutputStream(Docs.file = new File(g.getCacheDir(), "picked.png"))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The Uri path is not looked at: openFile opens Docs.file for any Uri.
        return Uri.parse("content://test.docs/image/1");
    }

    /** The documents provider behind the picker's answer. */
    public static class Docs extends ContentProvider {
        /**
         * Static so the test and the provider instance Robolectric creates see the same file.
         */
        static File file;
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the same file read-only whatever the Uri and mode.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        /**
         * Every Uri reports image/png; query, insert, delete and update below do nothing and
         * return null or 0.
         */
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The stored picture of the icon just saved. */
    Bitmap savedPicture() {
        // Reads "<SelectId>.png" from the app's files directory, so the result depends on the
        // screen having set SelectId to the icon it saved.
        return BitmapFactory.decodeFile(g.getFileStreamPath(g.SelectId + ".png").getPath());
    }

    @Test
    public void addIconThroughCropAndStraightFromThePicker() throws IOException {
        // 200 x 100 green with a red stripe over the left 60 px.
        Uri green = picture(200, 100, Color.GREEN, Color.RED);
        a.findViewById(R.id.btnAdd).performClick();
        ShadowActivity.IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(CropActivity.class.getName(), crop.intent.getComponent().getClassName());
        // The add button goes to CropActivity for a result under CROP_INTENT while trimming is on
        // (the default here).
        assertEquals(IconActivity.CROP_INTENT, crop.requestCode);
        CropActivity c = Robolectric.buildActivity(CropActivity.class, crop.intent).setup().get();
        // CropActivity starts its own picker for a result; the test answers it with the green
        // picture's Uri before confirming the crop.
        shadowOf(c).receiveResult(shadowOf(c).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(green));
        c.findViewById(R.id.cropOk).performClick();
        // Forwards CropActivity's result code and data to the icon screen, as the system would on
        // return.
        shadowOf(a).receiveResult(crop.intent, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        // Balloon: the dominant green at HSV value 0.95; text #333333.
        assertTrue(rows().toString(), rows().contains(NEW + " ff00f200 ff333333 "));
        // The saved picture is 80 px wide, and at (40, 40) it is green rather than the red of the
        // stripe.
        assertEquals(80, savedPicture().getWidth());
        assertEquals(Color.GREEN, savedPicture().getPixel(40, 40));

        // With trimming off, the next add skips CropActivity; icons() rebuilds the screen so it
        // reads the changed preference.
        g.getSharedPreferences("user_pref", 0).edit().putBoolean("trimEnabled", false).commit();
        a = icons();
        Uri blue = picture(100, 200, Color.BLUE, Color.YELLOW);
        shadowOf(a).clickMenuItem(R.id.action_add_icon);
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(IconActivity.GALLARY_INTENT, pick.requestCode);
        // The picker request is a chooser whose wrapped intent is ACTION_OPEN_DOCUMENT.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, ((Intent) pick.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(blue));
        List<String> rows = rows();
        // Three rows: the default icon plus the two added here.
        assertEquals(3, rows.size());
        // Blue at HSV value 0.95 gives 255 * 0.95 = 242.25, shown as 0xf2, the same scaling as the
        // green row's ff00f200.
        assertTrue(rows.toString(), rows.contains(NEW + " ff0000f2 ff333333 "));
        // Without cropping, the 100 x 200 picture is still stored 80 px high, and at (60, 40) it
        // is blue.
        assertEquals(80, savedPicture().getHeight());
        assertEquals(Color.BLUE, savedPicture().getPixel(60, 40));
    }

    @Test
    public void rowMenuAndTagFilterReachTheEditorsIconBar() {
        // Inserts a second icon straight into storage; the colours are passed as decimal strings
        // of the ARGB ints.
        IconAdapter db = new IconAdapter(g);
        long taro = db.insert("1", "太郎", "", String.valueOf(Color.WHITE), String.valueOf(Color.BLACK));
        Bitmap lr = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
        lr.eraseColor(Color.RED);
        // An 80 x 80 picture, red on the left half and blue on the right, saved under the new
        // icon's id so the screen shows it.
        new Canvas(lr).drawRect(40, 0, 80, 80, new Paint() {{ setColor(Color.BLUE); }});
        g.savePng(lr, taro + ".png");
        a.refreshListView();
        // The default icon is the first row; its full row text is kept for comparing the whole
        // list later.
        String mayu = rows().get(0);
        assertTrue(mayu, mayu.startsWith("我が家のまゆちゃん"));

        menu(1, "名前変更");
        type("花子");
        // After turning by 90 degrees, (60, 10) in the top-right area is red.
        menu(1, "画像回転（90度）");
        assertEquals(Color.RED, savedPicture().getPixel(60, 10));  // the left half is now on top
        menu(1, "画像変更");
        ShadowActivity.IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
        // The crop screen is not run: the picture is handed over through g.CarryingBitmap and the
        // result carries no data, so the icon screen takes it from Globals.
        g.CarryingBitmap = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
        g.CarryingBitmap.eraseColor(Color.GREEN);
        shadowOf(a).receiveResult(crop.intent, Activity.RESULT_OK, null);
        // A new picture recolours the balloon to its dominant colour (green at value 0.95), while
        // the black text colour is kept.
        assertEquals("花子 ff00f200 ff000000 ", rows().get(1));
        assertEquals(Color.GREEN, savedPicture().getPixel(60, 10));
        menu(1, "テキストカラー");
        int fg = pickSwatch(0, 2);
        menu(1, "吹き出しカラー");
        int bg = pickSwatch(3, 5);
        // The expected row is built from the colours the picker actually tapped.
        String hanako = "花子 " + Integer.toHexString(bg) + " " + Integer.toHexString(fg) + " ";
        assertEquals(Arrays.asList(mayu, hanako), rows());

        menu(1, "上へ移動");
        assertEquals(Arrays.asList(hanako, mayu), rows());
        // The order survives a reload, so the move is stored and not only held in the adapter.
        a.refreshListView();
        assertEquals(Arrays.asList(hanako, mayu), rows());
        menu(0, "上へ移動");
        // Moving the top row up changes nothing and shows a toast.
        assertEquals("最上段です", ShadowToast.getTextOfLatestToast());
        menu(0, "下へ移動");
        assertEquals(Arrays.asList(mayu, hanako), rows());

        // A new tag is attached to the row it was created from; row 0 gets both tags, in creation
        // order.
        menu(0, "新規タグ");
        type("家族");
        menu(0, "新規タグ");
        type("友達");
        // Tag selection lists existing tags; choosing 友達 and pressing ok attaches it to row 1
        // without adding a new tag.
        menu(1, "タグ選択");
        choose("友達");
        ok(dialog());
        assertEquals(Arrays.asList(mayu + "家族 友達", hanako + "友達"), rows());

        a.findViewById(R.id.btnIconTagFilter).performClick();
        choose("家族");
        // The filter leaves only rows carrying the tag, and the snackbar shows the tag's name.
        assertEquals(Arrays.asList(mayu + "家族 友達"), rows());
        assertEquals("家族", ((TextView) a.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        menu(0, "削除");
        // Deleting is refused with a toast while the filtered list shows a single icon, even
        // though two are stored.
        assertEquals("アイコンは最低1つ以上必要です", ShadowToast.getTextOfLatestToast());
        // The snackbar action clears the filter and both rows return.
        a.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals(2, rows().size());

        // The editor's icon bar: both icons, with these names, colours and tags.
        main.findViewById(R.id.btnNew).performClick();
        // The editor is built from the launcher's intent, so it loads the icons as stored by the
        // steps above.
        ConfActivity c = Robolectric.buildActivity(ConfActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        LinearLayout bar = c.findViewById(R.id.iconll);
        assertEquals(2, bar.getChildCount());
        // Each icon's view in the bar uses the icon id as its view id.
        assertTrue(bar.findViewById((int) taro) != null);
        assertEquals("花子", c.getIconName(taro));
        // getBalloonColor returns the text colour at [0] and the balloon colour at [1].
        assertEquals(fg, c.getBalloonColor(taro)[0]);
        assertEquals(bg, c.getBalloonColor(taro)[1]);
        assertEquals("友達", c.getIconTags(taro));

        menu(1, "削除");
        // Deleting asks for confirmation first; after ok, both the row and its picture file are
        // gone.
        ok(dialog());
        assertEquals(Arrays.asList(mayu + "家族 友達"), rows());
        assertFalse(g.getFileStreamPath(taro + ".png").exists());
    }

    @Test
    public void colourScreenTakesAndGivesBackTheIconsMap() {
        // The colour entry starts ColorSelectDialog as an activity; its result comes back under
        // COLOR_INTENT.
        menu(0, "カラー設定");
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(ColorSelectDialog.class.getName(), started.getComponent().getClassName());
        ColorSelectDialog d = Robolectric.buildActivity(ColorSelectDialog.class, started).setup().get();
        // Text colour from the RGB seek bars: 0x12, 0x34, 0x56 give 0xff123456.
        d.findViewById(R.id.changeTextColorButton).performClick();
        ((SeekBar) dialog().findViewById(R.id.colorPickerSeekBarR)).setProgress(0x12);
        ((SeekBar) dialog().findViewById(R.id.colorPickerSeekBarG)).setProgress(0x34);
        ((SeekBar) dialog().findViewById(R.id.colorPickerSeekBarB)).setProgress(0x56);
        ok(dialog());
        d.findViewById(R.id.changeBackgroundColorButton).performClick();
        AlertDialog picker = dialog();
        // The viewer opens a second dialog with a colour grid; once it is chosen the outer picker
        // is still the one to confirm, hence ok(picker) and not ok(dialog()).
        picker.findViewById(R.id.colorPickerViewer).performClick();
        ((GridView) dialog().findViewById(R.id.colorSelectGridView)).performItemClick(null, 6, 6);  // 0xffff0000
        ok(picker);
        assertEquals(0xff123456, ((TextView) d.findViewById(R.id.sampleTextView1)).getCurrentTextColor());
        // Leaving with back sets RESULT_OK and the chosen colours as the result.
        d.onBackPressed();

        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
        // The result is handed to onActivityResult directly, as the system would on return.
        a.onActivityResult(IconActivity.COLOR_INTENT, Activity.RESULT_OK, shadowOf(d).getResultIntent());
        // Row 0 now shows the picked balloon 0xffff0000 and text 0xff123456.
        assertEquals("我が家のまゆちゃん ffff0000 ff123456 ", rows().get(0));
    }
}
