/*
 * Builds the form for writing a new discussion post or editing an existing one, then sends it to
 * the web service. onCreate reads edit mode and the post id from the arguments, and onCreateView
 * wires the views before applyArgs fills them. The post button validates the title and tags and
 * sends either CreatePost or EditPost. On success it completes the returned Post with the current
 * user's details and goes back, and for a new post it also opens the thread. Typing in the tag
 * field asks the server for suggestions for the last word, and currentTagQuery stops repeated
 * queries for the same word.
 */
package com.zenradex.app.fragments.discussion;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.zenradex.app.R;
import com.zenradex.app.dialogs.LoadingDialog;
import com.zenradex.app.dialogs.MessageDialog;
import com.zenradex.app.fragments.AppFragment;
import com.zenradex.app.views.TagAutoCompleteView;
import com.zenradex.core.ImageManager;
import com.zenradex.core.UserManager;
import com.zenradex.core.models.Post;
import com.zenradex.core.util.BundleBuilder;
import com.zenradex.core.util.StringUtils;
import com.zenradex.core.web.DiscussionPostResult;
import com.zenradex.core.web.ParamMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

public class DiscussionPostFragment extends AppFragment {

    private EditText postTitle;
    private EditText postText;
    /**
     * Stays 0 when there are no arguments, and is sent to the server only in edit mode.
     */
    private int postId;
    private boolean isEdit;

    private TagAutoCompleteView postTags;
    private TextInputLayout postTitleLayout;
    private TextInputLayout postTextLayout;
    private TextInputLayout postTagsLayout;
    private ImageView writePageAvatar;


    /**
     * Null until a submit succeeds, then holds the post returned by the server and completed
     * locally.
     */
    private Post item;

    public Post getItem() {
        return item;
    }
    /**
     * Holds the last word sent to GetTags, so retyping around an unchanged word sends no new
     * request.
     */
    private String currentTagQuery = "";


    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Arguments may be absent for a plain instance, which leaves a new-post form with the
        // defaults false and 0.
        if (args != null) {
            isEdit = args.getBoolean("edit", false);
            postId = args.getInt("id", 0);
        }

        // The page title is chosen here, before any view exists, so it depends only on the edit
        // flag.
        setName(isEdit ? R.string.page_title_discussion_edit : R.string.page_title_discussion_post);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_discussion_post, container, false);

        writePageAvatar = view.findViewById(R.id.write_page_avatar);
        TextView userNameView = view.findViewById(R.id.write_page_user_name);
        postTitleLayout = view.findViewById(R.id.input_layout_title);
        postTitle = view.findViewById(R.id.input_title);
        postTextLayout = view.findViewById(R.id.input_layout_post);
        postText = view.findViewById(R.id.input_post);
        postTagsLayout = view.findViewById(R.id.input_layout_tags);
        postTags = view.findViewById(R.id.input_tags);
        Button postBtn = view.findViewById(R.id.write_page_post_btn);

        // Validating when the message field loses focus shows title and tag errors early, even
        // though the message itself is never checked.
        postText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                    validateInput();
            }
        });

        UserManager user = getApp().getUserManager();
        // The placeholder is set first so it stays visible when the user has no avatar or the
        // cache returns null.
        writePageAvatar.setImageResource(R.drawable.no_avatar);
        if (user.hasAvatar())
            getApp().getImageManager().getAvatarFromCache(user.getId(), new ImageManager.Listener() {
                @Override
                public void onResult(Bitmap result) {
                    if (result != null)
                        writePageAvatar.setImageBitmap(result);
                }
            });
        userNameView.setText(user.getName());

        if (isEdit)
            postBtn.setText(R.string.action_save);

        postBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Invalid input sets its error text in validateInput and stops here before any
                // request or dialog.
                if (!validateInput())
                    return;

                ParamMap paramMap = ParamMap.create();

                // The endpoint is picked by mode, and only an edit sends the id of the post being
                // changed.
                String requestUri = "Discussion/CreatePost";
                if (isEdit) {
                    requestUri = "Discussion/EditPost";
                    paramMap.add("id", postId);
                }
                paramMap.add("title", postTitle.getText().toString());
                paramMap.add("message", postText.getText().toString());
                // Tags are split on runs of whitespace, so "java   loops" is sent as the two tags
                // "java" and "loops".
                paramMap.add("tags", postTags.getText().toString().split("\\s+"));

                // The loading dialog is dismissed in the response only when the fragment is still
                // alive.
                final LoadingDialog loading = new LoadingDialog();
                loading.show(getChildFragmentManager());

                getApp().getWebService().request(DiscussionPostResult.class, requestUri, paramMap, new Response.Listener<DiscussionPostResult>() {
                    @Override
                    public void onResponse(DiscussionPostResult response) {
                        // The form may have been left while the request ran.
                        if (!isAlive())
                            return;
                        loading.dismiss();
                        if (response.isSuccessful()) {

                            // The author fields come from UserManager and the tags from the field
                            // text, not from the response.
                            item = response.getPost();
                            final UserManager user = getApp().getUserManager();
                            item.setUserId(user.getId());
                            item.setUserName(user.getName());
                            item.setHasAvatar(user.hasAvatar());
                            item.setTags(Arrays.asList(postTags.getText().toString().split("\\s+")));
                            navigateBack();

                            // Only a new post is marked as followed, and the new thread is opened
                            // after going back. Achievements are checked once that navigation has
                            // been requested.
                            if (!isEdit) {
                                item.setFollowing(true);
                                getApp().getActivity().invalidatePreviousFragment();
                                navigate(DiscussionThreadFragment.create(item, false));
                                getApp().getActivity().forceImmediateNavigation();
                                getApp().getProgressManager().checkAchievements();
                            }
                        } else {
                            // Any unsuccessful response, whatever its cause, is reported with the
                            // no-connection dialog.
                            MessageDialog.showNoConnectionDialog(getContext(), getChildFragmentManager());
                        }
                    }
                });
            }
        });

        // The suggestion callback only logs its input; suggestions actually come from the text
        // watcher below.
        postTags.setSuggestionListener(new TagAutoCompleteView.SuggestionListener() {
            @Override
            public void onSuggestionRequired(String input) {
                Log.i("SPAN", input);
            }
        });

        postTags.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Request suggestions for the word currently being typed
                String[] words = s.toString().split("[\\s,]+");
                if (words.length> 0 && words[words.length - 1].length() >= 1)
                    updateTagSuggestions(words[words.length - 1]);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        applyArgs();
        return view;
    }

    /**
     * In edit mode the arguments are always present, because isEdit can only become true from
     * them.
     */
    private void applyArgs() {
        Bundle args = getArguments();

        if (isEdit) {
            postTitle.setText(args.getString("title"));
            postText.setText(args.getString("message"));
        }
        String additionalTags = null;
        if (args != null && args.getString("tags") != null)
            additionalTags = args.getString("tags");


        String courseTags = getApp().getCourseManager().getCourse().getTags();
        // A LinkedHashSet drops duplicate tags and keeps first-seen order. Course tags "java oop"
        // with a tagline "oop loops" become "java oop loops".
        final HashSet<String> tags = new LinkedHashSet<>();
        // Course tags are added only for a new post, so an edit starts from the post's own tags
        // alone.
        if (courseTags != null && !isEdit)
            tags.addAll(Arrays.asList(courseTags.split("\\s")));
        if (additionalTags != null)
            tags.addAll(Arrays.asList(additionalTags.split("\\s")));

        postTags.setText(TextUtils.join(" ", tags));
    }

    private void updateTagSuggestions(String query) {
        // After "java " is typed, trailing empty strings are dropped by split, so "java" comes
        // back as the query and is skipped here.
        if (query.equals(currentTagQuery))
            return;
        // The query is recorded before the reply arrives, so a failed lookup is not retried until
        // the word changes.
        currentTagQuery = query;
        getApp().getWebService().request(DiscussionPostResult.class, "Discussion/GetTags", ParamMap.create().add("query", query), new Response.Listener<DiscussionPostResult>() {
            @Override
            public void onResponse(DiscussionPostResult response) {
                if (!isAlive())
                    return;

                // A failed lookup installs an empty list, which clears the suggestions left by the
                // previous query.
                List<String> suggestions = new ArrayList<>();
                if (response.isSuccessful()) {
                    suggestions.addAll(response.getTags());
                }
                ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.view_discussion_autocomplete, suggestions);
                postTags.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }
        });
    }

    private boolean validateInput() {
        // Both checks always run, so title and tag errors can show together. Setting a null error
        // clears an earlier message.
        boolean valid = true;
        String error = null;
        if (StringUtils.isNullOrWhitespace(postTitle.getText().toString())) {
            error = getString(R.string.discussion_post_title_error);
            valid = false;
        }
        postTitleLayout.setError(error);

        error = null;
        if (StringUtils.isNullOrWhitespace(postTags.getText().toString())) {
            error = getString(R.string.discussion_post_invalid_tags);
            valid = false;
        }
        postTagsLayout.setError(error);

        return valid;
    }


    /**
     * Opens a new-post form with its tags prefilled; the edit flag is left unset, so course tags
     * are added as well.
     */
    public static DiscussionPostFragment withTagline(String tagline) {
        DiscussionPostFragment fragment = new DiscussionPostFragment();
        Bundle args = new BundleBuilder().putString("tags", tagline).toBundle();
        fragment.setArguments(args);
        return fragment;
    }

    public static DiscussionPostFragment edit(Post post) {
        DiscussionPostFragment fragment = new DiscussionPostFragment();
        // The tags are joined with single spaces, so applyArgs can split them back with its
        // whitespace split.
        fragment.setArguments(new BundleBuilder()
                .putInt("id", post.getId())
                .putBoolean("edit", true)
                .putString("title", post.getTitle())
                .putString("message", post.getMessage())
                .putString("tags", TextUtils.join(" ", post.getTags()))
                .toBundle());
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Input resizing is requested while the form is visible and released in onPause, so the
        // two calls stay paired.
        getApp().getActivity().requestInputResize();
    }

    @Override
    public void onPause() {
        super.onPause();
        getApp().getActivity().releaseInputResize();
    }
}
