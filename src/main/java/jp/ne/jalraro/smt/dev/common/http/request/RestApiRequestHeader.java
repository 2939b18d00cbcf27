package jp.ne.jalraro.smt.dev.common.http.request;

import jp.ne.jalraro.smt.dev.common.http.RestApiHeader;

/**
 * @~ja APIリクエスト実行時のヘッダーを設定するクラスです。
 * @~en Used to set the header at the time of execution of API requests.
 */
public final class RestApiRequestHeader extends RestApiHeader {

    /**
     * @~ja クエリーストリングを返します。
     * @~en Returns query string.
     * @return queryString
     */
    public String getQueryString() {
        return queryString;
    }

    /**
     * @~ja URLを返します。
     * @~en Returns URL.
     * @return String
     */
    public String getUrl() {
        // A null or whitespace-only query string is ignored. Otherwise it is appended after "?" as
        // given, untrimmed: url ".../path" with "x=1" gives ".../path?x=1". The url itself should
        // not already hold a query, or the result contains two "?".
        if (queryString == null || "".equals(queryString.trim())) {
            return this.url;
        } else {
            StringBuffer result = new StringBuffer(url);
            result.append("?");
            result.append(queryString);
            return result.toString();
        }
    }

   /**
     * @~ja クエリーストリングをセットします。
     * @~en Sets query string.
     * @param queryString
     *              @~ja クエリーストリング
     * @return void
     */
    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

   /**
     * @~ja URLをセットします。
     * @~en Sets URL.
     * @param url
     *              @~ja URL
     *              @~en Request URL.
     * @return void
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /** リクエストURL */
    private String url;
    /** クエリーストリング */
    private String queryString;
}
