/*
 * Lists the user's courses with name, XP and icon, and opens a course's app on tap. Each row loads
 * two bitmaps: a white icon shown as the image, and a colored icon used only to pick a Palette
 * color for the icon's background. Both callbacks check that the row still holds the same course
 * before touching the view. A tap launches the installed app for the course's store id, falling
 * back to a store page built from store_app_url.
 */
package com.zenradex.app.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenradex.app.App;
import com.zenradex.app.R;
import com.zenradex.core.ImageManager;
import com.zenradex.core.models.UserCourse;

import java.util.ArrayList;
import java.util.List;

public class CoursesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<UserCourse> courses = new ArrayList<>();

    public CoursesAdapter(Context context) {
        this.context = context;
    }

    public void setCourses(List<UserCourse> courses) {
        // Keeps the given list itself rather than a copy.
        this.courses = courses;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.view_profile_course, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((ViewHolder)holder).bind(courses.get(position));
    }

    @Override
    public int getItemCount() {
        return courses.size();
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView courseIcon;
        private TextView courseName;
        private TextView userXp;
        private int iconColor;

        private UserCourse course;

        public ViewHolder(View itemView) {
            super(itemView);
            courseIcon = itemView.findViewById(R.id.course_icon);
            courseName = itemView.findViewById(R.id.course_name);
            userXp = itemView.findViewById(R.id.user_xp);
            // Captured once as the default background; the layout's icon background must be a
            // ColorDrawable, or this cast throws ClassCastException.
            iconColor = ((ColorDrawable) courseIcon.getBackground()).getColor();

            // Opens the installed course app, or its store page when it isn't installed.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The store id is used as the package name, and getLaunchIntentForPackage
                    // returns null when no such package is installed.
                    Intent intent = context.getPackageManager().getLaunchIntentForPackage(course.getStoreId());
                    if (intent == null) {
                        intent = new Intent(Intent.ACTION_VIEW);
                        // The store page address is the store_app_url string with the store id
                        // appended.
                        intent.setData(Uri.parse(context.getString(R.string.store_app_url) + course.getStoreId()));
                    }
                    context.startActivity(intent);
                }
            });
        }

        public void bind(final UserCourse course) {
            this.course = course;

            courseName.setText(course.getName());
            // XP is placed into the profile_xp_format string.
            userXp.setText(context.getString(R.string.profile_xp_format, course.getXp()));

            // The icon is cleared and its background set back to the layout's color, so a recycled
            // row does not keep the previous course's image or color.
            courseIcon.setImageDrawable(null);
            courseIcon.setBackgroundColor(iconColor);
            App.getInstance().getImageManager().getCourseWhiteIcon(course.getId(), new ImageManager.Listener() {
                @Override
                public void onResult(Bitmap result) {
                    // A late icon of an earlier course of this row is dropped.
                    if (result != null && ViewHolder.this.course == course)
                        courseIcon.setImageBitmap(result);
                }
            });
            // This second image is only analysed for color; the white icon stays as the displayed
            // image.
            App.getInstance().getImageManager().getCourseIcon(course.getId(), new ImageManager.Listener() {
                @Override
                public void onResult(Bitmap result) {
                    if (result != null && ViewHolder.this.course == course) {
                        // generate runs synchronously on the callback's thread.
                        Palette palette = Palette.from(result).generate();
                        // Swatches are tried in the order dark vibrant, dark muted, vibrant,
                        // muted, where 0 means a swatch is missing. If all four are missing, the
                        // background is set to 0, which is fully transparent.
                        int color = palette.getDarkVibrantColor(0);
                        if (color == 0)
                            color = palette.getDarkMutedColor(0);
                        if (color == 0)
                            color = palette.getVibrantColor(0);
                        if (color == 0)
                            color = palette.getMutedColor(0);
                        courseIcon.setBackgroundColor(color);
                    }
                }
            });
        }
    }
}
