package ru.pelraro.mrgservice;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MRGSRestClientTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private ExecutorService pool;
    private volatile String method;
    private volatile String query;
    private volatile Headers headers;
    private volatile byte[] body;
    private volatile int replyCode = 200;
    private volatile String replyBody = "";
    private volatile long delayMs;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            method = exchange.getRequestMethod();
            query = exchange.getRequestURI().getRawQuery();
            headers = exchange.getRequestHeaders();
            body = exchange.getRequestBody().readAllBytes();
            try {
                Thread.sleep(delayMs);
            } catch (InterruptedException e) {
                return;
            }
            byte[] out = replyBody.getBytes(ISO_8859_1);
            exchange.sendResponseHeaders(replyCode, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
        pool.shutdownNow();
    }

    private MRGSRestClient client() {
        return new MRGSRestClient("http://127.0.0.1:" + server.getAddress().getPort() + "/path");
    }

    @Test
    public void getSendsHeadersAndReadsResponse() throws Exception {
        replyBody = "line1\nline2";
        MRGSRestClient c = client();
        c.AddHeader("X-Test", "yes");
        c.AddParam("a", "1");
        c.AddParam("b", "2");

        c.Execute(MRGSRestClient.RequestMethod.GET);

        assertEquals("GET", method);
        assertEquals("a=1&b=2", query);
        assertEquals(0, body.length);
        assertEquals("yes", headers.getFirst("X-Test"));
        assertNull(headers.getFirst("Content-Type"));
        assertEquals(200, c.getResponseCode());
        assertEquals("line1\nline2\n", c.getResponse());
    }

    @Test
    public void postFormWritesJoinedParams() throws Exception {
        MRGSRestClient c = client();
        c.AddParam("a", "1");
        c.AddParam("b", "2");

        c.Execute(MRGSRestClient.RequestMethod.POST, MRGSRestClient.POSTType.FORM);

        assertEquals("POST", method);
        assertEquals("application/x-www-form-urlencoded", headers.getFirst("Content-Type"));
        assertEquals("a=1&b=2", new String(body, ISO_8859_1));
    }

    @Test
    public void postDefaultsToMultipartWithTextAndFileParts() throws Exception {
        File file = tmp.newFile("data.bin");
        byte[] content = {0, 1, 2, (byte) 0xFF, 'x'};
        Files.write(file.toPath(), content);
        MRGSRestClient c = client();
        c.AddParam("text", "héllo");
        c.AddFile("upload", file.getAbsolutePath());

        c.Execute(MRGSRestClient.RequestMethod.POST);

        String type = headers.getFirst("Content-Type");
        String prefix = "multipart/form-data; charset=utf-8;boundary=";
        assertTrue(type, type.startsWith(prefix));
        String b = "--" + type.substring(prefix.length());
        String expected = b + "\r\n"
                + "Content-Disposition: form-data; name=\"text\"\r\n\r\n"
                + new String("héllo".getBytes(UTF_8), ISO_8859_1) + "\r\n"
                + b + "\r\n"
                + "Content-Disposition: form-data; name=\"upload\"; filename=\"data.bin\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n"
                + new String(content, ISO_8859_1) + "\r\n"
                + b + "--\r\n";
        assertEquals(expected, new String(body, ISO_8859_1));
    }

    @Test
    public void nonOkCodeLeavesResponseNull() throws Exception {
        replyCode = 404;
        replyBody = "missing";
        MRGSRestClient c = client();

        c.Execute(MRGSRestClient.RequestMethod.GET);

        assertEquals(404, c.getResponseCode());
        assertNull(c.getResponse());
    }

    @Test
    public void readTimeoutIsLoggedAndGivesNoResponse() throws Exception {
        delayMs = 3000;
        replyBody = "late";
        MRGSRestClient c = client();
        c.setSocketTimeout(300);

        c.Execute(MRGSRestClient.RequestMethod.GET);

        assertNull(c.getResponse());
    }
}
