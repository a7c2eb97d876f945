/*
 * Lets the user edit name, email and an optional new password, connect or disconnect Facebook and
 * Google, and pick a new avatar. The profile comes in through forProfile, and populateData copies
 * its values and connected services into the inputs and two connection flags. Saving validates
 * with InputFragment.validate and calls UserManager.updateProfile behind a loading dialog. On
 * success it copies the sent values into the profile and goes back; server faults become messages
 * in a dialog. Each social button disconnects through a DisconnectService request when that
 * service is connected, and otherwise starts the sign-in of SocialInputFragment, whose success
 * callback logs in with the token. A picked image is forwarded with aspect extras to
 * CropImageFragment.
 */
package com.zenradex.app.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.zenradex.app.R;
import com.zenradex.app.dialogs.LoadingDialog;
import com.zenradex.app.dialogs.MessageDialog;
import com.zenradex.core.ImageManager;
import com.zenradex.core.web.AuthenticationResult;
import com.zenradex.core.web.GetProfileResult;
import com.zenradex.core.web.ParamMap;
import com.zenradex.core.web.ServiceError;
import com.zenradex.core.web.ServiceResult;

public class EditProfileFragment extends SocialInputFragment implements View.OnClickListener {

    /**
     * Passed to startActivityForResult by pickAvatar and matched in onActivityResult to recognise
     * the picker's result.
     */
    public static final int REQUEST_PICK = 9162;
    public static final int REQUEST_CROP = 6709;
    public static final int RESULT_ERROR = 404;
    private static final String STATE_PROFILE = "profile";

    private String imagePickerPackage;

    private TextView changePasswordButton;
    private Button facebookButton;
    private Button googleButton;
    private ImageView avatar;

    /**
     * Held in a field, and kept in the saved state as JSON, so a fragment re-created by the system
     * has it too; save and the social handlers dereference it.
     */
    private GetProfileResult profile;

    /**
     * Both flags start from the profile's connected services and are updated after each connect or
     * disconnect. They decide each social button's label and whether clicking it connects or
     * disconnects.
     */
    private boolean isFacebookConnected;
    private boolean isGoogleConnected;
    /**
     * When true the password fields are visible, validated on save, and sent; when false the
     * password is sent as null.
     */
    private boolean changePassword = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setName(R.string.page_title_edit_profile);
        // Restores only when the system re-created the fragment and nothing set the field already,
        // for example through forProfile.
        if (savedInstanceState != null && profile == null)
            profile = getApp().getWebService().getGson().fromJson(savedInstanceState.getString(STATE_PROFILE), GetProfileResult.class);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_PROFILE, getApp().getWebService().getGson().toJson(profile));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_profile, container, false);
        initializeInputs(view);

        changePasswordButton = view.findViewById(R.id.edit_change_password);
        facebookButton = view.findViewById(R.id.login_facebook);
        googleButton = view.findViewById(R.id.login_google);
        avatar = view.findViewById(R.id.profile_avatar);

        view.findViewById(R.id.edit_save_button).setOnClickListener(this);
        view.findViewById(R.id.edit_change_avatar).setOnClickListener(this);
        avatar.setOnClickListener(this);

        changePasswordButton.setOnClickListener(this);
        facebookButton.setOnClickListener(this);
        googleButton.setOnClickListener(this);

        // Runs on every view creation, so the password section always starts collapsed and
        // changePassword starts false.
        toggleChangePassword(false);

        // With no profile, the inputs stay empty and both social flags stay false, so both buttons
        // offer to connect.
        if (profile != null)
            populateData();

        updateSocialVisuals();
        return view;
    }

    private void populateData() {
        nameInput.setText(profile.getName());
        emailInput.setText(profile.getEmail());

        // Services are matched by the exact names "Facebook" and "Google", the same strings used
        // by the click, connect and disconnect code.
        isFacebookConnected = profile.getConnectedServices().contains("Facebook");
        isGoogleConnected = profile.getConnectedServices().contains("Google");

        if (profile.hasAvatar()) {
            getApp().getImageManager().getAvatarFromCache(profile.getId(), new ImageManager.Listener() {
                @Override
                public void onResult(Bitmap result) {
                    // A null result from the cache leaves the avatar as the layout shows it.
                    if (result != null)
                        avatar.setImageBitmap(result);
                }
            });
        }
    }

    private void save() {
        // Collects every message, one per line, so the dialog lists all invalid fields at once; an
        // invalid email and an empty name give two lines.
        String error = "";

        String emailError = validate(emailInput, true);
        if (emailError != null)
            error += emailError + "\n";

        String nameError = validate(nameInput, true);
        if (nameError != null)
            error += nameError + "\n";

        // The password fields are checked only while the section is open, matching the null
        // password sent when it is closed.
        if (changePassword) {
            String passwordError = validate(passwordInput, true);
            if (passwordError != null)
                error += passwordError + "\n";

            String passwordCopyError = validate(passwordCopyInput, true);
            if (passwordCopyError != null)
                error += passwordCopyError + "\n";
        }

        if (error.length() != 0) {
            MessageDialog.build(getContext())
                    .setTitle(R.string.error_input_invalid)
                    .setMessage(error)
                    .setPositiveButton(R.string.action_ok)
                    .create().show(getChildFragmentManager());
        } else {
            // The trimmed values are captured as final so the callback can write exactly what was
            // sent back into the profile.
            final String email = emailInput.getText().toString().trim();
            final String name = nameInput.getText().toString().trim();
            final String password = changePassword ? passwordInput.getText().toString().trim() : null;

            final LoadingDialog loadingDialog = new LoadingDialog();
            loadingDialog.show(getChildFragmentManager());

            getApp().getUserManager().updateProfile(email, name, password, new Response.Listener<ServiceResult>() {
                @Override
                public void onResponse(ServiceResult response) {
                    // Dismissed first, so the dialog goes away on every outcome.
                    loadingDialog.dismiss();
                    if (response.isSuccessful()) {
                        profile.setEmail(email);
                        profile.setName(name);
                        navigateBack();
                    } else {
                        ServiceError error = response.getError();
                        // Each recognised fault appends its own message with no separator; when
                        // faults 16 and 8 are both set, the email-registered text is followed by
                        // the name-invalid text. If any matched, that dialog is shown and the
                        // generic dialogs are skipped.
                        if (error.isOperationFault()) {
                            String fault = "";
                            if (error.hasFault(16))
                                fault += getString(R.string.error_email_registered);
                            if (error.hasFault(4))
                                fault += getString(R.string.error_email_invalid);
                            if (error.hasFault(8))
                                fault += getString(R.string.error_name_invalid);
                            if (error.hasFault(32))
                                fault += getString(R.string.error_password_invalid);

                            if (fault.length() != 0) {
                                MessageDialog.build(getContext())
                                        .setTitle(R.string.error_input_invalid)
                                        .setMessage(fault)
                                        .setPositiveButton(R.string.action_ok)
                                        .create().show(getChildFragmentManager());
                                return;
                            }
                        }

                        // Compared by identity with the shared NO_CONNECTION instance; every other
                        // failure gets the unknown-error dialog.
                        if (error == ServiceError.NO_CONNECTION)
                            MessageDialog.showNoConnectionDialog(getContext(), getChildFragmentManager());
                        else
                            MessageDialog.showUnknownErrorDialog(getContext(), getChildFragmentManager());
                    }
                }
            });
        }
    }

    private void updateSocialVisuals() {
        facebookButton.setText(isFacebookConnected ? R.string.edit_connected_text : R.string.login_facebook_text);
        googleButton.setText(isGoogleConnected ? R.string.edit_connected_text : R.string.login_google_text);
    }

    private void disconnectService(final String service) {
        final LoadingDialog loadingDialog = new LoadingDialog();
        loadingDialog.show(getChildFragmentManager());

        // The service name goes out as the "service" parameter, in the same spelling used for the
        // flags.
        ParamMap paramMap = ParamMap.create().add("service", service);
        getApp().getWebService()
                .request(ServiceResult.class, "DisconnectService", paramMap, new Response.Listener<ServiceResult>() {
                    @Override
                    public void onResponse(ServiceResult response) {
                        loadingDialog.dismiss();
                        if (response.isSuccessful()) {
                            if (service.equals("Facebook")) {
                                isFacebookConnected = false;
                            }
                            if (service.equals("Google")) {
                                isGoogleConnected = false;
                            }
                            // Keeps the profile's list in step with the flags, so the saved state
                            // and a later populateData show the service as disconnected.
                            profile.getConnectedServices().remove(service);
                            updateSocialVisuals();
                        } else {
                            MessageDialog.showUnknownErrorDialog(getContext(), getChildFragmentManager());
                        }
                    }
                });
    }

    @Override
    protected void onSocialConnectionSuccess(final String service, String accessToken, String accessTokenExtra) {
        final LoadingDialog loadingDialog = new LoadingDialog();
        loadingDialog.show(getChildFragmentManager());

        getApp().getUserManager().loginWithAccessToken(service, accessToken, accessTokenExtra, new Response.Listener<AuthenticationResult>() {
            @Override
            public void onResponse(AuthenticationResult response) {
                loadingDialog.dismiss();
                if (response.isSuccessful()) {
                    if (service.equals("Facebook")) {
                        isFacebookConnected = true;
                    }
                    if (service.equals("Google")) {
                        isGoogleConnected = true;
                    }

                    profile.getConnectedServices().add(service);
                    updateSocialVisuals();
                } else {
                    handleSocialAuthenticationError(response);
                }
            }
        });
    }

    @Override
    protected void onSocialConnectionFailure(String service) {
        MessageDialog.showUnknownErrorDialog(getContext(), getChildFragmentManager());
    }

    public static Fragment forProfile(GetProfileResult profile) {
        EditProfileFragment fragment = new EditProfileFragment();
        // The field is set directly rather than through arguments, and onSaveInstanceState keeps
        // it across re-creation.
        fragment.profile = profile;
        return fragment;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.profile_avatar:
            case R.id.edit_change_avatar:
                // The fragment itself starts the picker, so the result comes back to its
                // onActivityResult.
                pickAvatar(getContext(), this, REQUEST_PICK);
                break;
            case R.id.login_facebook:
                if (isFacebookConnected)
                    disconnectService("Facebook");
                else
                    connectFacebook();
                break;
            case R.id.login_google:
                if (isGoogleConnected)
                    disconnectService("Google");
                else
                    connectGoogle();
                break;
            case R.id.edit_change_password:
                toggleChangePassword();
                break;
            case R.id.edit_save_button:
                save();
                break;
        }
    }

    /**
     * Relies on passwordLayout and passwordCopyLayout, so it must run after initializeInputs has
     * found them.
     */
    private void toggleChangePassword(boolean change) {
        changePassword = change;

        int textRes;
        if (changePassword) {
            textRes = R.string.edit_keep_password;
            passwordLayout.setVisibility(View.VISIBLE);
            passwordCopyLayout.setVisibility(View.VISIBLE);
        } else {
            textRes = R.string.edit_change_password;
            passwordLayout.setVisibility(View.GONE);
            passwordCopyLayout.setVisibility(View.GONE);
        }

        SpannableString text = new SpannableString(getString(textRes));
        // Underlines the whole label, whichever string was chosen.
        text.setSpan(new UnderlineSpan(), 0, text.length(), 0);
        changePasswordButton.setText(text);
    }

    private void toggleChangePassword() {
        toggleChangePassword(!changePassword);
    }

    private void pickAvatar(Context context, Fragment fragment, int requestCode) {
        try {
            Intent avatarIntent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            fragment.startActivityForResult(avatarIntent, requestCode);
        } catch (ActivityNotFoundException e) {
            // Shown when no installed app can handle a GET_CONTENT request for images.
            Toast.makeText(context, R.string.crop_pick_error, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Listeners are notified before the back navigation is handed to the superclass.
        getApp().getUserManager().notifyUpdate();

        return super.onBackPressed();
    }

    /**
     * Adds a 1:1 aspect ratio to the picker's result intent and returns that same intent, which
     * then serves as the crop intent.
     */
    private Intent setupIntent(Intent intent) {
        intent.putExtra("aspect_x", 1);
        intent.putExtra("aspect_y", 1);
        return intent;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick is ignored; only RESULT_OK moves on to cropping, with the picker's data
        // intent reused.
        if (requestCode == REQUEST_PICK && resultCode == Activity.RESULT_OK) {
            Intent cropIntent = setupIntent(data);
            navigate(CropImageFragment.forProfile(profile, cropIntent));
            // Sent after every successful pick.
            getApp().getUserManager().notifyUpdate();
        }
    }
}
