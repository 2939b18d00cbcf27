/*
 * Shows the given text in a short toast using the given context.
 */
package net.brivovia.selftalking.util;

import android.content.Context;
import android.widget.Toast;

public class ShowToast {
    public static void show(String msg, Context context) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
