/*
 * Passes WebView downloads to the system DownloadManager. The file name is taken from
 * Content-Disposition, the page's cookies and user agent are forwarded, the file is saved to the
 * public Downloads folder, and a toast is shown. On any exception the listener asks for storage
 * write permission if it is not yet granted; the download itself is not retried.
 */
package kr.jalviro.umobile4lib;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.net.URLDecoder;

import kr.jalviro.umobile4lib.common.BaseActivity;

public class UMobileDownloadListener  extends BaseActivity implements DownloadListener {
    private Context mContext = null;
    public UMobileDownloadListener(WebView webView) {
        mContext = webView.getContext();
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            DownloadManager downloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
            // Example: attachment; filename="report.pdf"; has the text after filename= taken, the
            // trailing semicolon dropped and the quotes stripped, leaving report.pdf.
            String filename = URLDecoder.decode(contentDisposition, "UTF-8");

            if (filename != null && filename.length() > 0) {
                int startIndex = filename.indexOf("filename=");
                if (startIndex > -1) {
                    filename = filename.substring(startIndex + "filename=".length()).trim();
                }
                if (filename.endsWith(";")) {
                    filename = filename.substring(0, filename.length()-1);
                }
                if (filename.startsWith("\"") && filename.endsWith("\"")) {
                    filename = filename.substring(1, filename.length()-1);
                }
                // Only the part after the last slash or backslash is kept, so a/b/c.txt becomes
                // c.txt; a bare . or .. falls back to a name guessed from the URL and mime type.
                filename = filename.substring(Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\')) + 1);
                if (".".equals(filename) || "..".equals(filename)) {
                    filename = URLUtil.guessFileName(url, null, mimetype);
                }
            }

            String cookies = CookieManager.getInstance().getCookie(url);
            request.addRequestHeader("Cookie", cookies);
            request.setMimeType(mimetype);
            request.addRequestHeader("User-Agent", userAgent);
            request.setDescription("Downloading File");
            request.setAllowedOverMetered(true);
            request.setAllowedOverRoaming(true);
            request.setTitle(filename);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                request.setRequiresCharging(false);
            }
            request.allowScanningByMediaScanner();
            request.setAllowedOverMetered(true);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            // The cleaned name is both the notification title and the file name in Downloads.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
            downloadManager.enqueue(request);
            String message = mContext.getResources().getString(BaseActivity.getStringId("download_file", mContext));
            Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();

        } catch (Exception e) {
            e.printStackTrace();
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // The cast requires the WebView's context to be an Activity; 1004 is the request
                // code returned to its permission callback.
                ActivityCompat.requestPermissions((Activity) mContext,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1004);
            }
        }
    }
}
