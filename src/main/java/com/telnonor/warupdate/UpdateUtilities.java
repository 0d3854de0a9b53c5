package com.telnonor.warupdate;

import java.io.File;
import java.io.IOException;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.zip.ZipUtil;
import org.zeroturnaround.zip.commons.FileUtils;

/**
 * <p>
 * This is the class where common functions required in various scenarios are grouped.
 * </p>
 */
public class UpdateUtilities
{

    private static final Logger logger = LoggerFactory.getLogger(UpdateUtilities.class);

    /**
     * {@code unzip} used for extracting the zipped source into destination.
     * The source file is deleted after a successful extraction.
     *
     * @param source      the fully qualified name of the zipped file.
     * @param destination the destination path where the unzipped files will be kept.
     * @param password    the password to unzip the files.
     * @return true if the unzip operation has been performed successfully.
     */
    public boolean unzip(String source, String destination, String password)
    {
        ZipFile zipFile;
        try
        {
            zipFile = new ZipFile(source);
            // A password is set only for encrypted archives, which lets callers pass null for
            // plain wars.
            if (zipFile.isEncrypted())
            {
                zipFile.setPassword(password);
            }
            // Extraction errors surface as ZipException and lead to the false return below rather
            // than a throw.
            zipFile.extractAll(destination);
            // The source is deleted only after extractAll returns. The delete result is not
            // checked, so true can come back while the archive still exists.
            new File(source).delete();
            return true;
        }
        catch (ZipException ex)
        {
            logger.info("Destination file is " + destination);
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * {@code zipHiWar} used for creating zipped files of exploded war.
     * The exploded directory is deleted afterwards.
     *
     * @param explodedDirectory directory to be packed
     * @param warFile           war file to be created
     * @throws IOException exception occurred while zipping the file.
     */
    public void zipHiWar(String explodedDirectory, String warFile) throws IOException
    {
        File exploded = new File(explodedDirectory);
        File war = new File(warFile);
        // If pack throws, the exploded directory is kept, because the delete below is never
        // reached.
        ZipUtil.pack(exploded, war);
        FileUtils.deleteDirectory(exploded);

    }

    /**
     * setExecutable method is to provide permission to the scripts
     *
     * @param filePath - absolute path of the file
     */
    public void setExecutable(String filePath)
    {
        File file = new File(filePath);
        if (file.exists())
        {
            logger.info("File exists in {}", filePath);
            // Missing files are only logged, and the result of setExecutable is not checked.
            file.setExecutable(true);

        }
        else
        {
            logger.info("File not exists in {}", filePath);

        }
    }




}
