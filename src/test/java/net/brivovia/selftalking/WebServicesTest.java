/*
 * Drives the app's screens under Robolectric against a local WebStub server and checks what the
 * server recorded: theaterPosts for publishing, coactionPosts for the shared meeting,
 * speechRequests for voice. Each test starts from an icon 太郎 that has a noise photo saved and a
 * reading rule in the preferences. The helpers open a screen, type, pick that icon and tap. A test
 * then waits on the activity's task or voiceTask future and drains the main looper before it reads
 * toasts or results.
 */
package net.brivovia.selftalking;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioTrack;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import stubserver.WebStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

/** Publish, shared meeting and voice, against the web services' stand-in (stubserver.WebStub). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebServicesTest {
    /**
     * The application object, cast to the app's Globals; tests set its DocId and SelectId before
     * opening a screen.
     */
    Globals g;
    SharedPreferences pref;
    /**
     * Row id of the icon 太郎 inserted in start(); also used as that icon's view id in the icon bar.
     */
    long taro;
    Bitmap photo;

    @Before
    public void start() throws Exception {
        // The server is started before each test and stopped after it in stop(), so each test runs
        // against its own start of the server.
        WebStub.start("stubs/server/keystore.jks");
        g = (Globals) RuntimeEnvironment.getApplication();
        pref = g.getSharedPreferences("user_pref", 0);
        IconAdapter icons = new IconAdapter(g);
        // The fourth argument reaches the server as bgcolor #0000FF and the fifth as fgcolor
        // #FFFFFF, as the meeting test checks.
        taro = icons.insert("1", "太郎", "", String.valueOf(Color.BLUE), String.valueOf(Color.WHITE));
        // A photo for 太郎: noise, so that its base64 holds "+" and "/".
        photo = Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888);
        // A fixed seed gives the same noise, and so the same base64, on every run.
        Random r = new Random(7);
        // The 0xff000000 mask forces full alpha, so every pixel is opaque.
        for (int y = 0; y < 32; y++) for (int x = 0; x < 48; x++) photo.setPixel(x, y, 0xff000000 | r.nextInt());
        // The upload tests rely on the app finding the icon's photo under the name "<row id>.png".
        g.savePng(photo, taro + ".png");
        // A reading rule (KanaActivity's lists).
        pref.edit().putString("before", "[\"サンプル\"]").putString("after", "[\"みほん\"]").commit();
    }

    @After
    public void stop() {
        WebStub.stop();
    }

    static void idle() {
        // Runs everything queued on the main looper, such as toasts and onPostExecute, which
        // Robolectric does not run on its own.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Activity a, int id, String text) {
        EditText e = a.findViewById(id);
        e.requestFocus();
        e.setText(text);
    }

    static String toast() {
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /** Picks an icon in the icon bar of the editor or the meeting screen. */
    static void pickIcon(Activity a, long id) {
        a.findViewById(R.id.btnIcon).performClick();
        // Finds the icon view by the icon's row id, which the icon bar uses as the view id; the
        // cast to int keeps only the low 32 bits of the id.
        a.findViewById(R.id.iconll).findViewById((int) id).performClick();
    }

    /** A base64 icon as the stand-in received it: it holds "+" and decodes to the photo's size. */
    void assertPhoto(String sent, String received) {
        // The "+" shows that form encoding on the way to the server did not turn it into a space.
        assertTrue(sent.contains("+"));
        assertEquals(sent, received);
        byte[] jpeg = Base64.decode(received, Base64.DEFAULT);
        // Only the size is compared, because JPEG is lossy; a body that is not an image decodes to
        // null and fails at getWidth.
        Bitmap b = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(photo.getWidth(), b.getWidth());
        assertEquals(photo.getHeight(), b.getHeight());
    }

    /** The editor with one balloon, its menu's 作品のアップロード公開 tapped: the PostActivity it starts. */
    PostActivity openPost() {
        g.DocId = -1;
        ConfActivity c = Robolectric.buildActivity(ConfActivity.class).setup().get();
        pickIcon(c, taro);
        // The "+" and "%41" must reach the server verbatim, not decoded to a space and "A"; the
        // check at json_conf expects exactly this text.
        type(c, R.id.editText, "1+1は2だよ %41");
        c.findViewById(R.id.btnSay).performClick();
        c.findViewById(R.id.btn_menu).performClick();
        idle();
        // The editor's menu is the latest dialog; the label of item 0 is checked before that item
        // is tapped.
        ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("作品のアップロード公開...", menu.getAdapter().getItem(0).toString());
        shadowOf(menu).performItemClick(0);
        // Robolectric only records started activities, so the intent is taken here and
        // PostActivity is built from it by hand.
        Intent i = shadowOf(c).getNextStartedActivity();
        assertEquals(PostActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(PostActivity.class, i).setup().get();
    }

    @Test
    public void publishPostsTheWorkAndOpensItsPage() throws Exception {
        PostActivity p = openPost();
        type(p, R.id.editTitle, "はじめての作品");
        type(p, R.id.editPoster, "くま");
        type(p, R.id.editCode, "abc123");
        p.findViewById(R.id.checkRules).performClick();
        p.findViewById(R.id.btnPost).performClick();
        // Waits for the background post; if it takes longer than 10 seconds, get throws
        // TimeoutException and the test fails.
        p.task.get(10, TimeUnit.SECONDS);

        Intent view = shadowOf(p).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The first work posted to the server gets id 1.
        assertEquals("http://app-site.example/theater/?id=1", view.getDataString());
        assertEquals(1, WebStub.theaterPosts.size());
        Map<String, String> w = WebStub.theaterPosts.get(0);
        assertTrue(w.get("json_conf").contains("\"1+1は2だよ %41\""));
        JSONObject icon = new JSONObject(w.get("json_icon")).getJSONArray("json_icon").getJSONObject(0);
        assertEquals(taro, icon.getLong("iconId"));
        assertEquals("太郎", icon.getString("name"));
        // Color.BLUE is 0xFF0000FF; the app sends it without alpha as #0000FF.
        assertEquals("#0000FF", icon.getString("bgcolor"));
        assertPhoto(p.getIconData(taro), icon.getString("src"));
        JSONObject attr = new JSONObject(w.get("json_attr")).getJSONObject("json_attr");
        assertEquals("[{\"before\":\"サンプル\",\"after\":\"みほん\"}]", attr.getString("kana"));
        JSONObject poster = new JSONObject(w.get("json_poster")).getJSONObject("json_poster");
        assertEquals("はじめての作品", poster.getString("title"));
        assertEquals("abc123", poster.getString("passcode"));
        assertEquals("false", poster.getString("voice"));
        assertEquals(pref.getString("deviceUid", null), w.get("deviceuid"));
        p.findViewById(R.id.btnPost).performClick();   // again in the same screen: each icon once
        p.task.get(10, TimeUnit.SECONDS);
        assertEquals(1, new JSONObject(WebStub.theaterPosts.get(1).get("json_icon")).getJSONArray("json_icon").length());
    }

    @Test
    public void formChecksStopThePost() {
        PostActivity p = openPost();
        type(p, R.id.editTitle, "作品");
        type(p, R.id.editPoster, "くま");
        type(p, R.id.editCode, "abc123");
        p.findViewById(R.id.btnPost).performClick();
        // With the rules box unchecked, the post is refused before any other check.
        assertEquals("利用規約を確認してチェックを入れてください", toast());
        p.findViewById(R.id.checkRules).performClick();
        // The code takes letters and digits only: this entry is dropped, leaving a required field empty.
        type(p, R.id.editCode, "ab-12");
        assertEquals("", ((EditText) p.findViewById(R.id.editCode)).getText().toString());
        p.findViewById(R.id.btnPost).performClick();
        assertEquals("入力されていない必須項目があります", toast());
        // No task exists, so no post was started.
        assertEquals(null, p.task);
        assertEquals(0, WebStub.theaterPosts.size());
    }

    /** The meeting screen opened from the launcher's menu, a message typed. */
    CoactionActivity openMeeting(String text) {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Taps the menu item whose id is 3, which starts CoactionActivity.
        shadowOf(m).clickMenuItem(3);
        Intent i = shadowOf(m).getNextStartedActivity();
        assertEquals(CoactionActivity.class.getName(), i.getComponent().getClassName());
        CoactionActivity c = Robolectric.buildActivity(CoactionActivity.class, i).setup().get();
        type(c, R.id.editText, text);
        return c;
    }

    @Test
    public void meetingPostAfterConsent() throws Exception {
        // The newline must arrive as "<br>", as checked below, while "+" and "%41" stay unchanged.
        CoactionActivity c = openMeeting("1+1=2 です %41\nよろしく");
        pickIcon(c, taro);
        c.findViewById(R.id.btnSay).performClick();
        // The first send without prior consent only shows the confirmation popup and starts no
        // task.
        assertEquals(View.VISIBLE, c.findViewById(R.id.popup_confirmation).getVisibility());
        assertEquals(null, c.task);
        // 同意して投稿
        ((android.view.ViewGroup) c.findViewById(R.id.popup_confirmation)).getChildAt(2).performClick();
        c.task.get(10, TimeUnit.SECONDS);
        idle();

        assertEquals(View.GONE, c.findViewById(R.id.popup_confirmation).getVisibility());
        // Consent is stored, so later sends skip the popup; the next test sets it in advance.
        assertTrue(pref.getBoolean("coactionRulesChecked", false));
        // The text box is cleared only after a successful send; after a failure it keeps the text.
        assertEquals("", c.editText.getText().toString());
        Map<String, String> m = WebStub.coactionPosts.get(0);
        assertEquals("太郎", m.get("name"));
        assertEquals("1+1=2 です %41<br>よろしく", m.get("mes"));
        assertEquals("#FFFFFF", m.get("fgcolor"));
        assertEquals("#0000FF", m.get("bgcolor"));
        assertEquals(pref.getString("deviceUid", null), m.get("deviceuid"));
        assertTrue(m.get("icon").startsWith("data:image/jpeg;base64,"));
        // 23 is the length of "data:image/jpeg;base64,"; the app's encoding must also use JPEG
        // quality 90 for the strings to be equal.
        assertPhoto(c.getIconDataJpeg(taro, 90), m.get("icon").substring(23));
    }

    @Test
    public void defaultIconNameRefusedAndFailureShown() throws Exception {
        pref.edit().putBoolean("coactionRulesChecked", true).commit();
        // As an int colour, "-1" is 0xFFFFFFFF, opaque white.
        long noName = new IconAdapter(g).insert("1", "", "", "-1", "-1");
        // The first icon, selected on opening, is the default one (我が家のまゆちゃん).
        CoactionActivity c = openMeeting("やあ");
        c.findViewById(R.id.btnSay).performClick();
        // Refused in the app before any request: no task starts and the server records nothing.
        assertEquals("デフォルトのアイコン名は使用できません", toast());
        assertEquals(null, c.task);

        // An icon without a name: the meeting answers "-1".
        pickIcon(c, noName);
        c.findViewById(R.id.btnSay).performClick();
        // The server answers "-1" for an empty name; the app shows the failure and keeps the text.
        c.task.get(10, TimeUnit.SECONDS);
        assertEquals("送信に失敗しました", toast());
        assertEquals("やあ", c.editText.getText().toString());
        assertEquals(0, WebStub.coactionPosts.size());
    }

    @Test
    public void voiceSettingsSavedAndSamplePlayed() throws Exception {
        // Selects the icon whose voice the settings screen edits.
        g.SelectId = taro;
        ActivityController<VoiceSettingActivity> vc = Robolectric.buildActivity(VoiceSettingActivity.class).setup();
        VoiceSettingActivity v = vc.get();
        ((Spinner) v.findViewById(R.id.spinner_speaker)).setSelection(0);
        ((SeekBar) v.findViewById(R.id.seekBar_pitch)).setProgress(70);
        ((SeekBar) v.findViewById(R.id.seekBar_speed)).setProgress(30);
        // Taking the screen through pause, stop and destroy makes it store the settings before the
        // database is read below.
        vc.pause().stop().destroy();
        Cursor cur = new IconAdapter(g).getItem(taro);
        cur.moveToFirst();
        JSONObject profile = new JSONObject(cur.getString(cur.getColumnIndex("profile")));
        assertEquals(0, profile.getInt("speaker"));
        // Pitch progress 70 is stored as 120; speed progress 30 is sent as "80" below, so both
        // bars map with an offset of 50.
        assertEquals(120, profile.getInt("pitch"));
        assertEquals("太郎", cur.getString(cur.getColumnIndex("name")));

        // A fresh screen must show the saved speaker and speed.
        v = Robolectric.buildActivity(VoiceSettingActivity.class).setup().get();
        assertEquals(0, ((Spinner) v.findViewById(R.id.spinner_speaker)).getSelectedItemPosition());
        assertEquals(30, ((SeekBar) v.findViewById(R.id.seekBar_speed)).getProgress());

        List<byte[]> played = new ArrayList<>();
        List<Integer> rates = new ArrayList<>();
        // Records each buffer written to an AudioTrack together with its sample rate.
        ShadowAudioTrack.OnAudioDataWrittenListener l = (track, data, format) -> {
            played.add(data);
            rates.add(format.getSampleRate());
        };
        ShadowAudioTrack.addAudioDataListener(l);
        try {
            v.findViewById(R.id.btn_play).performClick();
            v.voiceTask.get(20, TimeUnit.SECONDS);
            // Any other speaker is played at 44100 Hz.
            ((Spinner) v.findViewById(R.id.spinner_speaker)).setSelection(1);
            v.findViewById(R.id.btn_play).performClick();
            v.voiceTask.get(20, TimeUnit.SECONDS);
        } finally {
            ShadowAudioTrack.removeAudioDataListener(l);
        }
        Map<String, String> req = WebStub.speechRequests.get(0);
        // The reading rule from start() has been applied (みほん), and the text ends with a
        // full-width space.
        assertEquals("これはみほんだよ\u3000", req.get("text"));
        // Speaker position 0 is sent as "show" and played at 16000 Hz; position 1 is sent as
        // "haruka".
        assertEquals("show", req.get("speaker"));
        assertEquals("120", req.get("pitch"));
        assertEquals("80", req.get("speed"));
        assertEquals("haruka", WebStub.speechRequests.get(1).get("speaker"));
        assertEquals(List.of(16000, 44100), rates);
        // The first line wrote more than 16000 bytes of audio.
        assertTrue(played.get(0).length > 16000);
    }

    @Test
    public void aPlayedLineIsReleasedAndTheScreenNotHeld() throws Exception {
        g.SelectId = taro;
        VoiceSettingActivity v = Robolectric.buildActivity(VoiceSettingActivity.class).setup().get();
        v.findViewById(R.id.btn_play).performClick();
        v.voiceTask.get(20, TimeUnit.SECONDS);
        long t = System.nanoTime();
        idle();  // onPostExecute, on the UI thread
        // onPostExecute must return at once and must not wait for playback to end.
        assertTrue(System.nanoTime() - t < 1_000_000_000L);
        // The line ends: the track reports its marker (NATIVE_EVENT_MARKER) as a device does.
        AudioTrack first = v.audioTrack;
        // Passes the track through a WeakReference, as the native callback does, with event 3 and
        // zero or null for the other arguments.
        ReflectionHelpers.callStaticMethod(AudioTrack.class, "postEventFromNative", from(Object.class, new WeakReference<>(first)),
                from(int.class, 3), from(int.class, 0), from(int.class, 0), from(Object.class, null));
        idle();
        // Handling the marker stops the finished track.
        assertEquals(AudioTrack.PLAYSTATE_STOPPED, first.getPlayState());
        v.findViewById(R.id.btn_play).performClick();
        v.voiceTask.get(20, TimeUnit.SECONDS);
        // Playing again releases the earlier track, which then reports STATE_UNINITIALIZED.
        assertEquals(AudioTrack.STATE_UNINITIALIZED, first.getState());
    }
}
