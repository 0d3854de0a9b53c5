/*
 * Tests the Spark and Chrome setup against a sample installation built by
 * UpdateWarTest.makeSample. user.home is redirected so that application.properties points every
 * download URL at a local mirror folder through file: URIs. InternetChecker.isOnline is mocked
 * statically, which chooses between the download path and the offline path. A last test drives the
 * zip extraction directly, covering the driver rename and the rejection of entries that climb out
 * of the target folder.
 */
package com.telnonor.warupdate;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mockStatic;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.MockedStatic;

class DownloadSetupTest {

    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards.
     */
    @TempDir
    Path temp;

    /**
     * This is the repo/System folder inside the sample, set again before each test.
     */
    private Path system;
    /**
     * user.home is JVM-wide, so it is saved here and restored after each test; otherwise later
     * tests would still read the temp folder.
     */
    private String userHome;

    /** Lays out the stand-in and points application.properties, found in the user's home, at its mirror. */
    @BeforeEach
    void layOut() throws Exception {
        Path dir = UpdateWarTest.makeSample(temp, "hi-ee");
        system = dir.resolve("repo/System");
        // An existing directory gives a URI ending in '/', so appending a file name, as done for
        // Spark, forms the URL of a file inside mirror.
        String mirror = dir.resolve("mirror").toUri().toString();
        // The Chrome and driver URLs name the mirror folder itself, with no file name appended.
        Files.writeString(dir.resolve("application.properties"), "spark_url=" + mirror + "spark-3.3.0-bin-hadoop2.tgz\n"
                + "chrome_url=" + mirror + "\nchrome_driver_url=" + mirror + "\n");
        userHome = System.getProperty("user.home");
        System.setProperty("user.home", dir.toString());
    }

    @AfterEach
    void restore() {
        System.setProperty("user.home", userHome);
    }

    private void runBoth(boolean online) throws Exception {
        // The static mock is active only inside this try block; closing it restores the real
        // isOnline.
        try (MockedStatic<InternetChecker> checker = mockStatic(InternetChecker.class)) {
            checker.when(InternetChecker::isOnline).thenReturn(online);
            // Spark is set up first, then Chrome and its driver go into System/Reports.
            Main.mainSpark(system.toString());
            ChromeDriverDownloader.configureChrome(system + "/Reports");
        }
    }

    @Test
    void onlineSetsUpSparkAndChrome() throws Exception {
        runBoth(true);

        Path sparkHome = system.resolve("SparkHome");
        PropertiesConfiguration defaults = new PropertiesConfiguration(sparkHome.resolve("conf/spark-defaults.conf").toFile());
        assertEquals("file:////" + system + "/hidw", defaults.getString("spark.sql.warehouse.dir"));
        assertEquals("2g", defaults.getString("spark.driver.memory"));
        assertTrue(Files.isDirectory(sparkHome.resolve("launcher/target/scala-2.12")));
        assertTrue(Files.exists(sparkHome.resolve("conf/hive-site.xml")));
        // hive-site.xml must be under SparkHome/conf only, and no entry named a may remain in
        // System.
        assertFalse(Files.exists(system.resolve("Admin/hive-site.xml")));
        assertFalse(Files.exists(system.resolve("a")));

        Path reports = system.resolve("Reports");
        assertTrue(Files.isExecutable(reports.resolve("chrome/chrome")));
        assertTrue(Files.isExecutable(reports.resolve("linux_chromedriver")));
        // Reports must hold exactly these two entries, so nothing else from the downloads is left
        // behind.
        assertEquals(Set.of("chrome", "linux_chromedriver"), Set.of(reports.toFile().list()));
    }

    @Test
    void offlineTouchesNeitherFolder() throws Exception {
        runBoth(false);
        // Offline, System keeps only these three folders, so no SparkHome is created.
        assertEquals(Set.of("Admin", "Logs", "Reports"), Set.of(system.toFile().list()));
        assertEquals(0, system.resolve("Reports").toFile().list().length);
    }

    /**
     * Each call overwrites driver.zip with a single entry of the given name whose content is
     * "driver".
     */
    private Path zip(String entryName) throws IOException {
        Path zip = temp.resolve("driver.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(entryName));
            out.write("driver".getBytes());
        }
        return zip;
    }

    @Test
    void extractZipFileToTargetRenamesTheDriverAndRefusesEntriesOutsideTheFolder() throws Exception {
        Path reports = Files.createDirectories(temp.resolve("reports"));
        // The "chromedriver" entry must come out renamed to linux_chromedriver and be executable.
        ChromeDriverDownloader.extractZipFileToTarget(zip("chromedriver").toString(), reports.toString());
        assertArrayEquals(new String[] {"linux_chromedriver"}, reports.toFile().list());
        assertTrue(Files.isExecutable(reports.resolve("linux_chromedriver")));

        // Resolved against temp/reports, "../evil" points to temp/evil, outside the folder;
        // extraction must throw and write nothing there.
        Path climbing = zip("../evil");
        assertThrows(IOException.class, () -> ChromeDriverDownloader.extractZipFileToTarget(climbing.toString(), reports.toString()));
        assertFalse(Files.exists(temp.resolve("evil")));
    }
}
