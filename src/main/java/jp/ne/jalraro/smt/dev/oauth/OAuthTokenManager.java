/*
 * Holds one process-wide token state: the latest OAuthTokenResult, whether a request has finished,
 * whether a valid token is held, the client parameters and a callback. Callers get the single
 * instance through getInstance and change its state with the three commit methods. The reset
 * commit clears everything and marks the request pending. The success commit stores tokens and
 * sets both flags. The failure commit blanks the tokens and stores the error. getToken and
 * getError read the stored result according to mTokenState.
 */
package jp.ne.jalraro.smt.dev.oauth;

class OAuthTokenManager {

    // シングルトンでインスタンスを保持する
    private static OAuthTokenManager instance = null;

    private OAuthCallback mRefreshCallback = null;

    private String mClientID = null;

    private String mRedirectUri = null;

    private String mSecret = null;

    private String mScope = null;

    /**
     * Set to true by the success and failure commits and to false by the reset commit.
     */
    private boolean mIsRequestComplete = false;

    /**
     * Only commitTokenSuccessResult sets this to true; it decides whether getToken and getError
     * return stored values or empty ones.
     */
    private boolean mTokenState = false;

    /**
     * Null until the first commit call; after that, each commit overwrites every field of this
     * same object instead of replacing it.
     */
    OAuthTokenResult mTokenResult = null;

    public static boolean isDebug = false;
    public static boolean isDebugSleep = false;

    /**
     * Has an empty body, so every OAuthLog call made by OAuthClient has no effect.
     */
    public static void OAuthLog(String msg) {
    }

    protected static OAuthTokenManager getInstance() {
        if (instance == null) {
            instance = new OAuthTokenManager();
        }

        return instance;
    }

    /**
     * Sets all token fields to empty strings so that reads after a failure never show tokens from
     * an earlier success.
     */
    public void commitTokenFailResult(String paramErrorCode, String paramErrorMessage,
            Exception paramErrorException) {
        if (mTokenResult == null) {
            mTokenResult = new OAuthTokenResult();
        }

        mTokenResult.setTokenSuccess(false);
        mTokenResult.setAccessToken("");
        mTokenResult.setRefreshToken("");
        mTokenResult.setExpiresIn("");
        mTokenResult.setTokenType("");
        mTokenResult.setScope("");
        mTokenResult.setErrorCode(paramErrorCode);
        mTokenResult.setErrorMessage(paramErrorMessage);
        mTokenResult.setErrorException(paramErrorException);
        mIsRequestComplete = true;
        mTokenState = false;
    }

    /**
     * Unlike the failure commit, this also empties the error fields and sets mIsRequestComplete
     * back to false.
     */
    public void commitTokenResultReset() {
        if (mTokenResult == null) {
            mTokenResult = new OAuthTokenResult();
        }

        mTokenResult.setTokenSuccess(false);
        mTokenResult.setAccessToken("");
        mTokenResult.setRefreshToken("");
        mTokenResult.setExpiresIn("");
        mTokenResult.setTokenType("");
        mTokenResult.setScope("");
        mTokenResult.setErrorCode("");
        mTokenResult.setErrorMessage("");
        mTokenResult.setErrorException(null);
        mIsRequestComplete = false;
        mTokenState = false;
    }

    public void commitTokenSuccessResult(String paramAccessToken, String paramRefreshToken,
            String paramExpiresIn, String paramTokenType, String paramScope) {
        if (mTokenResult == null) {
            mTokenResult = new OAuthTokenResult();
        }

        mTokenResult.setTokenSuccess(true);
        mTokenResult.setAccessToken(paramAccessToken);
        mTokenResult.setRefreshToken(paramRefreshToken);
        mTokenResult.setExpiresIn(paramExpiresIn);
        mTokenResult.setTokenType(paramTokenType);
        mTokenResult.setScope(paramScope);
        mTokenResult.setErrorCode("");
        mTokenResult.setErrorMessage("");
        mTokenResult.setErrorException(null);
        mIsRequestComplete = true;
        mTokenState = true;
    }

    public OAuthCallback getCallback() {
        return mRefreshCallback;
    }

    /**
     * With no valid token, the stored code, message and cause are copied; the cause is the
     * throwable set through setCause if there is one, otherwise the error exception. This branch
     * reads mTokenResult, so a commit must have happened first.
     */
    public OAuthError getError() {
        OAuthError error = null;
        if (mTokenState) {
            error = new OAuthError("", "", null);
        } else {
            error = new OAuthError(mTokenResult.getErrorCode(), mTokenResult.getErrorMessage(),
                    mTokenResult.getCause());
        }
        return error;
    }

    public String getParamClientId() {
        return mClientID;
    }

    public String getParamRedirectUri() {
        return mRedirectUri;
    }

    public String getParamScope() {
        return mScope;
    }

    public String getParamSecret() {
        return mSecret;
    }

    /**
     * アクセストークン取得
     * 
     * @return アクセストークン
     * 
     */
    public OAuthToken getToken() {
        // Values are copied into a new OAuthToken at call time, so a later commit does not change
        // a token that has already been returned.
        OAuthToken resultData = null;
        if (mTokenState) {
            resultData = new OAuthToken(mTokenResult.getAccessToken(), mTokenResult
                    .getRefreshToken(), mTokenResult.getExpiresIn(), mTokenResult.getTokenType(),
                    mTokenResult
                            .getScope());
        } else {
            resultData = new OAuthToken("", "", "", "", "");
        }
        return resultData;
    }

    /**
     * 認証状態取得
     * 
     * @return true -- 認証済み
     *         false -- 未認証
     * 
     */
    public boolean getTokenState() {
        return mTokenState;
    }

    public boolean isRequestComplete() {
        return mIsRequestComplete;
    }

    public void setCallback(OAuthCallback callback) {
        mRefreshCallback = callback;
    }

    public void setParamClientId(String paramData) {
        mClientID = paramData;
    }

    public void setParamRedirectUri(String paramData) {
        mRedirectUri = paramData;
    }

    public void setParamScope(String paramData) {
        mScope = paramData;
    }

    public void setParamSecret(String paramData) {
        mSecret = paramData;
    }
}
