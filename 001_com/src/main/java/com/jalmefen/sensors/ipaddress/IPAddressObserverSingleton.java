package com.jalmefen.sensors.ipaddress;

import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.sensors.config.ServerEnvironmentSingleton;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.log4j.Logger;

import twitter4j.Status;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Watches the base station's IP address and host name. The last ones tweeted are kept in the file
 * systemiphostname.txt under systemiphostnamestatusfile.dir (address, tab, host name); the tweet
 * goes to the Twitter service at twitter.resturl with the twitter.oauth.* credentials.
 */
public class IPAddressObserverSingleton {

	private static Logger logger = Logger.getLogger(IPAddressObserverSingleton.class);

	public static final String STATUS_FILE = "systemiphostname.txt";

	private static IPAddressObserverSingleton instance = null;

	private IPAddressObserverSingleton() {
	}

	public static synchronized IPAddressObserverSingleton getInstance() {
		if (instance == null) {
			instance = new IPAddressObserverSingleton();
		}
		return instance;
	}

	/**
	 * The address and host name now compared with the ones last tweeted.
	 */
	public synchronized ChangedNetWorkPropertiesDTO isNetWorkPropertiesChanged() {
		String oldipaddress = "";
		String oldhostname = "";
		File status = statusFile();
		if (status.exists()) {
			try {
				String[] items = new String(Files.readAllBytes(status.toPath()), StandardCharsets.UTF_8).trim().split("\t");
				oldipaddress = items[0];
				oldhostname = items.length > 1 ? items[1] : "";
			} catch (IOException e) {
				logger.error("ERROR: CAN NOT READ [" + status + "]", e);
			}
		}
		ChangedNetWorkPropertiesDTO retval;
		try {
			InetAddress local = InetAddress.getLocalHost();
			retval = new ChangedNetWorkPropertiesDTO(oldipaddress, oldhostname, local.getHostAddress(), local.getHostName());
		} catch (IOException e) {
			throw new RuntimeException("ERROR: CAN NOT DETERMINE THE IP ADDRESS AND HOST NAME OF THIS MACHINE", e);
		}
		logger.info("NETWORK PROPERTIES " + retval);
		return retval;
	}

	/**
	 * Tweets the new address and host name (with the address of the TMOR pages) and, once that
	 * went through, keeps them as the last ones tweeted.
	 */
	public synchronized Status tweetNetworkSettingsChange(ChangedNetWorkPropertiesDTO dto) {
		PropertiesFileReader props = PropertiesFileReader.getInstance();
		String text = "TMOR base station [" + dto.getHostname() + "] is now at http://" + dto.getIpaddress() + ":"
				+ ServerEnvironmentSingleton.determinePortNumber() + "/TMOR/ (was [" + dto.getOldipaddress() + "] [" + dto.getOldhostname() + "])";
		ConfigurationBuilder cb = new ConfigurationBuilder()
				.setRestBaseURL(props.getProperty("twitter.resturl"))
				.setOAuthConsumerKey(props.getProperty("twitter.oauth.consumerkey"))
				.setOAuthConsumerSecret(props.getProperty("twitter.oauth.consumersecret"))
				.setOAuthAccessToken(props.getProperty("twitter.oauth.accesstoken"))
				.setOAuthAccessTokenSecret(props.getProperty("twitter.oauth.accesstokensecret"));
		Status retval;
		try {
			retval = new TwitterFactory(cb.build()).getInstance().updateStatus(text);
		} catch (TwitterException e) {
			throw new RuntimeException("ERROR: THE TWEET [" + text + "] FAILED", e);
		}
		logger.info("TWEETED [" + text + "] ID [" + retval.getId() + "]");
		File status = statusFile();
		try {
			status.getParentFile().mkdirs();
			Files.write(status.toPath(), (dto.getIpaddress() + "\t" + dto.getHostname()).getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new RuntimeException("ERROR: CAN NOT WRITE [" + status + "]", e);
		}
		return retval;
	}

	private static File statusFile() {
		return new File(PropertiesFileReader.getInstance().getProperty("systemiphostnamestatusfile.dir") + STATUS_FILE);
	}
}
