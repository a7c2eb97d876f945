/*
 * Hosts a list of child pages in a ViewPager, each page described by a title resource, a fragment
 * class name and arguments, and built on demand by the inner Adapter. Pages are added with
 * addFragment and saved to and restored from the instance state as three parallel arrays, and the
 * selected position survives view recreation in page. As entry point, the pager is handed to
 * AppActivity in onResume, which is told the name of each selected page, and badge counts go to
 * the activity's tab layout; otherwise the fragment's own tab strip shows titles with counts.
 * Badge counts come from pages that implement BadgeProvider and are kept in badges by position.
 */
package com.zenradex.app.fragments;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.StringRes;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenradex.app.AppActivity;
import com.zenradex.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Screen of tabbed child fragments. As the home entry point its pager is linked to the
 * activity's tabs; otherwise it shows its own tab strip.
 */
public class PagerFragment extends AppFragment {

    /**
     * Bundle keys; titles, classes and args are saved as arrays of equal length, with index i
     * describing page i.
     */
    private static final String STATE_TITLES = "pager_titles";
    private static final String STATE_CLASSES = "pager_classes";
    private static final String STATE_ARGS = "pager_args";
    private static final String STATE_ENTRY_POINT = "pager_entry_point";
    private static final String STATE_NAME = "pager_name";

    protected ViewPager viewPager;
    private TabLayout tabLayout;
    private Adapter adapter;

    private List<Page> pages = new ArrayList<>();
    /**
     * Last badge count per page position, read by getPageTitle and replayed in onResume; a
     * position never set reads as 0.
     */
    private SparseIntArray badges = new SparseIntArray();
    private boolean isEntryPoint;
    /**
     * Page to show once the pager exists, -1 for the default.
     */
    private int page = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only an empty list is restored, so pages already added to this instance are not doubled
        // by the saved ones.
        if (savedInstanceState != null && pages.isEmpty()) {
            int[] titles = savedInstanceState.getIntArray(STATE_TITLES);
            String[] classes = savedInstanceState.getStringArray(STATE_CLASSES);
            Parcelable[] args = savedInstanceState.getParcelableArray(STATE_ARGS);
            // The three arrays were written together with the same length, so titles bounds the
            // loop for all of them; a state without titles restores no pages.
            for (int i = 0; titles != null && i < titles.length; i++)
                pages.add(new Page(titles[i], classes[i], (Bundle) args[i]));
            isEntryPoint = savedInstanceState.getBoolean(STATE_ENTRY_POINT);
            setName(savedInstanceState.getString(STATE_NAME));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        int[] titles = new int[pages.size()];
        String[] classes = new String[pages.size()];
        Bundle[] args = new Bundle[pages.size()];
        for (int i = 0; i < pages.size(); i++) {
            titles[i] = pages.get(i).titleRes;
            classes[i] = pages.get(i).className;
            args[i] = pages.get(i).args;
        }
        outState.putIntArray(STATE_TITLES, titles);
        outState.putStringArray(STATE_CLASSES, classes);
        outState.putParcelableArray(STATE_ARGS, args);
        outState.putBoolean(STATE_ENTRY_POINT, isEntryPoint);
        outState.putString(STATE_NAME, getName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pager, container, false);
        viewPager = (ViewPager) view.findViewById(R.id.pager_view_pager);
        tabLayout = (TabLayout) view.findViewById(R.id.pager_tab_layout);

        adapter = new Adapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        // A page stored by setPage, onPageSelected or onDestroyView wins over getDefaultPage;
        // position 0 needs no call because the pager starts there, and out-of-range values are
        // ignored.
        int start = page >= 0 ? page : getDefaultPage();
        if (start > 0 && start < pages.size())
            viewPager.setCurrentItem(start, false);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                PagerFragment.this.onPageSelected(position);
            }
        });

        // The entry point's pager uses the activity's tabs instead, and a single page needs no
        // tabs; a hidden strip also makes setBadge skip the own tabs.
        if (isEntryPoint || pages.size() < 2) {
            tabLayout.setVisibility(View.GONE);
        } else {
            tabLayout.setupWithViewPager(viewPager);
        }
        // Own tabs keep every page while the view lives: PlaygroundPagerFragment holds its editors until then
        if (!isEntryPoint)
            viewPager.setOffscreenPageLimit(Math.max(1, pages.size() - 1));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Entry point only: the activity gets this pager, every stored badge count is written onto
        // its tabs, and the current page is reported, because the page-change listener fires only
        // on a change.
        if (isEntryPoint) {
            AppActivity activity = (AppActivity) getActivity();
            activity.setViewPager(viewPager);
            for (int i = 0; i < badges.size(); i++)
                setBadge(badges.keyAt(i), badges.valueAt(i));
            onPageSelected(viewPager.getCurrentItem());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Keeps the shown page so that a view built again, for instance after returning from the
        // back stack, opens on the same page.
        if (viewPager != null)
            page = viewPager.getCurrentItem();
    }

    public void setIsEntryPoint(boolean isEntryPoint) {
        this.isEntryPoint = isEntryPoint;
    }

    @Override
    public boolean isEntryPoint() {
        return isEntryPoint;
    }

    public void addFragment(@StringRes int titleRes, Class<? extends Fragment> fragmentClass) {
        addFragment(titleRes, fragmentClass, null);
    }

    public void addFragment(@StringRes int titleRes, Class<? extends Fragment> fragmentClass, Bundle args) {
        // Only the class name is stored, so the page can go into the saved state and be
        // instantiated again later; once a view exists, the adapter is told so that the new page
        // shows at once.
        pages.add(new Page(titleRes, fragmentClass.getName(), args));
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    public void setPage(int position) {
        // Before onCreateView this only records the position, which onCreateView then applies.
        page = position;
        if (viewPager != null)
            viewPager.setCurrentItem(position);
    }

    protected int getDefaultPage() {
        return 0;
    }

    /**
     * The page at position is now shown.
     */
    public void onPageSelected(int position) {
        page = position;
        // For the entry point, the activity gets the position, a name and the title's resource
        // entry name; the name is the page fragment's own getName when that is non-empty, else the
        // title string. The size check drops positions past the list.
        if (isEntryPoint && adapter != null && getActivity() instanceof AppActivity && position < pages.size()) {
            Page selected = pages.get(position);
            Fragment fragment = adapter.getCreatedFragment(position);
            String pageName = fragment instanceof AppFragment ? ((AppFragment) fragment).getName() : "";
            if (pageName.isEmpty())
                pageName = getString(selected.titleRes);
            ((AppActivity) getActivity()).setViewPagerPage(position, pageName,
                    getResources().getResourceEntryName(selected.titleRes));
        }
    }

    /**
     * A page fragment was created (or restored) for position.
     */
    protected void onFragmentCreated(Fragment fragment, final int position) {
        // Each provider gets a listener bound to this position, so later count changes update the
        // right tab, and its current count is applied at once.
        if (fragment instanceof BadgeProvider) {
            BadgeProvider provider = (BadgeProvider) fragment;
            provider.setBadgeListener(new BadgeListener() {
                @Override
                public void onBadgeChanged(BadgeProvider provider, int count) {
                    setBadge(position, count);
                }
            });
            setBadge(position, provider.getBadgeCount());
        }
    }

    /**
     * Own tabs show the count after the title; the home's tabs (the activity's, icons only) show
     * the count alone.
     */
    private void setBadge(int position, int count) {
        // The count is stored even when no tab can show it yet, so getPageTitle and the replay in
        // onResume still use it.
        badges.put(position, count);
        TabLayout tabs = isEntryPoint && getActivity() != null ? (TabLayout) getActivity().findViewById(R.id.tab_layout) : tabLayout;
        if (tabs != null && (isEntryPoint || tabs.getVisibility() == View.VISIBLE)) {
            TabLayout.Tab tab = tabs.getTabAt(position);
            // Own tabs rebuild their text with getPageTitle, so title "Lessons" with count 3 gives
            // "Lessons (3)" and count 0 gives "Lessons"; for the entry point, count 3 gives "3"
            // and 0 gives null, leaving only the icon.
            if (tab != null)
                tab.setText(!isEntryPoint ? adapter.getPageTitle(position) : count > 0 ? String.valueOf(count) : null);
        }
    }

    private static class Page {
        final int titleRes;
        final String className;
        final Bundle args;

        Page(int titleRes, String className, Bundle args) {
            this.titleRes = titleRes;
            this.className = className;
            this.args = args;
        }
    }

    /**
     * Builds page fragments from the stored class names and arguments, and records which fragment
     * instance sits at each position.
     */
    public class Adapter extends FragmentStatePagerAdapter {

        /**
         * Fragment currently instantiated at each position, so that onPageSelected can ask it for
         * its name.
         */
        private SparseArray<Fragment> createdFragments = new SparseArray<>();

        public Adapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            Page item = pages.get(position);
            // Fragment.instantiate creates the class by name with args as its arguments, so each
            // page class needs a public no-argument constructor.
            return Fragment.instantiate(getContext(), item.className, item.args);
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = getString(pages.get(position).titleRes);
            int badge = badges.get(position);
            // A count of 0, also the value for a position never set, leaves the title bare.
            return badge > 0 ? title + " (" + badge + ")" : title;
        }

        public int getTitleRes(int position) {
            return pages.get(position).titleRes;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The base class may return a fragment restored from its saved state without calling
            // getItem, so the hook sits here rather than in getItem.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // onFragmentCreated runs only when a different instance appears at the position, so
            // the same fragment returned again does not get a second listener.
            if (createdFragments.get(position) != fragment) {
                createdFragments.put(position, fragment);
                onFragmentCreated(fragment, position);
            }
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Forgetting the position lets the next fragment built there count as new.
            createdFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        Fragment getCreatedFragment(int position) {
            return createdFragments.get(position);
        }
    }

    /**
     * Implemented by page fragments that show a count on their tab.
     */
    public interface BadgeProvider {
        int getBadgeCount();

        void setBadgeListener(BadgeListener listener);
    }

    public interface BadgeListener {
        void onBadgeChanged(BadgeProvider provider, int count);
    }
}
