/*
 * Rewrites four property files inside an unpacked web application's WEB-INF/classes so that they
 * point at folders under hirepo/System and at the Quartz database. configureProperties derives the
 * paths and calls the helpers in turn; each helper loads a file, replaces keys and saves it back
 * in place. A missing or unreadable file throws ConfigurationException out of configureProperties,
 * leaving the files after it unchanged.
 */
package com.telnonor.warupdate;

import java.io.File;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModifyPropertiesFiles {
    private static final Logger logger = LoggerFactory.getLogger(ModifyPropertiesFiles.class);

    public void configureProperties(String unzipDir, String hirepo, String quartzJdbcUrl) throws ConfigurationException {

        logger.info("Updating properties files");
        String separator = File.separator;
        String propertiesPath = unzipDir + separator + "WEB-INF" + separator + "classes" + separator + "project.properties";
        String quartzPropertiesPath = unzipDir + separator + "WEB-INF" + separator + "classes" + separator + "quartz.properties";
        String logProperties = unzipDir + separator + "WEB-INF" + separator + "classes" + separator + "log4j2.properties";
        String logPath = hirepo + separator + "System" + separator + "Logs" + separator + "helical-insight";
        projectPropertyUpdate(hirepo, separator, propertiesPath);
        driverPropertiesUpdate(unzipDir, hirepo);
        log4JUpdate(logProperties, logPath);
        quartzPropertiesUpdate(quartzJdbcUrl, quartzPropertiesPath);

    }

    /**
     * With hirepo /repo this sets pluginPath /repo/System/Plugins, settingPath
     * /repo/System/Admin/setting.xml and schedulerPath /repo/System/scheduling.xml.
     */
    private void projectPropertyUpdate(String hirepo, String separator, String propertiesPath) throws ConfigurationException {
        String systemPath = hirepo + File.separator + "System";
        String settingPath = String.join(separator, systemPath, "Admin", "setting.xml");
        String schedulerPath = String.join(separator, systemPath, "scheduling.xml");
        String pluginPath = String.join(separator, systemPath, "Plugins");

        // setProperty replaces any existing value for the key rather than adding a second one.
        PropertiesConfiguration properties = new PropertiesConfiguration(propertiesPath);
        properties.setProperty("pluginPath", pluginPath);
        properties.setProperty("settingPath", settingPath);
        properties.setProperty("schedulerPath", schedulerPath);
        properties.save();
    }

    /**
     * The two driver files are saved separately, so if the flat-file one cannot be loaded the
     * http-driver change is already written.
     */
    private void driverPropertiesUpdate(String unzipDir, String hiRepo) throws ConfigurationException {

        String httpDriverProps = String.join(File.separator, unzipDir, "WEB-INF", "classes", "http-driver.properties");
        String flatDriverProps = String.join(File.separator, unzipDir, "WEB-INF", "classes", "flatfile-driver.properties");

        String httpDriverConfigPath = String.join(
                File.separator, hiRepo, "System", "Admin", "httpconfig"
        );

        String flatDriverConfigPath = String.join(
                File.separator, hiRepo, "System", "Admin", "flatfileconfig"
        );

        PropertiesConfiguration httpProperties = new PropertiesConfiguration(httpDriverProps);
        httpProperties.setProperty("connection.property.files.path", httpDriverConfigPath);
        // Scripts live in a scripts subfolder of the http config folder, e.g.
        // /repo/System/Admin/httpconfig/scripts.
        httpProperties.setProperty("script.location", httpDriverConfigPath + File.separator + "scripts");
        httpProperties.save();

        PropertiesConfiguration flatProperties = new PropertiesConfiguration(flatDriverProps);
        flatProperties.setProperty("connection.property.files.path", flatDriverConfigPath);
        flatProperties.save();
    }

    /**
     * With logPath ending in Logs/helical-insight, the active file is helical-insight.log and
     * rolled files follow helical-insight-%i.log, where log4j2 fills %i with the rollover index.
     */
    private void log4JUpdate(String logProperties, String logPath) throws ConfigurationException {
        PropertiesConfiguration log4jProperties = new PropertiesConfiguration(logProperties);
        log4jProperties.setProperty("appender.file.fileName", logPath + ".log");
        log4jProperties.setProperty("appender.file.filePattern", logPath + "-%i.log");
        log4jProperties.save();
    }

    /**
     * Configures a non-clustered JDBC job store on an embedded Derby data source named HIQuartz at
     * quartzJdbcUrl with fixed credentials; AUTO lets Quartz generate the instance id.
     */
    private void quartzPropertiesUpdate(String quartzJdbcUrl, String quartzPropertiesPath) throws ConfigurationException {
        PropertiesConfiguration quartzProperties = new PropertiesConfiguration(quartzPropertiesPath);
        quartzProperties.setProperty("org.quartz.scheduler.instanceId", "AUTO");
        quartzProperties.setProperty("org.quartz.jobStore.class", "org.quartz.impl.jdbcjobstore.JobStoreTX");
        quartzProperties.setProperty("org.quartz.jobStore.driverDelegateClass", "org.quartz.impl.jdbcjobstore.StdJDBCDelegate");
        quartzProperties.setProperty("org.quartz.jobStore.dataSource", "HIQuartz");
        quartzProperties.setProperty("org.quartz.jobStore.isClustered", "false");
        // Triggers later than 60000 ms, one minute, past their fire time count as misfired.
        quartzProperties.setProperty("org.quartz.jobStore.misfireThreshold", "60000");
        // Quartz expects its tables to start with qrtz_ in the database at quartzJdbcUrl.
        quartzProperties.setProperty("org.quartz.jobStore.tablePrefix", "qrtz_");
        quartzProperties.setProperty("org.quartz.dataSource.HIQuartz.driver", "org.apache.derby.jdbc.EmbeddedDriver");
        quartzProperties.setProperty("org.quartz.dataSource.HIQuartz.URL", quartzJdbcUrl);
        quartzProperties.setProperty("org.quartz.dataSource.HIQuartz.user", "hiuser");
        quartzProperties.setProperty("org.quartz.dataSource.HIQuartz.password", "hiuser");
        // Caps the HIQuartz pool at 30 connections.
        quartzProperties.setProperty("org.quartz.dataSource.HIQuartz.maxConnections", "30");
        quartzProperties.save();
    }
}
