/*
 * Gson target for FileStorageUtil's configuration: the storage type and untyped connection
 * settings.
 */
package com.solmevex.kqgiscore.data;

public class FileStorageUtilJson {
    public String type;
    public Object conn;
}
