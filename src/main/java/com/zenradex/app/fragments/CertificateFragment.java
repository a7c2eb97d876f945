/*
 * Shows the course certificate once course progress reaches 100 percent, and otherwise shows a
 * dimmed placeholder, the progress bar and the user's name. When the view is created, populateData
 * reads the progress and the user name and lays out the completed or the incomplete state. For a
 * completed course it then starts loadCertificate, which downloads the image bytes through the web
 * service and decodes them to the image view's size. The bytes and the bitmap are kept in fields,
 * and the share and save buttons check them before acting. Saving asks for external storage
 * permission, writes the bytes into a pictures folder named after the app, and broadcasts a media
 * scan. Continue goes to SimilarFragment when the course is completed, or home otherwise.
 */
package com.zenradex.app.fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.zenradex.app.AppActivity;
import com.zenradex.app.R;
import com.zenradex.app.dialogs.ShareDialog;
import com.zenradex.app.views.LoadingView;
import com.zenradex.core.ProgressManager;
import com.zenradex.core.UserManager;
import com.zenradex.core.web.BinaryResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;

public class CertificateFragment extends AppFragment implements View.OnClickListener {

    /**
     * Together with the suffix this gives one fixed file name, so every save writes to the same
     * path in the album.
     */
    private static final String JPEG_FILE_PREFIX = "Certificate";

    private static final String JPEG_FILE_SUFFIX = ".jpg";

    private ImageView certificateImage;
    private TextView congratulationsTitle;
    private TextView congratulationsText;
    private TextView certificateName;
    private ProgressBar progressBar;
    private LoadingView loadingView;
    private LinearLayout shareSaveParent;
    private Button shareButton;
    private Button saveButton;

    /**
     * Decoded at the image view's size. It is non-null only after a successful download, and the
     * share button treats it as the sign that the certificate is loaded.
     */
    private Bitmap certificateBitmap;
    /**
     * The raw response body, kept so that sharing can decode it afresh and saving can write it to
     * disk unchanged.
     */
    private byte[] certificateBytes;
    /**
     * Set by populateData and true only at exactly 100 percent; it chooses where the continue
     * button leads.
     */
    private boolean isCompleted;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The page title is the current course's name.
        setName(getApp().getCourseManager().getCourse().getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_certificate, container, false);

        certificateImage = view.findViewById(R.id.certificate_image);
        certificateName = view.findViewById(R.id.certificate_name);
        progressBar = view.findViewById(R.id.certificate_progress);
        loadingView = view.findViewById(R.id.loading_view);
        shareSaveParent = view.findViewById(R.id.certificate_buttons_container);
        shareButton = view.findViewById(R.id.certificate_share_button);
        saveButton = view.findViewById(R.id.certificate_save_button);
        congratulationsTitle = view.findViewById(R.id.congratulations_title);
        congratulationsText = view.findViewById(R.id.congratulations_text);

        view.findViewById(R.id.certificate_continue_button).setOnClickListener(this);
        shareButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        loadingView.setErrorRes(R.string.internet_connection_failed);
        loadingView.setLoadingRes(R.string.loading);
        // Retrying just repeats the download, so the loading view can recover after a failed
        // response without rebuilding the fragment.
        loadingView.setOnRetryListener(new Runnable() {
            @Override
            public void run() {
                loadCertificate();
            }
        });

        // Needs every view looked up above, so it must run after them.
        populateData();
        return view;
    }

    private void populateData() {
        ProgressManager progressManager = getApp().getProgressManager();
        int percent = progressManager.getPercent();
        // Only an exact 100 counts; at 99 the incomplete layout with the progress bar is shown and
        // nothing is downloaded.
        isCompleted = percent == 100;

        UserManager userManager = getApp().getUserManager();

        if (userManager.isAuthenticated()) {
            certificateName.setText(userManager.getName());
        } else {
            certificateName.setText(R.string.certificate_user_name);
        }

        progressBar.setProgress(percent);
        // Half transparent until the real certificate arrives; the response handler sets the alpha
        // back to 1.
        certificateImage.setAlpha(0.5f);
        certificateImage.setImageResource(R.drawable.certificate_placeholder);

        if (isCompleted) {
            certificateName.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            shareSaveParent.setVisibility(View.VISIBLE);
            congratulationsTitle.setVisibility(View.VISIBLE);
            congratulationsText.setText(R.string.completed_course_text);

            // The download starts only for a completed course, so an incomplete one never has
            // bytes to share or save.
            loadCertificate();
        } else {
            certificateName.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            shareSaveParent.setVisibility(View.GONE);
            congratulationsTitle.setVisibility(View.INVISIBLE);
            congratulationsText.setText(R.string.incomplete_course_text);
        }
    }

    private void loadCertificate() {
        // Mode 1 is set before the request; the response sets 0 on success and 2 otherwise.
        loadingView.setMode(1);
        getApp().getWebService()
                .request(BinaryResult.class, "DownloadCertificate", null, new Response.Listener<BinaryResult>() {
                    @Override
                    public void onResponse(BinaryResult response) {
                        // The response can arrive after the fragment is gone. The views are filled
                        // only when it is still alive, and any other case falls into the mode 2
                        // branch.
                        if (response.isSuccessful() && isAlive()) {
                            loadingView.setMode(0);
                            certificateBytes = response.getBody();
                            // Uses the image view's width and height as they are when the response
                            // arrives.
                            certificateBitmap = getApp().getImageManager().decodeImage(certificateBytes, certificateImage.getWidth(), certificateImage.getHeight(), true);
                            certificateImage.setImageBitmap(certificateBitmap);
                            certificateImage.setAlpha(1f);
                        } else {
                            loadingView.setMode(2);
                        }
                    }
                });
    }

    private void saveCertificate() {
        // Everything happens inside the callback; when permission is denied nothing is written and
        // no message is shown.
        getApp().getActivity().promptExternalStoragePermissions(new AppActivity.PermissionRequestCallback() {
            @Override
            public void onResponse(boolean granted) {
                if (granted) {
                    try {
                        // The bytes are written first, and the media scanner and the user are told
                        // only once a file exists.
                        File f = createImageFile();
                        // no file when external storage is unavailable
                        if (f != null) {
                            galleryAddPic(f);
                            Toast.makeText(getContext(), "Certificate saved to Gallery", Toast.LENGTH_SHORT).show();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(getContext(), com.zenradex.app.R.string.unknown_error_title, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    private File createImageFile() throws IOException {
        // Always "Certificate.jpg". The stream below truncates an existing file, so a second save
        // replaces the first one's contents.
        String imageFileName = JPEG_FILE_PREFIX + JPEG_FILE_SUFFIX;
        File albumF = getAlbumDir();
        File imageF = null;
        // With no usable album directory this returns null, and saveCertificate then skips the
        // scan and the toast.
        if (albumF != null) {
            imageF = new File(albumF, imageFileName);
            if (!imageF.exists()) imageF.createNewFile();
            FileOutputStream fs = new FileOutputStream(imageF);
            try {
                // certificateBytes is non-null here because onClick calls saveCertificate only
                // once the bytes are present.
                fs.write(certificateBytes, 0, certificateBytes.length);
            } finally {
                // Closing in finally releases the file even when write throws; the IOException
                // still reaches the catch in saveCertificate.
                fs.close();
            }
        }
        return imageF;
    }

    private String getAlbumName() {
        return getString(R.string.app_name);
    }

    private File getAlbumDir() {
        File storageDir = null;

        // Only mounted external storage is written to; any other state shows the error toast and
        // returns null.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            storageDir = getAlbumStorageDir(getAlbumName());

            // mkdirs also returns false when the directory already exists, so the exists check
            // tells that case apart from a real failure. On a second save mkdirs gives false and
            // exists gives true, so the directory is returned.
            if (storageDir != null && !storageDir.mkdirs() && !storageDir.exists()) {
                Toast.makeText(getContext(), com.zenradex.app.R.string.unknown_error_title, Toast.LENGTH_SHORT).show();
                return null;
            }
        } else {
            Toast.makeText(getContext(), com.zenradex.app.R.string.unknown_error_title, Toast.LENGTH_SHORT).show();
            return null;
        }
        return storageDir;
    }

    private void galleryAddPic(File f) {
        // The broadcast asks the media scanner to index the new file so that it shows up in the
        // gallery.
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        this.getContext().sendBroadcast(mediaScanIntent);
    }

    public File getAlbumStorageDir(String albumName) {
        // On these versions the album is a subfolder of the shared public Pictures directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            return new File(
                    Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES
                    ), albumName
            );
        } else {
            return new File(Environment.getExternalStorageDirectory() + albumName);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.certificate_share_button:
                // A non-null bitmap means the download succeeded.
                if (certificateBitmap != null) {
                    // Decodes the stored bytes again, with zero width and height and false,
                    // instead of sharing the bitmap that was sized for the image view.
                    Bitmap certificate = getApp().getImageManager().decodeImage(certificateBytes, 0, 0, false);
                    ShareDialog.share(certificate);
                }
                break;
            case R.id.certificate_save_button:
                if (certificateBytes != null) {
                    saveCertificate();
                }
                break;
            case R.id.certificate_continue_button:
                // A completed course leads on to SimilarFragment; otherwise the user is sent home.
                if (isCompleted) {
                    navigate(new SimilarFragment());
                } else {
                    navigateHome();
                }
                break;
        }
    }

    @Override
    public Entry getEntry(Fragment currentFragment) {
        // The entry is a list holding a single empty string.
        return new Entry(Collections.singletonList(""));
    }
}
