/*
 * Mutable record of one token request outcome: a success flag, the five token strings, and an
 * error code, message, exception and cause. String fields start as empty strings and the flag
 * starts as false, so a result with no setters called reads as a failure with empty values.
 * OAuthClient fills it in, and OAuthTokenManager reuses one instance for its stored state.
 */
package jp.ne.jalraro.smt.dev.oauth;

class OAuthTokenResult {

    private boolean mTokenSuccess;

    private String mAccessToken = "";

    private String mRefreshToken = "";

    private String mExpiresIn = "";

    private String mTokenType = "";

    private String mScope = "";

    private String mErrorCode = "";

    private String mErrorMessage = "";

    private Exception mErrorException = null;

    /**
     * Kept apart from mErrorException because setCause accepts any Throwable; OAuthClient sets it
     * from an InternalServerException cause.
     */
    private Throwable mThrowable = null;

    public String getAccessToken() {
        return mAccessToken;
    }

    /**
     * Prefers the throwable set through setCause and falls back to the error exception, so the
     * result is null only when neither was set.
     */
    public Throwable getCause() {
        if (mThrowable != null) {
            return mThrowable;
        }
        return mErrorException;
    }

    public String getErrorCode() {
        return mErrorCode;
    }

    public Exception getErrorException() {
        return mErrorException;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public String getExpiresIn() {
        return mExpiresIn;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

    public String getScope() {
        return mScope;
    }

    public String getTokenType() {
        return mTokenType;
    }

    public boolean isTokenSuccess() {
        return mTokenSuccess;
    }

    public void setAccessToken(String accessToken) {
        this.mAccessToken = accessToken;
    }

    public void setCause(Throwable throwable) {
        this.mThrowable = throwable;
    }

    public void setErrorCode(String errorCode) {
        this.mErrorCode = errorCode;
    }

    public void setErrorException(Exception errorException) {
        this.mErrorException = errorException;
    }

    public void setErrorMessage(String errorMessage) {
        this.mErrorMessage = errorMessage;
    }

    public void setExpiresIn(String expiresIn) {
        this.mExpiresIn = expiresIn;
    }

    public void setRefreshToken(String refreshToken) {
        this.mRefreshToken = refreshToken;
    }

    public void setScope(String scope) {
        this.mScope = scope;
    }

    public void setTokenSuccess(boolean tokenSuccess) {
        this.mTokenSuccess = tokenSuccess;
    }

    public void setTokenType(String tokenType) {
        this.mTokenType = tokenType;
    }
}
