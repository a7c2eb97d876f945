package com.zenradex.app;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.android.volley.Response;
import com.zenradex.core.web.ParamMap;
import com.zenradex.core.web.ServiceResult;

import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** Helpers of the discussion and lesson comment tests: the current screen, its list and rows, popup menus, calls. */
public abstract class ForumScreenTest extends ScreenTest {

    @Override
    protected void navigate(Fragment fragment) {
        super.navigate(fragment);
        settle();
    }

    @Override
    protected void click(View view) {
        super.click(view);
        settle();
    }

    /** Lets the calls that the app has made to the stand-in come back: turns the looper while real time passes. */
    protected void settle() {
        for (int i = 0; i < 8; i++) {
            idle(100);
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected View view() {
        return currentFragment().getView();
    }

    protected RecyclerView list() {
        return (RecyclerView) view().findViewById(R.id.recycler_view);
    }

    protected View row(int position) {
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    /** The first text of each row shown. */
    protected List<String> rowTexts() {
        List<String> rows = new ArrayList<>();
        RecyclerView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = texts(list.getChildAt(i));
            if (!texts.isEmpty())
                rows.add(texts.get(0));
        }
        return rows;
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** Picks an item of the popup menu that the view opens. */
    protected void menu(View more, int itemId) {
        click(more);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        idle(500);
    }

    /** Makes a call through the app's web service, as the signed-in user, and waits for its answer. */
    protected <T extends ServiceResult> T request(Class<T> type, String action, ParamMap params) {
        final List<T> answer = new ArrayList<>();
        controller.get().getApp().getWebService().request(type, action, params, new Response.Listener<T>() {
            @Override
            public void onResponse(T response) {
                answer.add(response);
            }
        });
        waitFor(action, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !answer.isEmpty();
            }
        });
        return answer.get(0);
    }
}
