/*
 * Creates and seeds an embedded Derby database on first run: databaseConnection points Derby's
 * home at installationDir/db, connects with the given URL, and runs a classpath SQL script through
 * populateDatabase only when the named table does not yet exist.
 */
package com.telnonor.warupdate;

import com.ibatis.common.jdbc.ScriptRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateDatabase {
    private static final Logger logger = LoggerFactory.getLogger(CreateDatabase.class);

    /**
     * @param installationDir directory whose "db" folder is used as the Derby system home
     */


    public void databaseConnection(String installationDir, String jdbcurl, String tableToCheck, String sqlFileName) {

        try {

            logger.info("Creating SampleTravel DataBase");
            Properties systemProperties = System.getProperties();
            // Set as a JVM-wide system property, so it must precede the first connection; the same
            // Properties object is then passed as connection info.
            systemProperties.setProperty(
                    "derby.system.home", installationDir + File.separator + "db");
            Class.forName("org.apache.derby.jdbc.EmbeddedDriver");

            try (Connection con = DriverManager.getConnection(jdbcurl, systemProperties)) {
                DatabaseMetaData meta = con.getMetaData();
                // The name is upper-cased because Derby stores unquoted identifiers in upper case;
                // an empty result means the script has not run yet.
                ResultSet res = meta.getTables(null, null, tableToCheck.toUpperCase(Locale.ROOT), null);
                if (!res.next()) {
                    populateDatabase(con, sqlFileName);
                }
                res.close();
            } catch (SQLException e) {
                logger.error("Sql Exception", e);
            }
        } catch (ClassNotFoundException e) {
            logger.error("Driver Class not found " + e);
        }
    }

    private void populateDatabase(Connection connection, String sqlFileName) {
        logger.info("Dumping the SampleTravelData DataBase");
        InputStream file = CreateDatabase.class.getClassLoader().getResourceAsStream(sqlFileName);
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(file));

        // Arguments are the connection, autoCommit off and stopOnError off, so a failing statement
        // does not halt the rest; the null log writer silences statement output.
        ScriptRunner scriptRunner = new ScriptRunner(connection, false, false);
        try {
            scriptRunner.setLogWriter(null);
            scriptRunner.runScript(bufferedReader);
            file.close();
            bufferedReader.close();
        } catch (IOException e) {
            logger.error("IOException while dumping ", e);
        } catch (SQLException e) {
            logger.error("SQL Exception while dumping ", e);
        }
    }
}
