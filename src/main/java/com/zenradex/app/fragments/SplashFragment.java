/*
 * Entry splash screen that plays a frame animation while two startup jobs run side by side: app
 * initialization and an account query through XAppManager. completeInitialization is called when
 * either job finishes and on each resume, and navigates only once both are done and the fragment
 * is alive: home when no accounts were found, otherwise to the account screen built from them.
 */
package com.zenradex.app.fragments;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenradex.app.App;
import com.zenradex.app.R;
import com.zenradex.app.dialogs.MessageDialog;
import com.zenradex.app.xapp.XAppManager;

import java.util.List;

public class SplashFragment extends AppFragment {

    /**
     * Set only by a successful initialization; together with a non-null xAppUsers it gates
     * navigation.
     */
    private boolean isAppInitialized;

    private List<XAppManager.User> xAppUsers;
    private boolean isXAppRunning;

    @Override
    public boolean isEntryPoint() {
        return true;
    }

    @Override
    public boolean isToolbarEnabled() {
        return false;
    }

    @Override
    public boolean isMenuBlocked() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialize();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_splash,
                container,
                false);
        ImageView loadingImage = view.findViewById(R.id.splash_logo_image);
        loadingImage.setBackgroundResource(R.drawable.loading_animation);
        AnimationDrawable frameAnimation = (AnimationDrawable) loadingImage.getBackground();
        frameAnimation.start();

        return view;
    }

    private void initialize() {
        getApp().initialize(new App.InitializationListener() {
            @Override
            public void onSuccess() {
                isAppInitialized = true;
                completeInitialization();
            }

            @Override
            public void onError() {
                // A failure offers a retry that calls initialize again; the guard below keeps that
                // retry from starting a second account query.
                MessageDialog.build(getContext())
                        .setTitle(R.string.no_internet_connection_title)
                        .setMessage(R.string.no_internet_connection_message)
                        .setPositiveButton(R.string.action_retry)
                        .setListener(new MessageDialog.Listener() {
                            @Override public void onResult(int result) {
                                initialize();
                            }
                        }).show(getChildFragmentManager());
            }
        });

        // Starts the account query only if none is running and none has finished, so retries
        // re-run only the app initialization.
        if (!isXAppRunning && xAppUsers == null) {
            isXAppRunning = true;
            getApp().getXAppManager().queryAccounts(new XAppManager.QueryListener() {
                @Override
                public void onQueryEnded(List<XAppManager.User> foundUsers) {
                    isXAppRunning = false;
                    xAppUsers = foundUsers;
                    completeInitialization();
                }
            });
        }
    }

    private void completeInitialization() {
        if (isAppInitialized && xAppUsers != null && isAlive()) {
            if (xAppUsers.size() == 0) {
                navigateHome();
            } else {
                navigate(XAppFragment.forUsers(xAppUsers));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Covers results that arrived while isAlive() was false, so navigation still happens once
        // the screen is resumed.
        completeInitialization();
    }
}
