/*
 * Downloads a URL's content into a local file by streaming it to disk, overwriting any file
 * already at that path.
 */
package com.telnonor.warupdate;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class FileDownload {
    private FileDownload() {}

    public static void downloadWithJavaIO(String url, String localFilename) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            // Without REPLACE_EXISTING, Files.copy would throw FileAlreadyExistsException when the
            // target already exists.
            Files.copy(in, Path.of(localFilename), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
