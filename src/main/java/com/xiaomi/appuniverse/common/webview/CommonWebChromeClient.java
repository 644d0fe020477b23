/*
 * Lets pages in a WebView pick files by launching a chooser activity through the hosting
 * BaseActivity and passing the chosen URIs back to the WebView. The onShowFileChooser path returns
 * an array of URIs through mFilePathCallback. The openFileChooser overloads all funnel into the
 * two-argument form, which returns a single URI through mUploadMessage. Each pending callback is
 * answered once and then cleared when the activity result arrives.
 */
package com.xiaomi.appuniverse.common.webview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.annotation.Keep;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class CommonWebChromeClient extends WebChromeClient {
    protected BaseActivity activity;
    protected ValueCallback<Uri> mUploadMessage;
    protected ValueCallback<Uri[]> mFilePathCallback;
    private static final String PICK_UPPER_BOUND = "pick-upper-bound";

    /**
     * The context must be a BaseActivity; any other type fails the cast with ClassCastException.
     */
    public CommonWebChromeClient(Context context) {
        this((BaseActivity) context);
    }

    public CommonWebChromeClient(BaseActivity activity) {
        this.activity = activity;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onShowFileChooser(WebView webView,
                                     ValueCallback<Uri[]> filePathCallback,
                                     WebChromeClient.FileChooserParams fileChooserParams) {
        // Make sure there is no existing message
        if (mFilePathCallback != null) {
            mFilePathCallback.onReceiveValue(null);
        }
        mFilePathCallback = filePathCallback;
        Intent intent = fileChooserParams.createIntent();
        intent.putExtra(PICK_UPPER_BOUND, 1);
        activity.startActivityForResult(intent,
                new BaseActivity.ActivityResultCallback() {

                    @Override
                    public void onResult(Intent data, int resultCode) {
                        // A cancelled pick or missing data leaves the list empty, so the WebView
                        // receives an empty array rather than null.
                        List<Uri> resultUris = new ArrayList<Uri>();

                        if (resultCode == Activity.RESULT_OK && data != null) {
                            ClipData clipData = data.getClipData();
                            // Multi-select results arrive in ClipData, and the data string is used
                            // only when ClipData yields no URI. For example, one file picked with
                            // no clip items gives a one-element array built from getDataString.
                            if (clipData != null) {
                                for (int i = 0; i < clipData.getItemCount(); ++i) {
                                    Uri uri = clipData.getItemAt(i).getUri();
                                    if (uri != null) {
                                        resultUris.add(uri);
                                    }
                                }
                            }
                            if (resultUris.isEmpty()) {
                                String dataString = data.getDataString();
                                if (dataString != null) {
                                    resultUris.add(Uri.parse(dataString));
                                }
                            }
                        }

                        mFilePathCallback.onReceiveValue(resultUris.toArray(new Uri[0]));
                        // Cleared so that a later request does not complete a callback that has
                        // already been answered.
                        mFilePathCallback = null;
                    }

                });
        return true;
    }

    @Keep
    public void openFileChooser(ValueCallback<Uri> valueCallback) {
        openFileChooser(valueCallback, null);
    }

    @Keep
    public void openFileChooser(ValueCallback valueCallback, String acceptType) {
        mUploadMessage = valueCallback;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType(TextUtils.isEmpty(acceptType) ? "*/*" : acceptType);
        String fileChooserTitle = activity.getString(R.string.choose_file);
        activity.startActivityForResult(Intent.createChooser(i, fileChooserTitle),
                new BaseActivity.ActivityResultCallback() {

                    @Override
                    public void onResult(Intent data, int resultCode) {
                        if (mUploadMessage != null) {
                            // Delivers null when the pick is cancelled or no intent comes back,
                            // and otherwise the single data URI.
                            Uri result = data == null || resultCode != Activity.RESULT_OK ? null : data.getData();
                            mUploadMessage.onReceiveValue(result);
                            mUploadMessage = null;
                        }
                    }

                });
    }

    @Keep
    public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
        openFileChooser(valueCallback, acceptType);
    }

}
