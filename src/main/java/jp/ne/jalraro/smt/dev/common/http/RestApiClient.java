package jp.ne.jalraro.smt.dev.common.http;

import jp.ne.jalraro.smt.dev.common.exception.InternalServerException;
import jp.ne.jalraro.smt.dev.common.exception.SdkException;
import jp.ne.jalraro.smt.dev.common.http.request.RestApiRequestHeader;
import jp.ne.jalraro.smt.dev.common.http.response.RestApiResponse;

/**
 * @~ja REST APIのリクエストを送信するインターフェースです。
 * @~en Interface that sends REST API requests.
 */
public interface RestApiClient {

    /** GETリクエストを送信します。 */
    RestApiResponse requestGetApi(RestApiRequestHeader header) throws SdkException, InternalServerException;

    /** POSTリクエストを送信します。 */
    RestApiResponse requestPostApi(RestApiRequestHeader header, RestApiBody body) throws SdkException, InternalServerException;

    /** PUTリクエストを送信します。 */
    RestApiResponse requestPutApi(RestApiRequestHeader header, RestApiBody body) throws SdkException, InternalServerException;

    /** DELETEリクエストを送信します。 */
    RestApiResponse requestDeleteApi(RestApiRequestHeader header) throws SdkException, InternalServerException;
}
