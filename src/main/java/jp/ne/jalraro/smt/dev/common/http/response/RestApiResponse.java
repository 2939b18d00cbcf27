package jp.ne.jalraro.smt.dev.common.http.response;

import jp.ne.jalraro.smt.dev.common.http.RestApiBody;

/**
 * @~ja APIのレスポンス(ヘッダーとボディ)です。
 * @~en An API response: header and body.
 */
public final class RestApiResponse {

    /** レスポンスヘッダー */
    private RestApiResponseHeader responseHeader;

    /** レスポンスボディ */
    private RestApiBody responseBody;

    /**
     * @~ja レスポンスヘッダーを返します。
     * @~en Returns the response header.
     * @return responseHeader
     */
    public RestApiResponseHeader getResponseHeader() {
        return responseHeader;
    }

    /**
     * @~ja レスポンスヘッダーをセットします。
     * @~en Sets the response header.
     * @param responseHeader レスポンスヘッダー
     */
    public void setResponseHeader(RestApiResponseHeader responseHeader) {
        this.responseHeader = responseHeader;
    }

    /**
     * @~ja レスポンスボディを返します。
     * @~en Returns the response body.
     * @return responseBody
     */
    public RestApiBody getResponseBody() {
        return responseBody;
    }

    /**
     * @~ja レスポンスボディをセットします。
     * @~en Sets the response body.
     * @param responseBody レスポンスボディ
     */
    public void setResponseBody(RestApiBody responseBody) {
        this.responseBody = responseBody;
    }
}
