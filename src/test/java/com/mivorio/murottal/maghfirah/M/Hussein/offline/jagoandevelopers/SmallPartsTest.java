/*
 * Checks several standalone parts: the Glide setup, AspectRatioImageView sizing,
 * MaxTextureSizeLinearLayout reading texture limits, NestedScrollWebView handing drags to its
 * parent, the Market239283 store link and the PodcastPreferences screen. Each test builds the
 * view, activity or canvas it needs directly, without the app's screens. Only TextureLimits keeps
 * state beyond a test, in static fields set by the layout.
 */
package com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SmallPartsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void glideTakesTheManifestModule() throws Exception {
        // The decode format is a private field, read by reflection after Glide.get(app) has built
        // the instance.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(Glide.get(app)));
    }

    @Test
    public void aspectRatioImageViewSizesFromItsAttributes() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width").build());
        view.setImageDrawable(new BitmapDrawable(app.getResources(), Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        // A 100 x 50 image at an exact width of 400 adjusts its height to 400 * 50 / 100 = 200.
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(200, view.getMeasuredHeight());

        // Both: the ancestor caps the space at half its fixed width, 300 x 150.
        FrameLayout parent = new FrameLayout(activity);
        // The id matches the "@android:id/content" parentId attribute, so the view finds this
        // ancestor.
        parent.setId(android.R.id.content);
        parent.setLayoutParams(new FrameLayout.LayoutParams(600, 1000));
        AspectRatioImageView capped = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height").addAttribute(R.attr.parentId, "@android:id/content")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        capped.setImageDrawable(view.getDrawable());
        parent.addView(capped);
        // AT_MOST 1000 does not bind here. The width comes from 600 * 0.5 = 300, and the height
        // from the 2:1 image, 300 / 2 = 150.
        capped.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(300, capped.getMeasuredWidth());
        assertEquals(150, capped.getMeasuredHeight());
    }

    @Test
    public void maxTextureLayoutReadsLimitsFromAcceleratedCanvas() {
        // The overridden canvas stands for a hardware-accelerated one reporting limits of 4096 by
        // 2048.
        MaxTextureSizeLinearLayout layout = new MaxTextureSizeLinearLayout(app, null);
        layout.draw(new Canvas() {
            @Override
            public boolean isHardwareAccelerated() {
                return true;
            }

            @Override
            public int getMaximumBitmapWidth() {
                return 4096;
            }

            @Override
            public int getMaximumBitmapHeight() {
                return 2048;
            }
        });
        // The limits are stored in static fields, so they stay set for any later code in the same
        // process.
        assertEquals(4096, TextureLimits.maxBitmapWidth);
        assertEquals(2048, TextureLimits.maxBitmapHeight);
        assertTrue(layout.willNotDraw());
    }

    @Test
    public void webViewOffersItsDragToTheScrollingParent() {
        // Array cell so the anonymous parent can add to the total from inside its override.
        final int[] offered = new int[1];
        // The parent accepts every nested scroll and only sums the vertical distance offered
        // before the child scrolls.
        FrameLayout parent = new FrameLayout(app) {
            @Override
            public boolean onStartNestedScroll(View child, View target, int axes) {
                return true;
            }

            @Override
            public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
                offered[0] += dy;
            }
        };
        NestedScrollWebView webView = new NestedScrollWebView(app, null);
        parent.addView(webView);
        long now = SystemClock.uptimeMillis();
        // The down event at y 500 must start nested scrolling with the parent.
        webView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 500, 0));
        assertTrue(webView.hasNestedScrollingParent());
        // Moving from y 500 to 480 offers dy = 500 - 480 = 20.
        webView.onTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 10, 480, 0));
        assertEquals(20, offered[0]);
        // Lifting the finger must end the nested scroll.
        webView.onTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 10, 480, 0));
        assertTrue(!webView.hasNestedScrollingParent());
    }

    @Test
    public void storeLinkOpensTheMarketAppElseTheWebPage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Starting an activity that nothing resolves now fails, so the first attempt ends in the
        // toast.
        shadowOf(app).checkActivities(true);
        new Market239283().runIntent(activity);
        assertEquals("Unable to open the store page", ShadowToast.getTextOfLatestToast());

        handle("http");
        new Market239283().runIntent(activity);
        assertEquals("http://play.google.com/store/apps/details?id=" + app.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());

        // With both http and market handlers present, the market link is chosen over the web page.
        handle("market");
        new Market239283().runIntent(activity);
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());

        // With that installer package and a handler for its scheme, the amzn link is used.
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.amazon.venezia");
        handle("amzn");
        new Market239283().runIntent(activity);
        assertEquals("amzn://apps/android?p=" + app.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
    }

    private void handle(String scheme) {
        // Registers a fake viewer for ACTION_VIEW on one scheme. CATEGORY_DEFAULT is required
        // because implicit activity starts only resolve filters that carry it.
        ComponentName viewer = new ComponentName("viewer." + scheme, "Viewer");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void preferencesStoreThePlayModeAndUpFinishes() {
        PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        assertEquals("Preferences", screen.getSupportActionBar().getTitle());
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) screen.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // The entry values are compared as text with the PlayMode constants in declaration order.
        assertEquals(Arrays.toString(PlayMode.values()), Arrays.toString(mode.getEntryValues()));
        mode.setValue(PlayMode.STREAM.name());
        // Setting the value writes the constant's name into the default shared preferences, and
        // getPlayMode reads it back as the enum.
        assertEquals("STREAM", PreferenceManager.getDefaultSharedPreferences(app).getString("DEFAULT_PLAY_MODE", null));
        assertEquals(PlayMode.STREAM, PodcastPreferences.getPlayMode(screen));

        // The home item finishes the screen.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(screen.isFinishing());
    }
}
