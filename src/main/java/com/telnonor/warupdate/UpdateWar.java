package com.telnonor.warupdate;

import java.io.File;
import java.io.IOException;

import org.apache.commons.configuration.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * These are the required method used in updating the war files.
 * </p>
 *
 *
 */
public class UpdateWar
{

    private static final Logger logger = LoggerFactory.getLogger(UpdateWar.class);

    /**
     * This method is used for unzipping the war files.
     * &nbsp;
     * First war files will un zipped in tomcat web apps , modifications given as per the input will be added in
     * properties files and application-context.xml is modified for the given application
     *
     * @param installationDir         installation directory
     * @param updateUtilitiesObject   Used for unzipping and zipping the files.
     * @param modifyXMLFileObject     used  for modifying the xml files
     * @param modifyPropertiesFileObject used for configuring the  properties file
     * @param hirepo                  repository location passed to the properties configuration
     * @param applicationName         name of the war without extension
     * @param createDatabaseObject    used for creating the sample databases
     */
    public void warFileConfigurations(String installationDir, UpdateUtilities updateUtilitiesObject,
                                      ModifyXMLFiles modifyXMLFileObject, ModifyPropertiesFiles modifyPropertiesFileObject,
                                      String hirepo, String applicationName, CreateDatabase createDatabaseObject)
    {


        String databaseName = null;
        // Any applicationName other than "hi-ce" uses the "hiee" database.
        if (applicationName.equals("hi-ce"))
        {
            databaseName = "hice";
        }
        else
        {
            databaseName = "hiee";
        }

        String tomcatFolderName = "apache-tomcat-9";
        String hicewar =
                installationDir + File.separator + tomcatFolderName + File.separator + "webapps" + File.separator + applicationName + ".war";

        String unzipDir = installationDir + File.separator + tomcatFolderName + File.separator + "webapps" +
                File.separator + "hi_temp";

        // On success unzip deletes the war, so it exists again only once zipHiWar below repacks
        // unzipDir under the same path.
        // A war that cannot be unpacked is left as it is.
        if (!updateUtilitiesObject.unzip(hicewar, unzipDir, null))
        {
            logger.error("Could not unpack {}", hicewar);
            return;
        }

        try
        {
             /*
                quartz jdbcURL is created based on installation directory provided
             */

            String quartzTable = "hischeduledata";
            // For example, installationDir /opt/hi on Unix gives
            // jdbc:derby:/opt/hi/db/hischeduledata;create=true. Here create=true makes Derby
            // create the database when it is missing.
            String quartzJdbcUrl =
                    "jdbc:derby:" + installationDir + File.separator + "db" + File.separator + quartzTable + ";create=true";
            // Properties and XML must be edited before zipHiWar, since packing deletes unzipDir
            // afterwards.
            try
            {
                modifyPropertiesFileObject.configureProperties(unzipDir, hirepo, quartzJdbcUrl);


                /*
                    jdbcURL will also be modified in application-context.xml
                */


                modifyXMLFileObject.modifyApplicationContextXML(unzipDir,
                        "jdbc:derby:" + installationDir + File.separator + "db" + File.separator + databaseName + ";create=true",
                        "dataSource");
            }
            finally
            {
                /*
                    The unzipped folder is packed into the war and then deleted, also when an edit
                    above failed, since unzip has deleted the war
                 */

                updateUtilitiesObject.zipHiWar(unzipDir, hicewar);
            }


            createDatabaseObject.databaseConnection(installationDir,
                    "jdbc:derby:" + installationDir + File.separator + "db" + File.separator + "SampleTravelData;" +
                            "create=true;user=hiuser;password=hiuser", "EMPLOYEE_DETAILS", "sample.sql");

            logger.info("added database sampleTravel Data");


            // This URL names the same hischeduledata database that quartzJdbcUrl points to.
            createDatabaseObject.databaseConnection(installationDir,
                    "jdbc:derby:" + installationDir + File.separator + "db" + File.separator + "hischeduledata;create=true;" +
                            "user=hiuser;password=hiuser", "qrtz_job_details", "quartz.sql");

            logger.info("added database hischeduledata Data");


            logger.info("added database hiee  Data");

        }
        catch (ConfigurationException e)
        {
            // Only these two exception types are caught. They are logged, and the method returns
            // normally.
            logger.error("Error occurred", e);
        }
        catch (IOException e)
        {
            logger.error("Error occurred", e);
        }

    }

    /**
     * Leaves one Hadoop bin directory for the current OS. On Mac or Unix both Windows variants are
     * removed and bin stays. On Windows 8 or 10, bin is replaced by the matching variant.
     */
    public void updateBinHadoopForOs(String installationDir)
    {
        // Paths use "/" instead of File.separator, which java.io.File also accepts on Windows.
        String hadoopHome = installationDir + "/hadoop";

        File dir = new File(hadoopHome);

        if (!dir.isDirectory())
        {
            logger.error("There is no directory @ given path");
        }
        else if (OsUtils.isMac() || OsUtils.isUnix())
        {
            File file = new File(hadoopHome + "/bin-windows-8");
            deleteNonEmpty(file);
            file.delete();

            file = new File(hadoopHome + "/bin-windows-10");
            deleteNonEmpty(file);
            file.delete();

        }
        else if (OsUtils.isWindows8())
        {
            /*
                Here first bin delete in given path and bin-windows-8 will renamed
             */
            File file = new File(hadoopHome + "/bin"); // here OLD existing bin will be deleted
            // File.delete removes only empty directories, so the contents are cleared first.
            deleteNonEmpty(file);
            file.delete();

            file = new File(hadoopHome + "/bin-windows-10"); // this bin-windows-10 will be deleted
            deleteNonEmpty(file);
            file.delete();

            // now rename bin-windows-8 to bin

            File newDir = new File(hadoopHome + "/bin-windows-8");
            // The rename needs bin to be gone already, hence the deletions above. Its result is
            // not checked.
            newDir.renameTo(new File(hadoopHome + "/bin"));
        }
        else if (OsUtils.isWindows10())
        {
            File file = new File(hadoopHome + "/bin"); // here OLD existing bin will be deleted
            deleteNonEmpty(file);
            file.delete();

            file = new File(hadoopHome + "/bin-windows-8");
            deleteNonEmpty(file);
            file.delete();

            File newDir = new File(hadoopHome + "/bin-windows-10");
            newDir.renameTo(new File(hadoopHome + "/bin"));
        }
    }

    /**
     * Removes only the direct entries of directory. A subdirectory that still holds files survives,
     * and then the caller's delete of directory fails too.
     */
    private void deleteNonEmpty(File directory)
    {

        String[] entries = directory.list();
        // list() returns null when the path is not a directory or cannot be read.
        if (entries == null)
        {
            return;
        }
        for (String s : entries)
        {
            File currentFile = new File(directory.getPath(), s);
            currentFile.delete();
        }

    }
}
