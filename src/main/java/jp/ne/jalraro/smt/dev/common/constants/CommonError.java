package jp.ne.jalraro.smt.dev.common.constants;

/**
 * 共通エラーコードクラス
 */
public class CommonError {

	/** SDK側問題(パラメータエラー) */
	public static final String BAD_PARAMETER = "01";
	/** SDK側問題(認証エラー) */
	public static final String UNAUTHORIZED = "02";

	/** サーバ側問題(その他) */
	public static final String INTERNAL_ERROR = "03";

	/** ネットワークに接続できないときに発生する例外 */
	public static final String CONNECTION_ERROR = "04";

	/** 403 */
	public static final String FORBIDDEN = "05";

	/** その他サーバエラー */
	public static final String SERVER_ERROR = "06";

	/** エラーメッセージ */
	public static final String SSL_CERTIFICATE_MSG = "Certificate Check Error.";

	/** エラーメッセージ. */
	public static final String SSL_CERTIFICATE_REVOKED_MSG = "Certificate has been revoked.";

	/** エラーメッセージ. */
	public static final String SSL_ERROR_MSG = "Authentication error of the server certificate.";

	/**
	 * コンストラクタ
	 */
	private CommonError() {
		// do nothing
	}

}
