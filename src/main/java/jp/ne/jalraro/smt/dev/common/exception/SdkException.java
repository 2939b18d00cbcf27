package jp.ne.jalraro.smt.dev.common.exception;

/**
 * @~ja SDK内部(通信・入出力)でエラーが発生した場合の例外です。エラーコードは CommonError の値です。
 * @~en Thrown when an error occurred in the SDK (communication, I/O). The error code is a CommonError value.
 */
public class SdkException extends Exception {

    /** エラーコード */
    private String errorCode;

    /**
     * @param errorCode エラーコード
     * @param message エラーメッセージ
     * @param cause 原因
     */
    public SdkException(String errorCode, String message, Throwable cause) {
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
}
