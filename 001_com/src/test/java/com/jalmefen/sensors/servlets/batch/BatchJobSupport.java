package com.jalmefen.sensors.servlets.batch;

import com.jalmefen.sensors.config.CONTSTANTINTERFACE;
import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.util.global.dto.BricksDataObject;
import com.jalmefen.util.global.dto.BricksUpdateObject;
import com.tortario.serverside.hibernate.facade.BricksFacade;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.listeners.JobListenerSupport;

/**
 * Runs a job as TMOR_BATCH does: registered by BlueLineJobs, fired by a started scheduler, run by
 * ProxyJob. Shared directories are emptied into a stash for the test and filled back afterwards.
 */
public abstract class BatchJobSupport {

	protected static Scheduler scheduler;

	private static final BlockingQueue<String> done = new LinkedBlockingQueue<String>();

	private static FileChannel lock;

	private File stashTo;
	private File stashFrom;

	@Before
	public void stashDirs() throws Exception {
		stashTo = stash(dir(CONTSTANTINTERFACE.PROP_KEY_TO_BRICK_DIR));
		stashFrom = stash(dir(CONTSTANTINTERFACE.PROP_KEY_FROM_BRICK_DIR));
	}

	@After
	public void restoreDirs() throws Exception {
		restore(dir(CONTSTANTINTERFACE.PROP_KEY_TO_BRICK_DIR), stashTo);
		restore(dir(CONTSTANTINTERFACE.PROP_KEY_FROM_BRICK_DIR), stashFrom);
	}

	@BeforeClass
	public static void startScheduler() throws Exception {
		// one test on the trigger directories at a time on this machine (the serial receiver's
		// tests take the same lock): held until the JVM ends
		if (lock == null) {
			lock = FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"), "tmor-serial-test.lock"), StandardOpenOption.CREATE,
					StandardOpenOption.WRITE);
			lock.lock();
		}
		Properties p = new Properties();
		p.setProperty("org.quartz.scheduler.instanceName", "BATCHJOBTEST");
		p.setProperty("org.quartz.threadPool.threadCount", "1");
		p.setProperty("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
		scheduler = new StdSchedulerFactory(p).getScheduler();
		scheduler.getListenerManager().addJobListener(new JobListenerSupport() {
			public String getName() {
				return "done";
			}

			public void jobWasExecuted(JobExecutionContext context, JobExecutionException e) {
				done.add(context.getJobDetail().getKey().getName());
			}
		});
		scheduler.start();
	}

	@AfterClass
	public static void stopScheduler() throws Exception {
		scheduler.shutdown(true);
	}

	/**
	 * Registers the job, fires it once now (its own trigger paused) and waits until it ran.
	 */
	protected static void run(String name, String cron) throws Exception {
		BlueLineJobs.scheduleCronJob(cron, name, scheduler);
		scheduler.pauseTrigger(new TriggerKey(name, BlueLineJobs.JOB_GROUP));
		done.clear();
		scheduler.triggerJob(new JobKey(name, BlueLineJobs.JOB_GROUP));
		String ran = done.poll(60, TimeUnit.SECONDS);
		// the one-off trigger is removed just after the listener heard of the run
		JobKey key = new JobKey(name, BlueLineJobs.JOB_GROUP);
		for (int i = 0; i < 100 && scheduler.getTriggersOfJob(key).size() > 1; i++) {
			Thread.sleep(50);
		}
		scheduler.deleteJob(key);
		if (!name.equals(ran)) {
			throw new AssertionError("JOB [" + name + "] DID NOT RUN");
		}
	}

	protected static String dir(String key) {
		return PropertiesFileReader.getInstance().getProperty(key);
	}

	protected static BricksDataObject brick(String address, String port, String type, String pushpull, String cron, int status) {
		BricksUpdateObject buo = new BricksUpdateObject(address, port);
		buo.setBrickportid(port.startsWith("28") ? "OW" : port);
		buo.setBricktype(type);
		buo.setPushpull(pushpull);
		buo.setCronschedule(cron);
		buo.setStatus(status);
		return new BricksFacade().createBrick(buo);
	}

	protected static File write(String dir, String name, String content, long ageMs) throws IOException {
		File f = new File(dir, name);
		Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
		f.setLastModified(System.currentTimeMillis() - ageMs);
		return f;
	}

	protected static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Moves the files of the directory into a new stash folder.
	 */
	protected static File stash(String dir) throws IOException {
		File stash = Files.createTempDirectory("tmorstash").toFile();
		File[] files = new File(dir).listFiles();
		for (File f : files == null ? new File[0] : files) {
			Files.move(f.toPath(), new File(stash, f.getName()).toPath());
		}
		return stash;
	}

	/**
	 * The tests' radio addresses hold "ffff" (0x40,0xff,0xff,0x0n in the long form).
	 */
	protected static boolean isOwn(String text) {
		return text.contains("ffff") || text.contains("0xff,0xff");
	}

	/**
	 * Moves the stashed files back. Of the files that came meanwhile, the test's own are deleted
	 * and others marked as taken get their name back.
	 */
	protected static void restore(String dir, File stash) throws IOException {
		File[] left = new File(dir).listFiles();
		for (File f : left == null ? new File[0] : left) {
			if (isOwn(f.getName()) || isOwn(read(f))) {
				f.delete();
			} else if (f.getName().endsWith(".done")) {
				f.renameTo(new File(dir, f.getName().substring(0, f.getName().length() - 5)));
			}
		}
		for (File f : stash.listFiles()) {
			Files.move(f.toPath(), new File(dir, f.getName()).toPath());
		}
		stash.delete();
	}
}
