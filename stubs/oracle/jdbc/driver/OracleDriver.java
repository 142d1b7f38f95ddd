/*
 * Stand-in, not Oracle's driver: no Oracle server can be had here. It takes the class name that
 * KQOracleDataSource loads, accepts jdbc:oracle:thin:@... URLs and hands on to in-memory H2
 * (see standin.H2StandInDriver).
 */
package oracle.jdbc.driver;

import standin.H2StandInDriver;

import java.sql.DriverManager;
import java.sql.SQLException;

public class OracleDriver extends H2StandInDriver {
    static {
        try {
            DriverManager.registerDriver(new OracleDriver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public OracleDriver() {
        super("jdbc:oracle:thin:@");
    }
}
