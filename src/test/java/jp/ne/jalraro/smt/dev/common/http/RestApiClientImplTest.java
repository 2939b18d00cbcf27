/*
 * Drives the SDK's REST client end to end against a JDK HttpServer on a free loopback port,
 * started before and stopped after each test. The handler copies the method, query, chosen headers
 * and decoded body into fields. Each test sends a request and then checks both what arrived there
 * and the RestApiResponse the client built. Paths under /s/ pick the reply status, and the query
 * "nobody" drops the reply body, so the error test covers statuses with and without content.
 */
package jp.ne.jalraro.smt.dev.common.http;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import jp.ne.jalraro.smt.dev.common.exception.InternalServerException;
import jp.ne.jalraro.smt.dev.common.exception.SdkException;
import jp.ne.jalraro.smt.dev.common.http.request.RestApiRequestHeader;
import jp.ne.jalraro.smt.dev.common.http.response.RestApiResponse;

/** The SDK's REST client against an HTTP server on this machine (plain JVM: the client uses no android class). */
public class RestApiClientImplTest {
    /**
     * A fresh directory for the upload files in each test; JUnit deletes it afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    // what the server last received
    private String method, query, testHeader, authorization, userAgent, contentType, body;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, so no fixed port has to be available; the
        // second 0 keeps the default backlog.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // "/s/<code>" answers with that status; the body names the path, none with the query "nobody"
        server.createContext("/", ex -> {
            method = ex.getRequestMethod();
            query = ex.getRequestURI().getQuery();
            testHeader = ex.getRequestHeaders().getFirst("X-Test");
            authorization = ex.getRequestHeaders().getFirst("Authorization");
            userAgent = ex.getRequestHeaders().getFirst("User-Agent");
            contentType = ex.getRequestHeaders().getFirst("Content-Type");
            // the body is read in the charset that its Content-Type declares, else UTF-8
            int cs = contentType == null ? -1 : contentType.indexOf("charset=");
            // For "text/plain; charset=Shift_JIS", cs points at "charset=" and substring(cs + 8)
            // gives "Shift_JIS"; anything after the charset would end up in the name, so it must
            // come last.
            body = new String(ex.getRequestBody().readAllBytes(), cs < 0 ? "UTF-8" : contentType.substring(cs + 8));
            String path = ex.getRequestURI().getPath();
            byte[] out = ("reply " + path).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
            ex.getResponseHeaders().add("X-Reply", "r1");
            boolean none = "nobody".equals(query);
            // A path such as /s/404 answers 404; a length of -1 tells HttpServer there is no body,
            // which matches the skipped write below.
            ex.sendResponseHeaders(path.startsWith("/s/") ? Integer.parseInt(path.substring(3)) : 200, none ? -1 : out.length);
            if (!none) ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private RestApiRequestHeader header(String path) {
        RestApiRequestHeader h = new RestApiRequestHeader();
        // Uses the port the server actually got, since it was bound to port 0.
        h.setUrl("http://127.0.0.1:" + server.getAddress().getPort() + path);
        return h;
    }

    private RestApiBody textBody(String text) {
        RestApiBody b = new RestApiBody();
        b.setContentType("text/plain; charset=UTF-8");
        b.setBodyString(text);
        return b;
    }

    @Test
    public void getSendsHeadersAndQueryAndReturnsResponse() throws Exception {
        RestApiRequestHeader h = header("/items");
        h.setQueryString("a=1&b=2");
        h.getHeaderInfo().put("X-Test", Collections.singletonList("v1"));
        // AuthBasic is set up globally and its value copied into the Authorization header by hand;
        // the assertion below expects it to arrive unchanged.
        AuthBasic.initializeAuth("user", "pass");
        h.getHeaderInfo().put(AuthBasic.AUTHORIZATION, Collections.singletonList(AuthBasic.getInstance().getAuthorizationValue()));
        RestApiResponse res = new RestApiClientImpl().requestGetApi(h);
        assertEquals("GET", method);
        assertEquals("a=1&b=2", query);
        assertEquals("v1", testHeader);
        assertEquals("BASIC dXNlcjpwYXNz", authorization);
        // The test sets no User-Agent, so this is the client's own fixed value.
        assertEquals("DocomoAndroidSDK client", userAgent);
        assertEquals(200, res.getResponseHeader().getResponseCode());
        // the JDK's server writes header names as "X-reply"
        assertEquals(Collections.singletonList("r1"), res.getResponseHeader().getHeaderInfo().get("X-reply"));
        assertEquals("reply /items", res.getResponseBody().getBodyString());
    }

    @Test
    public void postSendsStringBytesOrFile() throws Exception {
        RestApiClientImpl client = new RestApiClientImpl();
        // the string goes out in the declared charset, whatever the platform's default
        RestApiBody sjis = textBody("こんにちは");
        sjis.setContentType("text/plain; charset=Shift_JIS");
        client.requestPostApi(header("/p"), sjis);
        assertEquals("POST", method);
        assertEquals("text/plain; charset=Shift_JIS", contentType);
        // The handler decodes with Shift_JIS taken from the header, so a client encoding in any
        // other charset would garble these characters.
        assertEquals("こんにちは", body);

        // bytes win over the string; a file wins over both
        RestApiBody b = textBody("string");
        // The same body object is reused: it keeps its string and gains bytes, and below it also
        // gains a file path.
        b.setBodyData("bytes".getBytes());
        client.requestPostApi(header("/p"), b);
        assertEquals("bytes", body);
        File f = tmp.newFile("up.txt");
        Files.write(f.toPath(), "file data".getBytes());
        b.setFilePath(f.getPath());
        RestApiResponse res = client.requestPostApi(header("/p"), b);
        assertEquals("file data", body);
        assertEquals("reply /p", res.getResponseBody().getBodyString());
    }

    @Test
    public void postSendsMultipartParts() throws Exception {
        File f = tmp.newFile("pic.png");
        Files.write(f.toPath(), "PNGDATA".getBytes());
        RestApiMultiPartBody mb = new RestApiMultiPartBody();
        mb.addStringData("name", "たろう");
        mb.addFileData("file", f.getPath(), "image/png");
        mb.addBinaryData("bin", "BINDATA".getBytes(), "image/jpeg");
        new RestApiClientImpl().requestPostApi(header("/m"), mb);

        assertTrue(contentType.startsWith("multipart/form-data; boundary="));
        String boundary = contentType.substring(contentType.indexOf('=') + 1);
        // Splitting on CRLF, "--" and the boundary cuts at every delimiter, the final one
        // included.
        String[] parts = body.split("\r\n--" + boundary);
        assertEquals(5, parts.length); // preamble, three parts, "--" closing
        // What follows the closing delimiter must be exactly its "--" and one trailing CRLF.
        assertEquals("--\r\n", parts[4]);
        // Each part starts with the CRLF after its delimiter; string parts get a UTF-8 text/plain
        // type although addStringData was given none.
        assertTrue(parts[1].startsWith("\r\nContent-Disposition: form-data; name=\"name\"\r\nContent-Type: text/plain; charset=UTF-8\r\n"));
        assertTrue(parts[1].endsWith("\r\n\r\nたろう"));
        assertTrue(parts[2].contains("name=\"file\"; filename=\"pic.png\"\r\nContent-Type: image/png\r\n"));
        assertTrue(parts[2].endsWith("\r\n\r\nPNGDATA"));
        // Byte parts get a filename of digits ending in .jpeg; the regex allows further header
        // lines before the blank line.
        assertTrue(parts[3].matches("(?s).*name=\"bin\"; filename=\"\\d+\\.jpeg\"\r\nContent-Type: image/jpeg\r\n.*\r\n\r\nBINDATA"));
    }

    @Test
    public void putSendsItsBodyAndDeleteSendsNone() throws Exception {
        new RestApiClientImpl().requestPutApi(header("/u"), textBody("put body"));
        assertEquals("PUT", method);
        assertEquals("put body", body);

        RestApiResponse res = new RestApiClientImpl().requestDeleteApi(header("/d"));
        assertEquals("DELETE", method);
        assertEquals("", body);
        assertEquals("reply /d", res.getResponseBody().getBodyString());
    }

    @Test
    public void errorStatusesGiveInternalServerExceptionWithTheResponse() throws Exception {
        // {status, code, query}; a status without a body gives an empty body
        for (String[] c : Arrays.asList(new String[][] {{"400", "01", ""}, {"401", "02", ""}, {"401", "02", "nobody"},
                {"403", "05", ""}, {"404", "06", ""}, {"410", "06", "nobody"}, {"500", "06", ""}, {"503", "06", "nobody"}})) {
            // Each case pairs a status with the error code the exception must carry: 400 gives 01,
            // 401 gives 02, 403 gives 05, and 404, 410, 500 and 503 give 06.
            RestApiRequestHeader h = header("/s/" + c[0]);
            // An empty query still gets a reply body, because the handler drops it only for
            // "nobody".
            h.setQueryString(c[2]);
            try {
                new RestApiClientImpl().requestGetApi(h);
                fail(c[0]);
            } catch (InternalServerException e) {
                assertEquals(c[0], c[1], e.getErrorCode());
                assertEquals(Integer.parseInt(c[0]), e.getResponse().getResponseHeader().getResponseCode());
                // With "nobody" the server sent length -1, and the client must report an empty
                // string, not null.
                assertEquals(c[2].isEmpty() ? "reply /s/" + c[0] : "", e.getResponse().getResponseBody().getBodyString());
            }
        }
    }

    @Test
    public void noServerGivesSdkException04() throws Exception {
        int port;
        // Binding port 0 and closing the socket gives a port that was free a moment ago, so the
        // request below is most likely refused.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        RestApiRequestHeader h = new RestApiRequestHeader();
        h.setUrl("http://127.0.0.1:" + port + "/");
        try {
            new RestApiClientImpl().requestGetApi(h);
            fail();
        } catch (SdkException e) {
            // A failed connection surfaces as SdkException with code 04, a code none of the HTTP
            // statuses above produce.
            assertEquals("04", e.getErrorCode());
        }
    }
}
