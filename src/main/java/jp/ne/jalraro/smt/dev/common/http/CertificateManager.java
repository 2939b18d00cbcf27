/*
 * Loads three root certificates bundled as class resources, checks each for date validity, exact
 * subject text and SHA-1 fingerprint, and indexes them by the hex form of their own Subject Key
 * Identifier. It also downloads CRLs by URL and caches them until their next-update time. Both
 * caches are static fields, so every caller that goes through getInstance shares the same maps.
 * getKeyId reads key identifiers out of certificate extensions through DerValue, and
 * bytesToHexString turns those identifiers and digests into the string keys and fingerprints used
 * for comparison.
 */
package jp.ne.jalraro.smt.dev.common.http;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import javax.net.ssl.SSLException;

import jp.ne.jalraro.smt.dev.common.constants.CommonError;
import jp.ne.jalraro.smt.dev.common.http.security.DerValue;

/**
 * 証明書やCRLの管理クラス.
 */
final class CertificateManager {

	/** 発行者の鍵ID(Authority Key Identifier) */
	static final String CERTIFICATE_KEY_ID = "2.5.29.35";

	/** 主体の鍵ID(Subject Key Identifier) */
	static final String SUBJECT_KEY_ID = "2.5.29.14";

	/** CRL URL ID */
	static final String CRL_KEY_ID = "2.5.29.31";

	/** 接続先（ホスト）に応じた証明書検証SUBJECT（oauth） */
	static final String OAUTH_SUBJECT = "CN=api.smt.jalraro.ne.jp";

	/** 接続先（ホスト）に応じた証明書検証SUBJECT（apigw） */
	static final String APIGW_SUBJECT = "CN=*.apigw.smt.jalraro.ne.jp";

	/** rootCertFNameのSUBJECT（oauth） */
	private static final String OAUTH_ROOT_SUBJECT = "CN=VeriSign Class 3 Public Primary Certification Authority - G5, OU=\"(c) 2006 VeriSign, Inc. - For authorized use only\", OU=VeriSign Trust Network, O=\"VeriSign, Inc.\", C=US";

	/** rootCertFNameのFINGERPRINT（oauth） */
	private static final String OAUTH_ROOT_FINGERPRINT = "4eb6d578499b1ccf5f581ead56be3d9b6744a5e5";

	/** rootCertFNameのファイル名（oauth） */
	private static final String OAUTH_ROOT_FNAME = "VeriSignRoot.cer";

	/** rootCertFNameのSUBJECT(apigw) */
	private static final String APIGW_ROOT_SUBJECT = "CN=GlobalSign, O=GlobalSign, OU=GlobalSign Root CA - R3";

	/** rootCertFNameのFINGERPRINT(apigw) */
	private static final String APIGW_ROOT_FINGERPRINT = "d69b561148f01c77c54578c10926df5b856976ad";

	/** rootCertFNameのファイル名(apigw) */
	private static final String APIGW_ROOT_FNAME = "GlobalSignRootR3.cer";

	/** rootCertFNameのSUBJECT(apigw) */
	private static final String APIGW_ROOT_SUBJECT_NEW = "CN=GlobalSign Root CA, OU=Root CA, O=GlobalSign nv-sa, C=BE";

	/** rootCertFNameのFINGERPRINT(apigw) */
	private static final String APIGW_ROOT_FINGERPRINT_NEW = "b1bc968bd4f49d622aa89a81f2150152a41d829c";

	/** rootCertFNameのファイル名(apigw) */
	private static final String APIGW_ROOT_FNAME_NEW = "GlobalSignRoot.cer";

	/** 唯一のインスタンス */
	private static CertificateManager _instance;
	/** ルート証明書のマップ */
	private static HashMap<String, X509Certificate> _rootCertificateMap;
	/** CRLのマップ */
	private static HashMap<String, X509CRL> _crlMap = new HashMap<String, X509CRL>();

	/** バイトを16進数表現に変換するための文字配列 */
	private static final char[] DIGIT_TABLE = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'w',
			'x', 'y', 'z', };

	/**
	 * コンストラクタ
	 */
	private CertificateManager() {

	}

	/**
	 * byteの配列を16進数表記の文字列に変換する.
	 *
	 * @param bytes
	 *            バイトの配列.
	 * @return 変換後の文字列.
	 */
	static String bytesToHexString(final byte[] bytes) {
		// Each byte becomes two characters, high nibble first, using only the first sixteen table
		// entries; for byte -1 (0xFF), the sign-extended shift masked with 0xf gives 15 and so
		// does the low nibble, giving "ff".
		int i = 0;
		// 文字数にすると2倍になる
		final char[] hexString = new char[bytes.length * 2];
		for (byte byteVal : bytes) {
			// byteの8bitを4bitづつに分割。上位4bitと下位4bitでテーブルを参照して16進数文字列へ変換
			// 文字数は2倍
			hexString[i++] = DIGIT_TABLE[(byteVal >> 4) & 0xf];
			hexString[i++] = DIGIT_TABLE[byteVal & 0xf];
		}
		return new String(hexString);
	}

	/**
	 * CRLをサーバから接続して取得する.
	 *
	 * @param location
	 *            CRLのURL
	 * @return 取得したCRL
	 * @exception IOException
	 *                CRLの取得に失敗した場合
	 * @exception CRLException
	 *                CRLの取得に失敗した場合
	 * @exception CertificateException
	 *                証明書の取得に失敗した場合
	 */
	private X509CRL connectCrl(final String location) throws IOException, CRLException, CertificateException {
		URL url = null;
		X509CRL x509CRL = null;

		CertificateFactory factory = null;
		DataInputStream inputStream = null;

		// Caching is turned off on the connection so each call reads the CRL from the server;
		// reuse between calls is handled by getCrl's map.
		url = new URL(location);
		URLConnection urlConnection = url.openConnection();
		urlConnection.setDoInput(true);
		urlConnection.setUseCaches(false);

		factory = CertificateFactory.getInstance("X509");
		inputStream = new DataInputStream(urlConnection.getInputStream());
		x509CRL = (X509CRL) factory.generateCRL(inputStream);
		inputStream.close();
		return x509CRL;
	}

	/**
	 * 唯一のインスタンスを取得する.
	 *
	 * @return インスタンス
	 */
	static CertificateManager getInstance() {
		// The instance holds no state of its own; the maps are static, so all instances see the
		// same cached roots and CRLs.
		if (_instance == null) {
			_instance = new CertificateManager();
		}
		return _instance;
	}

	/**
	 * 証明書から鍵のIDを取得する.
	 *
	 * @param certificate
	 *            証明書
	 * @param oId
	 *            証明書の種類
	 * @return 鍵のID
	 * @exception IOException
	 *                証明書の解析ができなかった場合
	 */
	static byte[] getKeyId(final X509Certificate certificate, final String oId) throws IOException {
		// A missing extension yields null rather than an exception; callers treat a null key ID as
		// "no identifier present".
		if (certificate.getExtensionValue(oId) == null) {
			return null;
		}
		// The extension value comes wrapped in an outer DER value. For the Subject Key Identifier,
		// one level of getDerValue reaches the key octets. For any other OID the code takes one
		// more level, which is where the Authority Key Identifier keeps its key ID.
		DerValue derValueLevel1 = new DerValue(certificate.getExtensionValue(oId)).getDerValue();
		DerValue keyIdentifier;
		if (oId.compareTo(SUBJECT_KEY_ID) == 0) {
			keyIdentifier = derValueLevel1;
		} else {
			keyIdentifier = derValueLevel1.getDerValue();
		}
		return keyIdentifier.getOctetString();
	}

	/**
	 * 指定した証明書を取得する.
	 *
	 * @param location
	 *            証明書のファイル名
	 * @param subject
	 *            証明書の責任者
	 * @param fingerprint
	 *            証明書のフィンガープリント
	 * @return ルート証明書
	 * @exception SSLException
	 *                SSLの認証に失敗した場合
	 */
	private X509Certificate readCertificate(final String location, final String subject, final String fingerprint) throws SSLException {
		X509Certificate rootCTF = null;
		try {
			// The resource name has no leading slash, so it is resolved relative to this class's
			// package.
			InputStream keyIn = getClass().getResourceAsStream(location);

			CertificateFactory cFactory = CertificateFactory.getInstance("X.509");
			rootCTF = (X509Certificate) cFactory.generateCertificate(keyIn);
			keyIn.close();
			// Throws when the current time lies outside the certificate's validity period; the
			// catch below turns that into an SSLException.
			rootCTF.checkValidity();

			MessageDigest digest = MessageDigest.getInstance("SHA1");
			digest.update(rootCTF.getEncoded());
			String thumbprint = bytesToHexString(digest.digest());

			// The subject must match the DN string exactly as toString renders it, and the
			// fingerprint is the lower-case hex SHA-1 of the DER encoding, so both constants must
			// use that exact form.
			if (!subject.equals(rootCTF.getSubjectDN().toString()) || !fingerprint.equals(thumbprint)) {
				throw new SSLException(CommonError.SSL_CERTIFICATE_MSG);
			}
		} catch (Exception e) {
			// Every failure, including the mismatch thrown just above, leaves with the same
			// message; the original exception is kept as the cause.
			throw new SSLException(CommonError.SSL_CERTIFICATE_MSG, e);
		}
		return rootCTF;
	}

	/**
	 * 指定したURLに対応したCRLを取得する.
	 *
	 * @param location
	 *            CRLのURL
	 * @return 取得したCRL
	 * @exception IOException
	 *                CRLの取得に失敗した場合
	 * @exception CRLException
	 *                CRLの取得に失敗した場合
	 * @exception CertificateException
	 *                証明書の取得に失敗した場合
	 */
	X509CRL getCrl(final String location) throws IOException, CRLException, CertificateException {
		// The cache is keyed by the exact URL string taken from the certificate.
		X509CRL x509CRL = _crlMap.get(location);

		if (x509CRL != null) {
			Date nextUpdate = x509CRL.getNextUpdate();
			Calendar cal = Calendar.getInstance();
			Date nowDate = cal.getTime();
			// A cached CRL is reused up to and including its next-update time; after that it is
			// evicted and fetched again. For example, with next update at 12:00, a call at 11:59
			// reuses it and a call at 12:01 downloads a fresh one.
			if (nowDate.compareTo(nextUpdate) <= 0) {
				return x509CRL;
			}
			_crlMap.remove(location);
		}

		// If the download or parse throws, the exception propagates and nothing is stored for this
		// URL.
		x509CRL = connectCrl(location);
		_crlMap.put(location, x509CRL);

		return x509CRL;
	}

	/**
	 * ルート証明書を取得する.
	 *
	 * @param keyId
	 *            鍵のID
	 * @return ルート証明書
	 * @exception IOException
	 *                証明書の解析ができなかった場合
	 * @exception SSLException
	 *                SSLの認証に失敗した場合
	 */
	X509Certificate getRootCertificates(final byte[] keyId) throws SSLException, IOException {

		String hexKeyId = bytesToHexString(keyId);

		// The root map is filled on first use. Each root is keyed by the hex of its own Subject
		// Key Identifier, so the Authority Key ID found in a server certificate can be looked up
		// directly.
		if (_rootCertificateMap == null || _rootCertificateMap.size() == 0) {

			_rootCertificateMap = new HashMap<String, X509Certificate>();

			// GlobalSign R3
			X509Certificate rootCTF_new = readCertificate(APIGW_ROOT_FNAME, APIGW_ROOT_SUBJECT, APIGW_ROOT_FINGERPRINT);

			byte[] keyId_new = getKeyId(rootCTF_new, SUBJECT_KEY_ID);
			_rootCertificateMap.put(bytesToHexString(keyId_new), rootCTF_new);

			// GlobalSign
			rootCTF_new = readCertificate(APIGW_ROOT_FNAME_NEW, APIGW_ROOT_SUBJECT_NEW, APIGW_ROOT_FINGERPRINT_NEW);

			keyId_new = getKeyId(rootCTF_new, SUBJECT_KEY_ID);
			_rootCertificateMap.put(bytesToHexString(keyId_new), rootCTF_new);

			// VeriSign
			rootCTF_new = readCertificate(OAUTH_ROOT_FNAME, OAUTH_ROOT_SUBJECT, OAUTH_ROOT_FINGERPRINT);

			keyId_new = getKeyId(rootCTF_new, SUBJECT_KEY_ID);
			_rootCertificateMap.put(bytesToHexString(keyId_new), rootCTF_new);

		}
		// An ID that matches no bundled root returns null, which the caller reads as "not anchored
		// here".
		return _rootCertificateMap.get(hexKeyId);
	}

	/**
	 * 指定したURLのCRLをキャッシュから削除する.
	 *
	 * @param location
	 *            CRLのURL
	 */
	void removeCrl(final String location) {
		// Used when a CRL fails its signature check or lists a certificate as revoked, so the next
		// check downloads it again.
		_crlMap.remove(location);
	}
}
