/*
 * Turns a picked image into a centered crop of the requested aspect, shows it and uploads it as
 * the profile's avatar. onCreateView crops once from the pick result's data Uri; if nothing
 * decodes, it disables upload and shows a toast. upload sends the crop as a base64 JPEG behind a
 * loading dialog. On success it marks the profile and the user as having an avatar, refetches the
 * avatar and goes back.
 */
package com.zenradex.app.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Response;
import com.zenradex.app.R;
import com.zenradex.app.dialogs.LoadingDialog;
import com.zenradex.app.dialogs.MessageDialog;
import com.zenradex.core.ImageManager;
import com.zenradex.core.web.GetProfileResult;
import com.zenradex.core.web.ParamMap;
import com.zenradex.core.web.ServiceError;
import com.zenradex.core.web.ServiceResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Crops the picked photo to the requested aspect (extras aspect_x/aspect_y, square by default)
 * around its centre, shows it, and uploads it as the profile's avatar.
 */
public class CropImageFragment extends AppFragment implements View.OnClickListener {

    /**
     * The crop's longer side never ends up larger than this, and subsampling keeps the decoded
     * shorter side at or above it when the source allows.
     */
    private static final int MAX_SIZE = 512;

    private GetProfileResult profile;
    private Intent pickResult;
    private Bitmap image;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setName(R.string.page_title_crop_image);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_crop_image, container, false);
        View uploadButton = view.findViewById(R.id.crop_upload_button);
        uploadButton.setOnClickListener(this);
        view.findViewById(R.id.crop_cancel_button).setOnClickListener(this);

        // The bitmap is kept in a field and built only when missing, so a recreated view reuses it
        // instead of decoding again.
        if (image == null && pickResult != null && pickResult.getData() != null)
            image = crop(pickResult.getData(), pickResult.getIntExtra("aspect_x", 1), pickResult.getIntExtra("aspect_y", 1));

        if (image != null) {
            ((ImageView) view.findViewById(R.id.crop_image)).setImageBitmap(image);
        } else {
            uploadButton.setEnabled(false);
            Toast.makeText(getContext(), R.string.crop_load_error, Toast.LENGTH_SHORT).show();
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.crop_upload_button)
            upload();
        else
            navigateBack();
    }

    /**
     * The largest aspectX:aspectY area in the middle of the image, at most MAX_SIZE on its longer
     * side; null when the image cannot be read.
     */
    private Bitmap crop(Uri uri, int aspectX, int aspectY) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // This first pass reads only the dimensions; a stream that is not an image leaves them
            // non-positive, and the crop returns null.
            decode(uri, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
                return null;

            // Power-of-two subsampling while the smaller side stays at least MAX_SIZE.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // For a 3000x2000 photo, 2000/2 = 1000 is at least 512, so the sample size becomes 2.
            // Then 2000/4 = 500 is below 512, so it stays 2 and the decode gives about 1500x1000.
            while (Math.min(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= MAX_SIZE)
                options.inSampleSize *= 2;
            Bitmap bitmap = decode(uri, options);
            if (bitmap == null)
                return null;

            // Takes the widest width whose matching height still fits. For 1500x1000 at 1:1, width
            // = min(1500, 1000) = 1000 and height = 1000, cut from x = 250. At 16:9, width =
            // min(1500, 1777) = 1500 and height = 843 by integer division.
            int width = Math.min(bitmap.getWidth(), bitmap.getHeight() * aspectX / aspectY);
            int height = width * aspectY / aspectX;
            Bitmap cropped = Bitmap.createBitmap(bitmap,
                    (bitmap.getWidth() - width) / 2, (bitmap.getHeight() - height) / 2, width, height);

            // This step only shrinks. A 1000x1000 crop gives scale 0.512 and a 512x512 result, a
            // crop already within 512 is kept as is, and each side stays at least 1 pixel.
            float scale = (float) MAX_SIZE / Math.max(width, height);
            if (scale < 1f)
                cropped = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(width * scale)),
                        Math.max(1, Math.round(height * scale)), true);
            return cropped;
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    private Bitmap decode(Uri uri, BitmapFactory.Options options) throws IOException {
        InputStream in = getContext().getContentResolver().openInputStream(uri);
        // openInputStream can return null; this turns it into an IOException so crop handles it
        // like any read failure.
        if (in == null)
            throw new IOException("Cannot open " + uri);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    private void upload() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 90, out);
        String encoded = Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);

        final LoadingDialog loadingDialog = new LoadingDialog();
        // The dialog is not cancelable, so it stays until one of the response paths below
        // dismisses it.
        loadingDialog.show(getChildFragmentManager());

        getApp().getWebService().request(ServiceResult.class, "UploadAvatar", ParamMap.create().add("image", encoded), new Response.Listener<ServiceResult>() {
            @Override
            public void onResponse(ServiceResult response) {
                // On failure the dialog closes and a no-connection or generic error message is
                // shown, while this screen stays open.
                if (!response.isSuccessful()) {
                    loadingDialog.dismiss();
                    if (response.getError() == ServiceError.NO_CONNECTION)
                        MessageDialog.showNoConnectionDialog(getContext(), getChildFragmentManager());
                    else
                        MessageDialog.showUnknownErrorDialog(getContext(), getChildFragmentManager());
                    return;
                }

                // The profile that the edit screen and the home tab show, and the signed-in user, now have an avatar;
                // a fresh fetch replaces the cached one that the edit screen shows on return.
                profile.setHasAvatar(true);
                getApp().getUserManager().setHasAvatar(true);
                getApp().getImageManager().getAvatar(profile.getId(), new ImageManager.Listener() {
                    @Override
                    public void onResult(Bitmap result) {
                        // The dialog is dismissed whatever the fetch returned; going back is
                        // skipped if the view has already been destroyed.
                        loadingDialog.dismiss();
                        if (isAlive())
                            navigateBack();
                    }
                });
            }
        });
    }

    public static CropImageFragment forProfile(GetProfileResult profile, Intent pickResult) {
        CropImageFragment fragment = new CropImageFragment();
        fragment.profile = profile;
        fragment.pickResult = pickResult;
        return fragment;
    }
}
