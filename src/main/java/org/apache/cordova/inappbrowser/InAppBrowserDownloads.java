/*
 * Handles downloads started from the in-app browser's web view by accepting only http/https links,
 * asking for external storage write permission where needed, and then queueing the file with the
 * system DownloadManager. On a pool thread, redirects are followed by hand to find the final URL
 * and its headers. Back on the UI thread, a file name and MIME type are derived and the request is
 * enqueued. The url, userAgent, contentDisposition, mimetype and cookie fields carry one pending
 * download from onDownloadStart through processDownload to downloadMainActivity, and each step
 * overwrites them for the next. A broadcast receiver registered after each enqueue opens a
 * finished file, or cancels an unfinished one when its notification is clicked, and
 * closeBroadcastReceiver unregisters it.
 */
package org.apache.cordova.inappbrowser;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.LongSparseArray;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.Toast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

public class InAppBrowserDownloads implements DownloadListener{

    private InAppBrowser plugin;
    /**
     * Set to true only when downloadMainActivity registers the receiver, so closeBroadcastReceiver
     * unregisters only after a registration has happened.
     */
    private boolean mReceiverTag=false;
    /**
     * These fields hold one pending download at a time, and each onDownloadStart replaces them;
     * the redirect pass and the filename logic rewrite several of them in place.
     */
    private String url,userAgent,contentDisposition,mimetype,cookie;

    public InAppBrowserDownloads(InAppBrowser inApp){
            plugin = inApp;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

        if(!Pattern.matches("^(https?:\\/\\/).+$", url))
        {
            System.out.println("InAppBrowser Download Url Mismatch HTTP====>"+url);
            Toast.makeText(plugin.cordova.getActivity().getApplicationContext(),"文件下载失败，请使用合法的HTTP地址！",Toast.LENGTH_LONG).show();
            return;
        }

        // The values are stored before the permission branch because processDownload takes no
        // arguments and may be reached later from onRequestPermissionResult.
        this.url = url;
        this.userAgent = userAgent;
        this.contentDisposition = contentDisposition;
        this.mimetype = mimetype;

        // A runtime grant is only needed from API 23; requestPermission returns at once and its
        // outcome arrives in onRequestPermissionResult under request code 314159.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(plugin.cordova.getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
                plugin.cordova.requestPermission(plugin,314159,Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }else{
                processDownload();
            }
        }else{
            processDownload();
        }
    }

    /**
     * Only request code 314159 is handled. Each grant result is acted on separately: a denial
     * shows a toast, a grant starts processDownload, and an empty array does nothing.
     */
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        switch(requestCode) {
            case 314159:
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(plugin.cordova.getActivity().getApplicationContext(),"文件下载失败，请开启存储权限！",Toast.LENGTH_LONG).show();
                    }else{
                        processDownload();
                    }
                }
        }
    }


    /**
     * Network access runs on the cordova thread pool because Android forbids it on the main
     * thread, and the finally block always hands off to downloadMainActivity.
     */
    protected void processDownload(){
        Toast.makeText(plugin.cordova.getActivity().getApplicationContext(),"开始文件下载",Toast.LENGTH_LONG).show();
        plugin.cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                // The cookie is fetched for the original url first, so the UI step still has it if
                // the redirect pass throws.
                cookie = CookieManager.getInstance().getCookie(url);
                try {
                    String downloadLink = url;
                    // follow redirects by hand to find the final file url
                    for (;;) {
                        URL u = new URL(downloadLink);
                        HttpURLConnection con = (HttpURLConnection) u.openConnection();
                        // Automatic redirects are off so each hop's Location header can be read
                        // and followed here.
                        con.setInstanceFollowRedirects(false);
                        // each hop gets only its own host's cookies
                        con.setRequestProperty("Cookie", CookieManager.getInstance().getCookie(downloadLink));
                        con.setRequestProperty("User-Agent", userAgent);
                        con.addRequestProperty("Referer", url);
                        con.addRequestProperty("Accept-Language","utf-8");

                        // Reading a header sends the request. Each hop overwrites these fields, so
                        // after a 302 followed by a 200 they hold the 200 response's values.
                        contentDisposition = con.getHeaderField("Content-Disposition");
                        mimetype = con.getHeaderField("Content-Type");

                        String newLocation = con.getHeaderField("Location");
                        con.disconnect();

                        // The loop ends at the first response with no Location, or with a blank
                        // one.
                        if (newLocation==null || newLocation.trim().equals(""))
                            break;

                        downloadLink = newLocation;

                        if(downloadLink.startsWith("/")){
                            downloadLink = u.getProtocol()+"://"+u.getAuthority()+downloadLink;
                        }

                    }

                    System.out.println("Redirect to final file url: "+downloadLink);

                    // This is reached only when the loop ends normally, and it makes
                    // DownloadManager fetch the final location with that host's cookie.
                    url = downloadLink;
                    cookie = CookieManager.getInstance().getCookie(url);

                }catch (Exception ex){
                    System.out.println(ex.getMessage());
                }finally {
                    downloadMainActivity();
                }
                }
            });
    }

    private void downloadMainActivity(){
        plugin.cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.addRequestHeader("Cookie", cookie);
                    request.addRequestHeader("User-Agent", userAgent);
                    request.addRequestHeader("Referer", url);
                    request.addRequestHeader("Accept-Language", "utf-8");

                    // allowScanningByMediaScanner and the notification visibility are only
                    // available from API 11.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        request.allowScanningByMediaScanner();
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    }

                    // The name stays empty when there is no Content-Disposition, so it is guessed
                    // below.
                    String filename="";

                    if (contentDisposition == null || "".equals(contentDisposition)) {

                        //do nothing

                    } else if (contentDisposition.contains("filename*")) {
                        // This parses the extended form charset'lang'value. For
                        // filename*=UTF-8''a%20b.pdf, split("'") gives ["UTF-8", "", "a%20b.pdf"],
                        // and arr[2] stays percent-encoded until URLDecoder runs below.
                        Pattern regex = Pattern.compile("(?<=filename\\*)\\s*=\\s*([^;\\s]*).*", Pattern.CASE_INSENSITIVE);
                        Matcher regexMatcher = regex.matcher(contentDisposition);

                        if (regexMatcher.find()) {
                            String encodedFileName = regexMatcher.group(1);
                            if (encodedFileName.contains("'")) {
                                String arr[] = encodedFileName.split("'");
                                if(arr.length>2){
                                    filename = arr[2].trim();
                                }else{
                                    filename = "";
                                }
                            }else{
                                filename = "";
                            }
                            // The header is rewritten to the plain quoted form so
                            // URLUtil.guessFileName can read it if needed.
                            contentDisposition = "attachment;filename=\"" + filename + "\"";
                        }
                    } else if (contentDisposition.contains("filename")) {
                        // Group 1 captures an optional opening quote and \1 requires the same
                        // closing one, so attachment; filename="r 1.pdf" gives "r 1.pdf".
                        Pattern regex = Pattern.compile("(?<=filename)\\s*=\\s*(\"?)([^\"]*)\\1.*", Pattern.CASE_INSENSITIVE);
                        Matcher regexMatcher = regex.matcher(contentDisposition);

                        if (regexMatcher.find()) {
                            filename  = regexMatcher.group(2).trim();
                            contentDisposition = "attachment;filename=\"" + filename + "\"";
                        }
                    }

                    // A name without a dot has no extension, so it is guessed from the URL, header
                    // and type. application/octet-stream is passed as null so it adds no type
                    // hint.
                    if(!filename.contains(".")){
                        String mimeType = mimetype;
                        if (mimeType != null && mimeType.equals("application/octet-stream")) {
                            mimeType = null;
                        }
                        filename = URLUtil.guessFileName(url, contentDisposition, mimeType);
                    }

                    if ("".equals(filename)) {
                        filename = "unknownFile.txt";
                    }

                    // Every '-', '(' and ')' is removed before decoding, so "my-file(1).pdf"
                    // becomes "myfile1.pdf".
                    filename = filename.replaceAll("-|\\(|\\)","");
                    // URLDecoder also turns '+' into a space, and a malformed % sequence throws,
                    // which ends in the failure toast below.
                    filename = URLDecoder.decode(filename, "utf-8");
                    // getName keeps only the last path segment, so a decoded "a/b/c.pdf" becomes
                    // "c.pdf"; an empty name, ".", or ".." falls back to unknownFile.txt.
                    filename = new File(filename).getName().trim();
                    if ("".equals(filename) || ".".equals(filename) || "..".equals(filename)) {
                        filename = "unknownFile.txt";
                    }

                    // A MIME type known for the lowercased extension replaces the server's type,
                    // so "c.pdf" sets application/pdf; an unknown extension keeps the server
                    // value, which may be null.
                    if(filename.contains(".")){
                        String extensionCode = filename.substring(filename.lastIndexOf(".")+1);
                        if(extensionCode!=null && extensionCode.length()>0) {
                            MimeTypeMap mime = MimeTypeMap.getSingleton();
                            String extensionType = mime.getMimeTypeFromExtension(extensionCode.toLowerCase());
                            if (extensionType != null) mimetype = extensionType;
                        }
                    }

                    System.out.println("download file name: "+filename + " and mime type: "+mimetype);

                    request.setMimeType(mimetype);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);

                    DownloadManager dm = (DownloadManager) plugin.cordova.getActivity().getSystemService(Context.DOWNLOAD_SERVICE);

                    // The receiver is registered after each successful enqueue, and the flag is
                    // set first so closeBroadcastReceiver knows to unregister it.
                    if(dm!=null){
                        dm.enqueue(request);

                        IntentFilter intentFilter = new IntentFilter();
                        intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                        intentFilter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);

                        mReceiverTag=true;
                        plugin.cordova.getActivity().registerReceiver(receiver, intentFilter);
                    }

                } catch (Exception ex) {
                    // Any exception while building or enqueueing the request ends here with a
                    // toast and a stack trace.
                    Toast.makeText(plugin.cordova.getActivity().getApplicationContext(),"文件下载失败，网络状态不佳！",Toast.LENGTH_LONG).show();
                    ex.printStackTrace();
                }
            }
        });
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        // Records the ids of downloads that finished while the receiver was registered, so a later
        // notification click can tell finished downloads from running ones.
        private LongSparseArray<Boolean> finishDownloadIdMap = new LongSparseArray<>();

        @Override
        public void onReceive(Context context, Intent intent) {

            // Broadcasts whose intent package is not this app's are ignored.
            if (!plugin.cordova.getActivity().getPackageName().equals(intent.getPackage())){
                return;
            }
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            String action = intent.getAction();
            long[] clickedIds = intent.getLongArrayExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS);
            // A completion carries a single EXTRA_DOWNLOAD_ID, while a click carries an array, of
            // which the first id is used; -1 means no id was found.
            if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action) && clickedIds != null && clickedIds.length > 0) downloadId = clickedIds[0];
            if (downloadId == -1L) return;
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {

                Toast.makeText(plugin.cordova.getActivity().getApplicationContext(),"文件下载完成",Toast.LENGTH_LONG).show();

                finishDownloadIdMap.put(downloadId, true);
                openDownloadFile(context, downloadId);
            } else if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
                // Clicking a finished download opens it again. Otherwise every clicked id is
                // removed from DownloadManager, which cancels those downloads.
                if (finishDownloadIdMap.get(downloadId, false)) {
                    openDownloadFile(context, downloadId);
                } else {
                    DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    if(dm!=null){
                        dm.remove(clickedIds);
                        Toast.makeText(plugin.cordova.getActivity().getApplicationContext(),"已经取消下载",Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

        // getUriForDownloadedFile gives null when the download did not succeed, so nothing opens.
        // The MIME type comes from the shared field, which was set by the latest
        // downloadMainActivity.
        private void openDownloadFile(Context context, long downloadId) {
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            if(downloadManager==null)
                return;
            Uri uri = downloadManager.getUriForDownloadedFile(downloadId);
            if (uri == null) return;
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // From API 24 the viewer needs FLAG_GRANT_READ_URI_PERMISSION to read the content
                // uri. setDataAndTypeAndNormalize, available from API 16, lowercases the scheme
                // and the MIME type.
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
                    intent.setDataAndTypeAndNormalize(uri, mimetype);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }else if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN){
                    intent.setDataAndTypeAndNormalize(uri, mimetype);
                } else{
                    intent.setDataAndType(uri, mimetype);
                }
                plugin.cordova.getActivity().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The flag is cleared before unregistering, and the IllegalArgumentException thrown for a
     * receiver that is not registered is caught and logged.
     */
    public void closeBroadcastReceiver() {
        try {
            if(mReceiverTag) {
                mReceiverTag = false;
                plugin.cordova.getActivity().unregisterReceiver(receiver);
            }
        }catch (IllegalArgumentException e){
            e.printStackTrace();
        }
    }

}
