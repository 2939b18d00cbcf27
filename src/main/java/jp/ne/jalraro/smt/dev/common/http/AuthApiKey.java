package jp.ne.jalraro.smt.dev.common.http;

/**
 * 認証情報を管理するクラス.
 */
public final class AuthApiKey {

	/** ApiKeyのヘッダ名称 */
	public static final String APIKEY_NAME = "APIKEY";

	/** 認証情報 */
	private String authApiKey;

	/**
	 * Stays null until initializeAuth is called, so getInstance returns null before then.
	 */
	private static AuthApiKey instance = null;

	/**
	 * 認証情報を設定する.
	 *
	 * @param apiKey
	 *            ApiKey
	 */
	private AuthApiKey(final String apiKey) {
		authApiKey = apiKey;
	}

	/**
	 * インスタンス取得
	 *
	 * @return 認証情報
	 */
	public static AuthApiKey getInstance() {
		return instance;
	}

	/**
	 * 初期化する.
	 *
	 * @param apiKey
	 *            ApiKey
	 */
	public synchronized static void initializeAuth(final String apiKey) {
		// Each call replaces the whole instance rather than changing the held key.
		instance = new AuthApiKey(apiKey);
	}

	/**
	 * ApiKeyを取得する.
	 *
	 * @return ApiKey
	 */
	public String getAuthApiKey() {
		return authApiKey;
	}
}
