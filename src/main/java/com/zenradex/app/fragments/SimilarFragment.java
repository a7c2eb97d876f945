package com.zenradex.app.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.zenradex.app.R;
import com.zenradex.app.adapters.CoursesAdapter;
import com.zenradex.core.web.GetProfileCoursesResult;

/**
 * Shown after the certificate: the other course apps (from GetCourses), each opening the
 * installed app or its store page.
 */
public class SimilarFragment extends AppFragment {

    private CoursesAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setName(R.string.page_title_similar);
        adapter = new CoursesAdapter(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_courses, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);

        getApp().getWebService().request(GetProfileCoursesResult.class, "GetCourses", null, new Response.Listener<GetProfileCoursesResult>() {
            @Override
            public void onResponse(GetProfileCoursesResult response) {
                if (isAlive() && response.isSuccessful())
                    adapter.setCourses(response.getCourses());
            }
        });
        return view;
    }
}
