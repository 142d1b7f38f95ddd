/*
 * Reads a named file from a storage location described by a JSON configuration and returns its
 * bytes behind a status prefix. The constructor parses {type, conn}: type fileSystem treats conn
 * as a directory, while type sde reads settings from conn and, for connecttype MongoDB or
 * KQSpatialDB, builds a data source. commonReadFile then reads either from that directory or
 * through that data source. It prefixes 0: on success, or returns a message starting with 1: on
 * failure. All fields are set in the constructor and only read afterwards.
 */
package com.solmevex.kqgiscore.data;

import com.google.gson.Gson;
import com.solmevex.kqgiscore.data.kqdb.KQDBDataSource;
import com.solmevex.kqgiscore.data.mongodb.KQMongoDBDataSource;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileStorageUtil {
    String mJson;
    /**
     * Stays -1 unless type is recognised: 0 for fileSystem, 1 for sde. commonReadFile branches on
     * this value.
     */
    int mDataSourceType = -1;
    /**
     * conn as text: the directory path for type 0, the settings text for type 1.
     */
    String msConn = null;
    String mConnecttype = null;
    String mFilepath = null;
    String mDataset_name = null;
    String mServer = null;
    String mDatabase = null;
    String mUser = null;
    String mPassword = null;
    /**
     * Stays null unless the settings name connecttype MongoDB or KQSpatialDB.
     */
    IDataSource mDataSource = null;

    public FileStorageUtil( String sjson ){
        Gson gson = new Gson();
        // Gson returns null for empty input; every field then keeps its default, and
        // commonReadFile answers 1:unknow datasource.
        FileStorageUtilJson root = gson.fromJson(sjson, FileStorageUtilJson.class);
        if(root == null)
        {
            return;
        }
        String sType = root.type;
        if(sType == null)
        {
            return;
        }
        // The type is matched ignoring case. Any other value leaves the type at -1 and msConn
        // null, so nothing further is parsed.
        if(sType.equalsIgnoreCase("fileSystem"))
        {
            mDataSourceType = 0;
            Object objconn = root.conn;
            msConn = (objconn != null) ? objconn.toString() : null;
        }
        else if(sType.equalsIgnoreCase("sde"))
        {
            mDataSourceType = 1;
            Object objconn = root.conn;
            msConn = (objconn != null) ? objconn.toString() : null;
        }
        if(msConn != null) {
            int msConnLength = msConn.length();
            // conn is declared Object, so Gson turns a JSON object into a map whose text form is
            // {key=value, key=value}. The substring drops the braces. Example:
            // {connecttype=MongoDB, server=h, database=d} splits into connecttype=MongoDB, "
            // server=h" and " database=d". The leading spaces stay in the key part, which still
            // matches because keys are found with contains.
            String sConn = msConn.substring(1,msConnLength-1);
            String[] list = sConn.split(",");
            for (int i = 0; i < list.length; i++) {
                String one = list[i];

                // Keys (the text before "=") are matched by substring and in this order, so a key
                // holding both "filepath" and "user" counts as filepath. Only entries with exactly
                // one "=" are kept.
                String strLower = one.split("=")[0].toLowerCase();
                if(strLower.contains("connecttype") )
                {
                    String[] resList = one.split("=");
                    if(resList.length == 2 )
                    {
                        mConnecttype = resList[1];
                    }
                }
                else if(strLower.contains("filepath") )
                {
                    String[] resList = one.split("=");
                    if(resList.length == 2 )
                    {
                        mFilepath = resList[1];
                    }
                }
                else if(strLower.contains("dataset_name"))
                {
                    String[] resList = one.split("=");
                    if(resList.length == 2 )
                    {
                        mDataset_name = resList[1];
                    }
                }
                else if(strLower.contains("server") )
                {
                    String[] resList = one.split("=");
                    if(resList.length == 2 )
                    {
                        mServer = resList[1];
                    }
                }
                else if(strLower.contains("database") )
                {
                    String[] resList = one.split("=");
                    if(resList.length == 2 )
                    {
                        mDatabase = resList[1];
                    }
                }
                else if(strLower.contains("user"))
                {
                    String[] resList = one.split("=");
                    if(resList.length == 2 )
                    {
                        mUser = resList[1];
                    }
                }
                else if(strLower.contains("password"))
                {
                    String[] resList = one.split("=");
                    if(resList.length == 2 )
                    {
                        mPassword = resList[1];
                    }
                }
            }
            if (mConnecttype != null) {
                if (mConnecttype.equalsIgnoreCase("MongoDB")) {
                    String sServer = "mongodb://"+mServer+"/"+mDatabase;
                    if (mPassword != null) {
                        sServer = "mongodb://"+mUser+":"+mPassword+"@"+mServer+"/"+mDatabase;
                    }

                    mDataSource = new KQMongoDBDataSource(sServer);
                } else if (mConnecttype.equalsIgnoreCase("KQSpatialDB")) {
                    // A KQSpatialDB source is opened from the filepath setting alone.
                    mDataSource = new KQDBDataSource(mFilepath);
                }
            }
        }
    }
    /**
     * On success, returns the content behind the two bytes 0:, so a 3-byte file abc gives the 5
     * bytes 0:abc. Each handled failure instead returns a message beginning 1:, so callers tell
     * the cases apart by the first byte. Errors while reading a file escape as IOException.
     */
    public byte[] commonReadFile(String fileName) throws IOException {
        byte[] content = null;

        String sFlag = "0:";
        byte[] bFlag = sFlag.getBytes();
        int length1;
        int length2;
        length1 = bFlag.length;

        if(mDataSourceType == 0)
        {
            if(msConn == null)
            {
                String sOutputMsg = "1: conn is empty";
                content = sOutputMsg.getBytes();
                return content;
            }

            // fileName may contain subdirectories or ..; the check below rejects any path whose
            // canonical form falls outside the conn directory.
            String filePath = msConn + "/" + fileName;
            // 组装目标文件件路径
            File file = new File(filePath);
            if (!isInsideFolder(new File(msConn + "/"), file)) {
                String sOutputMsg = "1: invalid file name";
                content = sOutputMsg.getBytes();
                return content;
            }
            // A missing file makes FileInputStream throw, so the caller gets an IOException rather
            // than a 1: message.
            try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
                content = new byte[(int) file.length()];
                in.read(content);
            }
        }
        else if(mDataSourceType == 1)
        {
            if (msConn == null) {
                String sOutputMsg = "1: conn is empty";
                content = sOutputMsg.getBytes();
                return content;
            }
            if (mDataSource == null) {
                String sOutputMsg = "1: KQDBDataset is null";
                content = sOutputMsg.getBytes();
                return content;
            }
            // The sde path looks the file up inside the dataset named by the dataset_name setting.
            // A null result becomes 1: content is empty below.
            content = mDataSource.getContent(mDataset_name, fileName);
        }
        else{
            String sOutputMsg = "1:unknow datasource";
            content = sOutputMsg.getBytes();
            return content;
        }
        if(content == null) {
            String sOutputMsg = "1: content is empty";
            content = sOutputMsg.getBytes();
            return content;
        }
        else {
            length2 = content.length;
            byte[] newArray  = new byte[length1 + length2];
            System.arraycopy(bFlag, 0, newArray, 0, length1);
            System.arraycopy(content, 0, newArray, length1, length2);
            content = newArray;
        }
        return content;
    }

    /**
     * Both paths are made canonical, which resolves .. and symbolic links, before they are
     * compared. The separator is added so a sibling such as /data/tiles2 does not pass as inside
     * /data/tiles. The base directory itself fails the check: an empty fileName resolves to
     * /data/tiles, which lacks the /data/tiles/ prefix.
     */
    private static boolean isInsideFolder(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String targetPath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.startsWith(prefix);
    }
}
