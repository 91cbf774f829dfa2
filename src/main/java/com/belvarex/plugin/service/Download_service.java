/*
 * Downloads APK files in the background, shows their progress in ongoing notifications, and opens
 * the system installer when a file is complete. downNewFile registers a notification id in the
 * static download map and queues downFile on a single-thread executor. The worker writes the
 * stream to disk and posts what-coded messages to MyHandler, which updates or removes
 * notifications on the looper captured in onCreate. The download map is also the shared state: -1
 * means registered with no progress yet, 0 to 100 is the last percent, and -2 is a cancel request
 * set by DownloadReceiver that the worker checks between reads. The service must have been created
 * before downNewFile is called, because the static context, nm and myHandler are only set in
 * onCreate.
 */
package com.belvarex.plugin.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.belvarex.plugin.R;
import com.belvarex.plugin.ui.syssettings.RecommendActivity;
import com.belvarex.plugin.utils.Common;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Download_service extends Service {

    public static final int NEW_VERSION_ID = 1989;
    public static final int RECOMMEND_INIT_ID = 1990;
    /**
     * Set in onCreate and read by the static download methods and the worker threads, so it is
     * null until the service has been created.
     */
    static NotificationManager nm;
    public static Context context;
    /**
     * When true, the downFile loop stops reading and the partial file is deleted instead of being
     * installed.
     */
    private static boolean cancelUpdate = false;
    /**
     * One worker thread, so queued downloads run one after another in submission order, and a
     * second file waits until the first task returns.
     */
    private static ExecutorService executorService = Executors.newFixedThreadPool(1);
    private static MyHandler myHandler;
    /**
     * Keyed by notification id. -1 means queued with no progress yet, 0 to 100 is the last
     * reported percent, and -2 is a pending cancel. While a key is present, downNewFile ignores
     * another request for the same id.
     */
    public static Map<Integer, Integer> download = new HashMap<Integer, Integer>();
    /**
     * Keeps each active notification so progress updates can change its contentView and re-post it
     * under the same id. Entries are removed when the download finishes, fails or is cancelled.
     */
    public static Map<Integer, Notification> notificationMap = new HashMap<Integer, Notification>();
    private DownloadReceiver dr;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

    }

    @Override
    public void onCreate() {
        super.onCreate();
        nm = (NotificationManager) getSystemService(this.NOTIFICATION_SERVICE);
        // Looper.myLooper() is the main looper here because onCreate runs on the main thread.
        // Every message the worker posts is therefore handled there, where notifications are
        // changed and toasts shown.
        myHandler = new MyHandler(Looper.myLooper(), Download_service.this);
        context = this;
        dr = new DownloadReceiver(context);
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadReceiver.CANCEL);
        filter.addAction("TEST");
        // Only broadcasts from senders holding DownloadReceiver.PERMISSION are delivered. The TEST
        // action is registered, but onReceive acts only on CANCEL.
        registerReceiver(dr, filter, DownloadReceiver.PERMISSION, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(dr);
    }

    /**
     * Turns the worker's messages into UI changes on the main looper. what 0 shows a toast and
     * forgets the id, 2 finishes and installs, 3 refreshes progress, 4 shows a toast and drops the
     * notification, and 5 does nothing. arg1 carries the notification id in each message sent in
     * this class.
     */
    class MyHandler extends Handler {
        private Context context;

        public MyHandler(Looper looper, Context c) {
            super(looper);
            context = c;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg == null)
                return;
            PendingIntent pi = null;
            switch (msg.what) {
                case 0:
                    Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    download.remove(msg.arg1);
                    break;
                // Completion: the finished text is set and posted. Then the notification is
                // cancelled and both maps forget the id before the file in msg.obj is handed to
                // the installer.
                case 2:
                    pi = PendingIntent.getActivity(Download_service.this, msg.arg1, new Intent(Download_service.this , RecommendActivity.class), 0);
                    notificationMap.get(msg.arg1).setLatestEventInfo(Download_service.this, msg.getData().getString("name")+"下载完成", "100%", pi);
                    nm.notify(msg.arg1, notificationMap.get(msg.arg1));
                    download.remove(msg.arg1);
                    nm.cancel(msg.arg1);
                    notificationMap.remove(msg.arg1);
                    install((File)msg.obj, context);
                    break;
                case 3:
                    pi = PendingIntent.getActivity(Download_service.this, msg.arg1, new Intent(Download_service.this , RecommendActivity.class), 0);
                    // arg2 is -1 only in the single message sent when the content length is
                    // unknown, and it switches to a name-and-unknown-size text. Otherwise the
                    // percent is read back from the download map rather than from msg.obj, so
                    // queued messages still show the newest value.
                    if (msg.arg2 == -1) {
                        notificationMap.get(msg.arg1).setLatestEventInfo(Download_service.this, msg.getData().getString("name")+"正在下载", "未知大小", pi);
                    } else {
                        notificationMap.get(msg.arg1).contentView.setProgressBar(R.id.status_progress, 100, download.get(msg.arg1), false);
                    }
                    nm.notify(msg.arg1, notificationMap.get(msg.arg1));
                    break;
                // Failure or cancel: msg.obj is the text to show. The notification and both map
                // entries are removed, so the same id can be downloaded again.
                case 4:
                    Toast.makeText(context, msg.obj.toString(), Toast.LENGTH_SHORT).show();
                    download.remove(msg.arg1);
                    nm.cancel(msg.arg1);
                    notificationMap.remove(msg.arg1);
                    break;
                case 5:
                    break;
            }
        }
    }

    /**
     * Entry point for a new download. Calls with an id already in the download map are ignored
     * until that id is removed. The entry is set to -1 before the task is queued, because downFile
     * returns at once when it finds no entry.
     */
    public static void downNewFile(final String url, final int notificationId, final String name) {
        if (!download.containsKey(notificationId)) {
            android.support.v4.app.NotificationCompat.Builder nb = new NotificationCompat.Builder(context);
            nb.setWhen(System.currentTimeMillis());
            nb.setContentTitle(name);
            nb.setSmallIcon(android.R.drawable.stat_sys_download);
            nb.setOngoing(true);
            // A custom layout holds the text, a progress bar and a delete button. Assigning this
            // RemoteViews to notification.contentView lets later code change the bar and re-post
            // the notification.
            RemoteViews contentView = new RemoteViews(context.getApplicationContext().getPackageName(), R.layout.download_notif);
            contentView.setTextViewText(R.id.status_text, "“" + name + "”-" + context.getResources().getString(R.string.downloading_text));
            // The initial maximum of 50 is replaced by 100 on the first progress update from
            // either download path.
            contentView.setProgressBar(R.id.status_progress, 50, 0, false);
            contentView.setViewVisibility(R.id.status_progress_wrapper, View.VISIBLE);
            // The delete button is made visible only from API 11 (Honeycomb) on.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
                contentView.setViewVisibility(R.id.delete, View.VISIBLE);
            }
            Intent deleteIntent = new Intent();
            deleteIntent.putExtra("notificationId", notificationId);
            deleteIntent.setAction(DownloadReceiver.CANCEL);
            // Using notificationId as the request code gives each download its own PendingIntent,
            // and FLAG_UPDATE_CURRENT keeps its extra current. DownloadReceiver reads the id back
            // from the notificationId extra.
            contentView.setOnClickPendingIntent(R.id.delete, PendingIntent.getBroadcast(context, notificationId, deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT));
            nb.setContent(contentView);
            download.put(notificationId, -1);

            Notification notification = nb.build();
            notification.contentView=contentView;
            nm.notify(notificationId, notification);
            notificationMap.put(notificationId, notification);
            downFile(url, notificationId, name);
        }
    }

    /**
     * Alternative download path that uses FileStreamResponseHandler and a Progress callback
     * instead of a manual read loop. It updates the notification directly from the worker thread
     * rather than through MyHandler.
     */
    private static void downFile1(final String url, final int notificationId, final String name) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                int result = 0;
                try {
                    disableConnectionReuseIfNecessary();
                    HttpClient httpClient = new DefaultHttpClient();
                    HttpGet httpGet = new HttpGet(url);
                    File outputFile = apkFile(name);
                    String outPath = outputFile.getPath();
                    ResponseHandler<Boolean> responseHandler = new FileStreamResponseHandler(
                            outputFile, new Progress() {
                        private int oldState = 0;

                        @Override
                        public int run(long transferred, long max) {
                            // max is -1 when the server sends no content length. The bar is then
                            // hidden and 0 is returned without computing a percent.
                            if (max == -1) {
                                notificationMap.get(notificationId).contentView.setViewVisibility(R.id.status_progress, View.GONE);
                                return 0;
                            }
                            // Rounded percent: for example, 1536 of 4096 bytes gives 37.5, which
                            // rounds to 38. The notification is re-posted only when this value
                            // changes, not once per chunk.
                            final int state = Math.round(transferred * 100.0f / max);

                            if (oldState != state) {
                                Log.e("downFile1", "Progress is " + transferred + " on " + max);
                                // Returning -2 makes FileStreamResponseHandler stop reading and
                                // return early. The caller then sees -2 in the map and cleans up
                                // instead of installing.
                                if (download.get(notificationId) == -2) {
                                    // download was cancelled
                                    return -2;
                                }
                                download.put(notificationId, state);
                                notificationMap.get(notificationId).contentView.setProgressBar(R.id.status_progress, 100, state, false);
                                nm.notify(notificationId, notificationMap.get(notificationId));
                                oldState = state;
                            }
                            return oldState;
                        }
                    }, notificationId);
                    Boolean downloadSucceeded = httpClient.execute(httpGet, responseHandler);
                    Log.d("down", "2");
                    // The cancel check comes before the success check because the handler also
                    // returns true after an early stop, and that would otherwise install a partial
                    // file.
                    if (download.get(notificationId) == -2) {
                        download.remove(notificationId);
                        nm.cancel(notificationId);
                        notificationMap.remove(notificationId);
                    } else if (downloadSucceeded) {
                        // Make the apk file readable
                        try {
                            // Mode 644 lets other processes read the file, such as the package
                            // installer opening its file Uri.
                            String[] cmd = {"chmod", "644", outPath};
                            Runtime.getRuntime().exec(cmd);
                        } catch (IOException e) {
                            Log.e("IOException", "Unable to make the apk file readable", e);
                        }
                        Log.d("down", "Download finished of : " + outPath);
                        PendingIntent pi = PendingIntent.getActivity(context, notificationId, new Intent(context , RecommendActivity.class), 0);
                        notificationMap.get(notificationId).setLatestEventInfo(context, name+"下载完成", "100%", pi);
                        nm.notify(notificationId, notificationMap.get(notificationId));
                        download.remove(notificationId);
                        nm.cancel(notificationId);
                        notificationMap.remove(notificationId);
                        install(outputFile, context);
                        // A non-zero result marks success. Any other ending, including an
                        // exception or a false return, falls through to cancelling the
                        // notification below.
                        result = -1;
                    }
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (result == 0) {
                    nm.cancel(notificationId);
                }
            }
        });
    }

    /**
     * Sets a process-wide system property, so keep-alive is off for every later HTTP connection in
     * the process, not only for this download.
     */
    static void disableConnectionReuseIfNecessary() {
        System.setProperty("http.keepAlive", "false");
    }

    /**
     * Resolves name plus .apk inside the download directory and rejects names whose canonical path
     * leaves it. For example, app gives dir/app.apk, while ../x resolves to the parent directory
     * and throws IOException. The separator is appended to dirPath so that a sibling directory
     * whose name merely starts with the same text does not pass the prefix check.
     */
    private static File apkFile(String name) throws IOException {
        File file = new File(Common.getDownfilePath(context), name + ".apk");
        String dirPath = new File(Common.getDownfilePath(context), ".").getCanonicalPath();
        if (!dirPath.endsWith(File.separator)) {
            dirPath = dirPath + File.separator;
        }
        if (!file.getCanonicalPath().startsWith(dirPath)) {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }

    /**
     * program downloads one file from server
     */
    private static void downFile(final String url, final int notificationId, final String name) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                // A missing entry means the id was removed between queueing and running, for
                // example by message 4 after a cancel, so nothing is fetched.
                if (download.get(notificationId) == null) {
                    return;
                }
                InputStream is = null;
                File tempFile = null;
                try {
                    HttpClient client = new DefaultHttpClient();
                    // Connection and socket timeouts are both 20000 ms. A stalled connect or read
                    // then throws and reaches the failure handling below.
                    client.getParams().setParameter(
                            "http.connection.timeout", 20000);
                    client.getParams().setParameter("http.socket.timeout", 20000);
                    HttpGet get = new HttpGet(url);
                    HttpResponse response = client.execute(get);
                    HttpEntity entity = response.getEntity();
                    long length = entity.getContentLength();
                    Log.e("load", name+"的大小为："+length);
                    is = entity.getContent();
                    if (is != null) {
                        tempFile = apkFile(name);
                        // An existing file is first renamed to a timestamp-suffixed name and then
                        // deleted, so the write starts on a freshly created empty file.
                        if (tempFile.exists()) {
                            File srcFile = new File(tempFile.getAbsolutePath() + System.currentTimeMillis());
                            tempFile.renameTo(srcFile);
                            srcFile.delete();
                        }
                        tempFile.createNewFile();
                        int initialPercent = 0;

                        byte[] buf = new byte[1024];
                        int ch = -1;
                        long totalRead = 0;
                        FileOutputStream fileOutput = new FileOutputStream(tempFile);
                        // With no content length only this one message is sent, with arg2 -1, so
                        // the handler shows the unknown-size text instead of a bar.
                        if (length == -1) {
                            Message message = myHandler.obtainMessage(3, initialPercent);
                            Bundle bundle = new Bundle();
                            bundle.putString("name", name);
                            message.setData(bundle);
                            message.arg1 = notificationId;
                            message.arg2 = -1;
                            myHandler.sendMessage(message);
                        }
                        while ((ch = is.read(buf)) != -1 && !cancelUpdate) {
                            fileOutput.write(buf, 0, ch);
                            totalRead += ch;
                            // Integer percent of the known length: for example, 5120 of 102400
                            // bytes gives 5.
                            int percent = (int) (totalRead * 100 / length);
                            // The cancel flag is checked after every 1024-byte write, so a cancel
                            // stops the loop within one buffer.
                            if (download.get(notificationId) == -2) {
                                Log.e("download", "notificationId:"+notificationId);
                                break;
                            }

                            // A message is posted only when the percent has risen by at least one
                            // over the stored value, for example stored 4 and new 5. That keeps
                            // the queue to about one message per percent. The map is updated first
                            // so the handler reads the new value.
                            if (percent - download.get(notificationId) >= 1) {
                                download.put(notificationId, percent);
                                Message message = myHandler.obtainMessage(3, percent);
                                Bundle bundle = new Bundle();
                                bundle.putString("name", name);
                                message.setData(bundle);
                                message.arg1 = notificationId;
                                myHandler.sendMessage(message);
                                if (download.get(notificationId) == -2) {
                                    Log.e("download", "notificationId:"+notificationId);
                                    break;
                                }
                            }
                        }
                        fileOutput.flush();
                        fileOutput.close();
                    }
                    // A -2 entry reports the cancel through message 4. Otherwise the finished file
                    // goes to message 2 for install, unless cancelUpdate ended the loop, in which
                    // case the partial file is deleted.
                    if(download.get(notificationId) == -2){
                        Message message = myHandler.obtainMessage(4, name+"下载已取消！");
                        message.arg1 = notificationId;
                        myHandler.sendMessage(message);
                    }else if (!cancelUpdate) {
                        Log.e("download", "4");
                        Message endmessage = myHandler.obtainMessage(2, tempFile);
                        endmessage.arg1 = notificationId;
                        Bundle bundle = new Bundle();
                        bundle.putString("name", name);
                        endmessage.setData(bundle);
                        myHandler.sendMessage(endmessage);
                    } else {
                        Log.e("download", "5");
                        tempFile.delete();
                    }
                    Log.e("download", "6");
                } catch (ClientProtocolException e) {
                    Log.e("download", "8");
                    e.printStackTrace();
                    if (tempFile != null && tempFile.exists()) {
                        tempFile.delete();
                    }
                    Message message = myHandler.obtainMessage(4, name+"下载失败：网络异常！");
                    message.arg1 = notificationId;
                    myHandler.sendMessage(message);
                } catch (IOException e) {
                    Log.e("download", "9");
                    e.printStackTrace();
                    if (tempFile != null && tempFile.exists()) {
                        tempFile.delete();
                    }
                    Message message = myHandler.obtainMessage(4, name+"下载失败：文件传输异常");
                    message.arg1 = notificationId;
                    myHandler.sendMessage(message);
                } catch (Exception e) {
                    Log.e("download", "10");
                    e.printStackTrace();
                    if (tempFile != null && tempFile.exists()) {
                        tempFile.delete();
                    }
                    Message message = myHandler.obtainMessage(4, name+"下载失败,"+e.getMessage());
                    message.arg1 = notificationId;
                    myHandler.sendMessage(message);
                }
                Log.e("download", "7");
            }
        });
    }

    /**
     * Writes the response body to mFile in 4096-byte chunks and calls Progress after each chunk
     * with the running byte count and the content length, which is -1 when unknown. It returns
     * true on a full read or when Progress returns -2, and false when there is no entity or a read
     * fails. The output stream is flushed and closed in finally on every path.
     */
    public static class FileStreamResponseHandler implements
            ResponseHandler<Boolean> {
        private File mFile;
        private Progress mProgress;
        private int notificationId;

        FileStreamResponseHandler(File file, Progress progress, int notificationId) {
            mFile = file;
            mProgress = progress;
            this.notificationId = notificationId;
        }

        @Override
        public Boolean handleResponse(HttpResponse response)
                throws ClientProtocolException, IOException {
            Log.d("down", "0");
            FileOutputStream fos = new FileOutputStream(mFile.getPath());
            Log.d("down", "1");
            HttpEntity entity = null;
            try {
                entity = response.getEntity();
                Log.d("down", "2");
                if (entity != null) {
                    try {
                        Log.d("down", "3");
                        Long size = entity.getContentLength();
                        Log.d("down", "4");
                        InputStream inputStream = entity.getContent();
                        Log.d("down", "5");
                        byte[] buf = new byte[4096];
                        int len = 0;
                        int bytesRead = 0;
                        while ((len = inputStream.read(buf)) != -1) {
                            fos.write(buf, 0, len);
                            bytesRead += len;
                            if (mProgress.run(bytesRead, size) == -2) {
                                return true;
                            }
                        }
                        return true;
                    } catch (IOException e) {
                        Log.e("FileStreamResponseHandler",
                                "Problem on downloading");
                    }
                }
                return false;
            } finally {
                Log.d("down", "6");
                fos.flush();
                Log.d("down", "7");
                fos.close();
                Log.d("down", "8");
            }
        }
    }

    /**
     * Callback used by FileStreamResponseHandler: state is the number of bytes read so far, and
     * max is the content length or -1.
     */
    public interface Progress {
        /**
         *
         * @return -2 下载提前取消
         */
        int run(long state, long max);
    }

    /**
     * Receives the cancel broadcast from a notification's delete button and turns it into the -2
     * flag that the download loops check.
     */
    public class DownloadReceiver extends BroadcastReceiver {
        public static final String CANCEL = "CANCEL";
        /** only this app, which holds it, may send the cancel */
        public static final String PERMISSION = "com.belvarex.plugin.permission.CANCEL_DOWNLOAD";
        Context ct = null;
        DownloadReceiver receiver;

        public DownloadReceiver(Context c) {
            this.ct = c;
            receiver = this;
        }

        public void registerAction(String action) {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("onReceive", intent.getAction());
            if (CANCEL.equals(intent.getAction())) {
                Log.e("onReceive", "CANCEL");
                Toast.makeText(context, "正在取消，请稍等", Toast.LENGTH_LONG).show();
                // An intent without the extra yields id 0, and an id not in the download map is
                // ignored, so a cancel arriving after completion does nothing.
                int id = intent.getIntExtra("notificationId", 0);
                if(!download.containsKey(id)) return;
                // While the entry is still -1, no progress has been reported yet. Message 4 is
                // therefore posted right away to remove the notification rather than waiting for
                // the worker's next check.
                if(download.get(id) == -1){
                    Message message = myHandler.obtainMessage(4, "下载已取消！");
                    message.arg1 = id;
                    myHandler.sendMessage(message);
                }
                // Set for every known id, including the -1 case above, so a running loop stops at
                // its next check.
                download.put(id, -2);
                Log.e("onReceive", "id:"+id);
            }
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required because callers pass the service context, not an
     * activity. The file Uri with the APK MIME type lets the system package installer handle the
     * view.
     */
    static void install(File apkFile, Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        context.startActivity(intent);
    }
}
