/*
 * Starts the system share chooser for either an image or plain text, using the app's current
 * activity as context. Images are first written as full-quality JPEG temp files in the app's
 * private "shared_images" folder and exposed through a FileProvider URI. getShareUriBase builds a
 * link prefix from a fixed host plus the app_url_path string, ending in a slash.
 */
package com.zenradex.app.dialogs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import com.zenradex.app.App;
import com.zenradex.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShareDialog {

    public static void share(Bitmap image) {
        Context context = App.getInstance().getActivity();
        try {
            // The temp file goes in this subfolder, so the folder must exist before createTempFile.
            File dir = new File(context.getFilesDir(), "shared_images");
            if (!dir.exists()) {
                dir.mkdir();
            }
            // createTempFile adds a unique part between "share" and ".jpg", so repeated shares do
            // not overwrite earlier files.
            File file = File.createTempFile("share", ".jpg", dir);

            FileOutputStream stream = new FileOutputStream(file);
            image.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            stream.flush();
            stream.close();

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            // Needed when starting an activity from a context that may not be an activity's own
            // task stack.
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The authority must match the app's provider entry, formed as the package name plus
            // ".fileprovider".
            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file));
            shareIntent.setType("image/jpeg");
            context.startActivity(Intent.createChooser(shareIntent, null));
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.unknown_error_title, Toast.LENGTH_SHORT).show();
        }
    }

    public static void share(String text) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        App.getInstance().getActivity().startActivity(Intent.createChooser(shareIntent, null));
    }

    public static String getShareUriBase() {
        return "http://www.share-host.example" + App.getInstance().getString(R.string.app_url_path) + "/";
    }
}
