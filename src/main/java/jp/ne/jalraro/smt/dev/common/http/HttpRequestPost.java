/*
 * Sends a POST body either as multipart/form-data with a random boundary, or as a single body
 * taken from a file, a byte array or a string. Both paths follow the same order: set the
 * Content-Type header and output mode, connect, verify the server certificates through
 * checkFingerPrint, and only then open the output stream and write. If the certificate check
 * throws, no body bytes are written.
 */
package jp.ne.jalraro.smt.dev.common.http;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Random;

import javax.net.ssl.SSLException;

import jp.ne.jalraro.smt.dev.common.exception.SdkException;

/**
 * HTTPリクエストのPOST処理をまとめるクラス.
 */
class HttpRequestPost extends HttpRequestBase {

	/** POSTメソッド */
	private static final String METHOD_POST = "POST";

	/** 改行コード */
	private static final String LINE_FEED = "\r\n";

	/** バウンダリに使用出来る文字列 */
	private static final char[] MULTIPART_CHARS = "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

	/** リクエストパラメータ */
	private RestApiBody body = null;

	/**
	 * リクエストパラメータを指定する.
	 *
	 * @param body
	 *            リクエストの内容
	 */
	HttpRequestPost(final RestApiBody body) {
		this.body = body;
	}

	/**
	 * 境界文字列を生成する.
	 *
	 * @return 境界文字列
	 */
	private String makeBoundary() {
		StringBuilder bfStr = new StringBuilder();
		Random rand = new Random();
		int length = 30;
		// nextInt(11) adds 0 to 10, so boundaries are 30 to 40 characters long.
		length += rand.nextInt(11);

		for (int i = 0; i < length; i++) {
			// Each character is drawn from the 64-character alphabet of digits, letters, '-' and
			// '_'.
			bfStr.append(MULTIPART_CHARS[rand.nextInt(MULTIPART_CHARS.length)]);
		}
		return bfStr.toString();
	}

	/**
	 * ファイルの書き出しを行う.
	 *
	 * @param os
	 *            OutputStream
	 * @param filePath
	 *            ファイルパス
	 * @exception IOException
	 *                処理に失敗した場合.
	 */
	private void writeFileData(final OutputStream os, final String filePath) throws IOException {
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(new BufferedInputStream(new FileInputStream(filePath)));
			// Copies in 4096-byte chunks until read returns -1. The input file is closed in
			// finally even on error; the output stream is flushed but left open.
			byte[] buf = new byte[4096];
			int dataSize = 0;
			while (true) {
				dataSize = dis.read(buf);
				if (-1 == dataSize) {
					break;
				}
				os.write(buf, 0, dataSize);
			}
			os.flush();
		} finally {
			if (dis != null) {
				dis.close();
			}
		}
	}

	/**
	 * 画像の書き出しを行う.
	 *
	 * @param os
	 *            OutputStream
	 * @param param
	 *            MultiPartのパラメータ
	 * @exception IOException
	 *                処理に失敗した場合.
	 */
	private void writeMultiPartByteArray(final OutputStream os, final RestApiMultiPartParam param) throws IOException {
		// ファイル名はタイムスタンプとコンテントタイプから生成する
		String fileExtension = param.getContentType().substring(6);
		// substring(6) drops the first six characters of the content type, so "image/png" gives
		// "png" and a name such as "12345.png". A content type shorter than six characters throws.
		String timestampFilename = System.currentTimeMillis() + "." + fileExtension;

		// Each header line ends in CRLF, and the extra blank line before the raw bytes separates
		// the part headers from the part body.
		os.write(("Content-Disposition: form-data; name=\"" + param.getKeyName() + "\"; filename=\"" + timestampFilename + "\"" + LINE_FEED).getBytes());
		os.write(("Content-Type: " + param.getContentType() + LINE_FEED).getBytes());
		os.write(("Content-Transfer-Encoding: " + "binary" + LINE_FEED + LINE_FEED).getBytes());
		os.write(param.getBinaryValue());
	}

	/**
	 * ファイルの書き出しを行う.
	 *
	 * @param os
	 *            OutputStream
	 * @param param
	 *            MultiPartのパラメータ
	 * @exception IOException
	 *                処理に失敗した場合.
	 */
	private void writeMultiPartFile(final OutputStream os, final RestApiMultiPartParam param) throws IOException {
		// ファイルの場合はファイル名だけを抜き出す
		String fileName = param.getValue();
		// Only the text after the last '/' is sent as the file name, so "dir/a.jpg" becomes
		// "a.jpg"; a value with no slash is used whole.
		int fileNameStart = fileName.lastIndexOf("/");

		if (fileNameStart >= 0) {
			fileName = fileName.substring(fileNameStart + 1);

		}

		os.write(("Content-Disposition: form-data; name=\"" + param.getKeyName() + "\"; filename=\"" + fileName + "\"" + LINE_FEED).getBytes());
		os.write(("Content-Type: " + param.getContentType() + LINE_FEED).getBytes());
		os.write(("Content-Transfer-Encoding: " + "binary" + LINE_FEED + LINE_FEED).getBytes());
		// The full path is still used to read the file contents.
		writeFileData(os, param.getValue());
	}

	/**
	 * 文字列の書き出しを行う.
	 *
	 * @param os
	 *            OutputStream
	 * @param param
	 *            MultiPartのパラメータ
	 * @exception IOException
	 *                処理に失敗した場合.
	 */
	private void writeMultiPartString(final OutputStream os, final RestApiMultiPartParam param) throws IOException {
		os.write(("Content-Disposition: form-data; name=\"" + param.getKeyName() + "\"" + LINE_FEED).getBytes());
		os.write(("Content-Type: " + "text/plain; charset=UTF-8" + LINE_FEED).getBytes());
		os.write(("Content-Transfer-Encoding: " + "8bit" + LINE_FEED + LINE_FEED).getBytes());
		// The value is encoded as UTF-8 to match the charset declared in the part header.
		os.write(param.getValue().getBytes("UTF-8"));
	}

	@Override
	String getMethod() {
		return METHOD_POST;
	}

	/**
	 * リクエストパラメータをセットする
	 *
	 * @param connection
	 *            リクエストコネクション
	 */
	@Override
	void sendRequestParameter(final HttpURLConnection connection) throws IOException, SdkException, SSLException {

		if (this.body instanceof RestApiMultiPartBody) {
			RestApiMultiPartBody multipartBody = (RestApiMultiPartBody) this.body;
			String boundary = makeBoundary();
			// The boundary sent in this header must match the delimiters written below, so it is
			// generated once per request.
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			connection.setDoOutput(true);
			// connect must come before checkFingerPrint, because the server certificates are only
			// available after the handshake.
			connection.connect();

			// サーバ証明書(フィンガープリント)の照合
			checkFingerPrint(connection);

			OutputStream os = connection.getOutputStream();
			List<RestApiMultiPartParam> multipartParamList = multipartBody.getParamList();
			for (RestApiMultiPartParam param : multipartParamList) {
				// パートの区切り
				os.write(("" + LINE_FEED + "--" + boundary + LINE_FEED).getBytes());

				// 種別 3:バイナリ 2:ファイル 1:文字列
				if (param.getType() == RestApiMultiPartParam.TYPE_BINARY) {
					writeMultiPartByteArray(os, param);
				} else if (param.getType() == RestApiMultiPartParam.TYPE_FILE) {
					writeMultiPartFile(os, param);
				} else if (param.getType() == RestApiMultiPartParam.TYPE_STRING) {
					// A type other than the three known ones writes only its delimiter and no
					// content.
					writeMultiPartString(os, param);
				}
			}
			// 最終パートの区切り
			os.write(("" + LINE_FEED + "--" + boundary + "--" + LINE_FEED).getBytes());

		} else {
			// The non-multipart path sends the body's own content type.
			connection.setRequestProperty("Content-Type", this.body.getContentType());
			connection.setDoOutput(true);
			connection.connect();

			// サーバ証明書(フィンガープリント)の照合
			checkFingerPrint(connection);

			OutputStream os = connection.getOutputStream();

			// ファイルアップロードの場合は、ファイルデータを書き出す
			if (this.body.getFilePath() != null && this.body.getFilePath().trim().length() > 0) {
				writeFileData(os, this.body.getFilePath());
			} else {
				// 本文にバイナリデータ指定がある場合は、その値を設定。
				if (this.body.getBodyData() != null && this.body.getBodyData().length > 0) {
					os.write(this.body.getBodyData());
				} else {
					// Uses the charset parsed from the content type when there is one, otherwise
					// the platform default encoding.
					os.write(this.body.getCharset() != null ? this.body.getBodyString().getBytes(this.body.getCharset()) : this.body.getBodyString().getBytes());
				}
			}
		}
	}

}
