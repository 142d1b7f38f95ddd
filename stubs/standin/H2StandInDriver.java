/*
 * Stand-in, not a real driver: the base of the stand-in Oracle and DaMeng JDBC drivers, for no
 * Oracle or DaMeng server can be had here. It accepts the URLs that start with its prefix and
 * hands each connection on to an in-memory H2 database in Oracle mode, named from the rest of the
 * URL and kept open while the JVM runs; H2 does the SQL.
 */
package standin;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public abstract class H2StandInDriver implements Driver {
    private final String mStrPrefix;

    protected H2StandInDriver(String prefix) {
        mStrPrefix = prefix;
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        String name = url.substring(mStrPrefix.length()).replaceAll("[^A-Za-z0-9]", "_");
        // KEY and VALUE are column names in the KQ tables, not keywords
        return DriverManager.getConnection("jdbc:h2:mem:" + getClass().getSimpleName() + "_" + name
                + ";MODE=Oracle;NON_KEYWORDS=KEY,VALUE;DB_CLOSE_DELAY=-1");
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(mStrPrefix);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
