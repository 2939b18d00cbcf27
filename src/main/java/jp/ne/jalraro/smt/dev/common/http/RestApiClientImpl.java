package jp.ne.jalraro.smt.dev.common.http;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import jp.ne.jalraro.smt.dev.common.constants.CommonError;
import jp.ne.jalraro.smt.dev.common.exception.InternalServerException;
import jp.ne.jalraro.smt.dev.common.exception.SdkException;
import jp.ne.jalraro.smt.dev.common.http.request.RestApiRequestHeader;
import jp.ne.jalraro.smt.dev.common.http.response.RestApiResponse;
import jp.ne.jalraro.smt.dev.common.http.response.RestApiResponseHeader;

/**
 * @~ja 実際にリクエストを送信するクラスです。
 * @~en This class sends a request.
 */
public final class RestApiClientImpl implements RestApiClient {

    /**
     * Response content-type header name.
     */
    static final String CONTENT_TYPE = "Content-Type";

    /**
     * User-Agent header name.
     */
    static final String USER_AGENT = "User-Agent";

    /**
     * The connection for the request in progress. request() replaces it on every call and
     * disconnects it at the end, so one instance should carry only one request at a time.
     */
    private HttpURLConnection httpConnection = null;

    /**
     * responseを取得するメソッドです。
     * @return response
     */
    private RestApiResponse convertRestApiResponse() throws SdkException, InternalServerException {
        // The header is read before the body. A timeout or authentication failure is then reported
        // with its own error code before any body stream is opened.
        RestApiResponse res = new RestApiResponse();
        res.setResponseHeader(getResponseHeader());
        res.setResponseBody(getResponseBody());
        return res;
    }

    /**
     * responseBodyを取得するメソッドです。
     * @return responseBody
     */
    private RestApiBody getResponseBody() throws SdkException {
        RestApiBody body = new RestApiBody();
        InputStream is = null;
        ByteArrayOutputStream buf = null;
        try {
            // The body is copied in 1024-byte blocks until read returns -1. For example, a
            // 3000-byte body whose reads fill the block takes reads of 1024, 1024 and 952 bytes.
            byte[] blockData = new byte[1024];
            int readByteSize = 0;
            buf = new ByteArrayOutputStream();
            // When getInputStream fails on an error status (Android reports FileNotFoundException,
            // the JVM's client an IOException), the body comes from the error stream instead, so an
            // error status still yields the server's payload. An error status without a body has no
            // error stream (null), and its body is empty.
            try {
                is = this.httpConnection.getInputStream();
            } catch (IOException exception) {
                is = this.httpConnection.getErrorStream();
            }
            Map<String, List<String>> headerFields = this.httpConnection.getHeaderFields();
            List<String> contentTypeList = headerFields.get(CONTENT_TYPE);
            if (contentTypeList != null) {
                // Several Content-Type values are joined with no separator. With no such header,
                // the body's content type is left unset.
                String contentType = "";
                for (String substance : contentTypeList) {
                    contentType += substance;
                }
                body.setContentType(contentType);
            }
            while (is != null) {
                readByteSize = is.read(blockData, 0, 1024);
                if (readByteSize == -1) { // ブロックの終端まで到達したら抜ける
                    break;
                }
                buf.write(blockData, 0, readByteSize);
            }
            body.setBodyData(buf.toByteArray());
        } catch (IOException e) {
            // Any read failure becomes SdkException code "03", including a failing close in the
            // finally block.
            throw new SdkException(CommonError.INTERNAL_ERROR,e.getClass().getSimpleName() + " " + e.getMessage(), e);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (buf != null) {
                    buf.close();
                }
            } catch (IOException e) {
                throw new SdkException(CommonError.INTERNAL_ERROR,e.getClass().getSimpleName() + " " + e.getMessage(), e);
            }
        }
        return body;
    }

    /**
     * responseHeaderを取得するメソッドです。
     * @return responseHeader
     */
    private RestApiResponseHeader getResponseHeader() throws SdkException, InternalServerException {
        RestApiResponseHeader header = null;
        try {
            // getResponseCode is where the response is awaited, so connect and read timeouts
            // surface here rather than in the body read.
            header = new RestApiResponseHeader(this.httpConnection.getResponseCode());
            Map<String, List<String>> hm = header.getHeaderInfo();
            Map<String, List<String>> connHead = this.httpConnection.getHeaderFields();
            // Response headers are merged into the map held by RestApiResponseHeader. Values are
            // appended to any list already present for the key.
            for (String key : connHead.keySet()) {
                List<String> hList = hm.get(key);
                if (hList == null) {
                    hList = new ArrayList<String>();
                    hm.put(key, hList);
                }
                for (String head : connHead.get(key)) {
                    hList.add(head);
                }
            }
        } catch (SocketTimeoutException e) {
            String msg;
            // A SocketTimeoutException may carry no message, so a fixed text keeps the error
            // readable. Both timeout and other I/O failures map to code "04".
            if (e.getMessage() == null) {
                msg = "Read timed out";
            } else {
                msg = e.getMessage();
            }
            throw new SdkException(CommonError.CONNECTION_ERROR, e.getClass().getSimpleName()+" "+msg, e);
        } catch (IOException e) {
            // These two messages are matched literally and treated as a 401, giving code "02". Any
            // other wording falls through to code "04".
            if ("No authentication challenges found".equals(e.getMessage()) ||
                "Received authentication challenge is null".equals(e.getMessage())) {
                throw makeAuthError();
            }
            throw new SdkException(CommonError.CONNECTION_ERROR, e.getClass().getSimpleName()+" "+e.getMessage(), e);
        }
        return header;
    }

    /**
     * HTTP401 を作成するメソッドです。
     * @return AuthError
     */
    private InternalServerException makeAuthError() {
        // This builds the same shape a real 401 gets in request(): status 401, error code "02", a
        // response attached and a JSON body. Callers can then handle both paths alike.
        RestApiResponse restApiRes = new RestApiResponse();
        RestApiResponseHeader header = new RestApiResponseHeader(HttpURLConnection.HTTP_UNAUTHORIZED);
        restApiRes.setResponseHeader(header);

        RestApiBody body = new RestApiBody();
        body.setContentType("application/json;charset=ISO-8859-1");
        String bodyData = "{\"requestError\":{\"policyException\":{\"messageId\":\"POLSLA009\",\"text\":\"Unable to perform ApiKey based Authentication\"}}}";
        body.setBodyData(bodyData.getBytes());
        restApiRes.setResponseBody(body);

        InternalServerException exception = new InternalServerException();
        exception.setErrorCode(CommonError.UNAUTHORIZED);
        exception.setResponse(restApiRes);
        return exception;

    }

    /**
     * HttpUrlConnectionを生成するメソッドです。
     * @param httpMethod
     * @param header
     * @return void
     */
    private void setHttpUrlConnection(HttpRequestBase httpMethod, RestApiRequestHeader header) throws SdkException {

        // getUrl already includes the query string.
        String url = header.getUrl();
        try {
            URL httpUrl = new URL(url);
            if (header.getUrl().indexOf("https://") >= 0) {
                this.httpConnection = (HttpsURLConnection) httpUrl.openConnection();
            } else {
                this.httpConnection = (HttpURLConnection) httpUrl.openConnection();
            }
            this.httpConnection.setRequestMethod(httpMethod.getMethod());
        } catch (MalformedURLException e) {
            // Every setup failure maps to code "03", the same code used for body read failures.
            throw new SdkException(CommonError.INTERNAL_ERROR,e.getClass().getSimpleName() + " " + e.getMessage(), e);
        } catch (ProtocolException e) {
            throw new SdkException(CommonError.INTERNAL_ERROR,e.getClass().getSimpleName() + " " + e.getMessage(), e);
        } catch (IOException e) {
            throw new SdkException(CommonError.INTERNAL_ERROR,e.getClass().getSimpleName() + " " + e.getMessage(), e);
        }

        // Timeouts are in milliseconds and come from system properties: 3000 (3 s) to connect and
        // 30000 (30 s) to read. A missing or non-integer property falls back to these defaults.
        int connectionTimeout = Integer.getInteger("sdk_connection_timeout", 3000);
        int socketTimeout = Integer.getInteger("sdk_so_timeout", 30000);
        this.httpConnection.setConnectTimeout(connectionTimeout);
        this.httpConnection.setReadTimeout(socketTimeout);

        // Redirects are followed only when the system property sdk_redirect is "true" (any case).
        // Otherwise a 3xx response is returned as is.
        boolean redirect = Boolean.getBoolean("sdk_redirect");
        this.httpConnection.setInstanceFollowRedirects(redirect);

        // The User-Agent is set before caller headers, so a User-Agent supplied in the request
        // header replaces it.
        this.httpConnection.setRequestProperty(RestApiClientImpl.USER_AGENT,
                    RestApiClientImpl.USER_AGENT_VALUE);

        Map<String, List<String>> headerInfo = header.getHeaderInfo();
        if (headerInfo != null && headerInfo.size() > 0) {
            setRequestHeader(headerInfo);
        }
    }

    /**
     * リクエストヘッダーを設定するメソッドです。
     * @param header
     */
    private void setRequestHeader(Map<String, List<String>> header) {
        // setRequestProperty replaces earlier values, so for a key with several values only the
        // last one is sent.
        for (String key : header.keySet()) {
            for (String value : header.get(key)) {
                this.httpConnection.setRequestProperty(key, value);
            }
        }
    }

    /**
     * 通信を実行するメソッドです。
     * @param httpMethod
     * @param requestHeader
     * @return Response
     */
    RestApiResponse request(HttpRequestBase httpMethod, RestApiRequestHeader requestHeader) throws SdkException, InternalServerException {
        // 戻り値用のオブジェクトを作成する
        RestApiResponse response = null;
        // Steps run in order: configure the connection, send the parameters, then read the
        // response. The response stays null if a step before the read fails.
        try {
            // URLコネクションの設定
            setHttpUrlConnection(httpMethod, requestHeader);
            // リクエストパラメータを送信
            httpMethod.sendRequestParameter(this.httpConnection);
            // レスポンス情報を設定する。
            response = convertRestApiResponse();
            int statusCode = response.getResponseHeader().getResponseCode();
            // Mapping: 400 gives "01", 401 gives "02", 403 gives "05", and any other status from
            // 400 up gives "06". The exception carries the full response. Statuses below 400,
            // including unfollowed 3xx, return normally.
            if (statusCode >= 400) {
                InternalServerException exception = new InternalServerException();
                exception.setResponse(response);
                if (statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {     // 01 httpステータスコードが400
                    exception.setErrorCode(CommonError.BAD_PARAMETER);
                } else if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {    // 401の場合
                    exception.setErrorCode(CommonError.UNAUTHORIZED);
                } else if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) { // 403 の場合
                    exception.setErrorCode(CommonError.FORBIDDEN);
                } else {
                    exception.setErrorCode(CommonError.SERVER_ERROR);
                }
                throw exception;
            }
        } catch (FileNotFoundException e) {
            // 01 FileNotFoundException
            throw new SdkException(CommonError.BAD_PARAMETER, e.getClass().getSimpleName() + " " + e.getMessage(), e);
        } catch (SSLException e) {
            // 04 SSLException
            InternalServerException serverException = new InternalServerException(CommonError.CONNECTION_ERROR,e.getClass().getSimpleName() + " " + e.getMessage(), e);
            serverException.setResponse(response);
            throw serverException;
        } catch (IOException e) {
            // 04 IOException
            throw new SdkException(CommonError.CONNECTION_ERROR,e.getClass().getSimpleName() + " " + e.getMessage(), e);
        } finally {
            // Disconnect runs on every path. By then the body has been copied into memory, so the
            // returned response does not depend on the connection.
            if (this.httpConnection != null) {
                this.httpConnection.disconnect();
            }
        }
        return response;
    }


   /**
     * @~ja リクエストを送信します。
     * @~en This method sends request.
     * @param  header
     *         @~ja ヘッダーのオブジェクト
     *         @~en Header for the request
     * @exception SdkException
     *         @~ja 通信でエラーが発生した場合。
     *         @~en If a communication error occurred.
     * @exception InternalServerException
     *         @~ja その他のエラーが発生した場合。
     *         @~en If other errors occurred.
     * @return RestApiResponse Response
     */
    @Override
    public RestApiResponse requestDeleteApi(RestApiRequestHeader header) throws SdkException, InternalServerException {
        // A null header fails with IllegalArgumentException before any connection is made, not
        // with SdkException.
        if (header == null) {
            throw new IllegalArgumentException("Input Parameter is Invalid.");
        }
        return request(new HttpRequestDelete(), header);
    }

   /**
     * @~ja リクエストを送信します。
     * @~en This method sends request.
     * @param  header
     *         @~ja ヘッダーのオブジェクト
     *         @~en Header for the request
     * @exception SdkException
     *         @~ja 通信でエラーが発生した場合。
     *         @~en If a communication error occurred.
     * @exception InternalServerException
     *         @~ja その他のエラーが発生した場合。
     *         @~en If other errors occurred.
     * @return RestApiResponse Response
     */
    @Override
    public RestApiResponse requestGetApi(RestApiRequestHeader header) throws SdkException, InternalServerException {
        if (header == null) {
            throw new IllegalArgumentException("Input Parameter is Invalid.");
        }
        return request(new HttpRequestGet(), header);
    }

   /**
     * @~ja リクエストを送信します。
     * @~en Sends a request.
     * @param  header      @~ja ヘッダーのオブジェクト
     *                     @~en Header for the request
     * @param  body        @~ja リクエストボディのオブジェクト
     *                     @~en Request body
     * @exception SdkException
     *         @~ja 通信でエラーが発生した場合。
     *         @~en If a communication error occurred.
     * @exception InternalServerException
     *         @~ja その他のエラーが発生した場合。
     *         @~en If other errors occurred.
     * @return RestApiResponse Response
     */
    @Override
    public RestApiResponse requestPostApi(RestApiRequestHeader header, RestApiBody body) throws SdkException, InternalServerException {
        if (header == null) {
            throw new IllegalArgumentException("Input Parameter is Invalid.");
        }
        return request(new HttpRequestPost(body), header);
    }

   /**
     * @~ja リクエストを送信します。
     * @~en Sends a request.
     * @param  header      @~ja ヘッダーのオブジェクト
     *                     @~en Header for the request
     * @param  body        @~ja リクエストボディのオブジェクト
     *                     @~en Request body
     * @exception SdkException
     *         @~ja 通信でエラーが発生した場合。
     *         @~en If a communication error occurred.
     * @exception InternalServerException
     *         @~ja その他のエラーが発生した場合。
     *         @~en If other errors occurred.
     * @return RestApiResponse Response
     */
    @Override
    public RestApiResponse requestPutApi(RestApiRequestHeader header, RestApiBody body) throws SdkException, InternalServerException {
        if (header == null) {
            throw new IllegalArgumentException("Input Parameter is Invalid.");
        }
        // The body is sent as for POST, under the PUT method.
        return request(new HttpRequestPost(body) {
            @Override
            String getMethod() {
                return "PUT";
            }
        }, header);
    }

    /**
     * ユーザーエージェントヘッダーの値
     */
    private static final String USER_AGENT_VALUE = "DocomoAndroidSDK client";
}
