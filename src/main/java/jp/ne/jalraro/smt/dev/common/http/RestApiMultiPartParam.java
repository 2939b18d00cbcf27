package jp.ne.jalraro.smt.dev.common.http;

/**
 * マルチパートの1パラメータを管理するValueObject.
 */
final class RestApiMultiPartParam {

	/** 種別 文字列 */
	static final int TYPE_STRING = 1;

	/** 種別 ファイル */
	static final int TYPE_FILE = 2;

	/** 種別 バイナリ */
	static final int TYPE_BINARY = 3;

	/** パラメータのKEY */
	private String keyName;

	/** 文字列の値、またはファイルのパス */
	private String value;

	/** バイナリの値 */
	private byte[] binaryValue;

	/** コンテントタイプ */
	private String contentType;

	/** 種別 1:文字列 2:ファイル 3:バイナリ */
	private int type;

	/**
	 * 文字列のパラメータ.
	 *
	 * @param keyName
	 *            パラメータのKEY
	 * @param value
	 *            パラメータのVALUE
	 */
	RestApiMultiPartParam(final String keyName, final String value) {
		this.keyName = keyName;
		this.value = value;
		this.type = TYPE_STRING;
	}

	/**
	 * ファイルのパラメータ.
	 *
	 * @param keyName
	 *            パラメータのKEY
	 * @param filePath
	 *            ファイルのパス
	 * @param contentType
	 *            コンテントタイプ
	 */
	RestApiMultiPartParam(final String keyName, final String filePath, final String contentType) {
		this.keyName = keyName;
		this.value = filePath;
		this.contentType = contentType;
		this.type = TYPE_FILE;
	}

	/**
	 * バイナリのパラメータ.
	 *
	 * @param keyName
	 *            パラメータのKEY
	 * @param binaryValue
	 *            バイナリData
	 * @param contentType
	 *            コンテントタイプ
	 */
	RestApiMultiPartParam(final String keyName, final byte[] binaryValue, final String contentType) {
		this.keyName = keyName;
		this.binaryValue = binaryValue;
		this.contentType = contentType;
		this.type = TYPE_BINARY;
	}

	/** @return パラメータのKEY */
	String getKeyName() {
		return keyName;
	}

	/** @return 文字列の値、またはファイルのパス */
	String getValue() {
		return value;
	}

	/** @return バイナリの値 */
	byte[] getBinaryValue() {
		return binaryValue;
	}

	/** @return コンテントタイプ */
	String getContentType() {
		return contentType;
	}

	/** @return 種別 1:文字列 2:ファイル 3:バイナリ */
	int getType() {
		return type;
	}
}
