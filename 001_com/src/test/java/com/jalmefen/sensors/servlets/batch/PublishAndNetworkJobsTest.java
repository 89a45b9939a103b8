package com.jalmefen.sensors.servlets.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalmefen.sensors.batch.impl.FTPServerBatchImpl;
import com.jalmefen.sensors.businesslogic.PrepareFilesForFTPUpload;
import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.sensors.ipaddress.IPAddressObserverSingleton;
import com.jalmefen.stubs.TwitterStandIn;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.BricksValueUpdateObject;
import com.jalmefen.util.global.dto.FTPServerDataObject;
import com.jalmefen.util.global.dto.FTPServerUpdateObject;
import com.tortario.serverside.hibernate.facade.BricksValueFacade;
import com.tortario.serverside.hibernate.facade.FTPServerFacade;

import java.io.File;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Publishing to the FTP targets (against an FTP server on 127.0.0.1) and the network change
 * tweeted to the Twitter stand-in).
 */
public class PublishAndNetworkJobsTest extends BatchJobSupport {

	private static FTPServerDataObject target(int port, String password) {
		FTPServerDataObject fsdo = new FTPServerDataObject();
		fsdo.setServerurl("localhost");
		fsdo.setServerip("127.0.0.1");
		fsdo.setPort(port);
		fsdo.setUser("tmor");
		fsdo.setPassword(password);
		fsdo.setPathtowriteto("tmorupload");
		return new FTPServerFacade().createFTPServer(new FTPServerUpdateObject(fsdo));
	}

	@Test
	public void publishJobUploadsThePeriodsValuesAndCleansTheUploadFolder() throws Exception {
		File home = Files.createTempDirectory("ftphome").toFile();
		int port;
		// Port 0 lets the system pick a free port. The socket is closed again so the FTP server
		// can bind that port.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		factory.addListener("default", listener.createListener());
		factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		BaseUser user = new BaseUser();
		user.setName("tmor");
		user.setPassword("secret");
		user.setHomeDirectory(home.getAbsolutePath());
		// WritePermission lets the user upload into its home directory.
		user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		factory.getUserManager().save(user);
		FtpServer server = factory.createServer();
		server.start();

		String folder = new PrepareFilesForFTPUpload().obtainFTPUploadFolder();
		new File(folder).mkdirs();
		// A file two days old in the upload folder, which the job is expected to remove.
		File old = write(folder, "TMOR_15MIN_ffff_old.csv", "", 2 * 24 * 3600 * 1000L);
		try {
			// an edit from the page, whose form carries no status, goes on publishing
			FTPServerDataObject edited = new FTPServerDataObject(target(port, "secret"));
			edited.setStatus(0);
			// The upload is looked for under tmoredited, so the job has to use the edited path,
			// not the one the target was created with.
			edited.setPathtowriteto("tmoredited");
			new FTPServerFacade().updateFTPServer(new FTPServerUpdateObject(edited));
			// A second target whose password the server rejects, counted as the one failure below.
			target(port, "wrong");
			BricksDataObject bdo = brick("0013a20040ffff06", "28040F0105000061", "TEMPERATURE", "pull", null, 1);
			new BricksValueFacade().createBrickValue(new BricksValueUpdateObject(bdo.getUniqueId(), "C", new BigDecimal("21.5"),
					new Timestamp(System.currentTimeMillis() - 60000)));

			run("PUBLISH_TO_FTP_SERVER_15MIN", "0 3/15 * * * ?");

			// Uploaded names start with TMOR_15MIN_, then the brick address, X, the port and an
			// underscore.
			File[] uploaded = new File(home, "tmoredited").listFiles((d, name) -> name.startsWith("TMOR_15MIN_0013a20040ffff06X28040F0105000061_"));
			assertEquals(1, uploaded.length);
			assertTrue(read(uploaded[0]).contains("0013a20040ffff06_28040F0105000061;TEMPERATURE;"));
			assertTrue(read(uploaded[0]).contains(";21.5"));
			// The old file is gone afterwards. The batch implementation is then called directly
			// once more, outside the scheduler, to read its result, where the wrong-password
			// target makes one failure.
			assertFalse(old.exists());
			// the target with the wrong password fails the run, though the other one got its files
			assertEquals(1, new FTPServerBatchImpl().processFTPServerCopyRequest(
					new ScreenScraperJobDataObject("PUBLISH_TO_FTP_SERVER_15MIN", "0 3/15 * * * ?")).getCountfailed());
		} finally {
			server.stop();
			// Removes any file left in the upload folder whose name holds "ffff".
			for (File f : new File(folder).listFiles((d, name) -> name.contains("ffff"))) {
				f.delete();
			}
		}
	}

	@Test
	public void networkCheckTweetsAChangedAddressOnce() throws Exception {
		// The port comes from twitter.resturl, the address the tweet goes to, so TwitterStandIn
		// receives it.
		URL service = new URL(PropertiesFileReader.getInstance().getProperty("twitter.resturl"));
		HttpServer twitter = TwitterStandIn.start(service.getPort());
		// The same path statusFile builds: the directory property with the file name appended, no
		// separator added.
		File status = new File(PropertiesFileReader.getInstance().getProperty("systemiphostnamestatusfile.dir") + IPAddressObserverSingleton.STATUS_FILE);
		byte[] before = status.exists() ? Files.readAllBytes(status.toPath()) : null;
		try {
			status.getParentFile().mkdirs();
			// An address and host that differ from this machine's, so the first check sees a
			// change.
			write(status.getParent(), status.getName(), "192.0.2.1\toldhost", 0);
			TwitterStandIn.TWEETS.clear();

			run("NETWORK_PROPERITES_CHANGE_CHECK", "0 3/05 * * * ?");
			// The first run rewrote the status file with the current values, so this second run
			// finds nothing changed and sends no tweet.
			run("NETWORK_PROPERITES_CHANGE_CHECK", "0 3/05 * * * ?");

			String ip = InetAddress.getLocalHost().getHostAddress();
			// Exactly one tweet over both runs, naming the new address with its port and the old
			// address.
			assertEquals(TwitterStandIn.TWEETS.toString(), 1, TwitterStandIn.TWEETS.size());
			assertTrue(TwitterStandIn.TWEETS.get(0), TwitterStandIn.TWEETS.get(0).contains("http://" + ip + ":"));
			assertTrue(TwitterStandIn.TWEETS.get(0), TwitterStandIn.TWEETS.get(0).contains("192.0.2.1"));
			// The status file holds only the address, a tab and the host name, with no line break
			// after them.
			assertEquals(ip + "\t" + InetAddress.getLocalHost().getHostName(), read(status));
		} finally {
			// stop(0) stops the HTTP server without waiting for open exchanges.
			twitter.stop(0);
			// Puts the status file back as it was found, or deletes it if there was none before.
			if (before == null) {
				status.delete();
			} else {
				Files.write(status.toPath(), before);
			}
		}
	}
}
