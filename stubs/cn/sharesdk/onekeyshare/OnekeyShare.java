// Stand-in for ShareSDK's OnekeyShare (not served): lists the platforms that are not hidden, runs the
// customize callback for the one chosen, then hands the file (or text) to Android's ACTION_SEND chooser.
package cn.sharesdk.onekeyshare;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.system.email.Email;
import cn.sharesdk.system.text.ShortMessage;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

public class OnekeyShare {
    private final List<String> platforms = new ArrayList<>(Arrays.asList(Wechat.NAME, QQ.NAME, ShortMessage.NAME, Email.NAME));
    private ShareContentCustomizeCallback callback;

    /** Nothing is authorised here, so there is nothing to turn off. */
    public void disableSSOWhenAuthorize() {
    }

    public void addHiddenPlatform(String name) {
        platforms.remove(name);
    }

    public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
        this.callback = callback;
    }

    /**
     * Shows the names in a plain AlertDialog. ShareSDK's OnekeyShare shows its own share panel and
     * posts through the chosen platform's SDK.
     */
    public void show(final Context context) {
        final String[] names = platforms.toArray(new String[0]);
        new AlertDialog.Builder(context).setItems(names, (dialog, which) -> share(context, new Platform(names[which]))).show();
    }

    private void share(Context context, Platform platform) {
        Platform.ShareParams params = new Platform.ShareParams();
        if (callback != null) callback.onShare(platform, params);
        Intent intent = new Intent(Intent.ACTION_SEND);
        String path = params.filePath != null ? params.filePath : params.imagePath;
        if (path == null) {
            intent.setType("text/plain");
        } else {
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path));
            intent.setType(type == null ? "*/*" : type);
            intent.putExtra(Intent.EXTRA_STREAM, contentUri(context, path));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        if (params.title != null) intent.putExtra(Intent.EXTRA_SUBJECT, params.title);
        if (params.text != null) intent.putExtra(Intent.EXTRA_TEXT, params.text);
        context.startActivity(Intent.createChooser(intent, platform.getName()));
    }

    /** The media store's content Uri of the file, as Android 7+ sends no file:// Uri; else file://. */
    private static Uri contentUri(Context context, String path) {
        Uri files = MediaStore.Files.getContentUri("external");
        try (Cursor cursor = context.getContentResolver().query(files, new String[]{"_id"}, "_data=?", new String[]{path}, null)) {
            if (cursor != null && cursor.moveToFirst()) return Uri.withAppendedPath(files, cursor.getString(0));
        }
        return Uri.fromFile(new File(path));
    }
}
