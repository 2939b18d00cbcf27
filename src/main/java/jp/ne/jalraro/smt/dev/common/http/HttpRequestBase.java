/*
 * Base for HTTP request types: subclasses supply the method name and write the request body.
 * checkFingerPrint validates the server chain of an HTTPS connection against the bundled roots
 * from CertificateManager, then checks key-ID linkage, signatures and CRL revocation, and turns
 * every checked failure into an SSLException. It reads the server certificates, so it can run only
 * after the connection has been established.
 */
package jp.ne.jalraro.smt.dev.common.http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import jp.ne.jalraro.smt.dev.common.constants.CommonError;
import jp.ne.jalraro.smt.dev.common.exception.SdkException;

/**
 * HTTPリクエスト処理をまとめるベースクラス.
 */
abstract class HttpRequestBase {

	/**
	 * HTTPメソッドを返す
	 *
	 * @return HTTPメソッド
	 */
	abstract String getMethod();

	/**
	 * フィンガープリントをチェックする.
	 *
	 * @param connection
	 *            リクエストコネクション
	 * @exception SSLException
	 *                SSLの認証に失敗した場合
	 */
	protected void checkFingerPrint(final HttpURLConnection connection) throws SSLException {

		// Plain HTTP connections skip every certificate check.
		if (!(connection instanceof HttpsURLConnection)) {
			return;
		}

		X509Certificate currentCTF = null;
		X509Certificate certificate = null;
		byte[] cKeyId = null;
		byte[] keyId = null;
		byte[] crlExt = null;
		String crlPath = null;
		X509CRL crl = null;

		try {

			// getServerCertificates needs an established connection, which is why subclasses call
			// connect before this method.
			Certificate[] cChain = ((HttpsURLConnection) connection).getServerCertificates();

			CertificateManager certManager = CertificateManager.getInstance();

			// 自己署名証明書のルートを取得する
			List<X509Certificate> checkCertificateList = new ArrayList<X509Certificate>();

			X509Certificate rootCertificate = null;

			// Every certificate is queued for checking. When its Authority Key ID names a bundled
			// root, that root's self-signature is verified, and the last such match becomes the
			// anchor.
			for (int i = 0; i < cChain.length; i++) {
				certificate = (X509Certificate) cChain[i];
				keyId = CertificateManager.getKeyId(certificate, CertificateManager.CERTIFICATE_KEY_ID);
				checkCertificateList.add(certificate);

				if (keyId != null) {
					X509Certificate tempCertificate = certManager.getRootCertificates(keyId);
					if (tempCertificate != null) {
						tempCertificate.verify(tempCertificate.getPublicKey());

						rootCertificate = tempCertificate;
					}
				}
			}

			// When no certificate in the chain names a bundled root, the connection is rejected.
			if (rootCertificate == null) {
				throw new SSLException(CommonError.SSL_ERROR_MSG);
			}

			// The root goes last, so the loop checks the final server certificate against the root
			// and then the root against itself.
			checkCertificateList.add(rootCertificate);

			// 証明書チェック(各証明書を次の証明書、最後はルート証明書で検証する)
			int index = 0;
			// Worked chain: for [leaf, intermediate] plus root R, the list is [leaf, intermediate,
			// R]. Step 0 verifies leaf with the intermediate's key, step 1 verifies the
			// intermediate with R, and step 2 verifies R with R, because the signer defaults to
			// the root.
			while (index < checkCertificateList.size()) {

				currentCTF = checkCertificateList.get(index);

				certificate = rootCertificate;
				index++;

				if (index < checkCertificateList.size()) {
					certificate = checkCertificateList.get(index);
				}

				currentCTF.verify(certificate.getPublicKey());

				// Apart from the root's self-check, the current certificate's Authority Key ID
				// must equal its signer's Subject Key ID; Arrays.equals also treats two nulls as
				// equal.
				if (!certificate.equals(currentCTF)) {
					cKeyId = CertificateManager.getKeyId(currentCTF, CertificateManager.CERTIFICATE_KEY_ID);
					keyId = CertificateManager.getKeyId(certificate, CertificateManager.SUBJECT_KEY_ID);

					if (!Arrays.equals(cKeyId, keyId)) {
						throw new SSLException(CommonError.SSL_ERROR_MSG);
					}
				}
				crlExt = currentCTF.getExtensionValue(CertificateManager.CRL_KEY_ID);

				// Certificates without a CRL distribution point get no revocation check.
				if (crlExt == null) {
					continue;
				}

				// The raw extension bytes are turned into a string, and everything from the first
				// "http" to the end is used as the CRL URL.
				crlPath = new String(crlExt);
				crlPath = crlPath.substring(crlPath.indexOf("http"));

				crl = certManager.getCrl(crlPath);

				try {
					// The CRL must be signed by the same key that signed the current certificate;
					// on failure the cached copy is dropped so the next check fetches it again.
					crl.verify(certificate.getPublicKey());
				} catch (Exception e) {
					certManager.removeCrl(crlPath);
					throw new SSLException(CommonError.SSL_ERROR_MSG, e);
				}

				// A listed certificate evicts the CRL and fails with the revoked message instead
				// of the general one.
				if (crl.getRevokedCertificate(currentCTF) != null) {
					certManager.removeCrl(crlPath);
					throw new SSLException(CommonError.SSL_CERTIFICATE_REVOKED_MSG);
				}

			}

		} catch (IOException e) {
			// All checked failures map to the same message, with the cause kept.
			throw new SSLException(CommonError.SSL_ERROR_MSG, e);
		} catch (InvalidKeyException e) {
			throw new SSLException(CommonError.SSL_ERROR_MSG, e);
		} catch (CertificateException e) {
			throw new SSLException(CommonError.SSL_ERROR_MSG, e);
		} catch (NoSuchAlgorithmException e) {
			throw new SSLException(CommonError.SSL_ERROR_MSG, e);
		} catch (NoSuchProviderException e) {
			throw new SSLException(CommonError.SSL_ERROR_MSG, e);
		} catch (SignatureException e) {
			throw new SSLException(CommonError.SSL_ERROR_MSG, e);
		} catch (CRLException e) {
			throw new SSLException(CommonError.SSL_ERROR_MSG, e);
		}
	}

	/**
	 * リクエストパラメータをセットする.
	 *
	 * @param connection
	 *            リクエストコネクション
	 */
	abstract void sendRequestParameter(HttpURLConnection connection) throws IOException, SdkException, SSLException;

}
