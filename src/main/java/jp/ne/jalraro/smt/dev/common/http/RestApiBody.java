/*
 * Holds a request body as a string, raw bytes or a file path, together with its content type and
 * any charset parsed from that content type. setContentType fills the charset, which getBodyString
 * uses to decode bytes and the POST sender uses to encode the string. isEmpty treats a body
 * without a content type as empty.
 */
package jp.ne.jalraro.smt.dev.common.http;

import java.io.UnsupportedEncodingException;

import jp.ne.jalraro.smt.dev.common.constants.CommonError;
import jp.ne.jalraro.smt.dev.common.exception.SdkException;

/**
 * リクエストパラメータを管理するValueObject.
 */
public class RestApiBody {

	/** パラメータの文字列 */
	private String bodyString;

	/** パラメータのバイナリ */
	private byte[] bodyData;

	/** パラメータのコンテントタイプ */
	private String contentType;

	/** リクエスト時のファイルパス */
	private String filePath;

	/** パラメータの文字コード */
	private String charset;

	/**
	 * バイナリコードを返す.
	 *
	 * @return バイナリコード
	 */
	public byte[] getBodyData() {
		return bodyData;
	}

	/**
	 * バイナリコードまたは文字列を返す.
	 *
	 * @return 文字列また変換したバイナリコード
	 * @exception SdkException
	 *                サポートされていない文字コードが指定された場合
	 */
	public String getBodyString() throws SdkException {
		// An explicit string wins over bytes, even when both are set.
		if (bodyString != null) {
			return bodyString;
		}

		if (bodyData == null) {
			return null;
		} else {
			try {
				if (charset != null) {
					return new String(bodyData, charset);
				} else {
					return new String(bodyData);
				}

				// サポートされていない文字コードが指定された場合
			} catch (UnsupportedEncodingException e) {
				// An unsupported charset name becomes an SdkException with INTERNAL_ERROR,
				// carrying the exception's simple name and message.
				throw new SdkException(CommonError.INTERNAL_ERROR, e.getClass().getSimpleName() + " " + e.getMessage(), e);
			}
		}
	}

	/**
	 * コンテントタイプで指定された文字コードを返す.
	 *
	 * @return 文字コード(指定がなければnull)
	 */
	String getCharset() {
		return charset;
	}

	/**
	 * コンテントタイプを返す.
	 *
	 * @return コンテントタイプ
	 */
	public String getContentType() {
		return contentType;
	}

	/**
	 * ファイルパスを返す.
	 *
	 * @return ファイルパス
	 */
	public String getFilePath() {
		return filePath;
	}

	/**
	 * コンテントタイプを持っているかチェック.
	 *
	 * @return コンテントタイプを持っていないならtrue
	 */
	protected boolean isContentType() {
		// Despite its name, this returns true when the content type is null or blank.
		return (this.contentType == null) || (this.contentType.trim().length() == 0);
	}

	/**
	 * 空かどうか確認する.
	 *
	 * @return 空であればtrue
	 */
	public boolean isEmpty() {
		// Without a content type the body counts as empty whatever data it holds; a
		// whitespace-only string also counts as empty.
		if (isContentType()) {
			return true;
		} else if (this.filePath != null && this.filePath.trim().length() > 0) {
			return false;
		} else if (this.bodyData != null && this.bodyData.length != 0) {
			return false;
		} else if (this.bodyString != null && this.bodyString.trim().length() > 0) {
			return false;
		}
		return true;
	}

	/**
	 * バイナリコードをセットする.
	 *
	 * @param bodyData
	 *            バイナリコート
	 */
	public void setBodyData(final byte[] bodyData) {
		this.bodyData = bodyData;
	}

	/**
	 * 文字列をセットする.
	 *
	 * @param bodyString
	 *            文字列
	 */
	public void setBodyString(final String bodyString) {
		this.bodyString = bodyString;
	}

	/**
	 * コンテントタイプをセットする.
	 *
	 * @param contentType
	 *            コンテントタイプ
	 * @exception IllegalArgumentException
	 *                引数が不正な場合
	 */
	public void setContentType(final String contentType) {
		if (contentType == null) {
			throw new IllegalArgumentException("Input Parameter is Invalid.");
		}

		final String CHARSET_PREFIX = "=";
		// The charset is everything after the first '='; "application/json; charset=UTF-8" gives
		// "UTF-8". A type with no '=' leaves any earlier charset unchanged.
		int start = contentType.indexOf(CHARSET_PREFIX);

		if (start != -1) {
			start += CHARSET_PREFIX.length();
			// An '=' as the last character sets no charset.
			if (start < contentType.length()) {
				this.charset = contentType.substring(start).trim();

			}
		}

		this.contentType = contentType;
	}

	/**
	 * ファイルのパスを指定する.
	 *
	 * @param filePath
	 *            ファイルのパス
	 */
	public void setFilePath(final String filePath) {
		this.filePath = filePath;
	}
}
