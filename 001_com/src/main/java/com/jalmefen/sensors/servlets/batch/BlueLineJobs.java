package com.jalmefen.sensors.servlets.batch;

import org.apache.log4j.Logger;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

/**
 * Registers the cron jobs of TMOR_BATCH with the scheduler; every job runs ProxyJob.
 */
public class BlueLineJobs {

	private static Logger logger = Logger.getLogger(BlueLineJobs.class);

	public static final String JOB_GROUP = "TMOR_BATCH";

	/**
	 * Schedules ProxyJob under the name with a ScreenScraperJobDataObject(name, cron) in its job
	 * data map, fired by the cron expression. A name already scheduled throws
	 * ObjectAlreadyExistsException; nothing is replaced.
	 */
	public static void scheduleCronJob(String cronExpression, String jobName, Scheduler scheduler) throws SchedulerException {
		JobDetail job = JobBuilder.newJob(ProxyJob.class).withIdentity(jobName, JOB_GROUP).build();
		job.getJobDataMap().put(ProxyJob.CONST_JOB_DATA_OBJECT, new ScreenScraperJobDataObject(jobName, cronExpression));
		Trigger trigger = TriggerBuilder.newTrigger().withIdentity(jobName, JOB_GROUP)
				.withSchedule(CronScheduleBuilder.cronSchedule(cronExpression)).build();
		scheduler.scheduleJob(job, trigger);
		logger.info("CRON JOB [" + jobName + "] SCHEDULED WITH [" + cronExpression + "] NEXT FIRE AT " + trigger.getNextFireTime());
	}
}
