package org.apache.cordova.inappbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import com.quanotra.MobileCampus.cufenew.AppTest;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

public class InAppBrowserDownloadsTest extends AppTest {
    private HttpServer server;
    private String base, local;

    /** /go/NAME redirects from 127.0.0.1 to localhost, then to /files/NAME, which answers with the Content-Disposition in the query. */
    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base once the server
        // has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/go/")) {
                String to = exchange.getRequestHeaders().getFirst("Host").startsWith("127.") ? local + path : "/files/" + path.substring(4);
                // The raw query is passed on still encoded, so the disposition survives both
                // redirects unchanged.
                exchange.getResponseHeaders().add("Location", to + "?" + exchange.getRequestURI().getRawQuery());
                exchange.sendResponseHeaders(302, -1);
            } else {
                // getQuery decodes once: attachment;%20filename=%22timetable.xlsx%22 becomes
                // attachment; filename="timetable.xlsx", while %25E6 becomes %E6, leaving
                // filename* percent-encoded for the plugin to decode.
                String disposition = exchange.getRequestURI().getQuery();
                // An empty query, as in notes.txt?, sends no header, so the file name must then
                // come from the URL path.
                if (disposition != null && !disposition.isEmpty()) {
                    exchange.getResponseHeaders().add("Content-Disposition", disposition);
                }
                exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
                // The length of 1 matches the single byte written next.
                exchange.sendResponseHeaders(200, 1);
                exchange.getResponseBody().write('x');
            }
            // Closing ends the exchange for the 302 answers as well as the 200 ones.
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        local = base.replace("127.0.0.1", "localhost");
        // Registers pdf so that the intent that opens the finished download can carry
        // application/pdf.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Opens a page in the InAppBrowser and returns its WebView's download listener. */
    private DownloadListener openBrowser() throws Exception {
        launch(false);
        // The arguments are a JavaScript-style array: the URL, the _blank target and the window
        // options.
        exec("InAppBrowser", "open", "['" + base + "/files/index.html?', '_blank', 'location=yes']");
        // inAppWebView is read by reflection to reach the listener that the plugin set on its
        // WebView.
        Field field = InAppBrowser.class.getDeclaredField("inAppWebView");
        field.setAccessible(true);
        WebView view = (WebView) field.get(plugin("InAppBrowser"));
        return shadowOf(view).getDownloadListener();
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /** Waits for the download thread and the UI thread until the request count reaches count. */
    private DownloadManager.Request awaitRequest(int count) throws Exception {
        // Polls up to 500 times at 10 ms, about 5 s, calling idle() between sleeps so that work
        // posted by the plugin can run.
        for (int i = 0; i < 500 && downloads().getRequestCount() < count; i++) {
            Thread.sleep(10);
            idle();
        }
        // Fails if the count was not reached or was passed.
        assertEquals(count, downloads().getRequestCount());
        // Requests are indexed from 0, so the count-th request sits at count - 1.
        return downloads().getRequest(count - 1);
    }

    private static String fileName(DownloadManager.Request request) {
        return shadowOf(request).getDestination().getLastPathSegment();
    }

    /** Sends a broadcast as DownloadManager does: a click carries only the clicked ids. */
    private void broadcast(String action, long id) {
        Intent intent = new Intent(action).setPackage(activity.getPackageName());
        // DownloadManager sends clicked ids as a long array but a completed download as one long
        // id, so each action gets its own extra.
        activity.sendBroadcast(DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)
                ? intent.putExtra(DownloadManager.EXTRA_NOTIFICATION_CLICK_DOWNLOAD_IDS, new long[] {id})
                : intent.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
    }

    @Test
    public void downloadAsksPermissionFollowsRedirectAndOpensFile() throws Exception {
        DownloadListener listener = openBrowser();
        CookieManager.getInstance().setCookie(base, "sid=1");
        // The %25 escapes survive the server's single decoding as %E6..., the UTF-8 bytes of the
        // expected name.
        listener.onDownloadStart(base + "/go/report?attachment;%20filename*=UTF-8''%25E6%258A%25A5%25E5%2591%258A.pdf",
                "UA", null, "application/octet-stream", 1);
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // The request code is taken from the prompt and echoed back, as the system would, after
        // the grant.
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        shadowOf(activity.getApplication()).grantPermissions(permissions);
        activity.onRequestPermissionsResult(requestCode, permissions, new int[] {PackageManager.PERMISSION_GRANTED});

        DownloadManager.Request request = awaitRequest(1);
        assertEquals(local + "/files/report?attachment;%20filename*=UTF-8''%25E6%258A%25A5%25E5%2591%258A.pdf",
                shadowOf(request).getUri().toString());
        assertFalse(shadowOf(request).getRequestHeaders().toString().contains("sid=1"));
        assertEquals("报告.pdf", fileName(request));

        // The status is set on the shadow so that the completion handler sees a successful
        // download.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Id 0 is taken to be the first enqueued download, as the check that the data ends in /0
        // expects.
        broadcast(DownloadManager.ACTION_DOWNLOAD_COMPLETE, 0);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        assertTrue(open.getDataString().endsWith("/0"));
        // A click on a finished download's notification opens the same file again.
        broadcast(DownloadManager.ACTION_NOTIFICATION_CLICKED, 0);
        assertEquals(open.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void notificationClickCancelsAndCloseUnregisters() throws Exception {
        DownloadListener listener = openBrowser();
        // A blob: URL is rejected with a toast before any permission is asked.
        listener.onDownloadStart("blob:" + base + "/x", "UA", null, "text/plain", 1);
        assertEquals("文件下载失败，请使用合法的HTTP地址！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // Granting in advance skips the permission prompt, so the download proceeds at once.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        listener.onDownloadStart(base + "/files/notes.txt?", "UA", null, "text/plain", 1);
        awaitRequest(1);
        Intent click = new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED).setPackage(activity.getPackageName());
        assertTrue(shadowOf(activity.getApplication()).hasReceiverForIntent(click));
        // A click while the download is still pending cancels it, so the recorded request count
        // falls back to 0.
        broadcast(DownloadManager.ACTION_NOTIFICATION_CLICKED, 0);
        assertEquals(0, downloads().getRequestCount());
        assertEquals("已经取消下载", ShadowToast.getTextOfLatestToast());

        // Closing the browser must unregister the receiver for notification clicks.
        exec("InAppBrowser", "close", "[]");
        assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(click));
    }

    @Test
    public void fileNameComesFromContentDispositionOrUrl() throws Exception {
        DownloadListener listener = openBrowser();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String[][] cases = {
            {"/files/a?attachment;%20filename=%22timetable.xlsx%22", "timetable.xlsx"},
            {"/files/notes.txt?", "notes.txt"},
        };
        for (int i = 0; i < cases.length; i++) {
            listener.onDownloadStart(base + cases[i][0], "UA", null, "application/octet-stream", 1);
            // i + 1 because requests add up across cases, and the latest one is checked.
            assertEquals(cases[i][1], fileName(awaitRequest(i + 1)));
        }
    }
}
