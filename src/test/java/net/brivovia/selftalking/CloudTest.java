/*
 * Robolectric tests of the cloud account, sync and format conversion, all going through the shared
 * Globals application held in g. Helpers move between screens as a user would: open settings and
 * its cloud button, back out to the launcher, open a list row. After each step later() drains the
 * main looper, for a set span where uploads or listeners need it, so posted results are in place
 * before the assertions. The last tests check the conversion between local ConfData JSON and the
 * cloud's lines JSON, and URL decoding.
 */
package net.brivovia.selftalking;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Cloud account and sync, on the Firebase stand-ins; then the conversion rules. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    /**
     * The Robolectric application cast to Globals; the tests read cloud state, the Realm and the
     * icon lists from it.
     */
    Globals g;

    @Before
    public void start() {
        g = (Globals) RuntimeEnvironment.getApplication();
    }

    static void later(long ms) {
        // Moves the main looper's clock forward by ms and runs each task due by then; 0 runs only
        // what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Presses the positive button of the newest dialog and runs what that click posted.
     */
    static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        later(0);
    }

    /** Settings, then クラウド. */
    ActivityController<CloudActivity> openCloud() {
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Calls the button handler directly with a null view, so that handler must not use its
        // argument.
        s.cloudButtonTapped(null);
        Intent next = shadowOf(s).getNextStartedActivity();
        return Robolectric.buildActivity(CloudActivity.class, next).setup();
    }

    /** Back out of a screen to the launcher: the rows that it shows before it is left again. */
    static List<String> backTo(ActivityController<?> screen, ActivityController<MainActivity> main) {
        screen.get().onBackPressed();
        // The screen is destroyed before the launcher restarts, in the same lifecycle order a real
        // back press gives.
        screen.pause().stop().destroy();
        main.restart().resume();
        List<String> rows = rows(main.get());
        // The launcher is left stopped so the next screen can be opened over it.
        main.pause().stop();
        return rows;
    }

    static void fill(CloudActivity c, String mail, String password) {
        ((EditText) c.findViewById(R.id.email_field)).setText(mail);
        ((EditText) c.findViewById(R.id.password_field)).setText(password);
    }

    /** An account made and signed in on the stand-in, with the launcher listening. */
    ActivityController<MainActivity> launchSignedIn() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // later(0) delivers the sign-in, so cloudIsEnabled is set before it is checked.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("mayu@mail.example", "secret1");
        later(0);
        assertTrue(g.cloudIsEnabled);
        return main;
    }

    static List<String> rows(MainActivity a) {
        later(0);
        ListView lv = a.findViewById(R.id.listview);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < lv.getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh row, holding the text the list
            // would show.
            View row = lv.getAdapter().getView(i, null, lv);
            String tags = ((TextView) row.findViewById(R.id.textView_tags)).getText().toString();
            // A row reads as its title plus its tags in brackets when there are any, e.g.
            // "ちゃお[日常]".
            rows.add(((TextView) row.findViewById(R.id.textView)).getText() + (tags.isEmpty() ? "" : "[" + tags + "]"));
        }
        return rows;
    }

    ActivityController<ConfActivity> openRow(MainActivity a, int row) {
        ListView lv = a.findViewById(R.id.listview);
        // The position and id both equal the row index; the started intent is then used to build
        // ConfActivity.
        lv.performItemClick(null, row, row);
        ActivityController<ConfActivity> c = Robolectric.buildActivity(ConfActivity.class, shadowOf(a).getNextStartedActivity()).setup();
        later(0);
        return c;
    }

    DatabaseReference user() {
        // The signed-in user's subtree, users/<uid>.
        return FirebaseDatabase.getInstance().getReference("users/" + g.cloudUser.getUid());
    }

    @Test
    public void createLoginLogout() {
        TodoAdapter todo = new TodoAdapter(g);
        todo.globals = g;
        // A local conversation made before any login; it must be listed only while cloud mode is
        // off.
        todo.insert("ローカル", "{\"ConfData\":[]}", "1500000000000");
        // The launcher is built and stopped so that backTo can restart it later.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        ActivityController<CloudActivity> cc = openCloud();
        CloudActivity c = cc.get();
        Switch sw = c.findViewById(R.id.switch_cloudEnabled);
        // With empty fields the create button must show no dialog.
        c.findViewById(R.id.btn_createAccount).performClick();
        later(0);
        assertNull(ShadowDialog.getLatestDialog());
        // A three-character password must make account creation fail and show the failure toast.
        fill(c, "mayu@mail.example", "123");
        c.findViewById(R.id.btn_createAccount).performClick();
        later(0);
        assertEquals("アカウント作成に失敗しました。\n入力内容が適切かどうかご確認ください。", ShadowToast.getTextOfLatestToast());

        fill(c, "mayu@mail.example", "secret1");
        c.findViewById(R.id.btn_createAccount).performClick();
        later(0);
        // Confirms the dialog that follows creation; the next second lets the switch and the cloud
        // icons update.
        ok();
        later(1000);
        assertTrue(g.cloudIsEnabled && sw.isChecked());
        assertEquals(View.VISIBLE, c.findViewById(R.id.btn_import).getVisibility());
        // A new account starts with exactly one default icon.
        assertEquals(1, g.CloudIcons.size());
        assertEquals("我が家のまゆちゃん", g.CloudIcons.get(0).name);
        // In cloud mode the launcher lists only cloud conversations, so the local one is hidden.
        assertEquals(List.of(), backTo(cc, main));

        cc = openCloud();
        sw = cc.get().findViewById(R.id.switch_cloudEnabled);
        // Switching off leaves cloud mode and brings the screen back to its login state.
        sw.performClick();
        later(0);
        assertFalse(g.cloudIsEnabled || sw.isChecked());
        assertEquals(View.VISIBLE, cc.get().findViewById(R.id.btn_login).getVisibility());
        // Back in local mode the local conversation is listed again.
        assertEquals(List.of("ローカル"), backTo(cc, main));

        cc = openCloud();
        c = cc.get();
        // The mail address is remembered while the password field comes back empty.
        assertEquals("mayu@mail.example", ((EditText) c.findViewById(R.id.email_field)).getText().toString());
        assertEquals("", ((EditText) c.findViewById(R.id.password_field)).getText().toString());
        assertFalse(c.getSharedPreferences("user_pref", 0).contains("cloud_password"));   // no password kept on the device
        fill(c, "mayu@mail.example", "secret1");
        // Login turns cloud mode back on and shows the success toast.
        c.findViewById(R.id.btn_login).performClick();
        later(0);
        assertTrue(g.cloudIsEnabled);
        assertEquals("ログイン成功！\nクラウド同期が有効になりました。", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), backTo(cc, main));
    }

    @Test
    public void conversationAndIconsSyncThroughTheCloud() {
        ActivityController<MainActivity> main = launchSignedIn();
        Bitmap pic = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
        g.addIcon("まゆ", "", String.valueOf(Color.GRAY), String.valueOf(Color.BLACK), pic, "");
        later(1000);
        // The final name and balloon colour set here are what the reopened conversation must show
        // below.
        g.updateIconName(1, "まゆ ちゃん");
        g.updateIconColor(1, String.valueOf(Color.BLACK), String.valueOf(Color.YELLOW));
        later(1000);

        main.get().findViewById(R.id.btnNew).performClick();
        ActivityController<ConfActivity> cc = Robolectric.buildActivity(ConfActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        ConfActivity conf = cc.get();
        // The icon bar holds exactly one icon to speak as.
        assertEquals(1, ((LinearLayout) conf.findViewById(R.id.iconll)).getChildCount());
        EditText text = conf.findViewById(R.id.editText);
        text.requestFocus();
        text.setText("こんにちは");
        conf.findViewById(R.id.btnSay).performClick();
        conf.onContextItemSelected(new RoboMenuItem(8));   // 名前カラー
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        choices.performItemClick(choices.getAdapter().getView(1, null, choices), 1, 1);   // 白文字
        // The editor is closed fully before the launcher resumes, so the conversation is saved
        // when the list is read.
        cc.pause().stop().destroy();

        main.restart().resume();
        // A launcher row shows the speaker's name followed by the line in corner brackets.
        assertEquals(List.of("まゆ ちゃん「こんにちは」"), rows(main.get()));
        conf = openRow(main.get(), 0).get();
        LinearLayout ll = conf.findViewById(R.id.ll);
        assertEquals(1, ll.getChildCount());
        TextView balloon = ll.getChildAt(0).findViewById(R.id.textView);
        assertEquals("こんにちは", balloon.getText().toString());
        // The balloon takes the second colour passed to updateIconColor.
        assertEquals(Color.YELLOW, ((GradientDrawable) balloon.getBackground()).getColor().getDefaultColor());
        TextView name = ll.getChildAt(0).findViewById(R.id.nameView);
        assertEquals("まゆ ちゃん", name.getText().toString());
        // The white name colour picked in the dialog is kept with the conversation.
        assertEquals(Color.WHITE, name.getCurrentTextColor());
    }

    @Test
    public void editorSavesBeforeAnyIconArrivesAndPublishWaitsForTheConf() {
        ActivityController<MainActivity> main = launchSignedIn();
        main.get().findViewById(R.id.btnNew).performClick();
        ActivityController<ConfActivity> cc = Robolectric.buildActivity(ConfActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        ConfActivity conf = cc.get();
        // No icon has arrived yet, so the bar is empty, yet saying a line must still store the
        // conversation.
        assertEquals(0, ((LinearLayout) conf.findViewById(R.id.iconll)).getChildCount());
        ((EditText) conf.findViewById(R.id.editText)).setText("まだアイコンなし");
        conf.findViewById(R.id.btnSay).performClick();
        cc.pause().stop().destroy();
        main.restart().resume();
        assertEquals(1, rows(main.get()).size());

        // PostActivity posts the conversation whose id is in g.SelectId.
        g.SelectId = main.get().list.get(0).get_id();
        ActivityController<PostActivity> pc = Robolectric.buildActivity(PostActivity.class).create().start();
        PostActivity p = pc.get();
        pc.resume();   // the conf is asked for; it has not arrived when post is tapped
        ((EditText) p.findViewById(R.id.editTitle)).setText("作品");
        ((EditText) p.findViewById(R.id.editPoster)).setText("くま");
        ((EditText) p.findViewById(R.id.editCode)).setText("abc123");
        p.findViewById(R.id.checkRules).performClick();
        p.findViewById(R.id.btnPost).performClick();
        // Posting is refused while the conf is loading: no task starts and the loading toast is
        // shown.
        assertNull(p.task);
        assertEquals("会話を読み込み中です。しばらくしてからもう一度お試しください", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void iconTagFilterInCloudMode() {
        ActivityController<MainActivity> main = launchSignedIn();
        Bitmap pic = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // Only the first icon has a tag, so filtering by that tag must leave it alone.
        g.addIcon("くま", "", String.valueOf(Color.GRAY), String.valueOf(Color.BLACK), pic, "家族");
        g.addIcon("うさぎ", "", String.valueOf(Color.GRAY), String.valueOf(Color.BLACK), pic, "");
        later(1000);
        // Menu item 0 on the launcher opens the icon list.
        shadowOf(main.get()).clickMenuItem(0);
        IconActivity a = Robolectric.buildActivity(IconActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        later(0);
        ListView lv = a.findViewById(R.id.listview);
        assertEquals(2, lv.getCount());
        a.findViewById(R.id.btnIconTagFilter).performClick();
        ListView tags = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Picks the first entry of the tag filter dialog.
        shadowOf(tags).performItemClick(0);
        lv.requestLayout();
        lv.layout(0, 0, 480, 800);   // a frame drawn before the icons come back
        later(0);
        // Once the looper has run, the list must show the filtered result even though a layout
        // pass came in between.
        assertEquals(1, lv.getCount());
        assertEquals("くま", ((ListIconItem) lv.getItemAtPosition(0)).getName());
    }

    @Test
    public void importCopiesLocalDataIntoTheAccount() throws Exception {
        // Local data: the default icon (id 1) with a tag, a conversation with a tag, attributes,
        // its own wallpaper and an image balloon.
        Bitmap pic = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        pic.eraseColor(Color.BLUE);
        TodoAdapter todo = new TodoAdapter(g);
        todo.globals = g;
        // The second line is an image balloon referring to abc, whose picture is saved below as
        // abc.png.
        long id = todo.insert("ちゃお", "{\"ConfData\":[{\"text\":\"やあ\",\"iconId\":1,\"align\":0},"
                + "{\"text\":\"<entryImage>abc\",\"iconId\":1,\"align\":2}]}", "1500000000000");
        g.savePng(pic, "abc.png");
        LocalTags tags = new LocalTags();
        tags.confId = id;
        tags.tags = "日常";
        tags.iconTagFilter = "";
        LocalIconTags iconTags = new LocalIconTags();
        iconTags.realmSet$iconId(1);
        iconTags.realmSet$tags("家族");
        ConfAttr attr = new ConfAttr();
        attr.realmSet$_id(id);
        attr.realmSet$nameColor(Color.WHITE);
        attr.setBackgroundImage(pic);
        // Tags, icon tags and attributes are written in one Realm transaction, since Realm writes
        // must run inside one.
        g.realm.beginTransaction();
        g.realm.copyToRealm(tags);
        g.realm.copyToRealm(iconTags);
        g.realm.copyToRealm(attr);
        g.realm.commitTransaction();

        CloudActivity c = openCloud().get();
        // The account is created after the cloud screen is open, which then offers the import.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("mayu@mail.example", "secret1");
        later(0);
        c.findViewById(R.id.btn_import).performClick();
        // Confirms the import question; the completion message is read from the dialog that
        // follows.
        ok();
        assertEquals("全データのインポートが完了しました。", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Five seconds leave time for the uploads and the listeners that refill CloudIcons.
        later(5000);
        assertEquals("我が家のまゆちゃん", g.CloudIcons.get(0).name);
        // The tag of local icon 1 now belongs to the account's default icon.
        assertEquals("家族", g.CloudIcons.get(0).tags);

        // Deleting the local picture makes opening the conversation fetch it back.
        g.deleteFile("abc.png");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(List.of("ちゃお[日常]"), rows(main));
        ConfActivity conf = openRow(main, 0).get();
        assertTrue(g.getFileStreamPath("abc.png").exists());   // fetched back from storage
        assertNotNull(((ImageView) conf.findViewById(R.id.wallpaper)).getDrawable());
        assertEquals(Color.WHITE, conf.nameColor);
        // Both the text line and the image line return as balloons.
        assertEquals(2, ((LinearLayout) conf.findViewById(R.id.ll)).getChildCount());
    }

    @Test
    public void importWithoutConversationsStillListsTheIcons() {
        launchSignedIn();
        // An import with no local conversations must still finish and refill the icon list.
        g.importData();
        later(5000);
        assertEquals(1, g.CloudIcons.size());
    }

    @Test
    public void otherDevicesNotificationsReload() {
        MainActivity main = launchSignedIn().get();
        Map<String, Object> conf = new HashMap<>();
        conf.put("uuid", "x");
        conf.put("summary", "よその端末");
        conf.put("updated", 100);
        user().child("list/x").setValue(conf);
        Map<String, Object> ntf = new HashMap<>();
        ntf.put("key", "listChanged");
        // The entry is written first; the notification names this device, so the launcher must not
        // reload for it.
        ntf.put("deviceUuid", g.deviceUuid);
        user().child("notifications/listChanged").setValue(ntf);
        later(3000);
        assertEquals(List.of(), rows(main));   // own notification: no reload

        // The same notification from another device triggers the reload that picks up the entry.
        ntf.put("deviceUuid", "other-device");
        user().child("notifications/listChanged").setValue(ntf);
        later(3000);
        assertEquals(List.of("よその端末"), rows(main));

        Map<String, Object> icon = new HashMap<>();
        icon.put("uuid", "z");
        // Names are stored URL-encoded; the icon list must show them decoded.
        icon.put("name", "%E3%81%8F%E3%81%BE");
        user().child("icons/z").setValue(icon);
        ntf.put("key", "iconChanged");
        user().child("notifications/iconChanged").setValue(ntf);
        later(3000);
        assertEquals("くま", g.CloudIcons.get(0).name);
    }

    @Test
    public void linesJsonRoundTripKeepsBreaksAlignmentsImagesAndEmoji() throws Exception {
        // Local icon ids map to cloud uuids through idIconDict; id 2 is an emoji icon, and
        // wkIconIdNext is the next id after them.
        g.idIconDict.put(1, "icon-uuid");
        g.idIconDict.put(2, "emoji:🐻");
        g.wkIconIdNext = 3;
        // The image line refers to abc, so its picture is saved first as abc.png.
        g.savePng(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), "abc.png");
        String local = "{\"ConfData\":[{\"text\":\"一行目\\n100% 1+1\",\"iconId\":1,\"align\":0},"
                + "{\"text\":\"<entryImage>abc\",\"iconId\":2,\"align\":2},{\"text\":\"ラベル\",\"iconId\":1,\"align\":1}]}";
        // Local ConfData becomes the cloud's lines array: a line break turns into <br>, the image
        // line into #entry-image#abc.png, and align 1 into type center.
        String cloud = g.getlinesJsonFromLocalJsonString(local);
        JSONArray lines = new JSONArray(cloud);
        // The % and + pass through unchanged.
        assertEquals("一行目<br>100% 1+1", lines.getJSONObject(0).getString("mes"));
        assertEquals("#entry-image#abc.png", lines.getJSONObject(1).getString("mes"));
        assertEquals("emoji:🐻", lines.getJSONObject(1).getString("iconUuid"));
        assertEquals("center", lines.getJSONObject(2).getString("type"));

        // Converting back under conversation id c must restore each text and alignment.
        JSONArray back = new JSONObject(g.getJsonStringFromLinesJson("c", cloud)).getJSONArray("ConfData");
        JSONArray orig = new JSONObject(local).getJSONArray("ConfData");
        for (int i = 0; i < 3; i++) {
            assertEquals(orig.getJSONObject(i).getString("text"), back.getJSONObject(i).getString("text"));
            assertEquals(orig.getJSONObject(i).getInt("align"), back.getJSONObject(i).getInt("align"));
        }
        assertEquals(1, back.getJSONObject(0).getInt("iconId"));
        // The emoji icon gets a local id again that maps back to its emoji uuid.
        assertEquals("emoji:🐻", g.getIconUuid(back.getJSONObject(1).getInt("iconId")));
    }

    @Test
    public void decodeUrlStringKeepsStrayPercentAndPlus() {
        // A % without two hex digits after it and a literal + are kept as they are, while a valid
        // escape such as %20 decodes.
        assertEquals("100%", g.decodeUrlString("100%"));
        assertEquals("1+1", g.decodeUrlString("1+1"));
        assertEquals("あ b", g.decodeUrlString("%E3%81%82%20b"));
        // Encoding and then decoding returns the original, spaces, plus and percent included.
        assertEquals("まゆ ちゃん+1 100%", g.decodeUrlString(g.encodeUrlString("まゆ ちゃん+1 100%")));
    }
}
