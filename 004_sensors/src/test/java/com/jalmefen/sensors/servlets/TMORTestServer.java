package com.jalmefen.sensors.servlets;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import org.apache.catalina.startup.Tomcat;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * What the web app tests share: a fresh H2 file database per test class (the shipped
 * hibernate.cfg.xml, the URL handed to the web app by tmor.hibernate.url), the built web app
 * (target/TMOR) in Tomcat on a random loopback port, and a client that keeps its session cookie.
 * Needs bin/layout.sh: settings, menus and the doc root are read from /usr/share/tomcat.
 */
public abstract class TMORTestServer {

	protected static SessionFactory db;
	protected static String base;

	private static File dir;
	private static Tomcat tomcat;

	private String cookie;

	/**
	 * The database, with its tables, to fill before the web app starts.
	 */
	protected static void openDatabase() throws Exception {
		dir = Files.createTempDirectory("tmor-it").toFile();
		String url = "jdbc:h2:" + dir.getAbsolutePath() + "/tmor;AUTO_SERVER=TRUE";
		System.setProperty("tmor.hibernate.url", url);
		db = new Configuration().configure().setProperty("hibernate.connection.url", url).buildSessionFactory();
	}

	protected static void startWebApp() throws Exception {
		tomcat = new Tomcat();
		tomcat.setBaseDir(dir.getAbsolutePath());
		tomcat.setPort(0);
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		tomcat.addWebapp("/TMOR", new File("target/TMOR").getAbsolutePath());
		tomcat.start();
		base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/TMOR/";
	}

	protected static void stopWebApp() throws Exception {
		tomcat.stop();
		tomcat.destroy();
		db.close();
	}

	protected String get(String path) throws Exception {
		return body(open(path));
	}

	protected HttpURLConnection post(String path, String form) throws Exception {
		HttpURLConnection con = open(path);
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = con.getOutputStream();
		out.write(form.getBytes("UTF-8"));
		out.close();
		keepCookie(con);
		return con;
	}

	protected HttpURLConnection open(String path) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(base + path).openConnection();
		con.setInstanceFollowRedirects(false);
		if (cookie != null) {
			con.setRequestProperty("Cookie", cookie);
		}
		return con;
	}

	private void keepCookie(HttpURLConnection con) throws Exception {
		con.getResponseCode();
		// Shiro also sets rememberMe=deleteMe on a failed login: keep the session cookie only
		List<String> set = con.getHeaderFields().get("Set-Cookie");
		for (int i = 0; set != null && i < set.size(); i++) {
			if (set.get(i).startsWith("JSESSIONID=")) {
				cookie = set.get(i).split(";")[0];
			}
		}
	}

	protected String body(HttpURLConnection con) throws Exception {
		keepCookie(con);
		InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;) {
			buf.write(b, 0, n);
		}
		in.close();
		return buf.toString("UTF-8");
	}
}
