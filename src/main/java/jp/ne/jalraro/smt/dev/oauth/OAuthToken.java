/*
 * Read-only copy of one token set, with every value kept as the string it was given.
 */
package jp.ne.jalraro.smt.dev.oauth;

/**
 * アクセストークン 
 * 
 */
public class OAuthToken {

    private String mAccessToken = null;
    private String mRefreshToken = null;
    /**
     * The expires_in value is kept as received and is not converted to a time or number.
     */
    private String mExpiresIn = null;
    private String mTokenType = null;
    private String mScope = null;
    
    /**
     * OAuthTokenManager.getToken builds one either from a successful result or from five empty
     * strings when no valid token is held.
     */
    OAuthToken(String paramAccessToken, String paramRefreshToken,
            String paramExpiresIn, String paramTokenType, String paramScope)
    {
        mAccessToken = paramAccessToken;
        mRefreshToken = paramRefreshToken;
        mExpiresIn = paramExpiresIn;
        mTokenType = paramTokenType;
        mScope = paramScope;
    }
    
    /**
     * アクセストークンを取得する。
     */
    public String getAccessToken()
    {
        return mAccessToken;
    }

    /**
     * 有効期限を取得する。
     */
    public String getExpiresIn()
    {
        return mExpiresIn;
    }

    /**
     * リフレッシュ用トークンを取得する。
     * <p>
     * 有効期限切れになった場合にアクセストークンの更新操作に使用される。
     */
    public String getRefreshToken()
    {
        return mRefreshToken;
    }

    /**
     * scopeを取得する。
     */
    public String getScope()
    {
        return mScope;
    }

    /**
     * トークンタイプを取得する。
     */
    public String getTokenType()
    {
        return mTokenType;
    }
}
