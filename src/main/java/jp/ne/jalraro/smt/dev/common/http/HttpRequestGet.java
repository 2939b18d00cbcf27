package jp.ne.jalraro.smt.dev.common.http;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.net.ssl.SSLException;

import jp.ne.jalraro.smt.dev.common.exception.SdkException;

/**
 * HTTPリクエストのGET処理をまとめるクラス(ボディなし).
 */
class HttpRequestGet extends HttpRequestBase {

	/** GETメソッド */
	private static final String METHOD_GET = "GET";

	@Override
	String getMethod() {
		return METHOD_GET;
	}

	/**
	 * 接続してサーバ証明書を照合する。送るボディはない.
	 *
	 * @param connection
	 *            リクエストコネクション
	 */
	@Override
	void sendRequestParameter(final HttpURLConnection connection) throws IOException, SdkException, SSLException {
		connection.connect();

		// サーバ証明書(フィンガープリント)の照合
		checkFingerPrint(connection);
	}

}
