/*
 * Uploads log files from a FeiyuLib directory one by one and reports overall success to an
 * optional listener. Files are chosen by the date text in their names. With uploadAll every file
 * is sent and kept. Otherwise, on Wi-Fi each file not naming today's date is sent, and off Wi-Fi
 * only files naming yesterday's date are sent; either way each file is deleted after a successful
 * upload. The static isUploading flag is raised for the duration of run, and the listener gets
 * true when there is nothing to upload or every attempted upload succeeds.
 */
package com.beltanex.sdk;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.text.format.DateFormat;

import com.beltanex.sdk.http.HttpRequest;
import com.beltanex.sdk.http.HttpResponse2;
import com.beltanex.sdk.http.LogUploader;
import com.beltanex.sdk.util.NetworkUtil;
import com.beltanex.sdk.model.CommonResult;

import java.io.File;
import java.util.Calendar;

/**
 * 上传日志任务.<br/>
 */
final class UploadLogTask implements Runnable {
    /**
     * Static, so it is shared by all instances; it is set at the start of run and cleared in the
     * finally block.
     */
    protected static volatile boolean isUploading = false;
    private Context context;
    /** 是否上传所有日志文件（是则上传后不删除） */
    private boolean uploadAll;
    private FYUploadLogListener listener;

    UploadLogTask(Context context, boolean uploadAll, FYUploadLogListener listener) {
        this.context = context;
        this.uploadAll = uploadAll;
        this.listener = listener;
    }

    /**
     * Prepares a looper on the worker thread; the thread ends when the work finishes.
     */
    public void run() {
        Looper.prepare();
        try {
            isUploading = true;
            String uploadDate;
            // Records the Wi-Fi state so the file filter later uses uploadDate the right way: on
            // Wi-Fi today's date is excluded, and otherwise yesterday's date is included.
            boolean bothWifi = false;
            if (NetworkUtil.isWifi(context)) {
                uploadDate = NetworkUtil.formatCurrentDate("yyyyMMdd");
                bothWifi = true;
            } else {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(System.currentTimeMillis());
                // Calendar.add rolls across month and year boundaries, so on the first of a month
                // this gives the last day of the previous month.
                cal.add(Calendar.DAY_OF_MONTH, -1);
                uploadDate = DateFormat.format("yyyyMMdd", cal.getTime()).toString();
            }
            String logDir = null;
            if (NetworkUtil.hasExternalStorage()) {
                // 有sdcard
                logDir = Environment.getExternalStorageDirectory().getPath()
                        + File.separator + "FeiyuLib";
            } else {
                // 没有sdcard
                logDir = context.getFilesDir() + File.separator + "FeiyuLib";
            }

            File logFileDir = new File(logDir);
            String dirLog = "Log file dir:" + logFileDir;
            Logger.debug();
            // A missing directory counts as nothing to upload and reports success.
            if (logFileDir.exists() && logFileDir.isDirectory()) {
                File[] logFiles = logFileDir.listFiles();
                // listFiles returns null on an I/O error, and that case is also reported as
                // success.
                if (logFiles == null || logFiles.length == 0) {
                    Logger.info();
                    notifyFinished(true);
                } else {
                    LogUploader uploader = new LogUploader();
                    boolean result = true;
                    for (File lf : logFiles) {
                        String fileName = lf.getName();
                        boolean canUpload = true;
                        if (uploadAll) {
                            canUpload = true;
                        } else {
                            // WiFi下上传非当日的日志，否则只上传昨日的日志
                            if (bothWifi) {
                                // Matching is a substring test on the whole file name, not a parse
                                // of its date.
                                if (fileName.contains(uploadDate)) {
                                    canUpload = false;
                                }
                            } else {
                                canUpload = fileName.contains(uploadDate);
                            }
                        }

                        if (canUpload) {
                            HttpRequest request = new HttpRequest(ApiEndpoints.getUploadLogUrl(context));
                            request.addParams(ApiEndpoints.getCommonParams(context));
                            String tmpStr = lf.getName();
                            // The date is the text between the first underscore and the first dot,
                            // so "sdk_part.log" sends "part".
                            String date = tmpStr.substring(tmpStr.indexOf("_") + 1,
                                    tmpStr.indexOf("."));
                            request.addParam("fileCreateDate", date);
                            request.addFile("filename", lf);
                            request.addParam("from", "android");
                            HttpResponse2 res = uploader.upload(request);
                            String responseLog = "Log upload response:" + res;
                            Logger.debug();
                            CommonResult cr = res.getResult();
                            if (cr.isSuccess()) {
                                if (uploadAll) {
                                    String successLog = "upload success:" + lf.getName();
                                    Logger.debug();
                                } else {
                                    // The return value of delete is not checked; in uploadAll mode
                                    // files are never deleted.
                                    lf.delete();
                                    String successLog = "upload success:" + lf.getName() + ", delete it.";
                                    Logger.debug();
                                }
                            }

                            boolean rs = cr.isSuccess();
                            String fileResultLog = "Upload Log file:" + lf.getName() + ", result:" + rs;
                            Logger.debug();
                            // One failure makes the overall result false, but the loop keeps
                            // uploading the rest. Skipped files do not affect the result, so if
                            // none match it stays true.
                            result = result && rs;
                        } else {
                            String mismatchLog = "Log file name not match:" + lf.getName();
                            Logger.debug();
                        }
                    }

                    String resultLog = "upload log result:" + result;
                    Logger.debug();
                    if (result) {
                        notifyFinished(true);
                    } else {
                        notifyFinished(false);
                    }
                }
            } else {
                Logger.info();
                notifyFinished(true);
            }
        } catch (Exception ex) {
            Logger.error("uploadLog", "upload log error", ex);
            notifyFinished(false);
        } finally {
            isUploading = false;
        }
    }

    /**
     * With a null listener the result is dropped.
     */
    private void notifyFinished(boolean result) {
        if (listener != null) {
            listener.onFinished(result);
        }
    }
}
