/*
 * Plain holder for one upload_log row; its fields match the table's columns and are filled by
 * DbHelper.queryAll.
 */
package com.netease.LSMediaCapture.db;

/**
 * One row of upload_log: a log file waiting to be uploaded with its metadata.
 */
public final class UploadRecord {
    public int id;
    public String sdkInfo;
    public String sdkLog;
    public int status;
    public String createTime;
}
