/*
 * Hosts a WebView limited to ORIGIN and hands it one .level file, either chosen by the user or
 * received through a view or send intent. readDocument validates and reads the file on a worker
 * thread, then stores it as a JSON string of name and base64, both in pending and in pending.json,
 * before asking the page to collect it. The page is told only after an allowed load has finished,
 * through grabImportReady, and reads the payload back through the GrabImport bridge. The screen
 * also carries a button that sets up or toggles ConnectionService, and it applies a setup cookie
 * file once.
 */
package com.syvirio.grabcreator;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

public final class ImportActivity extends Activity {
    private static final String ORIGIN = "https://grab.example";
    /**
     * PICK is the request code matched in onActivityResult; LIMIT caps a level at 8 MiB of raw
     * bytes, before base64 encoding.
     */
    private static final int PICK = 37, LIMIT = 8 * 1024 * 1024;
    private WebView web;
    /**
     * Holds the last JSON payload, or an empty string; it is volatile because the worker thread
     * writes it and the bridge reads it from another thread.
     */
    private volatile String pending = "";
    /**
     * True only between an allowed page finishing and the next page start; notifyPage does nothing
     * while it is false.
     */
    private boolean ready;

    /**
     * Accepts only https to this exact host, on the default port or 443, with no user info, so an
     * http URL or a subdomain fails.
     */
    private boolean allowed(Uri uri) {
        return uri != null && "https".equals(uri.getScheme()) && "grab.example".equals(uri.getHost())
            && (uri.getPort() == -1 || uri.getPort() == 443) && uri.getUserInfo() == null;
    }

    @Override public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Restores a payload saved by an earlier run so the page can still collect it; a file of
        // 16777216 bytes or more, or any read error, leaves pending empty.
        try { File f = new File(getFilesDir(), "pending.json"); if (f.exists() && f.length() < 16777216) pending = new String(readBounded(new FileInputStream(f), 16777216), StandardCharsets.UTF_8); } catch (Exception ignored) { }
        LinearLayout outer = new LinearLayout(this); outer.setOrientation(LinearLayout.VERTICAL);
        Button choose = new Button(this); choose.setText("Choose downloaded .level"); choose.setOnClickListener(v -> choose());
        outer.addView(choose);
        Button home = new Button(this);
        // configureHome runs on every creation, so the first opening with the permission granted
        // saves the current Wi-Fi as home.
        home.setText(ConnectionService.configureHome(this) ? "Home Wi-Fi auto-connect: ON · tap to pause" : "Set up home Wi-Fi auto-connect");
        home.setOnClickListener(v -> { boolean on = ConnectionService.toggle(this); home.setText(on ? "Home Wi-Fi auto-connect: ON · tap to pause" : "Home Wi-Fi auto-connect: OFF · tap to resume"); });
        outer.addView(home);
        web = new WebView(this);
        outer.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(outer);
        WebSettings settings = web.getSettings(); settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true); settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false); settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        CookieManager.getInstance().setAcceptCookie(true); CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);
        web.addJavascriptInterface(new ImportBridge(), "GrabImport");
        web.setWebViewClient(new WebViewClient() {
            // Returning true cancels navigation to any URL that allowed rejects, which keeps the
            // frame on the origin.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return !allowed(request.getUrl()); }
            // Subresources outside the origin get an empty text response instead of being fetched;
            // returning null lets WebView load allowed ones normally.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) { return allowed(request.getUrl()) ? null : new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0])); }
            @Override public void onPageStarted(WebView view, String url, Bitmap icon) { ready = false; }
            // A finished allowed load sets ready and notifies the page, in case a file arrived
            // before loading completed.
            @Override public void onPageFinished(WebView view, String url) { if (allowed(Uri.parse(url))) { ready = true; notifyPage(); CookieManager.getInstance().flush(); } }
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures are reported; pending is kept, so a later load can
                // still pick it up.
                if (request.isForMainFrame()) Toast.makeText(ImportActivity.this, "Connection unavailable. Your selected file is kept. Reopen the companion when connected.", Toast.LENGTH_LONG).show();
            }
        });
        // One-time owner cookie left by setup: applied if well-formed, then the file is deleted.
        File cookie = new File(getExternalFilesDir(null), "setup-cookie");
        // The value is applied only if it matches the exact pattern; the file is deleted either
        // way, a failed delete skips the flush, and all errors are swallowed.
        try { if (cookie.isFile()) { String value = new String(readBounded(new FileInputStream(cookie), 1024), StandardCharsets.UTF_8).trim(); if (value.matches("grab_owner=[A-Za-z0-9_-]{43}; Path=/; HttpOnly; SameSite=Strict; Max-Age=7776000; Secure")) CookieManager.getInstance().setCookie(ORIGIN, value); if (!cookie.delete()) throw new IOException("Setup cleanup failed"); CookieManager.getInstance().flush(); } } catch (Exception ignored) { }
        // The cookie is set before this first load, so the request can already carry it.
        web.loadUrl(ORIGIN + "/import/");
        handle(getIntent());
    }

    /**
     * Replaces the stored intent so later getIntent calls see the new one, then imports from it.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); handle(intent); }

    private void handle(Intent intent) {
        // VIEW supplies the URI as data and SEND as EXTRA_STREAM; any other action imports
        // nothing.
        Uri source = Intent.ACTION_VIEW.equals(intent.getAction()) ? intent.getData() : Intent.ACTION_SEND.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_STREAM) : null;
        if (source != null) readDocument(source);
    }

    private void choose() { Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT); picker.addCategory(Intent.CATEGORY_OPENABLE); picker.setType("*/*"); startActivityForResult(picker, PICK); }

    @Override protected void onActivityResult(int request, int result, Intent data) { super.onActivityResult(request, result, data); if (request == PICK && result == RESULT_OK && data != null) readDocument(data.getData()); }

    /**
     * Reads in 16 KiB chunks and throws once the total would pass limit, so a stream exactly at
     * the limit is accepted; the stream is closed in every case.
     */
    private byte[] readBounded(InputStream input, int limit) throws IOException { try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) { byte[] buffer = new byte[16384]; int count; while ((count = source.read(buffer)) != -1) { if (output.size() + count > limit) throw new IOException("Level is larger than 8 MB"); output.write(buffer, 0, count); } return output.toByteArray(); } }

    private void readDocument(Uri uri) {
        if (uri == null) return;
        new Thread(() -> {
            try {
                // Only content URIs are read, so a plain file URI from a view intent is refused
                // with a hint to use the picker.
                if (!"content".equals(uri.getScheme())) throw new IOException("Use Choose downloaded .level to select this file");
                String name = null;
                try (Cursor cursor = getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
                }
                // The display name must end in .level, ignoring case; a provider that returns no
                // name row also fails here.
                if (name == null || !name.toLowerCase(Locale.ROOT).endsWith(".level")) throw new IOException("Choose a GRAB .level file");
                byte[] bytes = readBounded(getContentResolver().openInputStream(uri), LIMIT);
                if (bytes.length == 0) throw new IOException("The file is empty");
                JSONObject payload = new JSONObject().put("name", name).put("base64", Base64.encodeToString(bytes, Base64.NO_WRAP));
                // pending is set before the file is written, so a failed save still leaves the
                // payload in memory while the toast reports the error.
                pending = payload.toString();
                try (FileOutputStream output = openFileOutput("pending.json", MODE_PRIVATE)) { output.write(pending.getBytes(StandardCharsets.UTF_8)); }
                // If the WebView is off the import page it reloads it, and onPageFinished then
                // notifies the page; otherwise the page is notified directly.
                runOnUiThread(() -> { if (!web.getUrl().startsWith(ORIGIN + "/import/")) web.loadUrl(ORIGIN + "/import/"); else notifyPage(); });
            } catch (Exception error) { runOnUiThread(() -> Toast.makeText(this, "Could not import: " + error.getMessage(), Toast.LENGTH_LONG).show()); }
        }).start();
    }

    /**
     * The script checks that grabImportReady exists, so a page without it ignores the call.
     */
    private void notifyPage() { if (ready) web.evaluateJavascript("window.grabImportReady && window.grabImportReady()", null); }
    @Override public void onBackPressed() { if (web.canGoBack()) web.goBack(); else super.onBackPressed(); }

    public final class ImportBridge {
        /**
         * Returns the payload JSON, or an empty string when nothing is pending.
         */
        @JavascriptInterface public String pendingFile() { return pending; }
        /**
         * The picker must be started on the UI thread, so chooseFile posts choose to it instead of
         * calling it directly.
         */
        @JavascriptInterface public void chooseFile() { runOnUiThread(ImportActivity.this::choose); }
    }
}
