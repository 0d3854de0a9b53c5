/*
 * Tests the WAR update tool end to end and in pieces. The end-to-end tests build a sample
 * installation with a bash script and run Main.main with InternetChecker.isOnline mocked to false.
 * They then read the properties and XML inside the rewritten WAR and count rows in the embedded
 * Derby databases it created. Other tests cover failure paths (damaged archives kept, a failed
 * edit still repacked), CreateDatabase's check for an existing table, the choice of Hadoop bin
 * folder by os.name, ModifyXMLFiles without the named bean, and setExecutable.
 */
package com.telnonor.warupdate;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mockStatic;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.mockito.MockedStatic;

class UpdateWarTest {

    @TempDir
    Path temp;

    /** Lays out temp/sample with the stand-in installation from stubs/make-sample.sh. */
    static Path makeSample(Path temp, String app) throws Exception {
        Path dir = temp.resolve("sample");
        // The script path is relative, so tests must run from the project root; inheritIO puts the
        // script's output in the test log.
        Process process = new ProcessBuilder("bash", "stubs/make-sample.sh", dir.toString(), app).inheritIO().start();
        // waitFor blocks until the script ends, and anything other than exit code 0 fails the
        // test.
        assertEquals(0, process.waitFor());
        return dir;
    }

    /** Runs the tool offline on the stand-in laid out in dir. */
    private static void runOffline(Path dir, String argument) {
        try (MockedStatic<InternetChecker> checker = mockStatic(InternetChecker.class)) {
            checker.when(InternetChecker::isOnline).thenReturn(false);
            // The arguments are passed in the order install folder, repo folder, then the extra
            // argument.
            Main.main(new String[] {dir.resolve("install").toString(), dir.resolve("repo").toString(), argument});
        }
    }

    private static Properties warProperties(ZipFile war, String name) throws Exception {
        Properties properties = new Properties();
        // A missing entry makes getEntry return null, so the test fails with an exception instead
        // of getting empty properties.
        try (InputStream in = war.getInputStream(war.getEntry("WEB-INF/classes/" + name))) {
            properties.load(in);
        }
        return properties;
    }

    private static int count(String database, String table) throws Exception {
        // Opens an embedded Derby connection as hiuser; the table name is joined into the SQL as
        // it is.
        try (Connection con = DriverManager.getConnection("jdbc:derby:" + database + ";user=hiuser;password=hiuser");
             ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM " + table)) {
            // COUNT(*) returns exactly one row, so a single next() is enough before reading column
            // 1.
            rs.next();
            return rs.getInt(1);
        }
    }

    @ParameterizedTest
    @CsvSource({"hi-ee, '', hiee", "hi-ce, hi-ce, hice"})
    void runRewritesWarAndFillsDatabases(String war, String argument, String database) throws Exception {
        Path dir = makeSample(temp, war);
        String install = dir.resolve("install").toString();
        String repo = dir.resolve("repo").toString();
        runOffline(dir, argument);

        Path webapps = dir.resolve("install/apache-tomcat-9/webapps");
        // In both cases the hi_temp working folder and hiee.zip must be gone, and db/hiee must
        // exist.
        assertFalse(Files.exists(webapps.resolve("hi_temp")));
        assertFalse(Files.exists(dir.resolve("install/hiee.zip")));
        assertTrue(Files.isDirectory(dir.resolve("install/db/hiee")));
        // The expected paths join repo and System with the platform separator and the rest with
        // '/'.
        String system = repo + File.separator + "System";
        try (ZipFile zip = new ZipFile(webapps.resolve(war + ".war").toFile())) {
            assertEquals(system + "/Plugins", warProperties(zip, "project.properties").getProperty("pluginPath"));
            assertEquals(system + "/Admin/httpconfig/scripts",
                    warProperties(zip, "http-driver.properties").getProperty("script.location"));
            assertEquals(system + "/Admin/flatfileconfig",
                    warProperties(zip, "flatfile-driver.properties").getProperty("connection.property.files.path"));
            assertEquals(system + "/Logs/helical-insight.log",
                    warProperties(zip, "log4j2.properties").getProperty("appender.file.fileName"));
            assertEquals("jdbc:derby:" + install + "/db/hischeduledata;create=true",
                    warProperties(zip, "quartz.properties").getProperty("org.quartz.dataSource.HIQuartz.URL"));
            String context = new String(zip.getInputStream(zip.getEntry("WEB-INF/classes/application-context.xml")).readAllBytes());
            // The XML is passed as the failure message, so a mismatch prints the whole file.
            assertTrue(context.contains("value=\"jdbc:derby:" + install + "/db/" + database + ";create=true\""), context);
        }
        // The sample table must hold 4 rows, and the scheduler table must exist but be empty.
        assertEquals(4, count(install + "/db/SampleTravelData", "EMPLOYEE_DETAILS"));
        assertEquals(0, count(install + "/db/hischeduledata", "qrtz_job_details"));
    }

    @Test
    void archivesThatCannotBeUnpackedAreKept() throws Exception {
        Path dir = makeSample(temp, "hi-ee");
        Path war = dir.resolve("install/apache-tomcat-9/webapps/hi-ee.war");
        // Adding index.html through a zip file system makes it the last entry; closing the file
        // system writes the archive.
        try (FileSystem zip = FileSystems.newFileSystem(war)) {
            Files.writeString(zip.getPath("index.html"), "<html/>");
        }
        // The damaged bytes are kept for the later comparison. Decoding as ISO-8859-1 maps each
        // byte to one char, so lastIndexOf gives a byte offset.
        byte[] bytes = Files.readAllBytes(war);
        // Damages the local header of the last entry, index.html, so unpacking fails after the configuration files.
        bytes[new String(bytes, StandardCharsets.ISO_8859_1).lastIndexOf("PK\3\4") + 2] = 0;
        Files.write(war, bytes);
        // hiee.zip is replaced by plain text, so it cannot be unpacked either.
        Path archive = Files.writeString(dir.resolve("install/hiee.zip"), "not a zip");
        runOffline(dir, "");
        // Both archives must be left byte for byte as they were.
        assertArrayEquals(bytes, Files.readAllBytes(war));
        assertEquals("not a zip", Files.readString(archive));
    }

    @Test
    void warWhoseEditFailsIsPackedAgain() throws Exception {
        Path dir = makeSample(temp, "hi-ee");
        Path war = dir.resolve("install/apache-tomcat-9/webapps/hi-ee.war");
        try (FileSystem zip = FileSystems.newFileSystem(war)) {
            // Without log4j2.properties, the edit of the unpacked WAR fails partway through.
            Files.delete(zip.getPath("WEB-INF/classes/log4j2.properties"));
        }
        runOffline(dir, "");
        try (ZipFile zip = new ZipFile(war.toFile())) {
            // Even after the failure, the WAR must be a readable zip that still holds its other
            // files, and hi_temp must be removed.
            assertNotNull(zip.getEntry("WEB-INF/classes/project.properties"));
        }
        assertFalse(Files.exists(war.resolveSibling("hi_temp")));
    }

    @Test
    void databaseThatHasItsTableIsLeftAlone() throws Exception {
        String install = temp.toString();
        String url = "jdbc:derby:" + install + "/db/hischeduledata;create=true;user=hiuser;password=hiuser";
        CreateDatabase createDatabase = new CreateDatabase();
        // The table is absent at first, so this call runs quartz.sql into the new database.
        createDatabase.databaseConnection(install, url, "qrtz_job_details", "quartz.sql");
        // Were the lower-case name not found, this would run sample.sql into the scheduler database.
        createDatabase.databaseConnection(install, url, "qrtz_job_details", "sample.sql");
        try (Connection con = DriverManager.getConnection(url);
             ResultSet tables = con.getMetaData().getTables(null, null, "EMPLOYEE_DETAILS", null)) {
            assertFalse(tables.next());
        }
    }

    @ParameterizedTest
    @CsvSource({"Linux, bin", "Windows 10, bin-windows-10", "Windows 8.1, bin-windows-8"})
    void hadoopKeepsTheBinOfTheRunningOs(String osName, String kept) throws Exception {
        Path hadoop = temp.resolve("hadoop");
        // Each folder gets a marker file named after it, so the file left in the final bin shows
        // which folder survived.
        for (String bin : new String[] {"bin", "bin-windows-8", "bin-windows-10"}) {
            Files.createDirectories(hadoop.resolve(bin));
            Files.writeString(hadoop.resolve(bin).resolve(bin + ".txt"), bin);
        }
        // os.name is JVM-wide, so it is restored in finally even when the call throws.
        String previous = System.getProperty("os.name");
        System.setProperty("os.name", osName);
        try {
            new UpdateWar().updateBinHadoopForOs(temp.toString());
        } finally {
            System.setProperty("os.name", previous);
        }
        // Only one folder, named bin, may remain, holding the chosen folder's contents.
        assertArrayEquals(new String[] {"bin"}, hadoop.toFile().list());
        assertArrayEquals(new String[] {kept + ".txt"}, hadoop.resolve("bin").toFile().list());
    }

    @Test
    void noHadoopFolderLeavesTheRestAlone() throws Exception {
        Files.writeString(temp.resolve("other.txt"), "other");
        // With no hadoop folder, the call must neither throw nor touch the other files.
        new UpdateWar().updateBinHadoopForOs(temp.toString());
        assertArrayEquals(new String[] {"other.txt"}, temp.toFile().list());
    }

    @Test
    void contextWithoutDataSourceIsLeftAsItWasAndFails() throws Exception {
        Path classes = Files.createDirectories(temp.resolve("WEB-INF/classes"));
        // The only bean here has id "other", so no bean matches the requested id dataSource.
        String xml = "<beans>\n    <bean class=\"a.B\" destroy-method=\"close\" id=\"other\">\n"
                + "        <property name=\"jdbcUrl\" value=\"jdbc:derby:old\"/>\n    </bean>\n</beans>\n";
        Files.writeString(classes.resolve("application-context.xml"), xml);
        // The call must throw and leave the file exactly as it was written.
        assertThrows(IOException.class,
                () -> new ModifyXMLFiles().modifyApplicationContextXML(temp.toString(), "jdbc:derby:new", "dataSource"));
        assertEquals(xml, Files.readString(classes.resolve("application-context.xml")));
    }

    @Test
    void setExecutableMarksAnExistingFile() throws Exception {
        Path script = Files.writeString(temp.resolve("run.sh"), "#!/bin/sh\n");
        new UpdateUtilities().setExecutable(script.toString());
        // For a missing file, the call must neither throw nor create the file.
        new UpdateUtilities().setExecutable(temp.resolve("missing.sh").toString());
        assertTrue(Files.isExecutable(script));
        assertFalse(Files.exists(temp.resolve("missing.sh")));
    }
}
