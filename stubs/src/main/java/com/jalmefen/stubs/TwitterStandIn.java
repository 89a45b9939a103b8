package com.jalmefen.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * STAND-IN for the Twitter REST service (API 1.1), which can not be reached from here: a tiny
 * HTTP server on 127.0.0.1 that answers POST /1.1/statuses/update.json (what twitter4j's
 * updateStatus sends) with a status, accepts any OAuth credentials, prints each tweet and keeps
 * them in TWEETS. Start: java -cp stubs.jar com.jalmefen.stubs.TwitterStandIn [port] (default
 * 8093, as twitter.resturl of tmor.properties says).
 */
public class TwitterStandIn {

	public static final List<String> TWEETS = Collections.synchronizedList(new ArrayList<String>());

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/1.1/statuses/update.json", exchange -> {
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) {
				body.write(buf, 0, n);
			}
			String text = "";
			for (String param : new String(body.toByteArray(), StandardCharsets.UTF_8).split("&")) {
				if (param.startsWith("status=")) {
					text = URLDecoder.decode(param.substring(7), "UTF-8");
				}
			}
			TWEETS.add(text);
			System.out.println("TWEET: " + text);
			String now = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH).format(new Date());
			long id = System.currentTimeMillis();
			String json = "{\"created_at\":\"" + now + "\",\"id\":" + id + ",\"id_str\":\"" + id + "\",\"text\":\""
					+ text.replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"truncated\":false,"
					+ "\"user\":{\"id\":1,\"id_str\":\"1\",\"name\":\"TMOR\",\"screen_name\":\"tmor\",\"created_at\":\"" + now + "\"}}";
			byte[] answer = json.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json;charset=utf-8");
			exchange.sendResponseHeaders(200, answer.length);
			OutputStream out = exchange.getResponseBody();
			out.write(answer);
			out.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8093;
		start(port);
		System.out.println("twitter stand-in listening at http://127.0.0.1:" + port + "/1.1/");
	}
}
