/*
 * Shows a searchable, reorderable list of discussion posts and pages it through the base class,
 * which calls loadItems with the number of posts already loaded. loadItems sends the search text,
 * the spinner's ordering and that index to the "Discussion/Search" request. The adapter puts a
 * divider row between posts of the current course and the rest when the first page starts with a
 * course post. Typing in the search view fetches tag suggestions, and picking one replaces the
 * query's last word. Submitting, clearing the text, tapping the search icon or changing the
 * ordering reloads the list, while tapping a post opens its thread.
 */
package com.zenradex.app.fragments.discussion;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.android.volley.Response;
import com.zenradex.app.R;
import com.zenradex.app.adapters.DiscussionAdapter;
import com.zenradex.app.fragments.AppFragment;
import com.zenradex.app.showcase.ShowcaseItem;
import com.zenradex.app.showcase.ShowcaseSequence;
import com.zenradex.core.models.Post;
import com.zenradex.core.util.BundleBuilder;
import com.zenradex.core.util.TagAutoCompleteHelper;
import com.zenradex.core.web.ParamMap;
import com.zenradex.core.web.SearchDiscussionResult;

import java.util.Arrays;
import java.util.List;

public class DiscussionFragment extends DiscussionFragmentBase implements DiscussionAdapter.Listener {

    private DiscussionAdapter adapter;

    private SearchView searchView;
    private Spinner filterSpinner;
    private FloatingActionButton floatingActionButton;
    private View noResults;

    /**
     * Read from the discussion_filters array in the same order as the spinner's title array, so
     * spinner position i sends orderings[i] as the request's orderby.
     */
    private int[] orderings;
    /**
     * Ordering sent with the latest request; the spinner listener compares against it so that
     * picking the current ordering again does not reload. Before any request it is 1, so the
     * spinner's first selection reloads only if its ordering differs from 1.
     */
    private int lastOrdering = 1;

    /**
     * Passed on to every opened thread and, when true, turns the navigation menu off through
     * isMenuEnabled.
     */
    private boolean isBackstackAware;
    private String initialQuery = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setName(R.string.page_title_discussion);
        adapter = new DiscussionAdapter(getContext(), getApp().getUserManager().getId(), true) {

            // The list gets at most one divider until reset clears this flag.
            private boolean dividerAdded;
            // Set only while the list is still empty and the first incoming post belongs to the
            // current course; without it no divider is ever added.
            private boolean containsCourse;
            // The course id is captured once, when the adapter is created.
            private int courseId = getApp().getCourseManager().getCourseId();

            @Override
            public int getRealCount() {
                // The divider is stored as a list item, so it is taken out of the count; the base
                // class uses this count as the next page's index, and leaving the divider in would
                // skip one post.
                return super.getRealCount() - (dividerAdded ? 1 : 0);
            }

            @Override
            public void addAll(List<Post> items) {
                // Separate posts of the current course from the rest with a divider
                if (!dividerAdded && items.size() > 0) {
                    // Later pages arrive with a non-zero count, so only the first page can decide
                    // whether the list starts with course posts.
                    if (getRealCount() == 0 && items.get(0).getCourseId() == courseId)
                        containsCourse = true;

                    // The divider goes before the first post from another course, even when that
                    // post comes on a later page. For a page with course, course, other, it is
                    // inserted at index 2. The caller's list grows by one.
                    if (containsCourse) {
                        for (int i = 0; i < items.size(); i++)
                            if (items.get(i).getCourseId() != courseId) {
                                dividerAdded = true;
                                items.add(i, new PostDivider());
                                break;
                            }
                    }
                }
                super.addAll(items);
            }

            @Override
            public void reset() {
                // Clearing both flags lets the next search place its own divider.
                dividerAdded = false;
                containsCourse = false;
                super.reset();
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // View type 1 comes from getViewType for the divider; its holder binds nothing.
                if (viewType == 1) {
                    return new RecyclerView.ViewHolder(LayoutInflater.from(context)
                            .inflate(R.layout.view_discussion_divider, parent, false)) {
                    };
                }
                return super.onCreateViewHolder(parent, viewType);
            }

            @Override
            protected int getPostLayoutRes(int viewType) {
                return R.layout.view_discussion_preview;
            }

            @Override
            protected int getViewType(int position) {
                return get(position) instanceof PostDivider ? 1 : 0;
            }

            @Override
            protected int getTagLayoutRes() {
                return R.layout.view_discussion_tag_preview;
            }

            // Marker type with no data of its own, recognised by instanceof in getViewType.
            class PostDivider extends Post {
            }
        };

        adapter.setListener(this);

        final Bundle args = getArguments();
        if (args != null) {
            isBackstackAware = args.getBoolean(ARG_BACKSTACK_AWARE, false);
            // A missing query argument keeps the empty default, so the search view never receives
            // null.
            if (args.getString(ARG_INITIAL_QUERY) != null)
                initialQuery = args.getString(ARG_INITIAL_QUERY);
        }

        orderings = getResources().getIntArray(R.array.discussion_filters);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_discussion, container, false);

        searchView = rootView.findViewById(R.id.search_view);
        // The query is shown without being submitted; the first page still uses it because
        // loadItems reads the text straight from the search view.
        searchView.setQuery(initialQuery, false);

        // CursorAdapter needs an "_id" column. "_id" is mapped to view id 0 and "tag" to text1, so
        // only the tag text is shown.
        final String[] columns = new String[]{"_id", "tag"};
        final CursorAdapter searchViewAdapter = new SimpleCursorAdapter(getContext(),
                R.layout.view_discussion_autocomplete, null, columns, new int[]{0, android.R.id.text1}, -1000);

        final TagAutoCompleteHelper tagAutoCompleteHelper = new TagAutoCompleteHelper(getApp().getWebService()) {
            @Override
            protected void onTagSuggestionsReceived(List<String> tags) {
                // Each response builds a fresh cursor with ids 1 to n; changeCursor closes the
                // previous one.
                MatrixCursor cursor = new MatrixCursor(columns);
                int i = 0;
                for (String tag : tags)
                    cursor.addRow(new String[]{Integer.toString(++i), tag});
                searchViewAdapter.changeCursor(cursor);
            }
        };

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                reload(false);
                // Returning false lets SearchView run its own submit handling as well.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every change asks for suggestions. An emptied field also reloads at once, so the
                // full list comes back without a submit.
                tagAutoCompleteHelper.getSuggestions(newText);

                if (newText.equals(""))
                    onQueryTextSubmit("");
                return false;
            }
        });

        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                applySuggestion(position);
                // Returning true stops SearchView from rewriting the query itself; applySuggestion
                // does that instead.
                return true;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                applySuggestion(position);
                return true;
            }

            private void applySuggestion(int position) {
                Cursor cursor = (Cursor) searchViewAdapter.getItem(position);
                // Column 1 is "tag", as laid out in the columns array.
                String tag = cursor.getString(1);

                String query = searchView.getQuery().toString();
                // Only the word after the last space is replaced. For "java str" plus "string",
                // last is 5 and the query becomes "java string". With no space, last is 0 and the
                // whole text is replaced. The query is not submitted.
                int last = query.lastIndexOf(' ') + 1;
                searchView.setQuery(query.substring(0, last) + tag, false);
            }
        });

        ((SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text))
                .setTextSize(14);
        searchView.setSuggestionsAdapter(searchViewAdapter);

        floatingActionButton = rootView.findViewById(R.id.fab);
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The new post is seeded with initialQuery, not with the search text currently
                // typed.
                if (getApp().getUserManager().isAuthenticated())
                    navigate(DiscussionPostFragment.withTagline(initialQuery));
                else
                    showSignInToPostDialog();
            }
        });

        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reload(false);
            }
        });

        filterSpinner = rootView.findViewById(R.id.filter_spinner);
        final ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(getContext(), R.array.discussion_filter_titles, R.layout.view_spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_list_item_1);
        filterSpinner.setAdapter(spinnerAdapter);
        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // loadItems reads the new selection itself and stores it in lastOrdering.
                if (orderings[position] != lastOrdering)
                    reload(false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        noResults = rootView.findViewById(R.id.no_results);

        return rootView;
    }


    @Override
    protected DiscussionAdapter getAdapter() {
        return adapter;
    }

    @Override
    protected void loadItems(int index, Response.Listener<SearchDiscussionResult> listener) {
        // Needs the views from onCreateView, since the ordering and query are read from the
        // spinner and search view on each call.
        lastOrdering = orderings[filterSpinner.getSelectedItemPosition()];
        noResults.setVisibility(View.GONE);
        getApp().getWebService().request(SearchDiscussionResult.class, "Discussion/Search",
                ParamMap.create().add("query", searchView.getQuery().toString())
                        .add("orderby", lastOrdering)
                        .add("index", index)
                        .add("count", LOAD_COUNT), listener);
    }

    @Override
    protected void loadSuccess(int index, int loadedCount) {
        super.loadSuccess(index, loadedCount);
        // Only the first page decides between the empty-results view and the intro showcase.
        if (index == 0) {
            if (loadedCount == 0) {
                noResults.setVisibility(View.VISIBLE);
            } else {
                startShowcase();
            }
        }
    }

    private void startShowcase() {
        // The intro is skipped once the "discussion_intro" sequence reports itself dismissed; it
        // highlights the search field and then the post button.
        if (!getShowcase().isDismissed("discussion_intro")) {
            getShowcase().startSequence(ShowcaseSequence.create("discussion_intro").withStartDelay(0)
                    .addItem(ShowcaseItem.forView(searchView).withTitle(R.string.discussion_showcase_search_title)
                            .withMessage(R.string.discussion_showcase_search_message))
                    .addItem(ShowcaseItem.forView(floatingActionButton).withRadiusScale(1.2f)
                            .withMessage(R.string.discussion_showcase_post_message)));
        }
    }

    @Override
    public void onClick(Post item) {
        // The backstack flag travels with the thread so it can behave the same way.
        navigate(DiscussionThreadFragment.create(item, isBackstackAware));
    }

    /**
     * The remaining listener callbacks do nothing on this list.
     */
    @Override
    public void onUserClick(Post item) {

    }

    @Override
    public void onMoreClick(View view, Post item) {

    }

    @Override
    public void onVoteClick(Post item, int vote) {

    }

    @Override
    public void onTagClick(String tag) {

    }

    @Override
    public void onFollowClick(Post item) {

    }

    @Override
    public void onSaveApply(Post post) {

    }

    @Override
    public void onSaveCancel(Post post) {

    }

    @Override
    public int getMenuId() {
        return R.id.navigation_action_discussion;
    }

    @Override
    public boolean isMenuEnabled() {
        // Backstack-aware instances, created through createBackstackAwareWithQuery, hide the
        // navigation menu.
        return !isBackstackAware;
    }

    @Override
    public String getEntryName() {
        return ENTRY_DISCUSSION;
    }

    @Override
    public AppFragment.Entry getEntry(Fragment currentFragment) {
        // This entry lists both the discussion list and thread entry names.
        return new AppFragment.Entry(null, Arrays.asList(ENTRY_DISCUSSION, ENTRY_DISCUSSION_THREAD));
    }

    /**
     * Instances are meant to be built here so that the query survives in the arguments and
     * onCreate can read it back.
     */
    public static DiscussionFragment withQuery(String query) {
        final DiscussionFragment fragment = new DiscussionFragment();
        fragment.setArguments(new BundleBuilder()
                .putString(ARG_INITIAL_QUERY, query)
                .toBundle());
        return fragment;
    }

    public static DiscussionFragment createBackstackAwareWithQuery(String query) {
        DiscussionFragment fragment = DiscussionFragment.withQuery(query);
        // Sets both the field and the argument; onCreate reads the argument back into the field,
        // so the flag also holds after the fragment is recreated.
        fragment.isBackstackAware = true;
        fragment.getArguments().putBoolean(ARG_BACKSTACK_AWARE, true);
        return fragment;
    }
}
