/*
 * Tests for the reading rules screen, the VoiceText conversion that uses those rules, and the page
 * screen from the launcher's menu. Rules typed into KanaActivity are stored so that a new instance
 * lists them, and loadList("before") and loadList("after") give them back as two parallel lists.
 * VoiceText.setConf takes lines, a start index and those lists, and each getConfLine call returns
 * the next line with the rules applied, or null once none are left.
 */
package net.brivovia.selftalking;

import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reading rules and the new-app page, screens of the launcher's menu. */
@RunWith(RobolectricTestRunner.class)
public class KanaActivityTest {

    static Tuple<String, String, String, String, String, String> line(String text) {
        // Every field but the text is fixed, so only the converted text and the emotion are
        // checked.
        return new Tuple<>(text, "show", "happiness", "2", "100", "100");
    }

    void add(KanaActivity k, String before, String after) {
        ((EditText) k.findViewById(R.id.editTextBefore)).setText(before);
        ((EditText) k.findViewById(R.id.editTextAfter)).setText(after);
        k.findViewById(R.id.btnAdd).performClick();
    }

    @Test
    public void addListDeleteRulesThatReachTheVoice() {
        KanaActivity k = Robolectric.buildActivity(KanaActivity.class).setup().get();
        ListView lv = k.findViewById(R.id.lv);
        // An empty target word is refused with a toast, and the list stays empty.
        add(k, "", "から");
        assertEquals("対象ワードが未入力です", ShadowToast.getTextOfLatestToast());
        assertEquals(0, lv.getCount());
        add(k, "明日", "あした");
        add(k, "今日", "きょう");
        assertEquals("", ((EditText) k.findViewById(R.id.editTextBefore)).getText().toString());
        assertEquals("明日　→　あした", lv.getItemAtPosition(0));
        assertEquals("今日　→　きょう", lv.getItemAtPosition(1));

        shadowOf(lv).performItemClick(0);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Tapping a row only opens a confirmation; the rule is still listed until the positive
        // button is pressed.
        assertEquals(2, lv.getCount());  // nothing gone before the confirmation
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A new instance lists one rule, so the deletion was stored and not just removed from the
        // adapter.
        k = Robolectric.buildActivity(KanaActivity.class).setup().get();  // kept across visits
        lv = k.findViewById(R.id.lv);
        assertEquals(1, lv.getCount());
        assertEquals("今日　→　きょう", lv.getItemAtPosition(0));

        // the stored rules, as the voice screen loads them, convert what is spoken
        VoiceText voice = new VoiceText();
        voice.setConf(new ArrayList<Tuple>(Arrays.asList(line("今日と明日"))), 0, k.loadList("before"), k.loadList("after"));
        // Only 今日 is replaced, because the 明日 rule was deleted above.
        assertEquals("きょうと明日", voice.getConfLine().text);
    }

    @Test
    public void voiceTextAppliesRulesInOrderDropsSymbolsAndEnds() {
        VoiceText voice = new VoiceText();
        // Rules a→x and x→y, applied in list order to each line.
        voice.setConf(new ArrayList<Tuple>(Arrays.asList(line("a\"b\"*ω"), line("c'"))), 0,
                new ArrayList<>(Arrays.asList("a", "x")), new ArrayList<>(Arrays.asList("x", "y")));
        Tuple first = voice.getConfLine();
        // The quotes, the asterisk and ω are removed from the result.
        assertEquals("yb", first.text);  // a→x, then that x→y
        assertEquals("happiness", first.emotion);
        assertEquals("c", voice.getConfLine().text);
        // After the last line, getConfLine returns null.
        assertNull(voice.getConfLine());
    }

    @Test
    public void newAppPageLoadsWithJavaScript() {
        // The page screen loads a fixed address with JavaScript on and sets its title.
        WebViewActivity a = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        WebView web = a.findViewById(R.id.webView);
        assertEquals("https://developer.example/app/mytter_android_lp.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals("新作アプリのご紹介", a.getTitle());
    }
}
