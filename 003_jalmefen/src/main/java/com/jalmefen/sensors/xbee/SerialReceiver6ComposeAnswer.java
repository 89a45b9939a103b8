/*
 * Turns one frame received from a remote XBee device into a tab-separated trigger file and a
 * returned transport object. prepareFileFROM_BRICK takes the sender's 64-bit address and the
 * payload as text, reads the command name and bracketed fields from the first blank-separated
 * token, and passes each known command to a helper that builds the file name, a UTC time stamp and
 * the file body. EVENT, RDOW, RDOP and other commands are written to the from-brick directory, and
 * SLIST and PLIST port lists to the brick-config directory. A PING reply is matched by its
 * correlation id against files in the to-brick directory, and the matching file is read, timed,
 * deleted and written out as JSON. RDOW replies also remove their correlation id from the shared
 * to-brick queue.
 */
package com.jalmefen.sensors.xbee;

import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.sensors.filetrigger.FileMonitorFromBrickSingleton;
import com.jalmefen.sensors.filetrigger.FileMonitorToBrickSingleton;
import com.jalmefen.sensors.internal.idgenerator.IDGenerator;
import com.jalmefen.sensors.json.CreateJsonFile;
import com.jalmefen.sensors.util.TimeStampProducer;
import com.jalmefen.sensors.xbee.dto.XBeeDataTransportObject;
import com.rapplogic.xbee.api.XBeeAddress64;
import com.rapplogic.xbee.api.XBeeResponse;
import com.rapplogic.xbee.api.zigbee.ZNetRxResponse;
import com.rapplogic.xbee.util.ByteUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Has only static members, and the entry method is synchronized on the class, so only one frame is
 * handled at a time across all callers.
 */
public class SerialReceiver6ComposeAnswer {
	private static final Logger	logger							= Logger.getLogger(SerialReceiver6ComposeAnswer.class);
	/**
	 * A named logger that gets every raw payload and each to-brick queue deletion, apart from the
	 * class logger.
	 */
	private static final Logger	loggerfile						= Logger.getLogger("requestLogger");

	// =======================================
	// this method prepares the file and the object needed for writing into
	// correct directories / queues etc
	// the received data is checked for correctness
	// =====================================================
	public static synchronized XBeeDataTransportObject prepareFileFROM_BRICK(XBeeResponse answer) {
		logger.info("----> prepareFileFROM_BRICK(XBeeResponse answer)");
		XBeeDataTransportObject retVal = null;
		// The cast assumes a ZigBee receive packet. Any other response type fails here with a
		// ClassCastException before anything is written.
		ZNetRxResponse answerRxRes = (ZNetRxResponse) answer;

		FileMonitorFromBrickSingleton fm = FileMonitorFromBrickSingleton.getInstance();

		// The prefix of every generated file name. The helpers append the sender, the correlation
		// id and a fresh id, giving FROM_BRICK__<address>___CORR_<correlid>___<id>.txt.
		String filename = "FROM_BRICK__";
		String brickidfrom = "";
		String command = "";
		String parameter = "";
		String correlId = "";

		// Taken once and reused for every file time stamp and for the PING execution time, so all
		// of them share one instant.
		Timestamp tsnow = currentTimestamp();
		String execTime = "";
		String value = "";
		String eventValue = "";

		XBeeAddress64 address = answerRxRes.getRemoteAddress64();
		// The sender's address text becomes the first field of every body and part of every file
		// name.
		brickidfrom = address.toString();

		// The payload bytes as text. The fixed character positions used for RDOP, SLIST and PLIST
		// index into this whole string.
		String commandAndCorrelIDAndVAL = ByteUtils.toString(answerRxRes.getData());

		logger.debug("RECEIVED DATA: " + commandAndCorrelIDAndVAL);
		loggerfile.info("RECEIVED DATA: " + commandAndCorrelIDAndVAL);
		// split the received data into blank separated tokens
		StringTokenizer strTokens = new StringTokenizer(commandAndCorrelIDAndVAL, " ");

		// Only the first blank-separated token is parsed. A second token is passed over, and a
		// third one makes the method throw.
		int tokencounter = 0;
		while (strTokens.hasMoreElements()) {
			tokencounter++;

			String tok = strTokens.nextToken();

			if (tokencounter == 1) {

				// Splitting on '[' leaves the command name first and each later field with its
				// closing bracket: RDOW[abc][12] yields RDOW, abc] and 12].
				StringTokenizer cmdTokens = new StringTokenizer(tok, "[");

				command = cmdTokens.nextToken();

				if (command != null && command.equals("EVENT")) {

					// EVENT[correlid][port][value]
					String correlIdPre = cmdTokens.nextToken();

					// A field is taken only if it ends with ']', or else the variable keeps its
					// empty default. A field that is not there makes nextToken throw
					// NoSuchElementException.
					if (correlIdPre.endsWith("]")) {
						correlId = correlIdPre.substring(0, correlIdPre.length() - 1);
					}

					// For EVENT the second field is the port name or number, kept in value, and
					// the third is the event value.
					String eventPortNameNumberPre = cmdTokens.nextToken();

					if (eventPortNameNumberPre.endsWith("]")) {
						value = eventPortNameNumberPre.substring(0, eventPortNameNumberPre.length() - 1);
					}

					String eventValuePre = cmdTokens.nextToken();

					if (eventValuePre.endsWith("]")) {
						eventValue = eventValuePre.substring(0, eventValuePre.length() - 1);
					}
				}

				else if (command != null && command.equals("RDOW")) {

					String correlIdPre = cmdTokens.nextToken();
					if (correlIdPre.endsWith("]")) {
						correlId = correlIdPre.substring(0, correlIdPre.length() - 1);
					}

					String valuePre = cmdTokens.nextToken();

					if (valuePre.endsWith("]")) {
						// Blanks around the value are trimmed; the correlation id is not trimmed.
						value = valuePre.substring(0, valuePre.length() - 1).trim();
					}
				}

				else if (command != null && command.equals("RDOP")) {

					String correlIdPre = cmdTokens.nextToken();

					if (correlIdPre.endsWith("]")) {
						correlId = correlIdPre.substring(0, correlIdPre.length() - 1);
					}

					String valuePre = cmdTokens.nextToken();

					if (valuePre.endsWith("]")) {
						value = valuePre.substring(0, valuePre.length() - 1).trim();
					}
				}
				// ATTENTION SLIST and PLIST - must not have parameter,
				// value
				else if (command != null && command.equals("SLIST")) {
					// The helpers read the rest of the frame by fixed positions in the whole
					// payload and take only the correlation-id piece from the tokenizer.
					retVal = parseSLIST(retVal, commandAndCorrelIDAndVAL, cmdTokens);

					// now clear the remaining tokens
					while (cmdTokens.hasMoreElements()) {
						cmdTokens.nextToken();
					}
				}

				else if (command != null && command.equals("PLIST")) {
					retVal = parsePLIST(retVal, commandAndCorrelIDAndVAL, cmdTokens);

					// now clear the remaining tokens
					while (cmdTokens.hasMoreElements()) {
						cmdTokens.nextToken();
					}
				}
				else if (command != null && command.equals("PING")) {

					String correlIdPre = cmdTokens.nextToken();
					// A PING reply is handled only when its id piece ends with ']'.
					if (correlIdPre.endsWith("]")) {
						correlId = correlIdPre.substring(0, correlIdPre.length() - 1);

						// Counts plain files in the to-brick directory whose names contain this
						// id, to choose between a direct read and a search for the newest file.
						int filecounterWithCorrelid = 0;
						String tobrickdir = PropertiesFileReader.getInstance().getProperty("filetrigger.dir.tobrick");
						File folder = new File(tobrickdir);
						File[] listOfFilesToBrick2 = folder.listFiles();

						for (int jd = 0; jd < listOfFilesToBrick2.length; jd++) {
							File ff = listOfFilesToBrick2[jd];
							String fname = ff.getName();
							// Only plain files whose name contains a non-empty id are counted.
							if (!correlId.isEmpty() && ff.isFile() && fname.contains(correlId)) {
								filecounterWithCorrelid++;

							}
						}

						// With no matching file nothing is read or deleted and retVal stays null,
						// but the command still reaches the generic file branch further down.
						if (filecounterWithCorrelid != 0) {
							if (filecounterWithCorrelid == 1) {

								File theonefile = null;
								for (int jd = 0; jd < listOfFilesToBrick2.length; jd++) {
									theonefile = listOfFilesToBrick2[jd];

									// Exactly one name matched, so the loop stops on that file and
									// leaves it in theonefile.
									if (theonefile.isFile() && theonefile.getName().contains(correlId)) {

										break;
									}

								}

								String fn = theonefile.getAbsolutePath();
								// read the file, create the object and write
								// it into the json directory
								FileMonitorToBrickSingleton fileaccess = FileMonitorToBrickSingleton.getInstance();
								XBeeDataTransportObject content = fileaccess.readFileAndReturnDataObject(fn);
								retVal = content;
								// Execution time is now minus the creation time stored in the
								// to-brick file, in milliseconds: created at 10:00:00.000 and
								// answered at 10:00:01.250 gives 1250.
								long noww = tsnow.getTime();
								long bfore = content.getCreatedtimestamp().getTime();
								long difference = noww - bfore;
								execTime = "" + (difference);
								content.setExecutiontime(difference);
								content.setCommand(command);
								// Deleting the matched file removes the pending request, so a
								// repeated PING with the same id finds nothing. The object is then
								// written as msg_command.json.
								theonefile.delete();
								CreateJsonFile json = new CreateJsonFile();
								json.createXBeeResponseFile(content, "msg_command.json");

							} else if (filecounterWithCorrelid > 1) {
								// Several files carry this id, so each one is read and the one
								// with the newest time stamp is chosen.
								File[] listOfFilesToBrick3 = folder.listFiles();
								Timestamp last = null;
								File theonefile = null;

								for (int jd = 0; jd < listOfFilesToBrick3.length; jd++) {
									File ff = listOfFilesToBrick3[jd];
									String fname = ff.getName();
									if (ff.isFile() && fname.contains(correlId)) {
										filecounterWithCorrelid++;

										String sCurrentLine = "";
										try (BufferedReader br = new BufferedReader(
												new FileReader(ff.getAbsolutePath()))) {
											List<String> items = null;
											// Only the last line of each file is kept. It is split
											// on tabs, with any blanks around them removed.
											while ((sCurrentLine = br.readLine()) != null) {

												items = Arrays.asList(sCurrentLine.split("\\s*\t\\s*"));

											}
											// The fifth field must be in the form
											// Timestamp.valueOf accepts, yyyy-[m]m-[d]d
											// hh:mm:ss[.f...]. Any read or parse failure becomes
											// one RuntimeException that names the correlation id.
											String tsStr = items.get(4).trim();
											Timestamp ts = Timestamp.valueOf(tsStr);

											// just go through all the
											// timestamps and if this
											// timestamp is newer than the
											// last var remember it and
											// which file it is
											if (last == null || last.before(ts)) {
												// Ties keep the first file seen, because before is
												// strict.
												theonefile = ff;
												last = ts;
											}

										} catch (Exception ex) {
											throw new RuntimeException(
													"ERROR: PROBLEMS READING toBrick FILES WITH Correlation ID ["
															+ correlId + "]");
										}
									}

								}
								// now take the file : theonefile
								// and readit
								String fn = theonefile.getAbsolutePath();
								// read the file, create the object and write
								// it into the json directory
								FileMonitorToBrickSingleton fileaccess = FileMonitorToBrickSingleton.getInstance();
								XBeeDataTransportObject content = fileaccess.readFileAndReturnDataObject(fn);
								retVal = content;
								long noww = tsnow.getTime();
								long bfore = content.getCreatedtimestamp().getTime();
								long difference = noww - bfore;
								execTime = "" + (difference);
								content.setExecutiontime(difference);
								content.setCommand(command);

								// Only the newest file is deleted. Older files with the same id
								// stay in the directory.
								theonefile.delete();
								CreateJsonFile json = new CreateJsonFile();
								json.createXBeeResponseFile(content, "msg_command.json");

							}

						}
					} // if correlID

				}
				// skip any remaining tokens of the first part
				while (cmdTokens.hasMoreElements()) {
					cmdTokens.nextToken();
				}
			} else if (tokencounter > 2) {
				throw new RuntimeException(
						"ERROR: CHECK THE FORMAT OF XBEE RECEIVED DATA - IT HAS THE FORMAT COMMAND[CORRELID] [VALUE]"
								+ " --- BUT WE HAVE RECEIVED: " + commandAndCorrelIDAndVAL);
			}

		}

		// Dispatch on the parsed command. PING and unknown commands fall through to the generic
		// branch, which writes a file but returns whatever retVal already holds.
		if (command.equals("EVENT")) {

			retVal = parseEVENT(fm, filename, brickidfrom, command, parameter, correlId, tsnow, value, eventValue);
		} else if (command.equals("RDOW")) {

			retVal = parseRDOW(fm, filename, brickidfrom, command, correlId, tsnow, execTime, value);

		} else if (command.equals("RDOP")) {
			// RDOP reads its value again from positions 14 to 25 of the payload, which must start
			// with '[' and end with ']'. The value taken from the tokens is replaced.
			String prevalue = commandAndCorrelIDAndVAL.substring(14, 26);

			if (!prevalue.startsWith("[")) {
				throw new RuntimeException("ERROR: THIS PART SHOULD START WITH [");
			} else if (!prevalue.endsWith("]")) {
				throw new RuntimeException("ERROR: THIS PART SHOULD END WITH ]");
			}
			// All brackets and blanks are stripped, so [ 12.5 ] becomes 12.5.
			value = prevalue.replace("[", "").replace("]", "").replace(" ", "").trim();

			filename += brickidfrom + "___CORR_" + correlId + "___" + new IDGenerator().getNewID() + ".txt";

			String pathfilename = PropertiesFileReader.getInstance().getProperty("filetrigger.dir.frombrick");
			pathfilename = fileInDirectory(pathfilename, filename);
			logger.debug("send command by writing file into  " + pathfilename);
			String tsnowstr = tsnow.toString();

			// output date in UTC format

			tsnowstr = TimeStampProducer.createTimestampStringForTimeZone("UTC", "yyyy-MM-dd HH:mm:ss", tsnow);
			logger.debug("tsnowstr " + tsnowstr);

			// The body holds address, command, correlation id, value, an empty field, UTC time and
			// EXECUTIONTIME=. execTime is empty here because only the PING branch sets it.
			String content = brickidfrom + "\t" + command + "\t" + correlId + "\t" + value + "\t" + "\t" + tsnowstr
					+ "\t" + "EXECUTIONTIME=" + execTime + "";
			fm.createFileAsEvent(pathfilename, content);
			XBeeDataTransportObject contentObj = new XBeeDataTransportObject(brickidfrom, "RDOP", "B", "", value, correlId, tsnow);
			retVal = contentObj;

		} else if (!command.equals("SLIST") && !command.equals("PLIST")) {
			for (int j = 0; j < 10; j++) {
				logger.info("THE COMMAND [" + command + "] IS NOT SUPPORTED - CODE IT - 20150914");
			}

			// Covers PING and any command not recognised. The body puts parameter, which is still
			// empty here, where other commands put a value.
			filename += brickidfrom + "___CORR_" + correlId + "___" + new IDGenerator().getNewID() + ".txt";

			String pathfilename = PropertiesFileReader.getInstance().getProperty("filetrigger.dir.frombrick");
			pathfilename = fileInDirectory(pathfilename, filename);
			logger.debug("send command by writing file into  " + pathfilename);
			String tsnowstr = tsnow.toString();

			// output date in UTC format

			tsnowstr = TimeStampProducer.createTimestampStringForTimeZone("UTC", "yyyy-MM-dd HH:mm:ss", tsnow);
			logger.debug("tsnowstr " + tsnowstr);

			String content = brickidfrom + "\t" + command + "\t" + correlId + "\t" + parameter + "\t" + "\t" + tsnowstr
					+ "\t" + "EXECUTIONTIME=" + execTime + "";
			fm.createFileAsEvent(pathfilename, content);

		} else {
			// here we handle the SLIST and the PLIST
			String correlIdd = retVal.getCorrelid();

			filename += brickidfrom + "___CORR_" + correlIdd + "___" + new IDGenerator().getNewID() + ".txt";

			// Port lists go to the brick-config directory instead of the from-brick one.
			String pathfilename = PropertiesFileReader.getInstance().getProperty("filetrigger.dir.brickconfig");
			pathfilename = fileInDirectory(pathfilename, filename);
			logger.debug("send command by writing file into  " + pathfilename);

			// reading port, reading value and reading type
			parameter = retVal.getReadingport() + "\t" + retVal.getReadingvalue() + "\t" + retVal.getReadingtype();

			String tsnowstr = tsnow.toString();

			// output date in UTC format

			tsnowstr = TimeStampProducer.createTimestampStringForTimeZone("UTC", "yyyy-MM-dd HH:mm:ss", tsnow);
			logger.debug("tsnowstr " + tsnowstr);

			// Unlike the other bodies, this one has no empty field before the time stamp.
			String content = brickidfrom + "\t" + command + "\t" + correlIdd + "\t" + parameter + "\t" + tsnowstr
					+ "\t" + "EXECUTIONTIME=" + execTime + "";
			fm.createFileAsEvent(pathfilename, content);

		}
		logger.info("<---- prepareFileFROM_BRICK(XBeeResponse answer) retVal=" + retVal);
		return retVal;
	}

	/**
	 * Builds and writes an EVENT file and a msg_event.json copy. The only caller passes parameter
	 * empty, so that field in the body is blank.
	 */
	private static XBeeDataTransportObject parseEVENT(FileMonitorFromBrickSingleton fm, String filename, String brickidfrom, String command, String parameter, String correlId, Timestamp tsnow, String value,
			String eventValue) {

		filename += brickidfrom + "___CORR_" + correlId + "___" + new IDGenerator().getNewID() + ".txt";

		String pathfilename = PropertiesFileReader.getInstance().getProperty("filetrigger.dir.frombrick");
		pathfilename = fileInDirectory(pathfilename, filename);
		logger.debug("send event by writing file into  " + pathfilename);
		String tsnowstr = tsnow.toString();

		// output date in UTC format

		tsnowstr = TimeStampProducer.createTimestampStringForTimeZone("UTC", "yyyy-MM-dd HH:mm:ss", tsnow);

		logger.info("COMMAND EVENT [" + correlId + "]" + "\tPARAMETER [" + parameter + "]" + "\tVALUE [" + value + "]");

		// The body holds address, EVENT, correlation id, empty parameter, port, event value and
		// UTC time. Unlike the other bodies, it has no EXECUTIONTIME field.
		String content = brickidfrom + "\t" + command + "\t" + correlId + "\t" + parameter + "\t" + value + "\t" + eventValue + "\t" + tsnowstr + "";

		fm.createFileAsEvent(pathfilename, content);
		CreateJsonFile json = new CreateJsonFile();

		// bricknumber, command, readingport, readingvalue, readingtype,
		// correlId, createdtimestamp
		XBeeDataTransportObject contentObj = new XBeeDataTransportObject(brickidfrom, "EVENT", value, "", eventValue,
				correlId, tsnow);
		XBeeDataTransportObject retVal = contentObj;
		json.createXBeeResponseFile(contentObj, "msg_event.json");
		return retVal;
	}

	/**
	 * Writes an RDOW reply file, then asks the shared to-brick queue to delete entries containing
	 * the correlation id. The address is logged both raw and shortened.
	 */
	private static XBeeDataTransportObject parseRDOW(FileMonitorFromBrickSingleton fm, String filename, String brickidfrom, String command, String correlId, Timestamp tsnow, String execTime, String value) {
		logger.info("parseRDOW filename " + filename);
		logger.info("parseRDOW brickidfrom " + brickidfrom + "\tbeautified " + beautifyXBeeAddress(brickidfrom));
		logger.info("parseRDOW command " + command);
		logger.info("parseRDOW correlId " + correlId);
		logger.info("parseRDOWTimestamp " + tsnow);
		logger.info("parseRDOW execTime " + execTime);
		logger.info("parseRDOW Value " + value);

		filename += brickidfrom + "___CORR_" + correlId + "___" + new IDGenerator().getNewID() + ".txt";

		String pathfilename = PropertiesFileReader.getInstance().getProperty("filetrigger.dir.frombrick");
		pathfilename = fileInDirectory(pathfilename, filename);
		logger.debug("send command by writing file into  " + pathfilename);
		String tsnowstr = tsnow.toString();
		// convert to UTC format
		tsnowstr = TimeStampProducer.createTimestampStringForTimeZone("UTC", "yyyy-MM-dd HH:mm:ss", tsnow);

		logger.info("COMMAND RDOW [" + correlId + "]" + "\tVALUE [" + value + "]");

		// Same layout as RDOP: value, an empty field, then UTC time and the execution time passed
		// in.
		String content = brickidfrom + "\t" + command + "\t" + correlId + "\t" + value + "\t" + "\t" + tsnowstr + "\t"
				+ "EXECUTIONTIME=" + execTime + "";

		fm.createFileAsEvent(pathfilename, content);

		XBeeDataTransportObject contentObj = new XBeeDataTransportObject(brickidfrom, "RDOW", "OW", "", value, correlId,
				tsnow);
		XBeeDataTransportObject retVal = contentObj;

		// The file is written before the queue entry is removed, so if writing throws, the entry
		// stays queued.
		XBeeDataQueueSingleton toBrick = XBeeDataQueueSingleton.getInstance();
		// delete from output queue
		toBrick.deleteContainingCharSequenceToBrick(correlId);

		loggerfile.info("DELETE FROM toBRICK QUEUE: " + correlId);

		return retVal;
	}

	/**
	 * Parses PLIST[<id>][<port>][<value>][<O or I>] by fixed positions, which assume an
	 * eight-character id: port at 16, value from 19 up to ']' or index 26, direction at 29. For
	 * example, PLIST[abcdefgh][A][01234567][O] gives port A, value 01234567 and type O. The retVal
	 * passed in is replaced.
	 */
	private static XBeeDataTransportObject parsePLIST(XBeeDataTransportObject retVal, String commandAndCorrelIDAndVAL, StringTokenizer cmdTokens) {
		String ports = "";
		String st = "";
		String correlIdPre = cmdTokens.nextToken();
		String correlIdstr = "";

		if (correlIdPre.endsWith("]")) {
			correlIdstr = correlIdPre.substring(0, correlIdPre.length() - 1);

		}

		// the port name
		st = Character.toString(commandAndCorrelIDAndVAL.charAt(16));
		if (!st.equals("A") && !st.equals("B") && !st.equals("C")) {
			throw new RuntimeException(
					"ERROR: EXPECTED WAS A, B, C BUT RECEIVED [" + st + "] - CHEKC DATA GRAM SLIST FOR PORTS A, B, C ");
		}

		retVal = new XBeeDataTransportObject(st);
		retVal.setReadingport(st);
		retVal.setCorrelid(correlIdstr);
		retVal.setCommand("PLIST");

		// Stops at the first ']' or after index 26, so it takes at most eight characters. A
		// payload that ends before either stop throws StringIndexOutOfBoundsException.
		for (int i = 19; i < 27; i++) {
			st = Character.toString(commandAndCorrelIDAndVAL.charAt(i));

			if (st.equals("]")) {
				break;
			}

			ports += st;

		}

		retVal.setReadingvalue(ports);
		retVal.setCreatedtimestamp(new java.sql.Timestamp(System.currentTimeMillis()));

		// Position 29 holds the direction only when the value has exactly eight characters.
		String outOrIn = st = Character.toString(commandAndCorrelIDAndVAL.charAt(29));
		if (!outOrIn.equals("O") && !outOrIn.equals("I")) {
			throw new RuntimeException(
					"ERROR: EXPECTED WAS A O or I BUT RECEIVED [" + outOrIn + "] - CHEKC DATA GRAM SLIST FOR PORTS A, B, C ");
		}
		retVal.setReadingtype(outOrIn);

		return retVal;
	}

	/**
	 * Accepts two shapes: the A, B or C layout shared with PLIST, or the one-wire form shown
	 * below, which must be exactly 37 characters long with brackets at 5, 14, 15, 18, 19 and 36.
	 */
	private static XBeeDataTransportObject parseSLIST(XBeeDataTransportObject retVal, String commandAndCorrelIDAndVAL, StringTokenizer cmdTokens) {
		// 0123456789012345678901234567890
		// SLIST[fCX-_ptM][OW][28040F0105000017]
		String ports = "";
		String st = "";
		String correlIdPre = cmdTokens.nextToken();
		String correlIdstr = "";
		if (correlIdPre.endsWith("]")) {
			correlIdstr = correlIdPre.substring(0, correlIdPre.length() - 1);
		}

		// the port name
		st = Character.toString(commandAndCorrelIDAndVAL.charAt(16));
		if (st.equals("A") || st.equals("B") || st.equals("C")) {

			retVal = new XBeeDataTransportObject(st);
			retVal.setReadingport(st);
			retVal.setCorrelid(correlIdstr);
			retVal.setCommand("SLIST");

			for (int i = 19; i < 27; i++) {
				st = Character.toString(commandAndCorrelIDAndVAL.charAt(i));

				if (st.equals("]")) {
					break;
				}

				ports += st;

			}
			retVal.setReadingvalue(ports);
			retVal.setCreatedtimestamp(new java.sql.Timestamp(System.currentTimeMillis()));

			String outOrIn = st = Character.toString(commandAndCorrelIDAndVAL.charAt(29));
			if (!outOrIn.equals("O") && !outOrIn.equals("I")) {
				throw new RuntimeException("ERROR: EXPECTED WAS A O or I BUT RECEIVED [" + st
						+ "] - CHEKC DATA GRAM SLIST FOR PORTS A, B, C ");
			}
			retVal.setReadingtype(outOrIn);
		} else if (st.equals("O")) {
			String port = commandAndCorrelIDAndVAL.substring(16, 18);

			if (port.equals("OW")) {
				if (commandAndCorrelIDAndVAL.length() != "SLIST[fCX-_ptM][OW][28040F0105000017]".length()) {
					throw new RuntimeException("ERROR: DATAGRAM LENGTH EXPEXTED IS 37 - BUT WE RECEIVED A DATAGRAM WITH LENGTH ["
							+ commandAndCorrelIDAndVAL.length() + "] - CHECK FROMAT OF DATAGRAM ["
							+ commandAndCorrelIDAndVAL + "]");
				} else {
					String brack1 = Character.toString(commandAndCorrelIDAndVAL.charAt(5));
					String brack2 = Character.toString(commandAndCorrelIDAndVAL.charAt(14));
					String brack3 = Character.toString(commandAndCorrelIDAndVAL.charAt(15));
					String brack4 = Character.toString(commandAndCorrelIDAndVAL.charAt(18));
					String brack5 = Character.toString(commandAndCorrelIDAndVAL.charAt(19));
					String brack6 = Character.toString(commandAndCorrelIDAndVAL.charAt(36));
					if (brack1.equals("[") && brack2.equals("]") && brack3.equals("[") && brack4.equals("]")
							&& brack5.equals("[") && brack6.equals("]")) {
						retVal = new XBeeDataTransportObject(st);
						retVal.setReadingport(port);
						// The correlation id is cut from 6 to 13 and the sensor address from 20 to
						// 35, sixteen characters. The type is fixed to I.
						String correlIDfromOW = commandAndCorrelIDAndVAL.substring(6, 14);
						retVal.setCorrelid(correlIDfromOW);

						retVal.setCommand("SLIST");

						retVal.setCreatedtimestamp(new java.sql.Timestamp(System.currentTimeMillis()));

						retVal.setReadingtype("I");
						String sensoraddress = commandAndCorrelIDAndVAL.substring(20, 36);

						retVal.setReadingvalue(sensoraddress);
					} else {
						throw new RuntimeException("ERROR: DATAGRAM [" + commandAndCorrelIDAndVAL.length()
								+ "] - HAS WRONG FORMATTING - CHECK THE BRACKETS AND THEIR POSITION");
					}
				}

			}
		}
		// retVal is still null here only when no branch matched, because the caller passes it in
		// null.
		if (retVal == null) {
			throw new RuntimeException("ERROR: EXPECTED PORT A, B, C OR OW - CHECK FORMAT OF DATAGRAM [" + commandAndCorrelIDAndVAL + "]");
		}
		return retVal;
	}

	/**
	 * Joins the two without adding a separator, so the configured directory needs its own trailing
	 * one. A name containing '/' or the platform separator is refused, so the file lands directly
	 * in dir.
	 */
	private static String fileInDirectory(String dir, String filename) {
		if (filename.indexOf('/') >= 0 || filename.indexOf(File.separatorChar) >= 0) {
			throw new RuntimeException("ERROR: FILE NAME [" + filename + "] MUST NOT CONTAIN A PATH SEPARATOR");
		}
		return dir + filename;
	}

	/**
	 * The current time, with millisecond precision, as a SQL Timestamp.
	 */
	private static Timestamp currentTimestamp() {
		Date d = new Date();
		Timestamp now = new Timestamp(d.getTime());
		return now;
	}

	/**
	 * Used only for logging. It removes every 0,0x and 0x0 in the text, so 0x0A becomes A.
	 */
	private static String beautifyXBeeAddress(String xbeeAddress) {
		String retval = xbeeAddress.replace("0,0x", "").replace("0x0", "").trim();

		return retval;
	}

}
