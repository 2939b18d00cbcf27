/*
 * Writes debug, info and warning logs, but only while isDebug is true, prefixing each message with
 * the calling class, method and line taken from the current thread's stack. Every public log
 * method builds that prefix through getMetaInfo(), and null messages are shown as "(null)".
 */
package net.brivovia.selftalking.util;

import android.util.Log;

/**
 * ログ出力時に自動的にクラスとメソッドと行番号の情報をメッセージに追加します。
 * ログレベルは android.util.Logに合わせています。
 */
public class LogUtil {
    // クラス情報
    private static final String TAG = "LogUtil";

    // デバッグ情報を出力するか
    public static boolean isDebug = false;

    // ログ(Debug)出力
    public static void d() {
        if (isDebug) {
            Log.d(TAG, getMetaInfo());
        }
    }
    public static void d(String msg) {
        if (isDebug) {
            Log.d(TAG, getMetaInfo() + null2str(msg));
        }
    }
    public static void d(String tag, String msg) {
        if (isDebug) {
            // A caller tag becomes for example "Chat[LogUtil]"; the forms without a tag use
            // "LogUtil" alone.
            Log.d(tag + "[" + TAG + "]", getMetaInfo() + null2str(msg));
        }
    }

    // ログ(Infomation)出力
    public static void i() {
        if (isDebug) {
            Log.i(TAG, getMetaInfo());
        }
    }
    public static void i(String msg) {
        if (isDebug) {
            Log.i(TAG, getMetaInfo() + null2str(msg));
        }
    }
    public static void i(String tag, String msg) {
        if (isDebug) {
            Log.i(tag + "[" + TAG + "]", getMetaInfo() + null2str(msg));
        }
    }

    // ログ(Warning)出力
    public static void w() {
        if (isDebug) {
            Log.w(TAG, getMetaInfo());
        }
    }
    public static void w(String msg) {
        if (isDebug) {
            Log.w(TAG, getMetaInfo() + null2str(msg));
        }
    }
    public static void w(String tag, String msg) {
        if (isDebug) {
            Log.w(tag + "[" + TAG + "]", getMetaInfo() + null2str(msg));
        }
    }

    // クラス情報、メソッド情報、行番号を文字列で返す
    private static String getMetaInfo() {
        // Index 4 counts past the stack-trace calls, this method and the public log method to
        // reach their caller, so this must be called straight from d, i or w; an extra wrapper
        // level would report the wrong frame.
        StackTraceElement ste = Thread.currentThread().getStackTrace()[4];
        return getMetaInfo(ste);
    }

    // クラス情報、メソッド情報、行番号を文字列で返す
    public static String getMetaInfo(StackTraceElement ste) {
        String className = ste.getClassName();
        className = className.substring(className.lastIndexOf(".") + 1);		// クラス名からパッケージ名を除去
        return "[" + className + "#" + ste.getMethodName() + ":" + ste.getLineNumber() + "]";
    }

    // null文字列チェック
    private static String null2str(String str) {
        return (str == null) ? "(null)" : str;
    }
}
