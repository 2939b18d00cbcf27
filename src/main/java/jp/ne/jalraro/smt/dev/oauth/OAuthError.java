/*
 * Holds the error code, message and cause of the last token request, as copied from the stored
 * result by OAuthTokenManager.getError.
 */
package jp.ne.jalraro.smt.dev.oauth;

/**
 * エラー詳細クラス
 * 
 */

public class OAuthError {

    private String mErrorCode;
    private String mErrorMessage;
    private Throwable mThrowable = null;

    /**
     * Package-private, so only code in this package creates it; getError passes two empty strings
     * and a null cause when a valid token is held.
     */
    OAuthError(String paramErrorCode, String paramErrorMessage, Throwable cause) {
        mErrorCode = paramErrorCode;
        mErrorMessage = paramErrorMessage;
        mThrowable = cause;
    }

    /**
     * Exceptionオブジェクトを取得する。
     */
    public Throwable getCause() {
        return mThrowable;
    }

    /**
     * エラーコードを取得する。
     * <p>
     * エラーコードの形式はPPP-MMM-XXと表記し、以下の内容となる。
     * <li>PPP・・運用アプリ区分
     * <li>MMM・・機能IDorモジュール
     * <li>XX・・・詳細エラーナンバー(2桁)
     */
    public String getErrorCode() {
        return mErrorCode;
    }

    /**
     * エラーの詳細を取得する。
     */
    public String getErrorMessage() {
        return mErrorMessage;
    }

}
