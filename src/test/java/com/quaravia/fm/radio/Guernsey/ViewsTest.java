/*
 * Robolectric tests that drive the app's custom views and its divider decoration through real
 * layout, insets, animation and activity lifecycle. They check the results through public state,
 * private fields read by reflection, or recorded drawing calls. The radio screen tests start
 * Radio243280 through AppHost. The other tests set one view as the content of a bare Activity and
 * measure and lay it out by hand, so sizes are fixed. Rows and FilterRow give the divider test
 * holders of three kinds, and RecordingCanvas captures every filled rectangle and its color so
 * drawing can be compared as lists.
 */
package com.quaravia.fm.radio.Guernsey;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.view.WindowInsets;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    @Test
    public void radioScreenTitleKeepsItsMarqueeRunningWithoutFocus() {
        String title = "Listening to Guernsey FM One, the island's own station, with news, sport and music all day. ";
        Bundle saved = new Bundle();
        // Five copies of the title make its first line much wider than the view, which the width
        // check below requires before a marquee has anything to scroll.
        saved.putString("StatusText", title + title + title + title + title);
        Activity screen = new AppHost(RuntimeEnvironment.getApplication()).start(Radio243280.class, null, saved).get();

        // Robolectric leaves the window hidden from its views; the window manager shows it on a device.
        ((ViewRootImpl) screen.getWindow().getDecorView().getParent()).dispatchAppVisibility(true);
        ShadowLooper.idleMainLooper();

        TextView trackTitle = screen.findViewById(R.id.track_title);
        assertTrue(trackTitle instanceof ScrollingTextView);
        assertTrue(trackTitle.getLayout().getLineWidth(0) > trackTitle.getWidth());
        // No view in the window holds focus, yet the title must report itself focused, so the
        // marquee runs without the title taking focus from other views.
        assertNull(screen.getCurrentFocus());
        assertTrue(trackTitle.isFocused());
        // The TextView's private marquee object is read by reflection, so the check sees whether
        // scrolling is actually running and not only configured.
        Object marquee = ReflectionHelpers.getField(trackTitle, "mMarquee");
        assertTrue((Boolean) ReflectionHelpers.callInstanceMethod(marquee, "isRunning"));
    }

    @Test
    public void radioScreenListDropsItsAdapterWhenTheScreenCloses() {
        ActivityController<Radio243280> controller = new AppHost(RuntimeEnvironment.getApplication()).start(Radio243280.class, null);
        RecyclerView recycler = controller.get().findViewById(R.id.recycler);
        assertTrue(recycler instanceof DetachingRecyclerView);
        assertEquals(2, recycler.getAdapter().getItemCount());

        // Walking the controller through pause, stop and destroy detaches the list from its
        // window, and the list must then hold no adapter either.
        controller.pause().stop().destroy();
        assertFalse(recycler.isAttachedToWindow());
        assertNull(recycler.getAdapter());
    }

    @Test
    public void slidingPanelReadsItsDurationAndItsListenerHidesItWhenAnAnimationEnds() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The duration attribute is given as the string 500, and the private field is read back to
        // check that the constructor parsed it.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "500").build();
        SlidingPanel panel = new SlidingPanel(activity, attrs);
        activity.setContentView(panel, new ViewGroup.LayoutParams(200, 100));
        assertEquals(500, (int) ReflectionHelpers.getField(panel, "duration"));

        // The package's code hands the panel's listener to the animation it runs on the panel.
        Animation fade = AnimationUtils.loadAnimation(activity, R.anim.fade);
        fade.setAnimationListener(panel.animationListener);
        panel.startAnimation(fade);
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Idling the main looper runs the animation to its end and fires the listener; before that
        // the panel must still be visible, and after it gone.
        ShadowLooper.idleMainLooper();
        assertTrue(fade.hasEnded());
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void scrimInsetsLayoutsConsumeTheInsetsAndPaintTheirForegroundOverThem() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#80FF0000").build();
        // Each class is built through its (Context, AttributeSet) constructor, so a class lacking
        // one fails with NoSuchMethodException, and all three must pass the same checks.
        for (Class<? extends ViewGroup> type : Arrays.asList(ScrimInsetsFrameLayout.class, ScrimInsetsLinearLayout.class, ScrimInsetsRelativeLayout.class)) {
            ViewGroup layout = type.getConstructor(android.content.Context.class, AttributeSet.class).newInstance(activity, attrs);
            activity.setContentView(layout, new ViewGroup.LayoutParams(300, 500));
            layout.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
            layout.layout(0, 0, 300, 500);
            // Before any insets arrive the layout must leave willNotDraw set, so its own onDraw is
            // skipped; receiving insets has to clear it.
            assertTrue(layout.willNotDraw());

            // Left 0, top 24, right 10 and bottom 48 on a 300 by 500 layout give the bands below:
            // top 0 to 24, bottom 500 - 48 = 452 to 500, and sides between 24 and 452, the left
            // one 0 wide and the right one 290 to 300.
            WindowInsets insets = new WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 24, 10, 48)).build();
            WindowInsets left = layout.dispatchApplyWindowInsets(insets);
            // Every system window inset must be consumed, leaving none for views dispatched after
            // this layout.
            assertEquals(Insets.NONE, left.getSystemWindowInsets());
            assertFalse(layout.willNotDraw());

            RecordingCanvas canvas = new RecordingCanvas();
            layout.draw(canvas);
            // The class name is the failure message, so a mismatch names the layout; the order
            // top, bottom, left, right and the zero-width left band are both required.
            assertEquals(type.getSimpleName(), Arrays.asList(new Rect(0, 0, 300, 24), new Rect(0, 452, 300, 500), new Rect(0, 24, 0, 452), new Rect(290, 24, 300, 452)), canvas.rects);
            for (int color : canvas.colors) {
                assertEquals(0x80FF0000, color);
            }
        }
    }

    @Test
    public void dividerDecorationDrawsOnlyForHoldersThatAllowItAndPadsTheEnds() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        try {
            // LinearLayoutManager orientations are 0 and 1, so the constructor must reject 5.
            new SelectiveDividerItemDecoration(activity, null, 5);
            fail("bad orientation accepted");
        } catch (IllegalArgumentException expected) {
        }

        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // Row kinds: 0 plain holder, 1 holder allowing a divider, 2 holder refusing one.
        list.setAdapter(new Rows(0, 1, 2, 1, 0));
        list.addItemDecoration(new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL));
        activity.setContentView(list, new ViewGroup.LayoutParams(300, 800));
        list.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 300, 800);

        RecordingCanvas canvas = new RecordingCanvas();
        list.draw(canvas);
        // The divider's thickness is taken from the first filled rectangle, so the expectations
        // hold for any divider drawable.
        int line = canvas.rects.get(0).height();
        // Each divider fills the line just before its row, in the gap reserved for it.
        assertEquals(Arrays.asList(new Rect(0, list.getChildAt(1).getTop() - line, 300, list.getChildAt(1).getTop()),
                new Rect(0, list.getChildAt(3).getTop() - line, 300, list.getChildAt(3).getTop())), canvas.rects);

        // Edge padding: the leading one on position 1 (the first item's divider is enabled), the
        // trailing one on the last; each divider adds its line and one more padding.
        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        List<Integer> tops = new ArrayList<>();
        List<Integer> bottoms = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            // These are the insets RecyclerView collected from the decoration's getItemOffsets
            // during layout.
            tops.add(list.getLayoutManager().getTopDecorationHeight(list.getChildAt(i)));
            bottoms.add(list.getLayoutManager().getBottomDecorationHeight(list.getChildAt(i)));
        }
        // With, say, a 1-pixel line and 16-pixel padding, the tops read 0, 33, 0, 17, 0, and only
        // the last row gets 16 below it.
        assertEquals(Arrays.asList(0, line + 2 * padding, 0, line + padding, 0), tops);
        assertEquals(Arrays.asList(0, 0, 0, 0, padding), bottoms);
    }

    @Test
    public void glideStartsWithTheAppsModuleAndDecodesAsArgb8888() {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // Glide.get builds the singleton on its first call; decodeFormat is private, so it is read
        // by reflection.
        assertSame(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }

    /**
     * Adapter whose view type at each position is the given kind, so onCreateViewHolder receives
     * that kind directly.
     */
    private static class Rows extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int[] kinds;

        Rows(int... kinds) {
            this.kinds = kinds;
        }

        @Override
        public int getItemViewType(int position) {
            return kinds[position];
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int kind) {
            View row = new View(parent.getContext());
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 40));
            // Every row is a blank 40-pixel view: kind 0 gets a holder that is not an
            // ItemDividerFilter, and kinds 1 and 2 get a FilterRow that allows or refuses its
            // divider.
            return kind == 0 ? new RecyclerView.ViewHolder(row) {} : new FilterRow(row, kind == 1);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return kinds.length;
        }
    }

    private static class FilterRow extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.ItemDividerFilter {
        private final boolean divider;

        FilterRow(View row, boolean divider) {
            super(row);
            this.divider = divider;
        }

        @Override
        public boolean isDividerEnabled() {
            return divider;
        }
    }

    /**
     * Records the rectangles drawables fill, with their colors.
     */
    private static class RecordingCanvas extends Canvas {
        final List<Rect> rects = new ArrayList<>();
        final List<Integer> colors = new ArrayList<>();

        RecordingCanvas() {
            // The bitmap gives the canvas a 300 by 800 size, covering the largest view drawn here;
            // the overridden drawRect calls never paint into it.
            super(Bitmap.createBitmap(300, 800, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawRect(Rect rect, Paint paint) {
            // A copy is stored because the caller may reuse or change its Rect after the call.
            rects.add(new Rect(rect));
            colors.add(paint.getColor());
        }

        @Override
        public void drawRect(RectF rect, Paint paint) {
            // Float rectangles are rounded to the nearest integers and passed to the Rect
            // overload, so all three drawRect forms end up in one list.
            Rect r = new Rect();
            rect.round(r);
            drawRect(r, paint);
        }

        @Override
        public void drawRect(float left, float top, float right, float bottom, Paint paint) {
            drawRect(new RectF(left, top, right, bottom), paint);
        }
    }
}
