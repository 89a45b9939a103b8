package com.jalmefen.sensors.businesslogic;

import com.tortario.serverside.hibernate.facade.BricksValueFacade;
import com.tortario.serverside.hibernate.facade.FTPServerFacade;
import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.tmor.serial.internal.idgenerator.IDGenerator;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.BricksValueDataObject;
import com.jalmefen.util.global.dto.FTPServerBrickListDataObject;
import com.jalmefen.util.global.dto.FTPServerDataObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.log4j.Logger;
import org.quartz.CronExpression;

/**
 * Publishing to the FTP targets: the values of the targets' bricks in the job's period (the time
 * between two fires of its cron expression, up to now) are written as one file per brick into the
 * FTP upload folder (ftpuploadroot) and uploaded to every active target.
 */
public class PrepareFilesForFTPUpload {

	private static Logger logger = Logger.getLogger(PrepareFilesForFTPUpload.class);

	private static Logger loggerFTP = Logger.getLogger("ftpTransferLogger");

	/**
	 * True when every active target got every file.
	 */
	public boolean createFilesAndBulishToFTPServer(String cronExpression) {
		logger.info("----> createFilesAndBulishToFTPServer(" + cronExpression + ")");
		long period;
		try {
			CronExpression cron = new CronExpression(cronExpression);
			Date next = cron.getNextValidTimeAfter(new Date());
			period = cron.getNextValidTimeAfter(next).getTime() - next.getTime();
		} catch (ParseException e) {
			throw new RuntimeException("ERROR: CRON EXPRESSION [" + cronExpression + "] IS NOT VALID", e);
		}
		Timestamp to = new Timestamp(System.currentTimeMillis());
		Timestamp from = new Timestamp(to.getTime() - period);
		String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(to);
		File folder = new File(obtainFTPUploadFolder());
		folder.mkdirs();

		boolean retval = true;
		Map<String, File> filesByBrick = new LinkedHashMap<String, File>();
		for (FTPServerBrickListDataObject target : new FTPServerFacade().findAllFTPServersWihtTheirBricks()) {
			if (target.getFtpserver().getStatus() != 1) {
				continue;
			}
			List<File> files = new ArrayList<File>();
			for (BricksDataObject bdo : target.getBricks()) {
				if (!filesByBrick.containsKey(bdo.getUniqueId())) {
					filesByBrick.put(bdo.getUniqueId(), writeFile(bdo, from, to, new File(folder,
							"TMOR_" + (period / 60000) + "MIN_" + new IDGenerator().comformIDToJS(bdo.getBrickuniqueid()) + "_" + stamp + ".csv")));
				}
				if (filesByBrick.get(bdo.getUniqueId()) != null) {
					files.add(filesByBrick.get(bdo.getUniqueId()));
				}
			}
			if (!files.isEmpty()) {
				retval &= upload(target.getFtpserver(), files);
			}
		}
		logger.info("<---- createFilesAndBulishToFTPServer(" + cronExpression + ") " + retval);
		return retval;
	}

	/**
	 * The values of the brick from one time stamp to the other, one line each (brick unique id,
	 * type, time stamp, value; separated by ";"). No file when there is no value.
	 */
	private static File writeFile(BricksDataObject bdo, Timestamp from, Timestamp to, File file) {
		ArrayList<BricksValueDataObject> values = new BricksValueFacade().findBrickValueBetweenDates(bdo, from, to);
		if (values.isEmpty()) {
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		StringBuilder content = new StringBuilder("brickuniqueid;type;timestamp;value\n");
		for (BricksValueDataObject bvdo : values) {
			content.append(bdo.getBrickuniqueid()).append(';').append(bdo.getBricktype()).append(';')
					.append(format.format(bvdo.getCreatedtimestamp())).append(';').append(bvdo.getReadingvalue().toPlainString()).append('\n');
		}
		try {
			Files.write(file.toPath(), content.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new RuntimeException("ERROR: CAN NOT WRITE THE FTP FILE [" + file + "]", e);
		}
		return file;
	}

	/**
	 * Uploads the files into the target's folder (created when missing); the server is reached by
	 * its IP, or by its URL when it has none.
	 */
	private static boolean upload(FTPServerDataObject server, List<File> files) {
		String host = (server.getServerip() != null && !server.getServerip().trim().isEmpty()) ? server.getServerip().trim() : server.getServerurl();
		FTPClient ftp = new FTPClient();
		// a target that stops answering must not hold the job's thread
		ftp.setConnectTimeout(30000);
		ftp.setDefaultTimeout(60000);
		ftp.setDataTimeout(60000);
		try {
			ftp.connect(host, server.getPort());
			if (!ftp.login(server.getUser(), server.getPasswordNotEncrypted())) {
				loggerFTP.error("LOGIN FAILED AT [" + host + ":" + server.getPort() + "] AS [" + server.getUser() + "]: " + ftp.getReplyString());
				return false;
			}
			ftp.enterLocalPassiveMode();
			ftp.setFileType(FTP.BINARY_FILE_TYPE);
			String path = server.getPathtowriteto();
			if (path != null && !path.trim().isEmpty() && !ftp.changeWorkingDirectory(path)) {
				ftp.makeDirectory(path);
				if (!ftp.changeWorkingDirectory(path)) {
					loggerFTP.error("NO FOLDER [" + path + "] AT [" + host + "]: " + ftp.getReplyString());
					return false;
				}
			}
			boolean retval = true;
			for (File file : files) {
				InputStream in = new FileInputStream(file);
				try {
					boolean stored = ftp.storeFile(file.getName(), in);
					loggerFTP.info((stored ? "UPLOADED [" : "FAILED [") + file.getName() + "] TO [" + host + ":" + server.getPort() + "/" + path + "] " + ftp.getReplyString().trim());
					retval &= stored;
				} finally {
					in.close();
				}
			}
			ftp.logout();
			return retval;
		} catch (IOException e) {
			loggerFTP.error("ERROR: UPLOAD TO [" + host + ":" + server.getPort() + "] FAILED", e);
			return false;
		} finally {
			try {
				if (ftp.isConnected()) {
					ftp.disconnect();
				}
			} catch (IOException e) {
				logger.warn("DISCONNECT FROM [" + host + "] FAILED", e);
			}
		}
	}

	/**
	 * The folder the files are written to before the upload (property ftpuploadroot).
	 */
	public String obtainFTPUploadFolder() {
		return PropertiesFileReader.getInstance().getProperty("ftpuploadroot");
	}

	/**
	 * Deletes the files in the directory last modified longer ago than olderThan: a number and a
	 * unit, h hours, d days or w weeks ("2h", "1d", "3w"). Returns the count deleted; errors are
	 * logged, not thrown.
	 */
	public int deleteFilesOlderThanFromDir(String olderThan, String directory) {
		int retval = 0;
		try {
			String unit = olderThan.trim().substring(olderThan.trim().length() - 1).toLowerCase();
			long number = Long.parseLong(olderThan.trim().substring(0, olderThan.trim().length() - 1));
			long hours = unit.equals("w") ? 7 * 24 : unit.equals("d") ? 24 : unit.equals("h") ? 1 : -1;
			if (hours < 0) {
				throw new IllegalArgumentException("UNIT [" + unit + "] NOT SUPPORTED - EXPECTED IS h, d OR w");
			}
			long limit = System.currentTimeMillis() - number * hours * 60 * 60 * 1000;
			File[] files = new File(directory).listFiles();
			for (File file : files == null ? new File[0] : files) {
				if (file.isFile() && file.lastModified() < limit && file.delete()) {
					retval++;
				}
			}
		} catch (RuntimeException e) {
			logger.error("ERROR: DELETING THE FILES OLDER THAN [" + olderThan + "] FROM [" + directory + "] FAILED", e);
		}
		logger.info("DELETED [" + retval + "] FILES OLDER THAN [" + olderThan + "] FROM [" + directory + "]");
		return retval;
	}
}
