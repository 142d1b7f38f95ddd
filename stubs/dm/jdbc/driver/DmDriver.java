/*
 * Stand-in, not DaMeng's driver: no DaMeng server can be had here. It takes the class name that
 * KQDMDataSource loads, accepts jdbc:dm://host:port URLs and hands on to in-memory H2 (see
 * standin.H2StandInDriver).
 */
package dm.jdbc.driver;

import standin.H2StandInDriver;

import java.sql.DriverManager;
import java.sql.SQLException;

public class DmDriver extends H2StandInDriver {
    static {
        try {
            DriverManager.registerDriver(new DmDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public DmDriver() {
        super("jdbc:dm://");
    }
}
