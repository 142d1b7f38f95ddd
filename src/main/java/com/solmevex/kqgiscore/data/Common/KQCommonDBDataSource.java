/*
 * Parses a comma-separated, JSON-like connection string into separate fields, then chooses one
 * IDataSource implementation by the dbtype value and builds its connection string or JDBC URL from
 * those fields. All work runs in the constructor, and the result is left in the public mDataSource
 * field, which stays null when dbtype matches none of the listed names.
 */
package com.solmevex.kqgiscore.data.Common;

import com.solmevex.kqgiscore.data.DaMeng.KQDMDataSource;
import com.solmevex.kqgiscore.data.GeoPackage.SolmeVexPackageDataSource;
import com.solmevex.kqgiscore.data.IDataSource;
import com.solmevex.kqgiscore.data.Mbtiles.KQMbtilesDataSource;
import com.solmevex.kqgiscore.data.Mysql.KQMysqlDataSource;
import com.solmevex.kqgiscore.data.Oracle.KQOracleDataSource;
import com.solmevex.kqgiscore.data.Postgresql.KQPgDataSource;
import com.solmevex.kqgiscore.data.bundle.KQBundleTileDataSource;
import com.solmevex.kqgiscore.data.kqdb.KQDBDataSource;
import com.solmevex.kqgiscore.data.mongodb.KQMongoDBDataSource;

//根据连接信息字符串创建对应类型的数据源
public class KQCommonDBDataSource {
    String m_dbtype = null;
    String m_database = null;
    String m_driver = null;
    String m_server = null;
    String m_instance = null;
    String m_username = null;
    String m_password = null;
    String m_authDb = null;
    String m_filepath = null;

    String mUrl = null;

    public IDataSource mDataSource = null;
    String mStrConnInfo = null;

    public KQCommonDBDataSource(String connectioninfo){
        String[] list = connectioninfo.split(",");
        for(int i = 0 ;i < list.length;++i){
            String str = list[i];
            // The key keeps any quotes or brace, e.g. {"dbtype" from {"dbtype":"KQMySQL", which is
            // why matching uses contains rather than equals.
            String key = str.split(":")[0];
            // Keys are matched by substring over the key before the first colon, and the first hit
            // in this order wins.
            if(key.contains("dbtype")){
                m_dbtype = getJsonValue(str);
            } else if(key.contains("database")){
                m_database = getJsonValue(str);
            } else if(key.contains("driver")){
                m_driver = getJsonValue(str);
            } else if(key.contains("server")){
                m_server = getJsonValue(str);
            } else if(key.contains("instance")){
                m_instance = getJsonValue(str);
            } else if(key.contains("username")){
                m_username = getJsonValue(str);
            } else if(key.contains("password")){
                m_password = getJsonValue(str);
            } else if(key.contains("authDb")){
                m_authDb = getJsonValue(str);
            } else if(key.contains("filepath")){
                m_filepath = getJsonValue(str);
            }
        }

        // A dbtype pair is required: without one m_dbtype stays null and this call throws
        // NullPointerException.
        if(m_dbtype.equals("KQMongoDB")){
            mStrConnInfo = "mongodb://" + m_server + "/" + m_database;
            if(m_password != null && !m_password.isEmpty()){
                mStrConnInfo =  "mongodb://" + m_username + ":" + m_password + "@" + m_server + "/" + m_database;
            }
            mDataSource = new KQMongoDBDataSource(mStrConnInfo);
        } else if(m_dbtype.equals("KQSpatialDB")){
            mStrConnInfo = m_filepath;
            mDataSource = new KQDBDataSource(mStrConnInfo);
        } else if(m_dbtype.equals("KQOracle")){
            // The Oracle target after the @ comes wholly from the database field, since
            // getJsonValue keeps colons, e.g. localhost:1521:orcl.
            mUrl = "jdbc:oracle:thin:@" + m_database;
            mDataSource = new KQOracleDataSource(mUrl, m_username, m_password);
        } else if(m_dbtype.equals("KQMySQL")){
            mUrl = "jdbc:mysql://" + m_server + ":" + m_instance + "/" + m_database;
            mDataSource = new KQMysqlDataSource(mUrl, m_username, m_password);
        } else if(m_dbtype.equals("KQPostgreSQL")){
            mUrl = "jdbc:postgresql://" + m_server + ":" + m_instance + "/" + m_database;
            mDataSource = new KQPgDataSource(mUrl, m_username, m_password);
        } else if(m_dbtype.equals("KQPostgisDB")){
            // PostGIS takes the same URL form and data source class as PostgreSQL.
            mUrl = "jdbc:postgresql://" + m_server + ":" + m_instance + "/" + m_database;
            mDataSource = new KQPgDataSource(mUrl, m_username, m_password);
        } else if(m_dbtype.equals("KQDM")){
            // The DM URL carries only host and port, so the database field is not used here.
            mUrl = "jdbc:dm://" + m_server + ":" + m_instance;
            mDataSource = new KQDMDataSource(mUrl, m_username, m_password);
        } else if(m_dbtype.equals("GeoPackage")){
            // File-based types read only filepath; server and credential fields are ignored.
            mDataSource = new SolmeVexPackageDataSource(m_filepath);
        } else if(m_dbtype.equals("Mbtiles")){
            mDataSource = new KQMbtilesDataSource(m_filepath);
        } else if(m_dbtype.equals("BundleTile")){
            mDataSource = new KQBundleTileDataSource(m_filepath);
        }
    }

    /**
     * Returns everything after the first colon with all double quotes and closing braces removed,
     * so "server":"localhost:5432"} gives localhost:5432. Returns null when nothing follows a
     * colon, and keeps any space after the colon.
     */
    private String getJsonValue(String str){
        String res = null;
        String[] resList = str.split(":");
        int length = 0;
        if(resList.length > 1){
            int index = str.indexOf(":");
            length = str.length();
            res = str.substring(index + 1, length);
            // The regex \" matches a plain double-quote character, so every quote in the value is
            // removed.
            res = res.replaceAll("\\\"", "");
            res = res.replace("}","");
        }
        return res;
    }
}
