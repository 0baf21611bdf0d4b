/*
 * exercises Browser against a JDK HttpServer started afresh for each test on a port the system
 * picks, and against raw socket servers and proxy programs started by the test. handle runs on the
 * server's thread and stores what it saw of the last request in the volatile fields, which the
 * test thread reads once a send call has returned. Each test sends through get or url, then checks
 * the returned status, Browser's getters and those recorded fields. stop closes the browser, the
 * server, any raw server and any proxy after every test.
 */
package browser;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * drives Browser as a caller does against servers on 127.0.0.1:
 * the JDK's HttpServer, raw ServerSockets, and Debian's tinyproxy and microsocks
 */
class BrowserTest {
	
	/**
	 * holds a zero byte and 0xFF, and downloadBinary expects the downloaded bytes to match it
	 * exactly.
	 */
	private static final byte[] BINARY = {0, 1, 2, (byte) 255};
	
	private HttpServer server;
	private int port;
	/**
	 * JUnit Jupiter makes a new instance for each test method by default, so each test gets a
	 * fresh Browser with no cookies or open connection.
	 */
	private Browser browser = new Browser(2000, 2000);
	/**
	 * set only by rawServer, so it stays null in most tests, and stop checks for that.
	 */
	private ServerSocket raw;
	private Process proxyProcess;
	
	//what the server saw of the last request
	private volatile String method;
	private volatile String target;
	private volatile String body;
	private volatile Headers request;
	/**
	 * tests compare its port to tell whether Browser reused a connection, and its address to tell
	 * which route a request took.
	 */
	private volatile InetSocketAddress remote;
	
	@BeforeEach
	void startServer() throws IOException {
		// port 0 lets the system choose a free port, and a backlog of 0 asks for the system
		// default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// the root context catches every path, so handle serves all requests.
		server.createContext("/", this::handle);
		server.start();
		// the real port is read back here, because url and get build every address from it.
		port = server.getAddress().getPort();
	}
	
	@AfterEach
	void stop() throws Exception {
		browser.close();
		server.stop(0);
		if(raw != null)raw.close();
		if(proxyProcess != null){
			// waitFor makes sure the proxy has exited before the next test starts one on a new
			// port.
			proxyProcess.destroy();
			proxyProcess.waitFor();
		}
	}
	
	/**
	 * records the request and answers by path: /chunked, /bin, /login (two cookies), /relogin (a new sid),
	 * /close, /missing (404, a page with a blank line);
	 * every other path gets "&lt;b&gt;path&lt;/b&gt;" as html, gzipped when asked
	 */
	private void handle(HttpExchange exchange) throws IOException {
		method = exchange.getRequestMethod();
		target = exchange.getRequestURI().toString();
		request = exchange.getRequestHeaders();
		remote = exchange.getRemoteAddress();
		// the "\A" delimiter makes the whole body a single token; an empty body gives no token, so
		// the guard stores "".
		Scanner scanner = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
		body = scanner.hasNext() ? scanner.next() : "";
		// getPath drops the query, so "/q?x=a%20b&y=%26" is answered with "<b>/q</b>".
		String path = exchange.getRequestURI().getPath();
		Headers response = exchange.getResponseHeaders();
		byte[] data = path.equals("/bin") ? BINARY : ("<b>" + path + "</b>").getBytes("UTF-8");
		// the doubled CRLF puts a blank line inside the 404 body.
		if(path.equals("/missing"))data = "Not Found\r\n\r\n".getBytes("UTF-8");
		response.add("Content-Type", path.equals("/bin") ? "image/png" : "text/html");
		if(path.equals("/login")){
			response.add("Set-Cookie", "sid=1");
			response.add("Set-Cookie", "theme=dark");
		}
		if(path.equals("/relogin"))response.add("Set-Cookie", "sid=2; Path=/; Max-Age=60");
		if(path.equals("/close"))response.add("Connection", "close");
		// the body is gzipped only when the header is exactly "gzip"; takeGzip expects Browser to
		// send "identity" by default.
		if("gzip".equals(request.getFirst("Accept-Encoding"))){
			response.add("Content-Encoding", "gzip");
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			GZIPOutputStream gzip = new GZIPOutputStream(zipped);
			gzip.write(data);
			// closing writes the gzip trailer, and it has to happen before toByteArray or the data
			// would be cut short.
			gzip.close();
			data = zipped.toByteArray();
		}
		// a length of 0 makes HttpServer send the body chunked; every other path gets a fixed
		// Content-Length.
		exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, path.equals("/chunked") ? 0 : data.length);
		exchange.getResponseBody().write(data);
		exchange.close();
	}
	
	private String url(String path) {
		return "http://127.0.0.1:" + port + path;
	}
	
	private int get(String path) throws IOException {
		// sends a plain GET with the same false flags most tests use.
		return browser.sendGET(url(path), port, false, false);
	}
	
	/**
	 * the socket closes on return, so the port is free but nothing listens there; meetErrors uses
	 * it as a refused port, and the proxy tests bind to it.
	 */
	private static int freePort() throws IOException {
		try(ServerSocket socket = new ServerSocket(0)){
			return socket.getLocalPort();
		}
	}
	
	/**
	 * a raw server that answers each connection with the next response and then closes it
	 * @return its port
	 */
	private int rawServer(final String... responses) throws IOException {
		raw = new ServerSocket(0, 10, server.getAddress().getAddress());
		Thread thread = new Thread(() -> {
			for(String response : responses){
				try(Socket socket = raw.accept()){
					// the request headers are read up to the blank line before the response is
					// written; closing the socket then ends that response.
					BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
					while(!reader.readLine().isEmpty());
					socket.getOutputStream().write(response.getBytes("UTF-8"));
				}catch(IOException e){
					// an I/O error ends the thread, so no later responses are served.
					return;
				}
			}
		});
		// as a daemon, a thread still blocked in accept does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
		return raw.getLocalPort();
	}
	
	/**
	 * starts a proxy program and waits until it listens on its port
	 */
	private void startProxy(int proxyPort, String... command) throws Exception {
		// the proxy's output and errors are appended to target/proxy.log.
		proxyProcess = new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/proxy.log"))).start();
		// up to 100 connection attempts 50 ms apart, about 5 seconds; the first connect that
		// succeeds shows the proxy is listening.
		for(int i = 0; i < 100; i++){
			try(Socket socket = new Socket("127.0.0.1", proxyPort)){
				return;
			}catch(IOException e){
				Thread.sleep(50);
			}
		}
		throw new IOException("proxy did not start: " + command[0]);
	}
	
	@Test
	void getPage() throws Exception {
		assertEquals(200, get("/page"));
		assertEquals("text/html", browser.getValueFromHTTPHeader("CONTENT-TYPE"));
		Matcher matcher = browser.parseFromHTMLContent("<b>(.*?)</b>");
		assertTrue(matcher.find());
		assertEquals("/page", matcher.group(1));
		// twelve bytes of "<b>/page</b>", the content length only, with no header bytes.
		assertEquals("<b>/page</b>".length(), browser.getHttpBytesRedTotal());
		assertEquals("GET", method);
		
		// System.out is swapped for a buffer and put back in finally, even when a print throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try{
			browser.printHTTPHeader();
			browser.printHTTPContent();
		}finally{
			System.setOut(out);
		}
		// the header printout starts with the status line, and the content follows the header's
		// blank line and ends with println's line separator.
		assertTrue(printed.toString("UTF-8").startsWith("HTTP/1.1 200 OK\r\n"));
		assertTrue(printed.toString("UTF-8").endsWith("\r\n\r\n<b>/page</b>" + System.lineSeparator()));
		
		//a repeated key
		assertEquals(200, get("/login"));
		// the two Set-Cookie values are joined with "; ", and keys match whatever their case.
		assertEquals("sid=1; theme=dark", browser.getValueFromHTTPHeader("Set-Cookie"));
		assertEquals(2, browser.getAllValuesFromHTTPHeader("Set-cookie").size());
	}
	
	@Test
	void getPageInEachFraming() throws Exception {
		// this response has no Content-Length, so its body ends only when the socket closes.
		int closePort = rawServer("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nConnection: close\r\n\r\nuntil the end");
		assertEquals(200, browser.sendGET("http://127.0.0.1:" + closePort + "/", closePort, false, false));
		assertTrue(browser.parseFromHTMLContent("^until the end$").find());
		
		assertEquals(200, get("/chunked"));
		assertEquals("chunked", browser.getValueFromHTTPHeader("transfer-encoding"));
		assertEquals("<b>/chunked</b>".length(), browser.getHttpBytesRedTotal());
		assertEquals("<b>/chunked</b>", new String(browser.getDownloadedData(), "UTF-8"));
		
		//the request target as the URL has it
		assertEquals(200, get("/q?x=a%20b&y=%26"));
		assertEquals("/q?x=a%20b&y=%26", target);
		// a URL with no path is expected to be sent as target "/".
		assertEquals(200, browser.sendGET("http://127.0.0.1:" + port, port, false, false));
		assertEquals("/", target);
	}
	
	@Test
	void postForm() throws Exception {
		assertEquals(200, browser.sendPOST(url("/form"), port, false, false, "a=1&b=2"));
		assertEquals("POST", method);
		assertEquals("application/x-www-form-urlencoded", request.getFirst("Content-Type"));
		// "a=1&b=2" is 7 bytes.
		assertEquals("7", request.getFirst("Content-Length"));
		assertEquals("a=1&b=2", body);
		assertTrue(browser.parseFromHTMLContent("/form").find());
	}
	
	@Test
	void keepCookieSession() throws Exception {
		assertEquals(200, get("/login"));
		assertEquals(200, get("/page"));
		assertEquals("sid=1; theme=dark", request.getFirst("Cookie"));
		//a new value replaces the old one, and the attributes are not sent back
		assertEquals(200, get("/relogin"));
		assertEquals(200, get("/page"));
		assertEquals("sid=2; theme=dark", request.getFirst("Cookie"));
		
		// the trailing ";" is dropped, and setting a cookie takes the place of the stored ones.
		browser.setCookie("a=1;");
		assertEquals("a=1", browser.getCookie());
		browser.addCookie("b=2");
		// adding a=1 again does not repeat it.
		browser.addCookie("a=1");
		assertEquals("a=1; b=2", browser.getCookie());
		assertEquals(200, get("/page"));
		assertEquals("a=1; b=2", request.getFirst("Cookie"));
		
		// with the fourth argument true, no Cookie is sent and getCookie is null afterwards.
		assertEquals(200, browser.sendGET(url("/page"), port, false, true));
		assertNull(request.getFirst("Cookie"));
		assertNull(browser.getCookie());
	}
	
	@Test
	void shapeRequest() throws Exception {
		assertEquals(200, get("/page"));
		assertEquals(Browser.UA_FIREFOX_V3, request.getFirst("User-Agent"));
		// no Connection header is sent until setKeepAlive(true).
		assertNull(request.getFirst("Connection"));
		
		browser.setUserAgent(Browser.UA_OPERA);
		browser.addRequestProperty("X-Once", "1");
		browser.setKeepAlive(true);
		assertEquals(200, get("/page"));
		assertEquals(Browser.UA_OPERA, request.getFirst("User-Agent"));
		assertEquals("1", request.getFirst("X-Once"));
		assertEquals("keep-alive", request.getFirst("Connection"));
		
		assertEquals(200, get("/page"));
		// a request property is sent with one request only.
		assertNull(request.getFirst("X-Once"));
	}
	
	@Test
	void takeGzip() throws Exception {
		assertEquals(200, get("/page"));
		assertEquals("identity", request.getFirst("Accept-Encoding"));
		
		browser.setCompressionGZIP(true);
		assertEquals(200, get("/page"));
		assertEquals("gzip", browser.getValueFromHTTPHeader("content-encoding"));
		assertTrue(browser.parseFromHTMLContent("^<b>/page</b>$").find());
		//a gzip body sent chunked
		assertEquals(200, get("/chunked"));
		assertTrue(browser.parseFromHTMLContent("^<b>/chunked</b>$").find());
	}
	
	@Test
	void downloadBinary() throws Exception {
		assertEquals(200, get("/bin"));
		assertEquals(Browser.HTTP_CONTENT_TYPE.BINARY, browser.getLastContentType());
		assertArrayEquals(BINARY, browser.getDownloadedData());
		
		// with the third argument true the bytes are counted but not kept.
		assertEquals(200, browser.sendGET(url("/bin"), port, true, false));
		assertNull(browser.getDownloadedData());
		assertEquals(BINARY.length, browser.getHttpBytesRedTotal());
	}
	
	@Test
	void goThroughHttpProxy() throws Exception {
		int proxyPort = freePort();
		File config = File.createTempFile("tinyproxy", ".conf", new File("target"));
		config.deleteOnExit();
		try(PrintWriter writer = new PrintWriter(config, "UTF-8")){
			writer.println("Port " + proxyPort);
			writer.println("Listen 127.0.0.1");
			writer.println("Allow 127.0.0.1");
			// this name lets the test find the proxy in the Via header the server receives.
			writer.println("ViaProxyName \"tinyproxy\"");
		}
		startProxy(proxyPort, "tinyproxy", "-d", "-c", config.getPath());
		browser.setProxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", proxyPort)));
		assertEquals(200, get("/page"));
		assertTrue(browser.parseFromHTMLContent("<b>/page</b>").find());
		assertTrue(request.getFirst("Via").contains("tinyproxy"));
	}
	
	@Test
	void goThroughSocksProxy() throws Exception {
		//microsocks connects out from 127.0.0.2, so the server can tell its connections
		int proxyPort = freePort();
		startProxy(proxyPort, "microsocks", "-i", "127.0.0.1", "-p", String.valueOf(proxyPort), "-b", "127.0.0.2");
		assertEquals(200, get("/page"));
		assertEquals("127.0.0.1", remote.getAddress().getHostAddress());
		browser.setProxy(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", proxyPort)));
		assertEquals(200, get("/page"));
		assertTrue(browser.parseFromHTMLContent("<b>/page</b>").find());
		assertEquals("127.0.0.2", remote.getAddress().getHostAddress());
	}
	
	@Test
	void reuseConnection() throws Exception {
		assertEquals(200, get("/page"));
		// the client's local port identifies its connection.
		int first = remote.getPort();
		assertEquals(200, get("/close"));
		// /close is still answered on the kept connection; only the next request opens a new one.
		assertEquals(first, remote.getPort());
		assertEquals(200, get("/page"));
		int afterClose = remote.getPort();
		assertNotEquals(first, afterClose);
		
		// the same server named "localhost" is expected to use a new connection.
		assertEquals(200, browser.sendGET("http://localhost:" + port + "/page", port, false, false));
		assertNotEquals(afterClose, remote.getPort());
		
		// after that, a different port is expected to get its own response.
		int otherPort = rawServer("HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 5\r\n\r\nother");
		assertEquals(200, browser.sendGET("http://localhost:" + otherPort + "/o", otherPort, false, false));
		assertTrue(browser.parseFromHTMLContent("^other$").find());
	}
	
	@Test
	void retryDroppedConnectionAndReset() throws Exception {
		String ok = "HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 3\r\n\r\n";
		// the raw server closes after each response, so the second GET finds its kept connection
		// dropped and is expected to succeed anyway with "two".
		int dropPort = rawServer(ok + "one", ok + "two");
		String dropUrl = "http://127.0.0.1:" + dropPort + "/";
		assertEquals(200, browser.sendGET(dropUrl, dropPort, false, false));
		assertEquals(200, browser.sendGET(dropUrl, dropPort, false, false));
		assertTrue(browser.parseFromHTMLContent("^two$").find());
		
		assertEquals(200, get("/login"));
		int kept = remote.getPort();
		// reset(false) drops the connection but keeps cookies; reset(true) drops both.
		browser.reset(false);
		assertEquals(200, get("/page"));
		assertNotEquals(kept, remote.getPort());
		assertEquals("sid=1; theme=dark", request.getFirst("Cookie"));
		kept = remote.getPort();
		browser.reset(true);
		assertEquals(200, get("/page"));
		assertNotEquals(kept, remote.getPort());
		assertNull(request.getFirst("Cookie"));
		
		assertEquals(200, get("/login"));
		kept = remote.getPort();
		// close also drops the cookies, and the browser can still send afterwards.
		browser.close();
		assertEquals(200, get("/page"));
		assertNotEquals(kept, remote.getPort());
		assertNull(request.getFirst("Cookie"));
	}
	
	@Test
	void meetErrors() throws Exception {
		assertEquals(404, get("/missing"));
		// the 404 page counts as 0 bytes read.
		assertEquals(0, browser.getHttpBytesRedTotal());
		int closed = freePort();
		assertEquals(-1, browser.sendGET("http://127.0.0.1:" + closed + "/", closed, false, false));
		// a space in the URL makes sendGET return -1, just as a refused connection does.
		assertEquals(-1, browser.sendGET(url("/a b"), port, false, false));
		assertEquals(200, get("/page"));
		assertTrue(browser.parseFromHTMLContent("<b>/page</b>").find());
		//the unread body does not reach the next response on the kept connection
		assertEquals(404, get("/missing"));
		assertEquals(200, get("/page"));
	}
}
