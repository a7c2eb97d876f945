/*
 * Lists courses from the "GetCourses" web request in a vertical RecyclerView. The adapter is built
 * once in onCreate and reattached each time the view is rebuilt. Every onCreateView sends a new
 * request, and the reply is passed to the adapter only if the fragment is still alive and the call
 * succeeded. Orientation changes set the list's span count from a resource.
 */
package com.zenradex.app.fragments.profile;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.zenradex.app.R;
import com.zenradex.app.adapters.CoursesAdapter;
import com.zenradex.app.fragments.AppFragment;
import com.zenradex.core.web.GetProfileCoursesResult;

public class CoursesFragment extends AppFragment {

    private RecyclerView recyclerView;
    private CoursesAdapter adapter;
    private StaggeredGridLayoutManager layoutManager;
    /**
     * True only until the first view is built, so later rebuilds of the view drop the list's
     * layout animation and items do not animate in again.
     */
    private boolean isForwardNavigation = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setName(R.string.page_title_my_courses);
        adapter = new CoursesAdapter(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_courses, container, false);

        recyclerView = rootView.findViewById(R.id.recycler_view);

        layoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        if (!isForwardNavigation)
            recyclerView.setLayoutAnimation(null);
        isForwardNavigation = false;

        update();
        return rootView;
    }

    @Override
    public void onOrientationChange(int orientation) {
        super.onOrientationChange(orientation);
        // layoutManager is null until onCreateView has run, so a rotation before the view exists
        // changes nothing.
        if (layoutManager != null)
            layoutManager.setSpanCount(getResources().getInteger(R.integer.lesson_items_per_row));
    }

    /**
     * The request is asynchronous and its listener may fire after the view is gone, which is why
     * isAlive is checked before the adapter is touched.
     */
    private void update() {
        getApp().getWebService().request(GetProfileCoursesResult.class, "GetCourses", null, new Response.Listener<GetProfileCoursesResult>() {
            @Override
            public void onResponse(GetProfileCoursesResult response) {
                if (!isAlive() || !response.isSuccessful())
                    return;

                if (adapter.getItemCount() == 0){
                }
                adapter.setCourses(response.getCourses());
            }
        });
    }
}
