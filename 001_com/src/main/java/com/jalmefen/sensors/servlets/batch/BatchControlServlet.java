/*
 * Registers the application's Quartz cron jobs when the servlet starts and holds helpers that
 * build JSON data files for bricks. init() takes the scheduler from the factory kept in the
 * servlet context and passes it to BlueLineJobs.scheduleCronJob for each job. Jobs come from three
 * sources: fixed expressions written in the code, the distinct brick schedules read from the
 * database by initBatchPullQuartzScheduler, and expressions read from the properties file. The
 * preload helpers share the "preloadpullbrickjsonfiles" switch, which must be YES or NO, and write
 * one file per brick returned by BricksFacade. doGet only logs the request's source_url parameter.
 */
package com.jalmefen.sensors.servlets.batch;

import com.tortario.global.dto.batch.BATCHNAMECONSTANTS;
import com.tortario.serverside.hibernate.facade.BricksFacade;
import com.tortario.serverside.hibernate.facade.BricksValueFacade;
import com.jalmefen.sensors.config.PropertiesFileReader;
import com.jalmefen.sensors.filetrigger.CreateJsonFileForDataPull;
import com.jalmefen.sensors.filetrigger.CreateJsonFileForDataPushEvent;
import com.jalmefen.tmor.serial.internal.idgenerator.IDGenerator;
import com.jalmefen.util.global.dto.BricksDataObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.quartz.CronExpression;
import org.quartz.ObjectAlreadyExistsException;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;

/**
 * The class has no instance fields, and its logger is static, so all instances share the one log4j
 * logger.
 */
public class BatchControlServlet extends HttpServlet {

    private static final long serialVersionUID = 123452345L;
    private static Logger logger = Logger.getLogger(BatchControlServlet.class);

    /**
     * Test if a Crone expression is valid
     *
     * @param cronjobexpression
     * @return true if the cron expression is correct
     */
    private boolean isValidCronJobExpression(String cronjobexpression) {
        // A null or empty expression returns false before Quartz is asked, so
        // CronExpression.isValidExpression never sees null. For example, "" gives false, "0 0/30 *
        // * * ?" gives true, and "abc" gives false from the Quartz check.
        boolean retval = false;

        if ((cronjobexpression != null) && (!cronjobexpression.isEmpty())) {
            if (CronExpression.isValidExpression(cronjobexpression)) {
                retval = true;
            } else {
                retval = false;
            }
        } else {
            retval = false;
        }

        return retval;
    }

    /**
     * Registers all the cron jobs with the Quartz scheduler.
     */
    @Override
    public void init() throws ServletException {
        // Runs the parent's no-argument init first, so its setup is done before any job is
        // registered.
        super.init();
        logger.info("======> BatchControlServlet.init()");
        logger.info("SOME LOG4J LOGGING LEVEL TEST FOR BATCH CONTROL SERVLET V 20150708 10:10 - WE TEST FATAL, ERROR, WARN, INFO, DEBUG");
        // Writes one line at each log4j level, from FATAL down to DEBUG. The lines that reach the
        // output show the effective level of this logger.
        logger.fatal("LOG4J *FATAL* ERROR WARN INFO DEBUG LEVEL");
        logger.error("LOG4J FATAL *ERROR* WARN INFO DEBUG LEVEL");
        logger.warn("LOG4J FATAL ERROR *WARN* INFO DEBUG LEVEL");
        logger.info("LOG4J FATAL ERROR WARN *INFO* DEBUG LEVEL");
        logger.debug("LOG4J FATAL ERROR WARN INFO *DEBUG* LEVEL");

        // logs the application class loader at DEBUG level
        logger.debug("\t\t\tgetClasspathString();");
        // The return value is dropped. The call runs only for its DEBUG output about the class
        // loader.
        getClasspathString();

        logger.debug("\t\t\tServletContext ctx = getServletContext()");
        ServletContext ctx = getServletContext();
        Scheduler scheduler = null;
        logger.debug("\t\t\tfactory = (StdSchedulerFactory)ctx.getAttribute(QuartzInitializerServlet.QUARTZ_FACTORY_KEY);");
        // The factory is looked up by that exact attribute name. If nothing is stored under it,
        // factory is null, and the getScheduler() call below throws NullPointerException. That
        // happens inside the try, so it ends as the ServletException.
        StdSchedulerFactory factory = (StdSchedulerFactory) ctx
                .getAttribute("org.quartz.impl.StdSchedulerFactory.KEY");

        // Any exception in this block ends registration at that point: every job after the failing
        // call is skipped. The catch logs it and init then throws ServletException.
        try {
            logger.debug("\t\t\tscheduler = factory.getScheduler();");
            scheduler = factory.getScheduler();

            logger.debug("\t\t\tBlueLineJobs.scheduleCronJob(0 0 0/3 1/1 * ? * , BATCHNAMECONSTANTS.UPDATE_PULL_BRICKVALUES, scheduler);");
            // The second argument is the constant's text, an underscore and the expression, so
            // each of the eight fixed pull schedules gets its own name, for example
            // "UPDATE_PULL_BRICKVALUES_0 0 0/3 1/1 * ? *". initBatchPullQuartzScheduler builds
            // names the same way. A database schedule equal to one of these eight therefore yields
            // the same name, and that loop catches ObjectAlreadyExistsException and carries on.
            BlueLineJobs.scheduleCronJob("0 0 0/3 1/1 * ? *",
                    "UPDATE_PULL_BRICKVALUES_0 0 0/3 1/1 * ? *", scheduler);

            logger.debug("\t\t\tBlueLineJobs.scheduleCronJob(0 0 0/2 1/1 * ? * , BATCHNAMECONSTANTS.UPDATE_PULL_BRICKVALUES, scheduler);");
            BlueLineJobs.scheduleCronJob("0 0 0/2 1/1 * ? *",
                    "UPDATE_PULL_BRICKVALUES_0 0 0/2 1/1 * ? *", scheduler);

            logger.debug("\t\t\tBlueLineJobs.scheduleCronJob(0 0 0/1 1/1 * ? * , BATCHNAMECONSTANTS.UPDATE_PULL_BRICKVALUES, scheduler);");
            BlueLineJobs.scheduleCronJob("0 0 0/1 1/1 * ? *",
                    "UPDATE_PULL_BRICKVALUES_0 0 0/1 1/1 * ? *", scheduler);

            logger.debug("\t\t\tBlueLineJobs.scheduleCronJob(0 0/30 * * * ? , BATCHNAMECONSTANTS.UPDATE_PULL_BRICKVALUES, scheduler);");
            BlueLineJobs.scheduleCronJob("0 0/30 * * * ?",
                    "UPDATE_PULL_BRICKVALUES_0 0/30 * * * ?", scheduler);

            logger.debug("\t\t\tBlueLineJobs.scheduleCronJob(0 0/20 * * * ? , BATCHNAMECONSTANTS.UPDATE_PULL_BRICKVALUES, scheduler);");
            BlueLineJobs.scheduleCronJob("0 0/20 * * * ?",
                    "UPDATE_PULL_BRICKVALUES_0 0/20 * * * ?", scheduler);

            logger.debug("\t\t\tBlueLineJobs.scheduleCronJob(0 0/15 * * * ? , BATCHNAMECONSTANTS.UPDATE_PULL_BRICKVALUES, scheduler);");
            BlueLineJobs.scheduleCronJob("0 0/15 * * * ?",
                    "UPDATE_PULL_BRICKVALUES_0 0/15 * * * ?", scheduler);

            logger.debug("\t\t\tBlueLineJobs.scheduleCronJob(0 0/10 * * * ? , BATCHNAMECONSTANTS.UPDATE_PULL_BRICKVALUES, scheduler);");
            BlueLineJobs.scheduleCronJob("0 0/10 * * * ?",
                    "UPDATE_PULL_BRICKVALUES_0 0/10 * * * ?", scheduler);

            logger.debug("\t\t\tBlueLineJobs.scheduleCronJob(0 0/05 * * * ? , BATCHNAMECONSTANTS.UPDATE_PULL_BRICKVALUES, scheduler);");
            // In Quartz the fields are seconds, minutes, hours, day of month, month and day of
            // week. "0/05" in the minutes field starts at minute 0 and steps by 5, so this fires
            // at second 0 of minutes 0, 5, 10 and so on up to 55.
            BlueLineJobs.scheduleCronJob("0 0/05 * * * ?",
                    "UPDATE_PULL_BRICKVALUES_0 0/05 * * * ?", scheduler);

            // Needs the scheduler obtained above. It runs after the eight fixed pull jobs and
            // before the property-driven ones. Any exception it lets through, other than a
            // duplicate name, skips every job registered after it.
            initBatchPullQuartzScheduler(scheduler);

            /**
             * The push brick job gets its cron expression from the properties file.
             */
             String chronexpression = PropertiesFileReader.getInstance().getProperty("batch.update_push_brickvalues.cronexpression");
             // Unlike the pull loop, this makes no validity check. The property value, whatever it
             // is, goes straight to scheduleCronJob, and anything that call throws ends init
             // through the catch below.
             BlueLineJobs.scheduleCronJob(chronexpression, BATCHNAMECONSTANTS.UPDATE_PUSH_BRICKVALUES, scheduler);
             logger.info("CRON JOB [" + BATCHNAMECONSTANTS.UPDATE_PUSH_BRICKVALUES + "] CONFIGURED VIA [batch.update_push_brickvalues.cronexpression] HAS THE EXPRESSION ["+ chronexpression +"] STARTED - DEFAULT CRON EXPRESSION IS: \"0/50 * * * * ?\"");
            
            /**
             * Job that collects the data points every two hours.
             */
              logger.debug("\t\t\t0 0 01,03,05,07,09,11,13,15,17,19,21,23 ??, BATCHNAMECONSTANTS.UPDATE_COLLECTED_DATAPOINTSVALUES, scheduler");
              // The hour list holds the twelve odd hours, so the job fires at minute 0 of 01:00,
              // 03:00 and so on up to 23:00. Quartz needs "?" in either day of month or day of
              // week. Here day of month is "?" and day of week is "*".
              BlueLineJobs.scheduleCronJob("0 0 01,03,05,07,09,11,13,15,17,19,21,23 ? * *", BATCHNAMECONSTANTS.UPDATE_COLLECTED_DATAPOINTSVALUES,
                                                                scheduler);
              
            
            /**
             * Hourly clean up of the directory with the files coming from the bricks
             */

            BlueLineJobs.scheduleCronJob("0 35 0/1 ? * *", BATCHNAMECONSTANTS.CLEAN_FROMBRICKS_FILEDIR, scheduler);
            
            /**
             * Each x minutes start a batch job that polls all the pull bricks for calibration.
             */
            BlueLineJobs.scheduleCronJob("0 0/02 * * * ?", BATCHNAMECONSTANTS.CALIBRATION_PULL_BRICKVALUES, scheduler);
            
            /**
             * Start job with the HeartBeat sender.
             */
            BlueLineJobs.scheduleCronJob("0 0/02 * * * ?", BATCHNAMECONSTANTS.HEARTBEAT, scheduler);
              
              
            /**
             * Start the job with Cron conditions that can be changed via the configuration file.
             * Runs the historical data calculation.
             */
            String chronexpressionHistoCalc = PropertiesFileReader.getInstance().getProperty("batch.update_calc_histor_data.cronexpression");
            // The job name is passed as a literal. It has the same text as
            // BATCHNAMECONSTANTS.CALCUALTE_HISTORICAL_DATA, which the next line logs, so the log
            // and the registered name agree.
            BlueLineJobs.scheduleCronJob(chronexpressionHistoCalc, "CALCUALTE_HISTORICAL_DATA", scheduler);
            logger.info("CRON JOB [" + BATCHNAMECONSTANTS.CALCUALTE_HISTORICAL_DATA + "] CONFIGURED VIA [batch.update_calc_histor_data.cronexpression] HAS THE EXPRESSION ["+ chronexpressionHistoCalc +"] STARTED - DEFAULT CRON EXPRESSION IS: \"0 34 02 ? * *\"");
            
            /**
             * Publish everything to the FTP server.
             */
            BlueLineJobs.scheduleCronJob("0 2/05 * * * ?", BATCHNAMECONSTANTS.PUBLISH_TO_FTP_SERVER, scheduler);
            
            /**
             * Publish-To-FTP-Server job for the time period 15min
             */
            BlueLineJobs.scheduleCronJob("0 3/15 * * * ?", BATCHNAMECONSTANTS.PUBLISH_TO_FTP_SERVER_15MIN, scheduler);
            
            /**
             * Publish-To-FTP-Server job for the time period 1H
             */
            BlueLineJobs.scheduleCronJob("0 2 0/1 1/1 * ? *", BATCHNAMECONSTANTS.PUBLISH_TO_FTP_SERVER_1H, scheduler);
            
            
            /**
             * Publish-To-FTP-Server job for the time period 3H
             */
            BlueLineJobs.scheduleCronJob("0 2 0/3 1/1 * ? *", BATCHNAMECONSTANTS.PUBLISH_TO_FTP_SERVER_3H, scheduler);
            
            /**
             * Publish-To-FTP-Server job for the time period 6H
             */
            BlueLineJobs.scheduleCronJob("0 2 0/6 1/1 * ? *", BATCHNAMECONSTANTS.PUBLISH_TO_FTP_SERVER_6H, scheduler);
            
            
            /**
             * Each x minutes starts a job to look if a netword properties has changed
             * and if so sends a twitt.
             */
            BlueLineJobs.scheduleCronJob("0 3/05 * * * ?", BATCHNAMECONSTANTS.NETWORK_PROPERITES_CHANGE_CHECK, scheduler);
        } catch (Exception ex) {
            // Printed to stderr as well as logged, then rethrown so the servlet does not start
            // as if every job had been registered.
            ex.printStackTrace();
            logger.error(
                    "Exception while setting up the cron jobs: " + ex,
                    ex);
            throw new ServletException("Exception while setting up the cron jobs", ex);
        }
        logger.info("<====== BatchControlServlet.init()");
    }

    /**
     * The Multiple Pull-Brick-Job
     *
     * @param scheduler
     * @throws Exception
     */
    protected void initBatchPullQuartzScheduler(Scheduler scheduler)
            throws Exception {

        // The facade result is cast to ArrayList. If the facade returns any other List type, this
        // line throws ClassCastException, which init turns into a ServletException.
        BricksFacade bf = new BricksFacade();
        ArrayList<BricksDataObject> cronList = (ArrayList<BricksDataObject>) bf.findDistinctCronSchedule();

        for (int i = 0; i < cronList.size(); i++) {
            BricksDataObject expression = cronList.get(i);
            // Entries whose schedule is null, empty or rejected by Quartz are skipped without any
            // log line.
            if (isValidCronJobExpression(expression.getCronschedule())) {
                // The log names the brick's unique id, but the job name is built from the
                // schedule. Two bricks with "0 0/10 * * * ?" both map to
                // "UPDATE_PULL_BRICKVALUES_0 0/10 * * * ?", and so to one job.
                logger.info("ADD [" + BATCHNAMECONSTANTS.UPDATE_PULL_BRICKVALUES + "_" + expression.getBrickuniqueid() + "] TO CRON JOB LIST");
                try {
                    BlueLineJobs.scheduleCronJob(
                            expression.getCronschedule(),
                            BATCHNAMECONSTANTS.UPDATE_PULL_BRICKVALUES + "_" + expression.getCronschedule(),
                            scheduler);
                } catch (ObjectAlreadyExistsException ex) {
                    // Only this exception is caught for each entry, so the loop goes on to the
                    // next schedule. Any other exception leaves the loop and goes up to init.
                    logger.info("[" + BATCHNAMECONSTANTS.UPDATE_PULL_BRICKVALUES + "_" + expression.getBrickuniqueid() + "] CAN NOT BE ADDED TO CRON JOB LIST BECAUSE IT ALREADY EXISTS. WE IGNORE THIS EXCEPTION...");
                }
            }
        }
    }
    
    /**
     * preloadPullBrickJsonFiles() preloads the Pull Bricks JSON files 
     */
    private void preloadPullBrickJsonFiles()
    {
        logger.info("----> BatchControlServlet.preloadPullBrickJsonFiles()");
        String preload = PropertiesFileReader.getInstance().getProperty("preloadpullbrickjsonfiles");
        // The check ignores case, so "yes" and "Yes" both turn the preload on. Any value other
        // than YES or NO ends in the RuntimeException below.
        if (preload.equalsIgnoreCase("YES"))
        {
            logger.debug("yes - preload Pull BrickJsonFiles()");
            BricksFacade bf = new BricksFacade();
            List<BricksDataObject> bl = bf.findAllPullBricks();
            Iterator<BricksDataObject> bl_it = bl.iterator();
            while (bl_it.hasNext())
            {
                BricksDataObject bdo = bl_it.next();
                // A new file creator is made for each brick. The name is "data_", then the brick's
                // unique id after comformIDToJS, then ".json".
                CreateJsonFileForDataPull pushit = new CreateJsonFileForDataPull();
                String jsonfilename="data_" + ( new IDGenerator().comformIDToJS(bdo.getUniqueId())) + ".json";
                logger.debug("creating json file [" + jsonfilename + "] ");
                pushit.createMinMaxAvgDataJsonFile(bdo, jsonfilename);
            }
            
        }
        else
        {
            if (preload.equalsIgnoreCase("NO"))
            {
                logger.debug("no we do not preloadPullBrickJsonFiles()");
            }
            else
            {
                throw new RuntimeException("ERROR: property preloadpullbrickjsonfiles has the value [" + preload + "] but only YES | NO is accepted");
            }
        }
        logger.info("<---- BatchControlServlet.preloadPullBrickJsonFiles()");
    }

    private void preloadPushBrickJsonFiles()
    {
        logger.info("----> BatchControlServlet.preloadPushBrickJsonFiles()");
        // This reads the same "preloadpullbrickjsonfiles" key as the pull variant, so one setting
        // turns on both pull and push preloading.
        String preload = PropertiesFileReader.getInstance().getProperty("preloadpullbrickjsonfiles");
        if (preload.equalsIgnoreCase("YES"))
        {
            logger.debug("yes - preload Push BrickJsonFiles()");
            BricksFacade bf = new BricksFacade();
            List<BricksDataObject> bl = bf.findAllPushBricks();
            Iterator<BricksDataObject> bl_it = bl.iterator();
            while (bl_it.hasNext())
            {
                BricksDataObject bdo = bl_it.next();
                // Push bricks go through the same CreateJsonFileForDataPull creator and the same
                // "data_<id>.json" name pattern as pull bricks.
                CreateJsonFileForDataPull pushit = new CreateJsonFileForDataPull();
                String jsonfilename="data_" + ( new IDGenerator().comformIDToJS(bdo.getUniqueId()) + ".json");
                logger.debug("creating json file [" + jsonfilename + "] ");
                pushit.createMinMaxAvgDataJsonFile(bdo, jsonfilename);
            }
            
        }
        else
        {
            if (preload.equalsIgnoreCase("NO"))
            {
                logger.debug("no we do not preloadPushBrickJsonFiles()");
            }
            else
            {
                throw new RuntimeException("ERROR: property preloadpullbrickjsonfiles has the value [" + preload + "] but only YES | NO is accepted");
            }
        }
        logger.info("<---- BatchControlServlet.preloadPushBrickJsonFiles()");
    }

    /**
     * preloadPushBrickJsonFilesShortView() preloads the Push Bricks JSON file for short Windows what we use on the UI
     */
    private void preloadPushBrickJsonFilesShortView()
    {
        logger.info("----> BatchControlServlet.preloadPushBrickJsonFilesShortView()");
        String preload = PropertiesFileReader.getInstance().getProperty("preloadpullbrickjsonfiles");
        // Same YES/NO rule as the other preload methods, read from the same property key.
        if (preload.equalsIgnoreCase("YES"))
        {
            logger.debug("yes - preload Push BrickJsonFiles()");
            BricksFacade bf = new BricksFacade();
            List<BricksDataObject> bl = bf.findAllPushBricks();
            Iterator<BricksDataObject> bl_it = bl.iterator();
            BricksValueFacade bvf = new BricksValueFacade();
            String jsonfilename = "";
            
            while (bl_it.hasNext())
            {
                BricksDataObject bdo = bl_it.next();
                // The brick's status picks the branch. Status 1 with type "01" goes to the
                // digital-named two-hour method. Status 1 with any other type goes to
                // create2HoursWindowPushDataJsonFile. Status -1 is skipped. Any other status, for
                // example 0, throws a RuntimeException and stops the remaining bricks.
                // getBricktype() is compared with equals, so an active brick with a null type
                // throws NullPointerException.
                if ((bdo.getStatus() == 1) && (bdo.getBricktype().equals( "01")))
                {
                    // The file name is built only for the debug log. The create method receives
                    // the brick, not this name.
                    jsonfilename="data_pushevent_" + ( new IDGenerator().comformIDToJS(bdo.getBrickuniqueid()) + ".json");
                    logger.debug("creating small windows timeframe json file [" + jsonfilename + "] ");
                    CreateJsonFileForDataPushEvent pushit = new CreateJsonFileForDataPushEvent();
                    pushit.create2HoursWindowPushDigitalDataJsonFile(bdo);
                }
                else
                {
                    // Reached only when the brick is not both active and of type "01". The status
                    // is tested again so that status -1 and other statuses fall through to the
                    // check below.
                    if ((bdo.getStatus() == 1) && ( ! (bdo.getBricktype().equals( "01"))))
                    {
                        jsonfilename="data_pushevent_" + ( new IDGenerator().comformIDToJS(bdo.getBrickuniqueid()) + ".json");
                        logger.debug("creating small windows timeframe json file [" + jsonfilename + "] ");
                        CreateJsonFileForDataPushEvent pushit = new CreateJsonFileForDataPushEvent();
                        pushit.create2HoursWindowPushDataJsonFile(bdo);
                    }
                    else
                    {
                        // Bricks with status -1 produce no file and raise no error.
                        if (bdo.getStatus() != -1)
                        {
                            throw new RuntimeException( "ERROR: THIS BRICK TYPE IS PUSH AND ACTIVE - BUT IT MUST BE EITHER ANALOG OR DIGITAL");
                        }
                    }
                }
               
            }
            
        }
        else
        {
            // The NO branch only logs, so the method returns without reading bricks.
            if (preload.equalsIgnoreCase("NO"))
            {
                logger.debug("no we do not preloadPushBrickJsonFiles()");
            }
            else
            {
                throw new RuntimeException("ERROR: property preloadpullbrickjsonfiles has the value [" + preload + "] but only YES | NO is accepted");
            }
        }
        logger.info("<---- BatchControlServlet.preloadPushBrickJsonFilesShortView()");
    }

    /**
     * Being synchronized, each instance handles one GET at a time. The method only logs the
     * source_url parameter, which may be null when absent, and writes nothing to the response.
     */
    protected synchronized void doGet(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        logger.debug("Inside BatchControlServlet...");

        String sourceURL = request.getParameter("source_url");

        logger.debug("Scraper recieved Source URL : " + sourceURL);

        logger.debug("Leaving ScraperServlet...");
    }

    /**
     * Logs the application class loader; the returned string stays empty
     *
     * @return classpath
     */
    public String getClasspathString() {
        logger.debug("=======================================================================================================================================================");
        logger.debug("PRINT OUT SYSTEM PROPERTIES 2  START ==================================================================================================================");
        logger.debug("=======================================================================================================================================================");
        StringBuffer classpath = new StringBuffer();
        ClassLoader applicationClassLoader = this.getClass().getClassLoader();
        // getClassLoader() returns null for classes loaded by the bootstrap loader. In that case
        // the system class loader is logged instead.
        if (applicationClassLoader == null) {
            applicationClassLoader = ClassLoader.getSystemClassLoader();
        }
        logger.debug("applicationClassLoader " + applicationClassLoader);
        logger.debug("=======================================================================================================================================================");
        logger.debug("PRINT OUT SYSTEM PROPERTIES 2  START ==================================================================================================================");
        logger.debug("=======================================================================================================================================================");

        return (classpath.toString());
    }
}
