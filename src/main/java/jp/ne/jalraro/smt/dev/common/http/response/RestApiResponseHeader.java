package jp.ne.jalraro.smt.dev.common.http.response;

import jp.ne.jalraro.smt.dev.common.http.RestApiHeader;

/**
 * @~ja APIレスポンスのヘッダー(ステータスコードとヘッダー)です。
 * @~en Header of an API response: status code and header fields.
 */
public final class RestApiResponseHeader extends RestApiHeader {

    /** HTTPステータスコード */
    private int responseCode;

    /**
     * @param responseCode HTTPステータスコード
     */
    public RestApiResponseHeader(int responseCode) {
        this.responseCode = responseCode;
    }

    /**
     * @~ja HTTPステータスコードを返します。
     * @~en Returns the HTTP status code.
     * @return responseCode
     */
    public int getResponseCode() {
        return responseCode;
    }
}
