package jp.ne.jalraro.smt.dev.common.http;

import android.util.Base64;

/**
 * 認証情報を管理するクラス.
 */
final class AuthBasic {

	/** Authorizationのヘッダ名称 */
	public static final String AUTHORIZATION = "Authorization";

	/** ユーザ */
	private String authBasicUserName = null;

	/** パスワード */
	private String authBasicPassword = null;

	/** 認証情報文字列 */
	private String authorizationValue = null;

	/**
	 * Stays null until initializeAuth is called, so getInstance returns null before then.
	 */
	private static AuthBasic instance = null;

	/**
	 * 空のコンストラクタ
	 */
	private AuthBasic() {
	}

	/**
	 * 認証情報を設定する.
	 *
	 * @param userName
	 *            ユーザ
	 * @param password
	 *            パスワード
	 */
	private AuthBasic(final String userName, final String password) {
		authBasicUserName = userName;
		authBasicPassword = password;
	}

	/**
	 * インスタンス取得
	 *
	 * @return 認証情報
	 */
	public static AuthBasic getInstance() {
		return instance;
	}

	/**
	 * 初期化する.
	 *
	 * @param userName
	 *            ユーザ
	 * @param password
	 *            パスワード
	 */
	public synchronized static void initializeAuth(final String userName, final String password) {
		// A new instance is built on every call, so a cached header value from earlier credentials
		// is never reused.
		instance = new AuthBasic(userName, password);
	}

	/**
	 * パスワードを取得する.
	 *
	 * @return パスワード
	 */
	public String getAuthBasicPassword() {
		return authBasicPassword;
	}

	/**
	 * ユーザを取得する.
	 *
	 * @return ユーザ
	 */
	public String getAuthBasicUserName() {
		return authBasicUserName;
	}

	/**
	 * 認証情報文字列(BASIC認証のID:PW)を取得する.
	 *
	 * @return 認証情報文字列
	 */
	public synchronized String getAuthorizationValue() {
		// Built once on first use and then cached for the lifetime of this instance.
		if (authorizationValue == null) {
			// BASIC認証
			// Example: user "u" and password "p" give "BASIC " followed by the Base64 of "u:p". A
			// null user or password becomes the text "null" through concatenation.
			authorizationValue = "BASIC " + Base64.encodeToString((authBasicUserName + ":" + authBasicPassword).getBytes(), Base64.NO_WRAP);
		}
		return authorizationValue;
	}
}
