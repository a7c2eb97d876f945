/*
 * Runs a profile screen whose collapsing app bar fades the toolbar, and hosts a home pager of five
 * pages whose tabs show icons only. createHomeFragment builds the pager, and setViewPager binds
 * the tab strip to whichever pager is current. syncFragmentState then sets tab visibility, title
 * and up arrow for the fragment in the container. Every intent action is declined. The nested
 * CoverDrawable lays grouped bitmaps out as particles on an ellipse, computes the repulsion each
 * one feels from the others, and draws each bitmap with a line showing that force; its layout is
 * rebuilt on every new image and every bounds change.
 */
package com.zenradex.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenradex.app.fragments.AppFragment;
import com.zenradex.app.fragments.PagerFragment;
import com.zenradex.app.fragments.SplashFragment;
import com.zenradex.app.fragments.challenge.PlayFragment;
import com.zenradex.app.fragments.discussion.DiscussionFragment;
import com.zenradex.app.fragments.playground.CodesFragment;
import com.zenradex.app.fragments.profile.CoursesFragment;
import com.zenradex.app.fragments.profile.ProfileFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ProfileActivity extends AppActivity {

    private AppBarLayout appbar;
    private Toolbar toolbar;
    private TabLayout tabLayout;
    private TextView userName;
    private ImageView userAvatar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile);
        appbar = findViewById(R.id.app_bar_layout);
        toolbar = findViewById(R.id.toolbar);
        tabLayout = findViewById(R.id.tab_layout);

        setSupportActionBar(toolbar);

        appbar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // verticalOffset runs from 0 when expanded down to minus the total scroll range
                // when collapsed, so the ratio goes from 0 to -1. The 1.5 factor makes the toolbar
                // fade faster than the bar moves. With a range of 300, an offset of -100 gives 1 -
                // 0.5 = 0.5 and -200 gives 0, fully transparent at two thirds of the collapse.
                float alpha = 1 + 1.5f * (verticalOffset / (float) appBarLayout.getTotalScrollRange());
                toolbar.setAlpha(alpha);
            }
        });
    }


    @Override
    public int getToolbarOffset(int numTabs) {
        return 0;
    }

    @Override
    protected void initializeApp() {
        // A successful load from cache goes straight to the home screen; otherwise the splash
        // fragment is shown first.
        if (getApp().initializeFromCache())
            navigateHomeOnStart();
        else
            navigate(new SplashFragment());
    }

    @Override
    protected AppFragment createHomeFragment() {
        // The pager is marked as entry point, which syncFragmentState uses to show the tabs and
        // hide the up arrow. The order of the addFragment calls is the tab order. setViewPager
        // picks each tab's icon from these same title resources, so a new page needs a matching
        // case there.
        PagerFragment pagerFragment = new PagerFragment();
        pagerFragment.setIsEntryPoint(true);
        pagerFragment.addFragment(R.string.page_title_learn, CoursesFragment.class);
        pagerFragment.addFragment(R.string.page_title_play, PlayFragment.class);
        pagerFragment.addFragment(R.string.page_title_home, ProfileFragment.class);
        pagerFragment.addFragment(R.string.page_title_playground, CodesFragment.class);
        pagerFragment.addFragment(R.string.page_title_discussion, DiscussionFragment.class);

        return pagerFragment;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow, shown for non-entry fragments, acts like the back button and
        // consumes the event.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setTab(int index) {
    }

    @Override
    public void setViewPager(ViewPager viewPager) {
        // Detaches the tabs from any earlier pager before the new one is bound.
        tabLayout.setupWithViewPager(null);
        // When tabs are still present and the selected one lies past the new adapter's last page,
        // tab 0 is selected first. For example, with a three-page adapter and tab 4 selected, the
        // selection moves to 0 before binding.
        if (viewPager != null
                && tabLayout.getTabCount() > 0
                && viewPager.getAdapter() != null
                && tabLayout.getSelectedTabPosition() >= viewPager.getAdapter().getCount()) {
            TabLayout.Tab firstTab = tabLayout.getTabAt(0);
            if (firstTab != null)
                firstTab.select();
        }
        tabLayout.setupWithViewPager(viewPager);

        // Icons are chosen by each page's title resource rather than by position, and every tab's
        // text is cleared so tabs show an icon alone. A page whose title has no case gets no icon
        // here but still loses its text.
        if (viewPager != null && viewPager.getAdapter() instanceof PagerFragment.Adapter) {
            PagerFragment.Adapter adapter = (PagerFragment.Adapter) viewPager.getAdapter();
            int tabCount = tabLayout.getTabCount();
            for (int i = 0; i < tabCount; i++) {
                TabLayout.Tab tab = tabLayout.getTabAt(i);
                if (tab == null) continue;
                switch (adapter.getTitleRes(i)) {
                    case R.string.page_title_learn:
                        tab.setIcon(R.drawable.tab_learn);
                        break;
                    case R.string.page_title_play:
                        tab.setIcon(R.drawable.tab_play);
                        break;
                    case R.string.page_title_home:
                        tab.setIcon(R.drawable.tab_home);
                        break;
                    case R.string.page_title_playground:
                        tab.setIcon(R.drawable.tab_practice);
                        break;
                    case R.string.page_title_discussion:
                        tab.setIcon(R.drawable.tab_discuss);
                        break;
                }
                tab.setText(null);
            }
        }
    }

    @Override
    protected boolean canHandleIntentAction(String action) {
        return false;
    }

    @Override
    protected boolean handleIntentAction(String action, String query) {
        return false;
    }

    @Override
    protected boolean handleIntentAction(String action, Uri data) {
        return false;
    }


    @Override
    protected void syncFragmentState(Fragment fragment) {
        // A null argument means the fragment currently in the container is used.
        if (fragment == null)
            fragment = fragmentManager.findFragmentById(R.id.container);
        if (fragment instanceof AppFragment) {
            AppFragment appFragment = (AppFragment) fragment;
            // Tabs show only for a fragment that is both an entry point and has its toolbar
            // enabled, such as the home pager.
            tabLayout.setVisibility(appFragment.isEntryPoint() && appFragment.isToolbarEnabled() ? View.VISIBLE : View.GONE);

            // An empty name leaves the previous title in place.
            if (!appFragment.getName().isEmpty())
                getSupportActionBar().setTitle(appFragment.getName());
            // Non-entry fragments get an up arrow, which onOptionsItemSelected turns into a back
            // press.
            getSupportActionBar().setDisplayHomeAsUpEnabled(!appFragment.isEntryPoint());
        }
    }

    @Override
    public void setViewPagerPage(int position, String name, String titleId) {
        super.setViewPagerPage(position, name, titleId);
        // The action bar title follows the page name, set after the superclass call.
        getSupportActionBar().setTitle(name);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The home menu is inflated before the superclass call, and returning true makes the menu
        // shown.
        getMenuInflater().inflate(R.menu.home, menu);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * Bitmaps are grouped by integer id: the first image of a group becomes its large main
     * particle, and the rest circle it as smaller ones. Only the particles are drawn, so with no
     * images the drawable paints nothing.
     */
    static public class CoverDrawable extends Drawable {

        List<Particle> particles = new ArrayList<>();
        /**
         * SparseArray keeps its keys in ascending order, so groups are placed around the ellipse
         * in id order.
         */
        SparseArray<List<Bitmap>> images = new SparseArray<>();
        Random random = new Random();
        /**
         * Reused for every particle in draw, so no Rect is allocated per frame.
         */
        Rect drawRect = new Rect();
        /**
         * Red line, 8 pixels wide, that shows each particle's force vector.
         */
        Paint forcePaint = new Paint();
        Paint skillPaint;

        public CoverDrawable() {
            forcePaint.setColor(0xFFFF6666);
            forcePaint.setStrokeWidth(8.0f);

            skillPaint = new Paint();
            // Bitmaps are drawn at alpha 103 out of 255, about 40 percent opaque.
            skillPaint.setAlpha(103);
        }

        public void addImage(int id, Bitmap image) {
            // Appends to the group for id, creating it on first use; the first image added under
            // an id stays the group's main particle. Every call rebuilds the whole layout and its
            // forces and then redraws.
            List<Bitmap> list = images.get(id);
            if (list == null) {
                list = new ArrayList<>();
                images.put(id, list);
            }
            list.add(image);
            resetParticles();
            invalidateSelf();
        }

        // Places one main particle per image group on an ellipse, with the group's other images circled around it.
        private void resetParticles() {
            particles.clear();
            // With no images the particle list stays empty.
            if (images.size() == 0)
                return;

            Rect b = getBounds();

            // Sizes come from the shorter side: for bounds of 1920 by 1400, ri is 280 and r is
            // 140. Main particles get radius ri/2 = 140 and satellites get r/2 = 70.
            int ri = Math.min(b.width(), b.height()) / 5;
            int r = Math.min(b.width(), b.height()) / 10;
            int nv = images.size();
            double groupStep = 2 * Math.PI / nv;
            float groupAngle = 0;
            int fx = b.width() / 2;
            int fy = b.height() / 2;

            // Groups sit on an ellipse whose radii are a third of the width and height, 640 by 466
            // for 1920 by 1400, centred on 960, 700.
            int eRx = b.width() / 3;
            int eRy = b.height() / 3;
            for(int v = 0; v < nv; v++) {
                List<Bitmap> skills = images.valueAt(v);
                Bitmap bm = skills.get(0);

                int x = (int)(eRx * Math.cos(groupAngle));
                int y = (int)(eRy * Math.sin(groupAngle));

                // Subtracting from the centre puts the first group, at angle 0, on the left: x =
                // 960 - 640 = 320, y = 700. With three groups, the next one at 120 degrees lands
                // at about 1280, 297.
                x = fx - x;
                y = fy - y;

                particles.add(new Particle(bm, x, y, ri / 2, ri / 2));
                // A group of one image has no satellites. Otherwise size - 1 is at least 1, so the
                // step never divides by zero, and the other images are spread evenly on a circle
                // of radius 0.6 * ri (168 for ri = 280) around the main particle.
                if(skills.size() > 1) {
                    float angle = 0;
                    double step = 2 * Math.PI / (skills.size() - 1);

                    for(int j = 1; j < skills.size(); j++) {
                        int ax = (int)(ri * 0.6f * Math.cos(angle));
                        int ay = (int)(ri * 0.6f * Math.sin(angle));

                        // Satellites get radius r/2, half the main particle's, so their push on
                        // others is a quarter as strong, since calculateForces squares the radius.
                        particles.add(new Particle(skills.get(j), x - ax, y - ay, r / 2, ri / 2));

                        angle += step;
                    }
                }

                groupAngle += groupStep;
            }

            // Forces are recomputed for the fresh positions.
            calculateForces();
        }

        @Override
        public void setBounds(int left, int top, int right, int bottom) {
            super.setBounds(left, top, right, bottom);
            resetParticles();
        }

        // Sums the repulsion each particle receives from all others, weighted by their radius.
        private void calculateForces() {
            Rect bounds = getBounds();
            for (int i = 0; i < particles.size(); i++) {
                Particle pi = particles.get(i);
                // Forces are reset on each pass, so they never accumulate across calls.
                pi.forceX = 0;
                pi.forceY = 0;
                for (int j = 0; j < particles.size(); j++) {
                    if (i != j) {
                        Particle pj = particles.get(j);
                        float rij = (float)Math.sqrt((pi.x - pj.x) * (pi.x - pj.x) + (pi.y - pj.y) * (pi.y - pj.y));
                        // Inverse-square push scaled by the other particle's squared radius: a
                        // main particle of radius 140 at distance 280 gives 0.1 * 19600 / 78400 =
                        // 0.025.
                        float fij = C * pj.radius * pj.radius / (rij * rij);
                        // The angle points from pj to pi, so the force pushes pi away from pj.
                        double angle = Math.atan2(pi.y - pj.y, pi.x - pj.x);
                        float fijX = fij * (float)Math.cos(angle);
                        float fijY = fij * (float)Math.sin(angle);
                        pi.forceX += fijX;
                        pi.forceY += fijY;
                    }
                }
            }
        }

        private void applyForces() {
            for (Particle particle : particles) {
                particle.x += particle.forceX;
                particle.y += particle.forceY;
            }
            invalidateSelf();
        }

        @Override
        public void draw(Canvas canvas) {
            for (Particle particle : particles) {
                particle.toRect(drawRect);
                canvas.drawBitmap(particle.bitmap, null, drawRect, skillPaint);

                canvas.drawLine(particle.x, particle.y, particle.x + 100 * particle.forceX, particle.y + 100 * particle.forceY, forcePaint);
            }
        }

        /**
         * Position is a float centre; radius sets both the drawn size and the particle's weight in
         * calculateForces.
         */
        private static class Particle {
            private Bitmap bitmap;
            private float x, y;
            private int radius, radius2;
            private float forceX, forceY;

            public Particle(Bitmap bitmap, int x, int y, int r, int r2) {
                this.bitmap = bitmap;
                this.x = x;
                this.y = y;
                this.radius = r;
                this.radius2 = r2;
            }

            public void toRect(Rect rect) {
                // The centre is truncated to int before the radius is applied.
                rect.set((int) x - radius,  (int) y - radius, (int) x + radius,  (int) y + radius);
            }
        }

        @Override
        public int getIntrinsicWidth() {
            // Fixed intrinsic size of 1920 by 1400 pixels, independent of the images added.
            return 1920;
        }

        @Override
        public int getIntrinsicHeight() {
            return 1400;
        }

        @Override
        public void setAlpha(int alpha) {

        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {

        }

        @Override
        public int getOpacity() {
            // Reported as translucent, since only bitmaps drawn at partial alpha cover the canvas.
            return PixelFormat.TRANSLUCENT;
        }

        /**
         * Scales every pairwise repulsion in calculateForces.
         */
        static final float C = 0.1f;
    }

    Runnable runnable;
}
