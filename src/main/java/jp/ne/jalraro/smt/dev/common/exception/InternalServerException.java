package jp.ne.jalraro.smt.dev.common.exception;

import jp.ne.jalraro.smt.dev.common.http.response.RestApiResponse;

/**
 * @~ja サーバがエラーを返した場合(HTTPステータス400以上)やSSLの検証に失敗した場合の例外です。
 *      受信できたレスポンスを保持します。
 * @~en Thrown when the server answered with an error status (400 and up) or SSL verification failed.
 *      Carries the response when one was received.
 */
public class InternalServerException extends Exception {

    /** エラーコード */
    private String errorCode;

    /** 受信したレスポンス(無い場合はnull) */
    private RestApiResponse response;

    /**
     * エラーコードとレスポンスは後からセットする。
     */
    public InternalServerException() {
        super();
    }

    /**
     * @param errorCode エラーコード
     * @param message エラーメッセージ
     * @param cause 原因
     */
    public InternalServerException(String errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    /**
     * @~ja エラーコードを返します。
     * @~en Returns the error code.
     * @return errorCode
     */
    public String getErrorCode() {
        return errorCode;
    }

    /**
     * @~ja PPP-MMM-XX 形式のエラーコードを返します。例: ("001", "007") で "001-007-04"。
     * @~en Returns the error code as PPP-MMM-XX, e.g. ("001", "007") gives "001-007-04".
     * @param appCode 運用アプリ区分
     * @param moduleCode 機能IDorモジュール
     * @return errorCode
     */
    public String getErrorCode(String appCode, String moduleCode) {
        return appCode + "-" + moduleCode + "-" + errorCode;
    }

    /**
     * @~ja エラーの詳細を返します。
     * @~en Returns the error message.
     * @return message
     */
    public String getErrorMessage() {
        return getMessage();
    }

    /**
     * @~ja エラーコードをセットします。
     * @~en Sets the error code.
     * @param errorCode エラーコード
     */
    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * @~ja 受信したレスポンスを返します。
     * @~en Returns the received response.
     * @return response
     */
    public RestApiResponse getResponse() {
        return response;
    }

    /**
     * @~ja 受信したレスポンスをセットします。
     * @~en Sets the received response.
     * @param response レスポンス
     */
    public void setResponse(RestApiResponse response) {
        this.response = response;
    }
}
