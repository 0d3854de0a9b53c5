/*
 * Command-line installer step that prepares an unpacked web application: it unpacks the bundled
 * database, runs the war and Hadoop configuration, installs a Spark distribution, then sets up the
 * browser and driver. main runs these in a fixed order inside one try, so an exception in any step
 * skips every later step and is only logged. mainSpark downloads a gzip tar, unpacks it with the
 * path-checking extractGzip, renames the result to SparkHome and adjusts its config, moving helper
 * files out of System/Admin.
 */
package com.telnonor.warupdate;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {

    private final static Logger logger = LoggerFactory.getLogger(Main.class);

    public static void main(String[] args) {

        UpdateUtilities updateUtilitiesObject = new UpdateUtilities();
        ModifyXMLFiles modifyXMLFileObject = new ModifyXMLFiles();
        ModifyPropertiesFiles modifyPropertiesFileObject = new ModifyPropertiesFiles();
        CreateDatabase createDatabaseObject = new CreateDatabase();
        UpdateWar process = new UpdateWar();

        // args[1] is read outside the try, so with fewer than two arguments main ends with an
        // uncaught exception; a missing third argument is caught and logged, and an empty one
        // keeps hi-ee.
        String hirepo = args[1];
        String systemFolder = hirepo + File.separator + "System";
        try {
            String installationDir = args[0];
            String applicationName = "hi-ee";
            if (!args[2].isEmpty()) {
                applicationName = args[2];
            }
            String logFileLocation = systemFolder + File.separator + "Logs" + File.separator + "warUpdate.log";
            System.setProperty("logfile.name", logFileLocation);
            logger.info("logFileLocation " + logFileLocation);
            String unzipDb = installationDir + File.separator + "hiee.zip";
            //Delete db zip file once it is unpacked
            if (updateUtilitiesObject.unzip(unzipDb, installationDir + File.separator + "db", null)) {
                new File(unzipDb).delete();
            }

            process.warFileConfigurations(
                    installationDir, updateUtilitiesObject, modifyXMLFileObject,
                    modifyPropertiesFileObject, hirepo, applicationName, createDatabaseObject
            );
            process.updateBinHadoopForOs(installationDir);
            mainSpark(systemFolder);
            ChromeDriverDownloader.configureChrome(systemFolder + "/Reports");
        } catch (Exception e) {
            logger.error("Exception occurred in main thread ", e);
        }
    }

    public static void mainSpark(String systemFolder) throws Exception {
        if (!InternetChecker.isOnline()) {
            logger.warn("Bypassing the installation of DICE for now. " +
                     "To install it at a later time, please refer to the " +
                     "provided instructions.");
            return;
        }
        logger.info("DICE setup started.");
        PropertiesConfiguration configuration = new PropertiesConfiguration();
        configuration.load("application.properties");
        String sparkUrl = configuration.getString("spark_url");
        logger.info("Spark URL : {}", sparkUrl);
        // Unpacking concatenates afile with each entry name, so entry spark-3.3.0-bin-hadoop2/conf
        // lands at systemFolder/afilespark-3.3.0-bin-hadoop2/conf; the oldFile path below relies
        // on that prefix.
        String localFilename = systemFolder + "/a";
        logger.info("Downloading started at location : {}", localFilename);
        FileDownload.downloadWithJavaIO(sparkUrl, localFilename);
        logger.info("Spark download has been completed, Configuring it.");
        File downloaded = new File(localFilename);
        String pathname = systemFolder + "/afile";
        File outputDirectory = new File(pathname);

        extractGzip(downloaded, outputDirectory);

        File oldFile = new File(pathname + "spark-3.3.0-bin-hadoop2");
        File sparkConf = new File(systemFolder + "/SparkHome/conf/spark-defaults.conf.template");
        //rename the folder to sparkhome
        oldFile.renameTo(new File(oldFile.getParentFile(), "SparkHome"));
        sparkConf.renameTo(new File(sparkConf.getParentFile(), "spark-defaults.conf"));
        //modifying spark conf
        sparkConfUpdate(systemFolder, systemFolder + "/SparkHome/conf/spark-defaults.conf");
        //make directory for launcher folder
        File directory = new File(systemFolder + "/SparkHome/launcher/target/scala-2.12");
        if (!directory.exists()) {
            directory.mkdirs();
        }
        //add msvcr120.dll to windows/system32
        if (OsUtils.isWindows()) {
            moveFile(systemFolder + "/Admin/msvcr120.dll", System.getenv("WINDIR") + "\\system32\\msvcr120.dll");
        }
        //move hive-site.xml
        moveFile(systemFolder + "/Admin/hive-site.xml", systemFolder + "/SparkHome/conf/hive-site.xml");

    }

    private static void extractGzip(File downloaded, File outputDirectory) throws IOException {
        FileInputStream fin = new FileInputStream(downloaded);
        BufferedInputStream in = new BufferedInputStream(fin);
        GzipCompressorInputStream gz = new GzipCompressorInputStream(in);
        TarArchiveInputStream tarArchiveInputStream = new TarArchiveInputStream(gz);
        TarArchiveEntry entry;
        // The base is the parent of outputDirectory rather than outputDirectory itself, because
        // entry names are appended to its path text and land beside it, not inside it.
        Path baseDirectory = outputDirectory.getAbsoluteFile().getParentFile().toPath().normalize();

        while ((entry = tarArchiveInputStream.getNextTarEntry()) != null) {
            // Normalizing removes .. segments, so an entry such as ../../x resolves outside the
            // base and aborts extraction.
            Path target = Paths.get(outputDirectory + entry.getName()).toAbsolutePath().normalize();
            if (!target.startsWith(baseDirectory)) {
                tarArchiveInputStream.close();
                throw new IOException("Entry is outside of the target directory: " + entry.getName());
            }
            if (entry.isDirectory()) {
                new File(outputDirectory + entry.getName()).mkdirs();
            } else {
                byte[] buffer = new byte[4096];
                FileOutputStream fout = new FileOutputStream(outputDirectory + entry.getName());
                BufferedOutputStream out = new BufferedOutputStream(fout);
                int count;

                // The tar stream returns -1 at the end of the current entry, so this copies
                // exactly one entry's bytes.
                while ((count = tarArchiveInputStream.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }

                out.close();
            }
        }
        tarArchiveInputStream.close();
        // The downloaded archive is removed only after every entry was written.
        downloaded.delete();
    }

    private static void sparkConfUpdate(String systemPath, String sparkConfPath) throws ConfigurationException {
        PropertiesConfiguration sparkProperties = new PropertiesConfiguration(sparkConfPath);
        sparkProperties.setProperty("spark.sql.warehouse.dir", "file:////" + systemPath + "/hidw");
        sparkProperties.setProperty("spark.driver.memory", "2g");
        sparkProperties.save();
    }

    /**
     * Skips when the target already exists and throws if the source is missing, which aborts the
     * rest of mainSpark.
     */
    private static void moveFile(String src, String target) throws IOException {
        Path path = Paths.get(target);
        if (!Files.exists(path)) {
            Files.move(Paths.get(src), path);
        }
    }
}
