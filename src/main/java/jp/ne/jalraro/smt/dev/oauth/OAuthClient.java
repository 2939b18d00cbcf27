/*
 * Builds the authorization-code login URI and obtains tokens from the token endpoint, either by
 * exchanging the code in a redirect URI or by using a stored refresh token. Every outcome is
 * returned as an OAuthTokenResult rather than thrown. The client id, secret, redirect URI, scope
 * and refresh token are static fields written by the Set* methods, so all instances share them,
 * and they must be set before getLoginUri or issueToken runs. issueToken picks the grant and the
 * client authentication style, posts the form through RestApiClientImpl, and passes the status and
 * body to checkResponse. checkResponse maps them, with help from setErrorCode for OAuth error
 * strings, to PPP-MMM-XX error codes.
 */
package jp.ne.jalraro.smt.dev.oauth;

import android.net.Uri;
import android.util.Base64;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.ne.jalraro.smt.dev.common.constants.CommonError;
import jp.ne.jalraro.smt.dev.common.exception.InternalServerException;
import jp.ne.jalraro.smt.dev.common.exception.SdkException;
import jp.ne.jalraro.smt.dev.common.http.RestApiBody;
import jp.ne.jalraro.smt.dev.common.http.RestApiClient;
import jp.ne.jalraro.smt.dev.common.http.RestApiClientImpl;
import jp.ne.jalraro.smt.dev.common.http.request.RestApiRequestHeader;
import jp.ne.jalraro.smt.dev.common.http.response.RestApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

class OAuthClient {

    /**
     * Base of the authorization endpoint; getLoginUri appends all query parameters to it, so the
     * value itself carries no query.
     */
    public static final String URL_LOGIN = "https://api.smt.jalraro.ne.jp/cgi11d/authorization";

    /**
     * Static, so a value set through any instance is what every instance sends; it is read by
     * getLoginUri and by both grants in issueToken.
     */
    private static String CLIENT_ID_VALUE;

    private static String REDIRECT_URI_VALUE;

    /**
     * issueToken calls equals on this value, so it must be set before that call. An empty string
     * puts client_id in the form body, and any other value sends an Authorization header with
     * Basic credentials instead.
     */
    private static String CLIENT_SECRET_ID;

    /**
     * Sent as given in the login URI; in the refresh grant it is URL-encoded first and left out of
     * the body when that result is empty.
     */
    private static String SCOPE_VALUE;

    /**
     * Read only by the refresh grant, which issueToken uses when it is given a null URI.
     */
    private static String REFRESH_TOKEN_VALUE;

    private static final String CLIENT_ID = "client_id";

    private static final String RESPONSE_TYPE = "response_type";

    private static final String CODE = "code";

    private static final String STATE = "state";

    private static final String REDIRECT_URI = "redirect_uri";

    private static final String ACCESS_TOKEN = "access_token";

    private static final String SCOPE = "scope";

    private static final String REFRESH_TOKEN = "refresh_token";

    private static final String EXPIRES_IN = "expires_in";

    private static final String TOKEN_TYPE = "token_type";

    private static final String ERROR = "error";

    /**
     * Header name under which issueToken stores a one-element value list holding the Basic
     * credentials.
     */
    private static final String BASIC_AUTHORIZATION = "Authorization";

    /**
     * Both the authorization-code and the refresh grant are posted to this endpoint.
     */
    public static final String TOKEN_URL = "https://api.smt.jalraro.ne.jp/cgi12/token";

    /**
     * One generator shared by all instances; getLoginUri draws 32 fresh bytes from it on each
     * call.
     */
    private static final SecureRandom STATE_RANDOM = new SecureRandom();

    /**
     * State from the latest getLoginUri call, read back through GetState; it is null until that
     * method runs, and each later call replaces it.
     */
    private String mState = null;

    private String mErrorCode = null;

    /**
     * Turns an HTTP status and body into a result without throwing. A 200 response needs all five
     * token fields in a JSON body; the statuses 500, 503, 400 and 401 are parsed for error
     * details; every other status maps straight to a code. A null or unparsable body gives
     * 001-007-07 on every path that reads it.
     */
    private OAuthTokenResult checkResponse(int paramResponseCode, String paramBodyData) {
        OAuthTokenResult result = null;
        OAuthTokenManager.OAuthLog("responseCode : " + paramResponseCode);
        OAuthTokenManager.OAuthLog("bodyData : " + paramBodyData);

        if (paramResponseCode == HttpURLConnection.HTTP_OK) {

            if (paramBodyData == null) {
                result = new OAuthTokenResult();
                result.setTokenSuccess(false);
                result.setErrorCode("001-007-07");
                result.setErrorMessage("Received an invalid response data from the server.");
                result.setErrorException(null);
                return result;
            } else {
                try {
                    JSONObject mJsonObject = new JSONObject(paramBodyData);
                    // getString throws JSONException when a key is absent, so a body missing any
                    // one of the five fields falls to the catch below, and no partial success is
                    // returned.
                    String mAccessToken = mJsonObject.getString(ACCESS_TOKEN);
                    String mTokenType = mJsonObject.getString(TOKEN_TYPE);
                    String mExpiresIn = mJsonObject.getString(EXPIRES_IN);
                    String mRefreshToken = mJsonObject.getString(REFRESH_TOKEN);
                    String mScope = mJsonObject.getString(SCOPE);

                    result = new OAuthTokenResult();
                    result.setTokenSuccess(true);
                    result.setAccessToken(mAccessToken);
                    result.setRefreshToken(mRefreshToken);
                    result.setExpiresIn(mExpiresIn);
                    result.setTokenType(mTokenType);
                    result.setScope(mScope);
                    return result;
                } catch (JSONException e) {
                    // The parse exception is kept on the result, unlike the null-body case above,
                    // which has none to attach.
                    result = new OAuthTokenResult();
                    result.setTokenSuccess(false);
                    result.setErrorCode("001-007-07");
                    result.setErrorMessage("Received an invalid response data from the server.");
                    result.setErrorException(e);
                    return result;
                }

            }

        } else if (paramResponseCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
            // A 408 status gets 001-007-04, the same code issueToken uses when the connection
            // fails.
            result = new OAuthTokenResult();
            result.setTokenSuccess(false);
            result.setErrorCode("001-007-04");
            result.setErrorMessage("Request Timeout");
            result.setErrorException(null);
            return result;
        } else if (paramResponseCode == HttpURLConnection.HTTP_INTERNAL_ERROR
                || paramResponseCode == HttpURLConnection.HTTP_UNAVAILABLE
                || paramResponseCode == HttpURLConnection.HTTP_BAD_REQUEST
                || paramResponseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            // The four statuses share this parsing path; only the policyException fallback below
            // tells them apart.
            if (paramBodyData == null) {
                result = new OAuthTokenResult();
                result.setTokenSuccess(false);
                result.setErrorCode("001-007-07");
                result.setErrorMessage("Received an invalid response data from the server.");
                result.setErrorException(null);
                return result;
            } else {
                try {
                    JSONObject mJsonObject = new JSONObject(paramBodyData);
                    // A body with a string error field is mapped by that value alone, whatever the
                    // status; for example {"error":"invalid_grant"} with status 401 still gives
                    // 001-007-01.
                    String mError = mJsonObject.getString(ERROR);
                    OAuthTokenManager.OAuthLog("ERROR : " + mError);
                    return setErrorCode(mError);
                } catch (JSONException e1) {

                    try {
                        // Reached when the body has no error field or is not JSON at all. The body
                        // is parsed again because the first object is out of scope, and in the
                        // non-JSON case this parse throws to the e2 handler.
                        JSONObject mJsonRequestErrorObject = new JSONObject(paramBodyData);

                        // Expects requestError.policyException holding messageId and text strings;
                        // a missing level or key throws to the e2 handler.
                        JSONObject mJsonPolicyExceptionObject = mJsonRequestErrorObject
                                .getJSONObject("requestError").getJSONObject("policyException");
                        String mMessageId = mJsonPolicyExceptionObject.getString("messageId");
                        String mText = mJsonPolicyExceptionObject.getString("text");

                        result = new OAuthTokenResult();
                        result.setTokenSuccess(false);

                        // For 401 the parsed text is ignored and invalid_client is reported. 400
                        // gives 001-007-01 and 500 or 503 gives 001-007-06, both with the message
                        // messageId : text, for example M1 : bad value.
                        if (paramResponseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                            result.setErrorCode("001-007-02");
                            result.setErrorMessage("invalid_client");
                        } else if (paramResponseCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                            result.setErrorCode("001-007-01");
                            result.setErrorMessage(mMessageId + " : " + mText);
                        } else {
                            result.setErrorCode("001-007-06");
                            result.setErrorMessage(mMessageId + " : " + mText);
                        }
                        result.setErrorException(null);
                        return result;
                    } catch (JSONException e2) {
                        result = new OAuthTokenResult();
                        result.setTokenSuccess(false);
                        result.setErrorCode("001-007-07");
                        result.setErrorMessage("Received an invalid response data from the server.");
                        result.setErrorException(e2);
                        return result;
                    }
                }
            }
        } else if (paramResponseCode >= 400 && paramResponseCode < 500) {
            // Only 4xx statuses other than 400, 401 and 408 get here, for example 403 or 404; the
            // status number is appended to the message.
            result = new OAuthTokenResult();
            result.setTokenSuccess(false);
            result.setErrorCode("001-007-01");
            result
                    .setErrorMessage("Received an unexpected error response from the server. - "
                            + paramResponseCode);
            result.setErrorException(null);
            return result;

        } else {
            // Any status not matched above ends here with 001-007-06, for example 201, 302 or 502.
            result = new OAuthTokenResult();
            result.setTokenSuccess(false);
            result.setErrorCode("001-007-06");
            result
                    .setErrorMessage("Received an unexpected error response from the server. - "
                            + paramResponseCode);
            result.setErrorException(null);
            return result;

        }
    }

    /**
     * Builds and returns a new failure result for an OAuth error string and changes no field of
     * this instance. Both an empty string and an unknown value give 001-007-07, the same code used
     * for unreadable bodies.
     */
    private OAuthTokenResult setErrorCode(String error) {
        OAuthTokenResult errorData = new OAuthTokenResult();
        errorData.setTokenSuccess(false);
        errorData.setErrorException(null);
        if (!error.equals("")) {

            if (error.equals("invalid_request")) {
                errorData.setErrorCode("001-007-01");
                errorData.setErrorMessage("invalid_request");
            } else if (error.equals("invalid_client")) {
                errorData.setErrorCode("001-007-02");
                errorData.setErrorMessage("invalid_client");
            } else if (error.equals("invalid_grant")) {
                errorData.setErrorCode("001-007-01");
                errorData.setErrorMessage("invalid_grant");
            } else if (error.equals("unauthorized_client")) {
                errorData.setErrorCode("001-007-03");
                errorData.setErrorMessage("unauthorized_client(sdk_internal_error)");
            } else if (error.equals("unsupported_grant_type")) {
                errorData.setErrorCode("001-007-03");
                errorData.setErrorMessage("unsupported_grant_type(sdk_internal_error)");
            } else if (error.equals("invalid_scope")) {
                errorData.setErrorCode("001-007-01");
                errorData.setErrorMessage("invalid_scope");
            } else if (error.equals("server_error")) {
                // These server-side conditions share 001-007-06 with the 500 and 503 statuses in
                // checkResponse.
                errorData.setErrorCode("001-007-06");
                errorData.setErrorMessage("server_error");
            } else if (error.equals("temporarily_unavailable")) {
                errorData.setErrorCode("001-007-06");
                errorData.setErrorMessage("temporarily_unavailable");
            } else {
                errorData.setErrorCode("001-007-07");
                errorData.setErrorMessage("Received an invalid response data from the server.");
            }
        } else {
            errorData.setErrorCode("001-007-07");
            errorData.setErrorMessage("Received an invalid response data from the server.");
        }

        return errorData;
    }

    public String GetClientID() {
        return CLIENT_ID_VALUE;
    }

    public String GetClient_Secret_ID() {
        return CLIENT_SECRET_ID;
    }

    public String GetErrorCode() {
        return mErrorCode;
    }

    public String GetRedirect_Uri_Value() {
        return REDIRECT_URI_VALUE;
    }

    public String GetState() {
        return mState;
    }

    /**
     * Like the other setters here, this writes a static field, so the new value applies to every
     * instance at once.
     */
    public void SetClientID(String clientID) {
        CLIENT_ID_VALUE = clientID;
    }

    public void SetClient_Secret_ID(String client_Secret) {
        CLIENT_SECRET_ID = client_Secret;
    }

    public void SetRedirect_Uri_Value(String redirect_Uri) {
        REDIRECT_URI_VALUE = redirect_Uri;
    }

    /**
     * Consulted only when issueToken is called with a null URI.
     */
    public void SetRefreshToken(String refresh_Token) {
        REFRESH_TOKEN_VALUE = refresh_Token;
    }

    public void SetScope(String scope) {
        SCOPE_VALUE = scope;
    }

    /**
     * Each call creates a new state, stores it in mState and returns the authorization URI with
     * response_type=code and the configured client id, redirect URI, scope and state. The 32
     * random bytes encode to 43 URL-safe characters with no padding or line breaks, for example
     * 256 bits at 6 bits per character rounds up to 43.
     */
    public Uri getLoginUri() {
        byte[] stateBytes = new byte[32];
        STATE_RANDOM.nextBytes(stateBytes);
        mState = Base64.encodeToString(stateBytes,
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        return Uri.parse(URL_LOGIN).buildUpon()
                .appendQueryParameter(RESPONSE_TYPE, CODE)
                .appendQueryParameter(CLIENT_ID, CLIENT_ID_VALUE)
                .appendQueryParameter(REDIRECT_URI, REDIRECT_URI_VALUE)
                .appendQueryParameter(SCOPE, SCOPE_VALUE)
                .appendQueryParameter(STATE, mState)
                .build();
    }

    /**
     * A non-null uri selects the authorization-code grant using its code parameter; a null uri
     * selects the refresh grant using the stored refresh token. After posting, transport
     * exceptions are mapped to codes here. Any response is passed to checkResponse, including a
     * response carried by an InternalServerException.
     */
    public OAuthTokenResult issueToken(Uri uri) {
        OAuthTokenResult errorData = null;

        RestApiClient mRestApiClient = new RestApiClientImpl();
        RestApiRequestHeader mRequestHeader = new RestApiRequestHeader();
        RestApiBody mRequestBody = new RestApiBody();
        String query = null;
        mRequestHeader.setUrl(TOKEN_URL);
        mRequestBody.setContentType("application/x-www-form-urlencoded;charset=UTF-8");

        String encodedClientId;
        String encodedClientSecret;
        String mCode = null;
        // Any exception in this block, such as one from encoding the id or secret, is returned as
        // 001-007-03 before a request is built. The encoded values are used only in the Basic
        // header.
        try {
            encodedClientId = URLEncoder.encode(CLIENT_ID_VALUE, "UTF-8");
            encodedClientSecret = URLEncoder.encode(CLIENT_SECRET_ID, "UTF-8");
            if (uri != null) {
                // getQueryParameter decodes the value and returns null when the redirect has no
                // code parameter.
                mCode = uri.getQueryParameter(CODE);
            }
        } catch (Exception e) {
            errorData = new OAuthTokenResult();
            errorData.setTokenSuccess(false);
            errorData.setErrorCode("001-007-03");
            errorData.setErrorMessage(e.getClass().getSimpleName() + " " + e.getMessage());
            errorData.setErrorException(e);
            return errorData;
        }

        if (uri != null) {
            // With an empty secret, the client is identified only by client_id in the form body
            // and no Authorization header is added.
            if (CLIENT_SECRET_ID.equals("")) {

                // Values are joined as they are. For example, client id abc, code xyz and redirect
                // URI r give client_id=abc&grant_type=authorization_code&code=xyz&redirect_uri=r.
                query = "client_id=" + CLIENT_ID_VALUE +
                        "&grant_type=" + "authorization_code" +
                        "&code=" + mCode +
                        "&redirect_uri=" + REDIRECT_URI_VALUE;
                mRequestBody.setBodyString(query);

            } else {
                Map<String, List<String>> requestHeaderInfo = mRequestHeader.getHeaderInfo();

                List<String> list = new ArrayList<String>();

                // The Basic credentials are the encoded id and secret joined by a colon and then
                // Base64 encoded without line breaks; for example, id a and secret b give a:b and
                // then YTpi.
                String clientCredentials = encodedClientId + ":" + encodedClientSecret;

                String strBaseEncode = Base64.encodeToString(clientCredentials.getBytes(),
                        Base64.NO_WRAP);

                String strBasicAuth = "BASIC " + strBaseEncode;

                list.add(strBasicAuth);

                requestHeaderInfo.put(BASIC_AUTHORIZATION, list);
                // The header identifies the client, so client_id is left out of the body.
                query = "grant_type=" + "authorization_code" +
                        "&code=" + mCode +
                        "&redirect_uri=" + REDIRECT_URI_VALUE;
                mRequestBody.setBodyString(query);

                OAuthTokenManager.OAuthLog("query : " + strBasicAuth);
            }

        } else {

            // On the refresh path the scope is URL-encoded. If encoding throws, the raw value is
            // used, and an empty result keeps scope out of the body.
            String encodedScope = "";
            try {
                encodedScope = URLEncoder.encode(SCOPE_VALUE, "UTF-8");
            } catch (Exception e) {
                encodedScope = SCOPE_VALUE;
            }

            if (CLIENT_SECRET_ID.equals("")) {

                // For example, client id abc and refresh token t give
                // client_id=abc&grant_type=refresh_token&refresh_token=t, and &scope= plus the
                // encoded scope is appended when one is set.
                query = "client_id=" + CLIENT_ID_VALUE +
                        "&grant_type=" + "refresh_token" +
                        "&refresh_token=" + REFRESH_TOKEN_VALUE;

                if (!encodedScope.equals("")) {

                    query = query + "&scope=" + encodedScope;
                }

                mRequestBody.setBodyString(query);

            } else {
                Map<String, List<String>> requestHeaderInfo = mRequestHeader.getHeaderInfo();

                List<String> list = new ArrayList<String>();

                String clientCredentials = encodedClientId + ":" + encodedClientSecret;

                String strBaseEncode = Base64.encodeToString(clientCredentials.getBytes(),
                        Base64.NO_WRAP);

                String strBasicAuth = "BASIC " + strBaseEncode;

                list.add(strBasicAuth);

                requestHeaderInfo.put(BASIC_AUTHORIZATION, list);
                // The Basic header is built the same way as for the code grant; the body carries
                // only the grant type, the refresh token and the optional scope.
                query = "grant_type=" + "refresh_token" +
                        "&refresh_token=" + REFRESH_TOKEN_VALUE;

                if (!encodedScope.equals("")) {

                    query = query + "&scope=" + encodedScope;
                }

                mRequestBody.setBodyString(query);

                OAuthTokenManager.OAuthLog("query : " + strBasicAuth);
            }
        }

        int mResponseCode = 0;
        String mBodyData = null;
        RestApiResponse res = null;
        // OAuthLog has an empty body, so this line and the credential logs above produce no
        // output.
        OAuthTokenManager.OAuthLog("query : " + query);
        try {
            // requestPostApi either returns a response or throws. Each catch below returns a
            // result early, except when an InternalServerException carries a response.
            res = mRestApiClient.requestPostApi(mRequestHeader, mRequestBody);
        } catch (SdkException e) {
            errorData = new OAuthTokenResult();
            errorData.setTokenSuccess(false);
            errorData.setErrorException(null);
            // SdkException codes map as follows: BAD_PARAMETER and any unlisted code give
            // 001-007-03 and keep the exception; CONNECTION_ERROR gives 001-007-04; FORBIDDEN and
            // SERVER_ERROR give 001-007-03; UNAUTHORIZED gives 001-007-06.
            if (e.getErrorCode().equals(CommonError.BAD_PARAMETER)) {

                errorData.setErrorCode("001-007-03");
                errorData.setErrorMessage(e.getClass().getSimpleName() + " " + e.getMessage());
                errorData.setErrorException(e);
                return errorData;
            } else if (e.getErrorCode().equals(CommonError.CONNECTION_ERROR)) {

                errorData.setErrorCode("001-007-04");
                errorData
                        .setErrorMessage("Received an unexpected error response from the server. - ERROR_CONNECT");
                return errorData;
            } else if (e.getErrorCode().equals(CommonError.FORBIDDEN)
                    || e.getErrorCode().equals(CommonError.SERVER_ERROR)) {

                errorData.setErrorCode("001-007-03");
                errorData
                        .setErrorMessage("Received an unexpected error response from the server. - ERROR_UNKNOWN");
                return errorData;
            } else if (e.getErrorCode().equals(CommonError.UNAUTHORIZED)) {

                errorData.setErrorCode("001-007-06");
                errorData
                        .setErrorMessage("Received an unexpected error response from the server. - ERROR_AUTHENTICATION");
                return errorData;
            } else {
                errorData.setErrorCode("001-007-03");
                errorData.setErrorMessage(e.getClass().getSimpleName() + " " + e.getMessage());
                errorData.setErrorException(e);
                return errorData;
            }
        } catch (InternalServerException ie) {
            // With no response attached, the exception supplies its own code built from the 001
            // and 007 parts, plus its message and cause. The success flag keeps its default value,
            // false.
            if (ie.getResponse() == null)
            {
                OAuthTokenResult oAuthTokenResult = new OAuthTokenResult();
                oAuthTokenResult
                        .setErrorCode(ie.getErrorCode("001", "007"));
                oAuthTokenResult.setErrorMessage(ie.getErrorMessage());
                oAuthTokenResult.setCause(ie.getCause());
                return oAuthTokenResult;
            }
            // The server's error response is evaluated like a normal response
            res = ie.getResponse();
        } catch (Exception e) {
            // Any other exception, runtime ones included, becomes 001-007-03 with its class name
            // and message.
            errorData = new OAuthTokenResult();
            errorData.setTokenSuccess(false);
            errorData.setErrorCode("001-007-03");
            errorData.setErrorMessage(e.getClass().getSimpleName() + " " + e.getMessage());
            errorData.setErrorException(e);
            return errorData;
        }

        if (res != null) {
            // getBodyString can throw SdkException, which is reported as 001-007-03 before any
            // parsing takes place.
            mResponseCode = res.getResponseHeader().getResponseCode();
            try {
                mBodyData = res.getResponseBody().getBodyString();
            } catch (SdkException e) {
                errorData = new OAuthTokenResult();
                errorData.setTokenSuccess(false);
                errorData.setErrorCode("001-007-03");
                errorData.setErrorMessage(e.getClass().getSimpleName() + " " +
                        e.getMessage());
                errorData.setErrorException(e);
                return errorData;
            }
            return checkResponse(mResponseCode, mBodyData);
        }

        // Reached only when requestPostApi returned null without throwing, since an
        // InternalServerException without a response has already returned.
        errorData = new OAuthTokenResult();
        errorData.setTokenSuccess(false);
        errorData.setErrorCode("001-007-03");
        errorData.setErrorMessage("Unexpected error in the SDK has occurred.");
        errorData.setErrorException(null);
        return errorData;

    }

}
