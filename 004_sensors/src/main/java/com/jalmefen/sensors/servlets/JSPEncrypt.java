/*
 * Backs a text-encryption page. GET forwards to encrypt.jsp with a placeholder text and the
 * copy-button attribute set to "none". POST encrypts the submitted texttoencrypt with a
 * password-derived symmetric cipher keyed by the masterpassword property, hex-encodes the result
 * and forwards to the same page with it. Each encryption is preceded by a two-second pause in
 * goWasteTime, which is static synchronized, so concurrent posts wait in turn on one class-wide
 * lock. Both handlers run the base class's doGet and canUserAccessPage first.
 */
package com.jalmefen.sensors.servlets;

import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.sensors.util.PasswordDerivatedSymetricEncyptorWithIV;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;

public class JSPEncrypt extends JSPAbstractTMOR {
	private static final long serialVersionUID = 1L;

	/**
	 * logger.
	 */
	private static Logger logger = Logger.getLogger(JSPEncrypt.class);
	/**
	 * logger for request timing.
	 */
	private static Logger loggerTiming = Logger.getLogger("timingLogger");

	public JSPEncrypt() {
		super();
	}

	@Override
	protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		logger.info("======>> @ JSPEncrypt PAGE doGet");
		long start = System.currentTimeMillis();
		HttpSession session = null;

		super.doGet(request, response);
		session = request.getSession(true);
		boolean permitted = canUserAccessPage();
		if (permitted) {
			doGetInterna(request, response);
		}
		long end = System.currentTimeMillis();

		Subject currentUser = SecurityUtils.getSubject();
		Object username = currentUser.getPrincipal();

		long time = end - start;
		loggerTiming.info("TIMING\tJSPEncrypt.doGet()\t" + time + "\t" + session.getId() + "\t" + start + "\t" + end + "\t" + permitted + "\t" + username);
		logger.info("<<====== @ JSPEncrypt PAGE doGet");
	}

	/**
	 * Shows the encrypt page; the default text is set unless action is "edit".
	 */
	private void doGetInterna(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {

		//sprawdz czy jest w requescie zmienna specyficzna dla strony JSPEncrypt
		String action = request.getParameter("action");
		// Only action=edit, trimmed and in any case, skips the placeholder and leaves
		// texttoencrypt unset.
		if (null == action || !"edit".equalsIgnoreCase(action.trim())) {
			request.setAttribute("texttoencrypt", "TEXT TO ENCRYPT");
		}
		// The copy-button attribute is "none" here and becomes an empty string only after a
		// successful encryption in doPost.
		request.setAttribute("dpslycopybutton", "none");
		
		request.getRequestDispatcher("encrypt.jsp").forward(request, response);
	}

	private String hidePassword(final String passwd) {
		String retval = passwd.substring(0, 1);
		int len = passwd.length() - 1;
		for (int f = 1; f < len; f++) {
			retval += "*";
		}
		
		return retval;
	}


	/**
	 * Sleeps the calling thread and logs the time waited.
	 * @param ms number of milliseconds to wait while thread is "sleeping".
	 */
	protected static synchronized void goWasteTime(final long ms) {
		logger.debug("-----> goWasteTime(" + ms + ")");
		long start = System.currentTimeMillis();
		try {
			// If the sleep is interrupted, the exception is logged and the method returns after
			// the shorter wait.
			Thread.sleep(ms);
		} catch (Exception e) {
			logger.error("ERROR WHILE SLEEPING!!!", e);
			e.printStackTrace();
		}
		long end = System.currentTimeMillis();
		// The division keeps the dividend's scale of 0 and rounds down, so the log shows whole
		// seconds: 2003 ms gives 2 and 999 ms gives 0.
		BigDecimal res = new BigDecimal(end - start).divide(new BigDecimal(1000), RoundingMode.FLOOR);
		logger.debug("<----- goWasteTime(" + ms + ")" + " \tWASTED = [" + res + "] s");
	}
	
	
	@Override
	protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
		logger.info("----> JSPEncrypt.doPost()");
		super.doGet(request, response);
		// A refused user gets no forward and no body.
		if (!canUserAccessPage()) {
			return;
		}

		String texttoencrypt = (String)request.getParameter("texttoencrypt");
		// plaintext keeps the untrimmed input for display, while texttoencrypt is trimmed before
		// encryption: " abc " is shown as " abc " but encrypted as "abc".
		String plaintext = (String)request.getParameter("texttoencrypt");
		
		// With no parameter, the page is forwarded without any result attributes.
		if (texttoencrypt == null) {
			//return default page
		} else {
			if (texttoencrypt.trim().isEmpty()) {
				request.setAttribute("encryptedtext", "INPUT TEXT IS EMPTY");
				request.setAttribute("dpslycopybutton", "none");
			} else {
				// Holds the class-wide lock for about 2 s, so two simultaneous posts take roughly
				// 4 s in total.
				goWasteTime(2000);
				texttoencrypt = texttoencrypt.trim();
				String masterPasswd = PropertiesFileReader.getInstance().getProperty("masterpassword");
				// The same master password and the same IV literal are passed on every call.
				String encrypted = PasswordDerivatedSymetricEncyptorWithIV.encriptWithPlaintextPasswordAndIv(masterPasswd, "01234567890ABCEDF", texttoencrypt);
				// The cipher output is converted to hex before it is placed on the page.
				String encryptedEncoded = PasswordDerivatedSymetricEncyptorWithIV.transformStringForDBtoHex(encrypted);
				request.setAttribute("encryptedtext", encryptedEncoded);
				//ustaw zeby wyswitlil ten tekst
				
				request.setAttribute("texttoencrypt", plaintext);
				request.setAttribute("dpslycopybutton", "");
			}
		}
		request.getRequestDispatcher("encrypt.jsp").forward(request, response);
		
		
		
		logger.info("<---- JSPEncrypt.doPost()");
	}
}
