/*
 * Base for the facades: every helper opens a fresh session from the shared factory, runs one unit
 * of work in its own transaction, commits and closes the session. list, first, execute, save and
 * update each wrap one query or write in inTransaction. Subclasses pass their own Work when
 * several steps must commit or roll back together.
 */
package com.tortario.serverside.hibernate.facade;

import com.tortario.serverside.hibernate.HibernateSessionFactory;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.query.Query;

/**
 * Session and transaction handling shared by the facades: every call runs in its own session and
 * transaction. HQL parameters are positional (?1, ?2, ...).
 */
public abstract class AbstractFacade {

	/**
	 * One unit of work on an open session.
	 */
	protected interface Work<T> {
		T run(Session session);
	}

	/**
	 * On a RuntimeException the transaction is rolled back if still active and the exception is
	 * rethrown. The session is closed in every case, so returned entities are detached.
	 */
	protected <T> T inTransaction(Work<T> work) {
		Session session = HibernateSessionFactory.getSessionFactory().openSession();
		Transaction tx = null;
		try {
			tx = session.beginTransaction();
			T retval = work.run(session);
			tx.commit();
			return retval;
		} catch (RuntimeException ex) {
			if (tx != null && tx.isActive()) {
				tx.rollback();
			}
			throw ex;
		} finally {
			session.close();
		}
	}

	protected static Query<?> bind(Query<?> query, Object... params) {
		for (int i = 0; i < params.length; i++) {
			// HQL positional parameters count from 1, so params[0] binds ?1 and params[1] binds
			// ?2.
			query.setParameter(i + 1, params[i]);
		}
		return query;
	}

	@SuppressWarnings("unchecked")
	protected <T> ArrayList<T> list(final String hql, final Object... params) {
		return inTransaction(new Work<ArrayList<T>>() {
			public ArrayList<T> run(Session session) {
				// The result is copied into a new ArrayList, which callers may change freely after
				// the session is closed.
				return new ArrayList<T>((List<T>) bind(session.createQuery(hql), params).list());
			}
		});
	}

	/**
	 * The first row of the result, or null when there is none.
	 */
	@SuppressWarnings("unchecked")
	protected <T> T first(final String hql, final Object... params) {
		return inTransaction(new Work<T>() {
			public T run(Session session) {
				// setMaxResults(1) fetches at most one row; with an ordered query it is the first
				// row in that order.
				List<T> l = (List<T>) bind(session.createQuery(hql), params).setMaxResults(1).list();
				return l.isEmpty() ? null : l.get(0);
			}
		});
	}

	protected int execute(final String hql, final Object... params) {
		return inTransaction(new Work<Integer>() {
			public Integer run(Session session) {
				return bind(session.createQuery(hql), params).executeUpdate();
			}
		});
	}

	protected <T> T save(final T obj) {
		return inTransaction(new Work<T>() {
			public T run(Session session) {
				session.save(obj);
				return obj;
			}
		});
	}

	protected <T> T update(final T obj) {
		return inTransaction(new Work<T>() {
			public T run(Session session) {
				session.update(obj);
				return obj;
			}
		});
	}
}
