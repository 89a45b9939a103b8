package com.tortario.serverside.hibernate;

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * The one SessionFactory of a program, built from hibernate.cfg.xml on the class path. The system
 * property tmor.hibernate.url, when set, replaces the configured connection URL (tests use an
 * in-memory database with it).
 */
public class HibernateSessionFactory {

	private static Logger logger = Logger.getLogger(HibernateSessionFactory.class);

	private static SessionFactory sessionFactory = null;

	public static synchronized SessionFactory getSessionFactory() {
		if (sessionFactory == null) {
			Configuration cfg = new Configuration().configure();
			String url = System.getProperty("tmor.hibernate.url");
			if (url != null && !url.isEmpty()) {
				cfg.setProperty("hibernate.connection.url", url);
			}
			logger.info("BUILDING SESSION FACTORY FOR [" + cfg.getProperty("hibernate.connection.url") + "]");
			sessionFactory = cfg.buildSessionFactory();
		}
		return sessionFactory;
	}
}
