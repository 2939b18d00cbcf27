/*
 * Static helpers for the soft keyboard. They can hide it for a given view or for the activity's
 * focused view, or set a window to start with it hidden. They can also ask for it on an EditText,
 * either at once or after a delay posted through a Handler.
 */
package net.brivovia.selftalking;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

public class KeyboardUtils {

    public static void hide(Context context, View view) {
        if (view != null) {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            // Also drops focus, so the view no longer holds the cursor after the keyboard closes.
            view.clearFocus();
        }
    }

    public static void hide(AppCompatActivity activity) {
        // With no focused view, getCurrentFocus returns null and nothing happens.
        hide(activity, activity.getCurrentFocus());
    }

    public static void initHidden(AppCompatActivity activity) {
        activity.getWindow()
                .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    public static void show(final Context context, final EditText editText) {
        show(context, editText, 0);
    }

    public static void show(final Context context, final EditText editText, final int delayMillis) {
        Runnable showKeyboard = new Runnable() {
            @Override
            public void run() {
                // Checked inside the runnable because it runs after the delay, not when show is
                // called.
                if (context != null) {
                    InputMethodManager manager =
                            (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    manager.showSoftInput(editText,InputMethodManager.SHOW_IMPLICIT);
                }
            }
        };
        // new Handler() binds to the calling thread's Looper, so show must be called on a thread
        // that has one, such as the main thread.
        new Handler().postDelayed(showKeyboard, delayMillis);
    }
}
