/*
 * Fetches a browser build and its matching driver for the running OS and unpacks them into a
 * target folder. configureChrome is the main path: it checks connectivity, builds both download
 * URLs from application.properties plus the per-OS names from getChromeProperties, then downloads,
 * extracts through the entry-checking extract, moves and renames whatever is not already on disk.
 * downloadChrome is a second path that reads the installed browser version, asks the driver
 * storage host for the matching driver release, and unpacks it with extractZipFileToTarget. Both
 * paths end in renameDriver, which gives the driver binary an OS-specific name.
 */
package com.telnonor.warupdate;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.utils.FileNameUtils;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.zip.commons.FileUtils;
import org.zeroturnaround.zip.commons.IOUtils;

/**
 * This class is used to download the chrome and chromedriver for windows as
 * well as linux platform.
 */
public class ChromeDriverDownloader {
    private final static Logger logger = LoggerFactory.getLogger(ChromeDriverDownloader.class);

    /**
     * Never throws: going offline returns early, and any failure, from loading the config to
     * moving files, is only logged by one of the two catch blocks, leaving whatever steps already
     * ran in place.
     */
    public static void configureChrome(String destination) {
        try {
            if (!InternetChecker.isOnline()) {
                logger.warn("Bypassing the installation of Chrome for now. " +
                        "To install it at a later time, please refer to the " +
                        "provided instructions.");
                return;
            }
            ChromeProps chromeProps = getChromeProperties();

            PropertiesConfiguration configuration = new PropertiesConfiguration();
            configuration.load("application.properties");

            // Each URL is the base, the arch and the archive name joined by slashes, so on Windows
            // with chrome_url set to B this gives B/win64/chrome-win64.zip.
            String chromeUrl = String.join("/", configuration.getString("chrome_url"), chromeProps.arch, chromeProps.fileName);
            String chromeDriverUrl = String.join("/", configuration.getString("chrome_driver_url"), chromeProps.arch, chromeProps.driverZipName);
            String chromePath = destination + File.separator + "chrome";
            String chromeDriverPath = destination + File.separator + "chromedriver";

            // The stream is opened only so that an unreachable browser URL throws here and skips
            // both downloads; its content is never read.
            try (InputStream inputStream = new URL(chromeUrl).openStream();) {

                // The browser step runs only when destination/chrome is absent, so a rerun does
                // not download it again.
                if (Files.notExists(Path.of(chromePath))) {
                    logger.info("Could not find chrome path, initiating chrome download..");

                    logger.info("Downloading Chrome at {} with url {}",
                            chromePath, chromeUrl);

                    FileDownload.downloadWithJavaIO(chromeUrl,
                            chromePath + ".zip");

                    logger.info("Extracting Chrome at {}", destination);

                    extract(destination, chromePath + ".zip");

                    logger.info("Renaming file.");

                    // The archive unpacks into a folder named after its base name, e.g.
                    // chrome-linux64, which is then renamed to destination/chrome.
                    File file = new File(
                            destination + File.separator + FileNameUtils.getBaseName(chromeProps.fileName)
                    );

                    file.renameTo(new File(chromePath));


                    if (!OsUtils.isWindows()) {
                        logger.info("Providing executable permissions to chrome binary file.");
                        File chromeBinary = Path.of(chromePath, "chrome").toFile();
                        // granting chrome binary, permission to be run as
                        // executable.
                        chromeBinary.setExecutable(true);
                    }

                    logger.info("Cleaning up resources.");
                    Files.deleteIfExists(Path.of(chromePath + ".zip"));
                }

                // Presence is tested at destination/chromedriver or chromedriver.exe, the same
                // path Files.move writes to, so the move below cannot meet an existing target.
                if (Files.notExists(Path.of(destination, chromeProps.driverFileName))) {
                    logger.info("Could not find chrome driver, initiating chrome download..");
                    logger.info(
                            "Downloading ChromeDriver at {} with url {}", chromeDriverPath, chromeDriverUrl
                    );
                    FileDownload.downloadWithJavaIO(chromeDriverUrl, chromeDriverPath + ".zip");

                    logger.info("Extracting Driver");
                    extract(destination, chromeDriverPath + ".zip");

                    logger.info("Moving file ..");
                    // The driver sits one folder down, e.g.
                    // destination/chromedriver-win64/chromedriver.exe, and is lifted into
                    // destination itself.
                    Path source = Path.of(destination,
                            FileNameUtils.getBaseName(chromeProps.driverZipName), chromeProps.driverFileName
                    );
                    Files.move(source, Path.of(destination, chromeProps.driverFileName));

                    logger.info("Cleaning up resources.");
                    // Removes the extracted folder with anything left in it, then the downloaded
                    // zip, whose name equals chromeDriverPath plus .zip; Files.delete throws if
                    // that zip is already gone.
                    FileUtils.forceDelete(new File(destination, FileNameUtils.getBaseName(chromeProps.driverZipName)));
                    Files.delete(Path.of(destination, "chromedriver.zip"));

                    // Renaming must come last because renameDriver looks for chromedriver or
                    // chromedriver.exe directly in destination.
                    renameDriver(destination);
                }
            } catch (Exception e) {
                logger.error("Chrome setup failed", e);
            }
        } catch (Exception e) {
            logger.error("Chrome setup failed", e);
        }

    }

    /**
     * Order matters: the trimmed browser version selects the driver release, which selects the
     * archive fetched into reportPath.
     */
    public static void downloadChrome(String reportPath) throws IOException {
        String chromeVersion = getChromeVersion();
        chromeVersion = chromeVersion.trim();
        String chromeDriverVersion = getChromeDriverVersion(chromeVersion);
        downloadChromeDriver(chromeDriverVersion, reportPath);
    }

    /**
     * Runs a registry query on Windows and the browser's --version command elsewhere, then keeps
     * the first three parts of the first four-part version in the output; output containing
     * 114.0.5735.90 yields 114.0.5735. Blank output or no match throws RuntimeException.
     */
    private static String getChromeVersion() throws IOException {
        String commandLinux = "google-chrome --version";
        String commandWind = "reg query \"HKEY_CURRENT_USER\\Software\\Google\\Chrome\\BLBeacon\" /v version";

        String command = OsUtils.isWindows() ? commandWind : commandLinux;

        Process process = Runtime.getRuntime().exec(command);
        // read the output from Process object
        String line = IOUtils.toString(process.getInputStream(), "utf-8");

        if (StringUtils.isNotBlank(line)) {
            // using the Pattern class to match the version pattern in the output
            Pattern pattern = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+)");
            Matcher matcher = pattern.matcher(line);

            if (matcher.find()) {
                return matcher.group(1) + "." + matcher.group(2) + "." + matcher.group(3);
            }
        }
        throw new RuntimeException("Failed to determine Chrome version");
    }

    /**
     * The release file's first line is taken as the driver version; readLine returns null when the
     * body is empty.
     */
    private static String getChromeDriverVersion(String chromeVersion) throws IOException {
        URL url = new URL("https://chromedriver.storage.googleapis.com/LATEST_RELEASE_" + chromeVersion);
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()))) {
            return reader.readLine();
        }
    }

    /**
     * The stream is opened before the existence check, so a network failure throws even when the
     * zip is already in reportDir; an existing zip is reused, then extracted and deleted.
     */
    private static void downloadChromeDriver(String version, String reportDir) throws IOException {
        String fileName = OsUtils.isWindows() ? "chromedriver_win32.zip" : OsUtils.isUnix() ? "chromedriver_linux64.zip" : "chromedriver_mac64.zip";
        String downloadUrl = "https://chromedriver.storage.googleapis.com/" + version + "/" + fileName;

        Path chromeDriverPath = Path.of(reportDir, fileName);

        try (InputStream inputStream = new URL(downloadUrl).openStream();) {
            if (Files.notExists(chromeDriverPath)) {
                Files.copy(inputStream, chromeDriverPath);
            }
        }

        extractZipFileToTarget(chromeDriverPath.toAbsolutePath().toString(), reportDir);
        new File(chromeDriverPath.toString()).delete();
    }

    /**
     * Every entry name is checked before extractAll, so one escaping entry aborts with nothing
     * written; a missing or invalid zip is silently skipped.
     */
    private static void extract(String destination, String zipFileName) throws ZipException {
        ZipFile zipFile = new ZipFile(zipFileName);
        if (zipFile.getFile().exists() && zipFile.isValidZipFile()) {
            for (Object header : zipFile.getFileHeaders()) {
                String name = ((FileHeader) header).getFileName();
                if (!resolvesInside(destination, name)) {
                    throw new ZipException("Entry is outside of the target directory: " + name);
                }
            }
            zipFile.extractAll(destination);
        }
    }

    /**
     * Path.startsWith compares whole name elements after normalizing: with base /r, entry ../x
     * resolves to /x and fails, and /rx would not count as inside /r either.
     */
    private static boolean resolvesInside(String baseDirectory, String entryName) {
        Path base = Path.of(baseDirectory).toAbsolutePath().normalize();
        Path target = base.resolve(entryName).normalize();
        return target.startsWith(base);
    }

    /**
     * Whichever of chromedriver.exe or chromedriver exists in the folder is renamed to the
     * OS-specific name, e.g. linux_chromedriver, and that name is then marked executable.
     */
    private static void renameDriver(String reportDirectoryPath) {
        String renamedFileName = OsUtils.isWindows() ? "windows_chromedriver.exe"
                : OsUtils.isUnix() ? "linux_chromedriver" : "macosx_chromedriver";
        File exeDriver = new File(reportDirectoryPath + "/chromedriver.exe");
        File renamedDriver = new File(reportDirectoryPath + "/" + renamedFileName);
        if (exeDriver.exists()) {
            exeDriver.renameTo(renamedDriver);
        }
        File plainDriver = new File(reportDirectoryPath + "/chromedriver");
        if (plainDriver.exists()) {
            plainDriver.renameTo(renamedDriver);
        }
        renamedDriver.setExecutable(true);
    }

    /**
     * Unlike extract, entries are checked as they stream, so entries read before an escaping one
     * are already written when the IOException is thrown.
     */
    public static void extractZipFileToTarget(String zipFilePath, String reportDirectoryPath) throws IOException {
        File zipFile = new File(zipFilePath);
        File targetDirectory = new File(reportDirectoryPath);
        ZipArchiveInputStream zipInput = new ZipArchiveInputStream(FileUtils.openInputStream(zipFile));
        ZipArchiveEntry zipEntry;
        while ((zipEntry = zipInput.getNextZipEntry()) != null) {
            String name = zipEntry.getName();
            if (!resolvesInside(reportDirectoryPath, name)) {
                IOUtils.closeQuietly(zipInput);
                throw new IOException("Entry is outside of the target directory: " + name);
            }
            if (zipEntry.isDirectory()) {
                File directory = new File(targetDirectory, name);
                directory.mkdirs();
            } else {
                File outputFile = new File(targetDirectory, name);
                // The archive stream yields only the current entry's bytes, so copying from it
                // writes just this entry.
                FileUtils.copy(zipInput, outputFile);
            }
        }

        // Renames the driver before returning, so downloadChromeDriver finds it already under its
        // OS-specific name.
        renameDriver(reportDirectoryPath);
        IOUtils.closeQuietly(zipInput);
    }

    /**
     * On Windows this gives arch win64, fileName chrome-win64.zip, driverZipName
     * chromedriver-win64.zip and driverFileName chromedriver.exe; any OS that is neither Windows
     * nor Unix is treated as mac.
     */
    private final static ChromeProps getChromeProperties() {
        ChromeProps props = new ChromeProps();

        String os = OsUtils.isWindows() ? "win" :
                OsUtils.isUnix() ?
                        "linux" : "mac";

        props.arch = os + "64";
        props.os = os;
        props.fileName = "chrome-" + props.arch + ".zip";
        props.driverZipName = "chromedriver-" + props.arch + ".zip";
        props.driverFileName = OsUtils.isWindows() ? "chromedriver.exe" : "chromedriver";

        return props;
    }

    private static class ChromeProps {
        public String arch;
        public String os;
        public String fileName;
        public String driverZipName;
        public String driverFileName;
    }
}
