/*
 * Plays a full-screen tutorial that slides a mock navigation menu in from the left and asks the
 * user to swipe it or press done. Opening and closing are chains of view animations, with isOpen,
 * isClosing and isSwiped coordinating them: close() is ignored until the opening animation
 * finishes and while it is already running. Back presses, cancel events, the done button and a
 * long enough rightward swipe all lead to close(). After a swipe, the supplied runnable runs once
 * the content has faded, and the dialog dismisses itself when the menu animation ends.
 */
package com.zenradex.app.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zenradex.app.R;

public class NavigationTutorialDialog extends AppDialog {

    Runnable openDrawerListener;

    View background;
    View navigationMenu;
    View content;

    int navWidth;
    /**
     * -1 marks that no drag is in progress; otherwise it holds the raw screen X of the last
     * ACTION_DOWN.
     */
    int dragX = -1;

    /**
     * isOpen becomes true only after the opening fade ends; isClosing blocks overlapping close
     * animations.
     */
    boolean isOpen;
    boolean isClosing;
    boolean isSwiped;

    public NavigationTutorialDialog() {
        // Framework cancel is off, but back presses are still routed to close() by the custom
        // Dialog below.
        setCancelable(false);
    }

    public static NavigationTutorialDialog create(Runnable openDrawerListener) {
        final NavigationTutorialDialog dialog = new NavigationTutorialDialog();
        dialog.openDrawerListener = openDrawerListener;
        return dialog;
    }

    @Override
    protected boolean fitHorizontal() {
        return false;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.view_navigation_tutorial, container, false);
        background = rootView.findViewById(R.id.tutorial_background);
        navigationMenu = rootView.findViewById(R.id.tutorial_navigation_menu);
        content = rootView.findViewById(R.id.tutorial_content);
        final Button doneButton = rootView.findViewById(R.id.tutorial_done_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        // Swiping the menu right by more than half its width closes the tutorial and opens the drawer
        navigationMenu.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        dragX = (int) event.getRawX();
                        break;
                    case MotionEvent.ACTION_UP:
                        dragX = -1;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // The move must pass half the menu width from the touch-down point, e.g. a
                        // 280px menu needs more than 140px to the right.
                        if (dragX != -1 && (event.getRawX() - dragX) > (navWidth / 2) && isOpen && !isClosing) {
                            isSwiped = true;
                            doneButton.performClick();
                        }

                        break;
                    default:
                        break;
                }

                // Touches are consumed except while closing.
                return !isClosing;
            }
        });

        // Read from the layout params rather than the view, since the view has not been measured
        // at this point.
        navWidth = navigationMenu.getLayoutParams().width;

        // Everything starts hidden, with the menu placed one full width left of the screen, so
        // show() can animate it in.
        background.setAlpha(0.0f);
        navigationMenu.setX(-navWidth);
        content.setAlpha(0.f);

        show(700);

        return rootView;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        close();
    }

    private void close() {
        // Early return before the opening finishes means taps on done during the first animations
        // do nothing.
        if (isClosing || !isOpen) return;

        isClosing = true;
        ViewCompat.animate(background)
                .alpha(0.0f)
                .setStartDelay(300)
                .setDuration(300)
                .start();

        // A swiped menu fades in place, leaving the drawer the runnable opens to take its spot;
        // otherwise it slides back off-screen. Both end at 600ms and dismiss.
        if (isSwiped) {
            ViewCompat.animate(navigationMenu)
                    .alpha(0.0f)
                    .setStartDelay(300)
                    .setDuration(300)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            isClosing = false;
                            isOpen = false;
                            dismiss();
                        }
                    })
                    .start();
        } else {
            ViewCompat.animate(navigationMenu)
                    .x(-navWidth)
                    .setStartDelay(300)
                    .setDuration(300)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            isClosing = false;
                            isOpen = false;
                            dismiss();
                        }
                    })
                    .start();
        }


        // Content fades first, with no delay, so it is gone at 300ms, before the menu and
        // background finish.
        ViewCompat.animate(content)
                .alpha(0.0f)
                .setStartDelay(0)
                .setDuration(300)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // Elevation is dropped before the drawer opens, so the tutorial menu does
                        // not cast a shadow over it.
                        ViewCompat.setElevation(navigationMenu, 0);
                        if (isSwiped && openDrawerListener != null) {
                            openDrawerListener.run();
                        }
                    }
                })
                .start();
    }

    private void show(int startDelay) {
        ViewCompat.animate(background)
                .alpha(1.0f)
                .setStartDelay(startDelay)
                .setDuration(300)
                .start();

        // Content starts after the background and menu, so with a 700ms start delay isOpen turns
        // true 1300ms after show() is called.
        ViewCompat.animate(content)
                .alpha(1.0f)
                .setStartDelay(startDelay + 300)
                .setDuration(300)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        isOpen = true;
                    }
                })
                .start();

        ViewCompat.animate(navigationMenu)
                .x(0)
                .setStartDelay(startDelay)
                .setDuration(300)
                .start();
    }

    @Override
    public Dialog onCreateAppDialog(Bundle savedInstanceState) {
        // A plain Dialog is used instead of the base AlertDialog, with back presses animating out
        // through close() instead of dismissing at once.
        return new Dialog(getActivity(), R.style.AppTranslucentDialogTheme) {
            @Override
            public void onBackPressed() {
                close();
            }
        };
    }
}
