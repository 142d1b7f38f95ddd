package com.solmevex.kqgiscore.data;

import com.solmevex.kqgiscore.KQTestData;
import com.solmevex.kqgiscore.data.Common.KQCommonDBDataSource;
import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;

import static com.solmevex.kqgiscore.KQTestData.setting;

/**
 * KQ databases on MariaDB and PostgreSQL (servers on this machine), and on Oracle and DaMeng
 * through the stand-in drivers in stubs/.
 */
class ServerStoresTest {
    /**
     * Opens each connection info first (which loads the driver its source names), makes the KQ
     * tables through url, checks every source and drops the tables again.
     */
    static void check(String url, String user, String password, String blobType, String key, boolean vectorByName, String... infos) throws Exception {
        List<IDataSource> sources = new ArrayList<>();
        for (String info : infos) {
            sources.add(new KQCommonDBDataSource(info).mDataSource);
        }
        try (Connection conn = DriverManager.getConnection(url, user, password)) {
            KQTestData.create(conn, blobType, key, "VALUE");
            try {
                for (IDataSource source : sources) {
                    KQTestData.checkStore(source, vectorByName);
                }
            } finally {
                KQTestData.drop(conn);
            }
        }
    }

    @Test
    void mariaDB() throws Exception {
        String host = setting("MYSQL_HOST", "127.0.0.1"), port = setting("MYSQL_PORT", "3306");
        String user = setting("MYSQL_USER", "root"), password = setting("MYSQL_PASSWORD", "");
        check("jdbc:mysql://" + host + ":" + port + "/test", user, password, "longblob", "`KEY`", true,
                "dbtype:KQMySQL,server:" + host + ",instance:" + port + ",database:test,username:" + user + ",password:" + password);
    }

    @Test
    void postgreSQL() throws Exception {
        String host = setting("PG_HOST", "127.0.0.1"), port = setting("PG_PORT", "5432");
        String user = setting("PG_USER", "postgres"), password = setting("PG_PASSWORD", "");
        String info = ",server:" + host + ",instance:" + port + ",database:test,username:" + user + ",password:" + password;
        check("jdbc:postgresql://" + host + ":" + port + "/test", user, password, "bytea", "KEY", false,
                "dbtype:KQPostgreSQL" + info, "dbtype:KQPostgisDB" + info);
    }

    @Test
    void oracle() throws Exception {
        check("jdbc:oracle:thin:@dbhost:1521:orcl", "scott", "tiger", "blob", "KEY", false,
                "dbtype:KQOracle,database:dbhost:1521:orcl,username:scott,password:tiger");
    }

    @Test
    void daMeng() throws Exception {
        check("jdbc:dm://dbhost:5236", "SYSDBA", "SYSDBA", "blob", "KEY", false,
                "dbtype:KQDM,server:dbhost,instance:5236,username:SYSDBA,password:SYSDBA");
    }
}
