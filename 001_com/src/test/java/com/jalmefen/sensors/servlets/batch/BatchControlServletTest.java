/*
 * Checks that BatchControlServlet.init, handed a servlet config whose context returns a Quartz
 * scheduler factory under the StdSchedulerFactory key, registers the fixed batch jobs plus one
 * pull job per brick cron schedule. It also checks that each job's data object carries the job's
 * own name. Config and context are dynamic proxies that answer only the calls init makes and
 * return null for everything else.
 */
package com.jalmefen.sensors.servlets.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.junit.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;

/**
 * BatchControlServlet.init registers every job with the scheduler the Quartz listener put into
 * the servlet context.
 */
public class BatchControlServletTest extends BatchJobSupport {

	@Test
	public void initRegistersTheFixedJobsAndOnePerNewBrickSchedule() throws Exception {
		// Two bricks share the 7-minute schedule, so they must lead to a single job named after
		// that cron expression, not one job per brick.
		brick("0013a20040ffff01", "28040F0105000001", "TEMPERATURE", "pull", "0 0/7 * * * ?", 1);
		brick("0013a20040ffff01", "28040F0105000002", "TEMPERATURE", "pull", "0 0/7 * * * ?", 1);
		// the 15 minute schedule the bricks page stores has its job already
		brick("0013a20040ffff01", "28040F0105000003", "TEMPERATURE", "pull", "0 0/15 * * * ?", 1);

		Properties p = new Properties();
		p.setProperty("org.quartz.scheduler.instanceName", "BATCHINITTEST");
		p.setProperty("org.quartz.threadPool.threadCount", "1");
		p.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
		final StdSchedulerFactory factory = new StdSchedulerFactory(p);
		// The context answers getAttribute only for the scheduler factory key. Any other attribute
		// or method yields null.
		final ServletContext ctx = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ServletContext.class },
				(proxy, method, args) -> method.getName().equals("getAttribute") && "org.quartz.impl.StdSchedulerFactory.KEY".equals(args[0]) ? factory : null);
		// getInitParameterNames returns an empty enumeration rather than null, so code that walks
		// the init parameters finds none.
		ServletConfig config = (ServletConfig) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ServletConfig.class },
				(proxy, method, args) -> method.getName().equals("getServletContext") ? ctx
						: method.getName().equals("getInitParameterNames") ? Collections.emptyEnumeration() : null);

		new BatchControlServlet().init(config);

		// The same factory instance hands back the scheduler that init filled, so its job keys can
		// be read here.
		Scheduler s = factory.getScheduler();
		Set<String> names = new TreeSet<String>();
		for (JobKey key : s.getJobKeys(GroupMatcher.jobGroupEquals(BlueLineJobs.JOB_GROUP))) {
			names.add(key.getName());
			ScreenScraperJobDataObject job = (ScreenScraperJobDataObject) s.getJobDetail(key).getJobDataMap().get(ProxyJob.CONST_JOB_DATA_OBJECT);
			// ProxyJob picks the batch implementation by this ID, so a job whose ID differed from
			// its key name would run the wrong work.
			assertEquals(key.getName(), job.getJobUniqueID());
		}
		// The scheduler is shut down before the count and name checks, so a failing check there
		// leaves no scheduler running.
		s.shutdown();
		// The name list is the failure message. Being a set, it cannot hold a name twice, and the
		// scheduler itself rejects a repeated job name.
		assertEquals(names.toString(), 21, names.size());
		assertTrue(names.contains("UPDATE_PULL_BRICKVALUES_0 0/7 * * * ?"));
		assertTrue(names.contains("UPDATE_PULL_BRICKVALUES_0 0/15 * * * ?"));
		assertTrue(names.contains("UPDATE_PUSH_BRICKVALUES"));
		assertTrue(names.contains("CALCUALTE_HISTORICAL_DATA"));
		assertTrue(names.contains("NETWORK_PROPERITES_CHANGE_CHECK"));
	}
}
