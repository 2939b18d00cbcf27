package jp.ne.jalraro.smt.dev.oauth;

/**
 * トークン処理の結果を受け取るコールバック。ライブラリの呼び出し側が実装して渡す。
 */
public interface OAuthCallback {
}
