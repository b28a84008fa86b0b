/*
 * Tests HttpHelper and SimpleHttpAsyncTask against an in-process HTTP server that echoes each
 * request as one line: method, raw query, Authorization header and body, joined by spaces. A fresh
 * server on a free local port is started before each test and stopped after it, with base pointing
 * at its /echo path. The expected strings therefore pin down how the helpers encode parameters
 * (UTF-8 form encoding, "+" for space) and whether they send them in the query or the body.
 */
package com.peldevo.library.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest {

	private HttpServer server;
	private String base;

	// Echoes what the request carried: method, query, Authorization header and body.
	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back when base is built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", exchange -> {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			// Copies the request body until read reports end of stream.
			for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
			String reply = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery()
					+ " " + exchange.getRequestHeaders().getFirst("Authorization") + " " + body.toString("UTF-8");
			byte[] out = reply.getBytes("UTF-8");
			// The exact byte length is sent as Content-Length.
			exchange.sendResponseHeaders(200, out.length);
			OutputStream os = exchange.getResponseBody();
			os.write(out);
			os.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private static List<BasicNameValuePair> params() {
		List<BasicNameValuePair> p = new ArrayList<>();
		p.add(new BasicNameValuePair("userid", "42"));
		p.add(new BasicNameValuePair("name", "Åsa B"));
		return p;
	}

	@Test
	public void getSendsEncodedQueryAndReturnsBody() {
		// A GET sends the parameters as a query ending in "&" with an empty body; an absent
		// Authorization header echoes as "null". The trailing newline comes from the helper, since
		// the server sends none.
		assertEquals("GET userid=42&name=%C3%85sa+B& null \n", HttpHelper.getStringFromURL(base, false, params()));
	}

	@Test
	public void simpleTaskPostsFormWithBasicAuthAndNotifiesListener() throws Exception {
		final String[] got = new String[2];
		SimpleHttpAsyncTask.SimpleHttpAsyncTaskListener listener = new SimpleHttpAsyncTask.SimpleHttpAsyncTaskListener() {
			@Override public void onBackgroundTaskFinished(int code, String data, HttpAsyncTask<?, ?, ?> task) { got[0] = code + ":" + data; }
			@Override public void onSimpleHttpAsyncTaskFinished(int code, String data, HttpAsyncTask<?, ?, ?> task) { got[1] = code + ":" + data; }
		};
		// A login long enough that a wrapped Base64 line would break the header.
		String login = "a-rather-long-user-name@company.example";
		// The 7 comes back as the code in both listener callbacks, as the expected string shows.
		SimpleHttpAsyncTask task = new SimpleHttpAsyncTask(null, listener, 7, base, -1, true, params(), login, "secret-password");
		task.execute();
		// get waits for the background work; idling the main looper then runs the main-thread
		// completion, so both callbacks have fired before the asserts.
		task.get();
		shadowOf(Looper.getMainLooper()).idle();

		// The expected header is built with the JDK encoder, which never wraps lines.
		String auth = "Basic " + java.util.Base64.getEncoder().encodeToString((login + ":secret-password").getBytes("UTF-8"));
		// A POST carries the parameters in the body, without the trailing "&" the GET query has,
		// so the echoed query is null.
		String expected = "7:POST null " + auth + " userid=42&name=%C3%85sa+B\n";
		assertEquals(expected, got[0]);
		assertEquals(expected, got[1]);
	}

	@Test
	public void unreachableServerGivesNull() throws Exception {
		int closedPort;
		// The socket is closed when the try block ends, so nothing listens on that port and the
		// request fails, for which the helper returns null.
		try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) { closedPort = s.getLocalPort(); }
		assertNull(HttpHelper.getStringFromURL("http://127.0.0.1:" + closedPort + "/echo"));
	}
}
