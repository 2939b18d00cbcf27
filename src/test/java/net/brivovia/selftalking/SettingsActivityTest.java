/*
 * Tests of the settings screen as the launcher opens it: switches and sort order kept in the
 * "user_pref" preferences and in Globals, the background colour and wallpaper, and the link
 * buttons. open() builds a new settings screen, so reopening after destroy checks what was stored,
 * and other screens are built afterwards to show the settings take effect. find() looks through a
 * view tree for the first view of a type, and openOn() counts the process's open descriptors on a
 * file through /proc/self/fd. These tests run with native graphics, so bitmaps really are encoded,
 * decoded and measured.
 */
package net.brivovia.selftalking;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;

import com.flask.colorpicker.ColorPickerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Settings jobs (switches and sort, wallpaper, links), from SettingsActivity as the launcher's menu opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsActivityTest {
    /**
     * Parallel to KEYS: the switch at each index is stored under the key at the same index.
     */
    static final int[] SWITCHES = {R.id.recentIconEnabled, R.id.dialogueEnabled, R.id.coactionEnabled, R.id.trimEnabled};
    static final String[] KEYS = {"recentIconEnabled", "dialogueEnabled", "coactionEnabled", "trimEnabled"};
    Globals g;
    SharedPreferences pref;
    ActivityController<SettingsActivity> ctl;
    SettingsActivity s;

    @Before
    public void start() {
        g = (Globals) RuntimeEnvironment.getApplication();
        // The preferences file the settings screen writes to.
        pref = g.getSharedPreferences("user_pref", 0);
        open();
    }

    void open() {
        // A fresh activity each time, so its views show what is stored.
        ctl = Robolectric.buildActivity(SettingsActivity.class).setup();
        s = ctl.get();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    <T extends View> T find(ViewGroup root, Class<T> type) {
        // Depth-first and in child order; the first match found is returned, or null if the
        // subtree has none.
        for (int i = 0; i < root.getChildCount(); i++) {
            View v = root.getChildAt(i);
            if (type.isInstance(v)) return type.cast(v);
            T t = v instanceof ViewGroup ? find((ViewGroup) v, type) : null;
            if (t != null) return t;
        }
        return null;
    }

    Intent started(android.app.Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void switchesAndSortAreKeptAndReachTheScreens() {
        Spinner sort = s.findViewById(R.id.spinner_sort);
        // With nothing stored, position 1 (updated, newest first) is selected.
        assertEquals(1, sort.getSelectedItemPosition());  // nothing stored: updated, newest first
        for (int id : SWITCHES) {
            // Every switch starts checked, and one click turns it off.
            assertTrue(((Switch) s.findViewById(id)).isChecked());
            s.findViewById(id).performClick();
        }
        s.findViewById(R.id.sortByTitleEnabled).performClick();
        assertTrue(pref.getBoolean("sortByTitleEnabled", false));
        sort.setSelection(2);  // タイトル名（昇順）
        idle();
        // Read with default true, so a key that was never written fails the check.
        for (String key : KEYS) assertFalse(key, pref.getBoolean(key, true));
        assertTrue(pref.getBoolean("sortInAscending", false));
        assertTrue(g.sortByTitleEnabled && g.sortInAscending);  // what the list sorts by (MainActivityTest j2)

        ctl.pause().stop().destroy();
        // The rebuilt screen shows the stored values.
        open();
        for (int id : SWITCHES) assertFalse(((Switch) s.findViewById(id)).isChecked());
        assertTrue(((Switch) s.findViewById(R.id.sortByTitleEnabled)).isChecked());
        assertEquals(2, ((Spinner) s.findViewById(R.id.spinner_sort)).getSelectedItemPosition());

        // trimming off: a new icon comes straight from the picker, not through CropActivity
        IconActivity icons = Robolectric.buildActivity(IconActivity.class).setup().get();
        icons.findViewById(R.id.btnAdd).performClick();
        // With trimming off, the add button starts a chooser directly instead of CropActivity.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(icons).getNextStartedActivityForResult().intent.getAction());
        // recent icons off: a tapped icon stays where it is in the editor's icon bar
        IconAdapter ia = new IconAdapter(g);
        ia.globals = g;
        // A second icon gives the editor's bar more than one icon to tap.
        ia.insert("1", "太郎", "", String.valueOf(Color.BLUE), String.valueOf(Color.WHITE));
        // DocId -1 makes the editor open as a new conversation.
        g.DocId = -1;
        ConfActivity c = Robolectric.buildActivity(ConfActivity.class).setup().get();
        LinearLayout bar = c.findViewById(R.id.iconll);
        View last = bar.getChildAt(bar.getChildCount() - 1);
        last.performClick();
        // With recent icons off, the tapped last icon stays the same view at the last position.
        assertSame(last, bar.getChildAt(bar.getChildCount() - 1));
    }

    @Test
    public void wallpaperAndDefaultBackgroundColour() throws IOException {
        s.findViewById(R.id.bgColorButton).performClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // The picker is a ColorPickerView from the colour picker library inside the dialog; child
        // 2 is a row of swatches and child 3 of it is the swatch tapped.
        ColorPickerView grid = find((ViewGroup) picker.getWindow().getDecorView(), ColorPickerView.class);
        View swatch = ((ViewGroup) grid.getChildAt(2)).getChildAt(3);
        swatch.performClick();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        int colour = ((ColorDrawable) swatch.getBackground()).getColor();
        // The tapped swatch's colour is stored as "backgroundColor"; the default 0 makes a missing
        // key fail.
        assertEquals(colour, pref.getInt("backgroundColor", 0));

        s.findViewById(R.id.wallpaperButton).performClick();
        WallpaperActivity w = Robolectric.buildActivity(WallpaperActivity.class, started(s)).setup().get();
        w.findViewById(R.id.btnSelect).performClick();
        Intent chooser = shadowOf(w).getNextStartedActivityForResult().intent;
        // The wallpaper screen's picker is a chooser wrapping ACTION_OPEN_DOCUMENT.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Bitmap b = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        File f = new File(w.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The pick is answered with a 40 x 20 JPEG as a file Uri, and the screen saves it as
        // "wallpaper.jpg" in the files directory.
        shadowOf(w).receiveResult(chooser, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        File saved = w.getFileStreamPath("wallpaper.jpg");
        assertEquals(40, BitmapFactory.decodeFile(saved.getPath()).getWidth());
        // Rotating rewrites the saved file with the sides swapped: 20 wide, 40 high.
        w.findViewById(R.id.btnRotate).performClick();
        Bitmap turned = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(20, turned.getWidth());
        assertEquals(40, turned.getHeight());

        // a new conversation starts with the wallpaper and the colour
        g.DocId = -1;
        ConfActivity c = Robolectric.buildActivity(ConfActivity.class).setup().get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) c.findViewById(R.id.wallpaper)).getDrawable()).getBitmap();
        // The editor shows the rotated wallpaper (40 high) over the chosen background colour.
        assertEquals(40, shown.getHeight());
        assertEquals(colour, ((ColorDrawable) c.findViewById(R.id.frame).getBackground()).getColor());

        w.findViewById(R.id.btnDelete).performClick();
        assertFalse(saved.exists());
        // Deleting removes the file and leaves the image view's drawable without a bitmap.
        assertNull(((BitmapDrawable) ((ImageView) w.findViewById(R.id.wallpaper)).getDrawable()).getBitmap());
    }

    /** How many descriptors of this process are open on the file. */
    static long openOn(File f) throws IOException {
        // toRealPath resolves symbolic links so the path compares equal to the targets read from
        // /proc/self/fd; this works only where that directory exists, as on Linux.
        Path path = f.toPath().toRealPath();
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(path);
                } catch (IOException e) {
                    // Descriptors that close while the list is read, or cannot be read, count as
                    // not on the file.
                    return false;
                }
            }).count();
        }
    }

    @Test
    public void savedWallpaperKeptWhenThePickIsNoImage() throws IOException {
        Bitmap b = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        // An existing 40 x 20 wallpaper is written before the screen opens.
        try (FileOutputStream out = g.openFileOutput("wallpaper.jpg", 0)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        File saved = g.getFileStreamPath("wallpaper.jpg");
        s.findViewById(R.id.wallpaperButton).performClick();
        WallpaperActivity w = Robolectric.buildActivity(WallpaperActivity.class, started(s)).setup().get();
        // Loading the wallpaper leaves no descriptor open on the file.
        assertEquals(0, openOn(saved));
        w.findViewById(R.id.btnSelect).performClick();
        Intent chooser = shadowOf(w).getNextStartedActivityForResult().intent;
        File f = new File(w.getCacheDir(), "picked.txt");
        // A text file, so the pick decodes to no image.
        Files.write(f.toPath(), "no picture".getBytes());
        shadowOf(w).receiveResult(chooser, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        // The previous wallpaper stays shown when the pick is no image.
        assertEquals(40, ((BitmapDrawable) ((ImageView) w.findViewById(R.id.wallpaper)).getDrawable()).getBitmap().getWidth());
        w.findViewById(R.id.btnRotate).performClick();
        // Rotating rewrites the saved file without leaving a descriptor open on it, and the result
        // is 20 wide.
        assertEquals(0, openOn(saved));
        assertEquals(20, BitmapFactory.decodeFile(saved.getPath()).getWidth());
    }

    @Test
    public void linksOpenAsViewIntents() {
        ArrayList<View> privacy = new ArrayList<>();
        // The privacy link is found by its shown text.
        s.getWindow().getDecorView().findViewsWithText(privacy, "プライバシーポリシー", View.FIND_VIEWS_WITH_TEXT);
        // Links and addresses are parallel arrays; each tap must start an ACTION_VIEW intent for
        // its address.
        View[] links = {s.findViewById(R.id.site), s.findViewById(R.id.docomo), privacy.get(0)};
        String[] urls = {"https://developer.example/app/", "https://dev.smt.jalraro.ne.jp",
                "https://developer.example/app/rules/prrivacy_policy_of_apps.html"};
        for (int i = 0; i < links.length; i++) {
            links[i].performClick();
            Intent view = started(s);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(urls[i], view.getDataString());
        }
    }
}
