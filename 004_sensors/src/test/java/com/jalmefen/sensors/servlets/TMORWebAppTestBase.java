package com.jalmefen.sensors.servlets;

import com.jalmefen.sensors.config.ServerEnvironmentSingleton;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.BricksValueDataObject;
import com.tortario.serverside.hibernate.HibernateSessionFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.List;

import org.apache.catalina.startup.Tomcat;
import org.hibernate.Session;

/**
 * Set-up of the tests through the built web app (target/TMOR) in Tomcat on a loopback port, with a
 * fresh H2 file database; requests keep the session cookie of the test. Needs bin/layout.sh:
 * settings, menus and the doc root are read from /usr/share/tomcat. Each test class runs in its own
 * JVM (failsafe reuseForks=false), so each has its own database.
 */
public abstract class TMORWebAppTestBase {

	protected static Tomcat tomcat;
	protected static String base;
	protected static String docroot;
	private static File dir;

	private String cookie;

	/**
	 * A session on the new database, for the rows a test class stores before the start.
	 */
	protected static Session openNewDatabase() throws Exception {
		dir = Files.createTempDirectory("tmor-it").toFile();
		System.setProperty("tmor.hibernate.url", "jdbc:h2:" + dir.getAbsolutePath() + "/tmor;AUTO_SERVER=TRUE");
		docroot = ServerEnvironmentSingleton.getInstance().DOC_ROOT_PRESENTATION;
		Session session = HibernateSessionFactory.getSessionFactory().openSession();
		session.beginTransaction();
		return session;
	}

	/**
	 * An active brick without values.
	 */
	protected static void brick(Session session, String id, String brickuniqueid, String type, String pushpull) {
		BricksDataObject bdo = new BricksDataObject();
		bdo.setUniqueId(id);
		bdo.setBrickuniqueid(brickuniqueid);
		bdo.setBricktype(type);
		bdo.setPushpull(pushpull);
		bdo.setStatus(1);
		session.save(bdo);
	}

	protected static void value(Session session, String id, String brick, String type, double val, long time) {
		BricksValueDataObject bvdo = new BricksValueDataObject();
		bvdo.setUniqueId(id);
		bvdo.setBrickstuniqueId(brick);
		bvdo.setReadingtype(type);
		bvdo.setReadingvalue(new BigDecimal(val));
		bvdo.setCreatedtimestamp(new Timestamp(time));
		session.save(bvdo);
	}

	protected static void startTomcat() throws Exception {
		tomcat = new Tomcat();
		tomcat.setBaseDir(dir.getAbsolutePath());
		tomcat.setPort(0);
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		tomcat.addWebapp("/TMOR", new File("target/TMOR").getAbsolutePath());
		tomcat.start();
		base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/TMOR/";
	}

	protected static void stopTomcat(String... docrootFiles) throws Exception {
		tomcat.stop();
		tomcat.destroy();
		for (String name : docrootFiles) {
			new File(docroot + name).delete();
		}
	}

	protected static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	protected void login() throws Exception {
		post("login", "username=admin&userpwd=admin");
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
