/*
 * Robolectric tests for ImportActivity, whose layout holds a picker button, a home Wi-Fi button
 * and a WebView that loads PAGE with a JavaScript bridge named GrabImport. Documents come from a
 * fake provider under authority "docs", with byte streams registered per URI. Reading a file
 * happens on a worker thread, so settle joins new threads and then drains the main looper before
 * any assertion. The tests drive the activity through launcher, VIEW and SEND intents, picker
 * results, WebViewClient callbacks and back presses. They check the bridge's pendingFile JSON
 * (name and base64 bytes), toasts, the setup-cookie file and the "connection" preferences.
 */
package com.syvirio.grabcreator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImportActivityTest {
    /**
     * ORIGIN is the only origin the page may load from; PAGE is the URL the activity opens first.
     */
    static final String ORIGIN = "https://grab.example", PAGE = ORIGIN + "/import/";
    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<ImportActivity> controller;

    /** Answers the display-name query with the URI's last segment, as a document provider would. */
    public static final class Documents extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * The row holds one value, the URI's last segment, so the query must request exactly one
         * column or MatrixCursor rejects the row; the activity takes the file name from it.
         */
        @Override public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) { MatrixCursor c = new MatrixCursor(columns); c.addRow(new Object[] { uri.getLastPathSegment() }); return c; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before public void provider() { Robolectric.setupContentProvider(Documents.class, "docs"); }

    Uri doc(String name, byte[] bytes) {
        Uri uri = Uri.parse("content://docs/" + name);
        // File contents are served by the shadow content resolver from this registration, not by
        // the provider; a ByteArrayInputStream can be read through only once.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        return uri;
    }

    /**
     * The layout root is the first child of the content frame; in these tests child 0 is the
     * picker button, child 1 the home Wi-Fi button and child 2 the WebView.
     */
    static ViewGroup root(Activity a) { return (ViewGroup)((ViewGroup)a.findViewById(android.R.id.content)).getChildAt(0); }
    static Button button(Activity a, int index) { return (Button)root(a).getChildAt(index); }
    static WebView web(Activity a) { return (WebView)root(a).getChildAt(2); }
    static WebViewClient client(Activity a) { return shadowOf(web(a)).getWebViewClient(); }
    static ImportActivity.ImportBridge bridge(Activity a) { return (ImportActivity.ImportBridge)shadowOf(web(a)).getJavascriptInterface("GrabImport"); }

    /** Runs an action that may start the import worker, waits for that thread, then runs what it posted. */
    static void settle(Runnable action) throws InterruptedException {
        // Snapshot of the live threads, so only threads started by the action are joined
        // afterwards.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        action.run();
        // Only new threads with the default "Thread-" name are joined, for at most 5 seconds each;
        // a worker that runs longer leaves the test going on without its result.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (!before.contains(t) && t.getName().startsWith("Thread-")) t.join(5000);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    ImportActivity start(Intent intent) throws InterruptedException {
        // controller is assigned inside the action so it is set before settle waits for any worker
        // started during setup.
        settle(() -> controller = Robolectric.buildActivity(ImportActivity.class, intent).setup());
        return controller.get();
    }

    /**
     * Minimal request carrying only a URL and the main-frame flag, enough to call the client's
     * callbacks directly.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test public void launcherOpensImportPageWithBridge() throws Exception {
        // The launcher entry of the package must resolve to ImportActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(ImportActivity.class.getName(), launch.getComponent().getClassName());
        ImportActivity a = start(launch);
        assertEquals(PAGE, shadowOf(web(a)).getLastLoadedUrl());
        assertTrue(web(a).getSettings().getJavaScriptEnabled());
        // With nothing imported, pendingFile returns an empty string rather than null.
        assertEquals("", bridge(a).pendingFile());
    }

    @Test public void pickerImportsLevelAndNotifiesFinishedPage() throws Exception {
        ImportActivity a = start(null);
        button(a, 0).performClick();
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        Uri uri = doc("a.level", new byte[] { 1, 2, 3 });
        // The result goes through settle because reading the chosen document happens on the worker
        // thread.
        settle(() -> shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri)));
        JSONObject payload = new JSONObject(bridge(a).pendingFile());
        assertEquals("a.level", payload.getString("name"));
        assertArrayEquals(new byte[] { 1, 2, 3 }, Base64.decode(payload.getString("base64"), Base64.NO_WRAP));
        // The payload is also saved to pending.json in the internal files directory;
        // payloadOfEarlierRunIsRestored depends on this.
        assertTrue(new File(a.getFilesDir(), "pending.json").isFile());
        // No script runs while the page has not finished; the ready call after onPageFinished
        // checks that the page defines the hook before calling it.
        assertNull(shadowOf(web(a)).getLastEvaluatedJavascript());
        client(a).onPageFinished(web(a), PAGE);
        assertEquals("window.grabImportReady && window.grabImportReady()", shadowOf(web(a)).getLastEvaluatedJavascript());
    }

    @Test public void viewAtStartAndSendLaterImport() throws Exception {
        // The upper-case ".LEVEL" extension is still accepted, so the extension check ignores
        // case.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(doc("a.LEVEL", new byte[] { 4 }), "application/octet-stream");
        assertEquals(ImportActivity.class.getName(), app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        ImportActivity a = start(view.setClass(app, ImportActivity.class));
        assertEquals("a.LEVEL", new JSONObject(bridge(a).pendingFile()).getString("name"));
        Intent send = new Intent(Intent.ACTION_SEND).setType("application/octet-stream").putExtra(Intent.EXTRA_STREAM, doc("b.level", new byte[] { 5 }));
        assertEquals(ImportActivity.class.getName(), app.getPackageManager().resolveActivity(send, 0).activityInfo.name);
        // A later SEND replaces the payload that the VIEW intent set at start.
        settle(() -> controller.newIntent(send));
        assertEquals("b.level", new JSONObject(bridge(a).pendingFile()).getString("name"));
    }

    @Test public void refusedFilesKeepEarlierPayload() throws Exception {
        ImportActivity a = start(new Intent(Intent.ACTION_VIEW, doc("a.level", new byte[] { 1 })));
        String earlier = bridge(a).pendingFile();
        Uri[] refused = { doc("a.txt", new byte[] { 1 }), doc("empty.level", new byte[0]), doc("big.level", new byte[8 * 1024 * 1024 + 1]), Uri.parse("file:///sdcard/a.level") };
        String[] reasons = { "Choose a GRAB .level file", "The file is empty", "Level is larger than 8 MB", "Use Choose downloaded .level to select this file" };
        for (int i = 0; i < refused.length; i++) {
            Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, refused[i]);
            settle(() -> controller.newIntent(send));
            assertEquals("Could not import: " + reasons[i], ShadowToast.getTextOfLatestToast());
            // A refused file leaves the earlier pendingFile string exactly as it was.
            assertEquals(earlier, bridge(a).pendingFile());
        }
    }

    @Test public void payloadOfEarlierRunIsRestored() throws Exception {
        // The first activity saves the payload; a second start with no intent is expected to
        // return the same JSON string.
        String saved = bridge(start(new Intent(Intent.ACTION_VIEW, doc("a.level", new byte[] { 9 })))).pendingFile();
        assertFalse(saved.isEmpty());
        assertEquals(saved, bridge(start(null)).pendingFile());
    }

    @Test public void onlyTheOriginIsLoadedAndNotified() throws Exception {
        ImportActivity a = start(null);
        WebViewClient c = client(a);
        // Port 443 is the HTTPS default, so the explicit form counts as the same origin:
        // navigation is not overridden and the request is not intercepted.
        for (String url : new String[] { PAGE, "https://grab.example:443/x" }) {
            assertFalse(c.shouldOverrideUrlLoading(web(a), request(url, true)));
            assertNull(c.shouldInterceptRequest(web(a), request(url, false)));
        }
        // Each URL differs from ORIGIN in just one part (scheme, subdomain, port, user info or
        // host); main-frame navigation is overridden and subresource requests get a non-null
        // replacement response.
        for (String url : new String[] { "http://grab.example/", "https://a.grab.example/", "https://grab.example:8443/", "https://u@grab.example/", "https://other.example/" }) {
            assertTrue(url, c.shouldOverrideUrlLoading(web(a), request(url, true)));
            assertNotNull(url, c.shouldInterceptRequest(web(a), request(url, false)));
        }
        // A page finishing on another origin must not trigger the ready script.
        c.onPageFinished(web(a), "https://other.example/import/");
        assertNull(shadowOf(web(a)).getLastEvaluatedJavascript());
        // A failed subresource shows no toast; only a failed main-frame load shows the "Connection
        // unavailable." toast.
        c.onReceivedError(web(a), request(PAGE, false), null);
        assertNull(ShadowToast.getTextOfLatestToast());
        c.onReceivedError(web(a), request(PAGE, true), null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Connection unavailable."));
    }

    @Test public void setupCookieIsAppliedOnceWhenWellFormed() throws Exception {
        File file = new File(app.getExternalFilesDir(null), "setup-cookie");
        // A cookie with a short value is refused, yet the file is still deleted.
        Files.writeString(file.toPath(), "grab_owner=short; Path=/");
        start(null);
        assertFalse(file.exists());
        assertNull(CookieManager.getInstance().getCookie(ORIGIN));
        // The token is 43 characters of letters, digits, underscore and hyphen.
        String token = "abcdefghij_ABCDEFGHIJ-0123456789abcdefghijk";
        Files.writeString(file.toPath(), "grab_owner=" + token + "; Path=/; HttpOnly; SameSite=Strict; Max-Age=7776000; Secure\n");
        start(null);
        assertFalse(file.exists());
        // getCookie returns only name=value, so attributes such as HttpOnly and Max-Age do not
        // show here; the file is deleted after use.
        assertEquals("grab_owner=" + token, CookieManager.getInstance().getCookie(ORIGIN));
    }

    @Test public void homeWifiIsSetUpPausedAndResumed() throws Exception {
        // Without WRITE_SECURE_SETTINGS the button offers setup, and no service is started.
        assertEquals("Set up home Wi-Fi auto-connect", button(start(null), 1).getText().toString());
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(app).grantPermissions("android.permission.WRITE_SECURE_SETTINGS");
        ConnectionServiceTest.onWifi(app, 3);
        // With the permission granted and Wi-Fi id 3 current, starting the activity saves id 3 and
        // starts ConnectionService.
        Button home = button(start(null), 1);
        assertEquals(3, app.getSharedPreferences("connection", Context.MODE_PRIVATE).getInt("networkId", -1));
        assertEquals(ConnectionService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("Home Wi-Fi auto-connect: ON · tap to pause", home.getText().toString());
        Settings.Global.putInt(app.getContentResolver(), "adb_wifi_enabled", 1);
        // Pausing stops the service and sets adb_wifi_enabled to 0; the next click resumes it and
        // starts the service again.
        home.performClick();
        assertEquals("Home Wi-Fi auto-connect: OFF · tap to resume", home.getText().toString());
        assertEquals(ConnectionService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(0, Settings.Global.getInt(app.getContentResolver(), "adb_wifi_enabled", -1));
        home.performClick();
        assertEquals("Home Wi-Fi auto-connect: ON · tap to pause", home.getText().toString());
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test public void backGoesBackInPageHistoryThenCloses() throws Exception {
        ImportActivity a = start(null);
        shadowOf(web(a)).setCanGoBack(true);
        // While the page history can go back, back moves the WebView back instead of finishing;
        // once it cannot, back finishes the activity.
        a.onBackPressed();
        assertEquals(1, shadowOf(web(a)).getGoBackInvocations());
        assertFalse(a.isFinishing());
        shadowOf(web(a)).setCanGoBack(false);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test public void pageChooseFileOpensPicker() throws Exception {
        ImportActivity a = start(null);
        bridge(a).chooseFile();
        // Idling the main looper lets work that chooseFile queued there run before the started
        // activity is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
    }
}
