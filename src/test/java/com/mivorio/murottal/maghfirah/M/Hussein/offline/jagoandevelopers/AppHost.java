/*
 * The app's host: starts a screen under Robolectric and does a device's part, no more. It runs
 * the app's services as Android would (one instance per service class, started intents delivered
 * to it, bindService connected to its binder), tells the simulated MediaPlayer what each data
 * source holds, performs the given steps and prints the screen after the start and each step.
 *
 *   mvn -q test -Dtest=AppHost -Dscreen=Audio290869 -Dsteps="tap 1;wait 3;click pause"
 *
 * Steps: tap N (a list row), long N TEXT (a row's context-menu entry), click ID (a view),
 * menu ID (an options item, by id name or title), button TEXT (a dialog button), wait S (seconds of
 * clock), seek MS (a drag of the seek bar to MS milliseconds), rotate (the screen is recreated, as on a
 * rotation), up (the toolbar's Up arrow), back, allow / deny (the user's answer in the permission
 * request or write-settings screen the app opened last). Tests reuse its methods to run the app the same way.
 */
package com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ActivityReflector;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ShadowPreparingActivity.class)
public class AppHost {
    static final String PACKAGE = "com.mivorio.murottal.maghfirah.M.Hussein.offline.jagoandevelopers";
    /** What the simulated decoder reports for every data source: a minute, prepared in 100 ms. */
    static final int TRACK_DURATION_MS = 60000;

    final Application app = RuntimeEnvironment.getApplication();
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();

    @Test
    public void start() throws Exception {
        host();
        String screen = System.getProperty("screen", "");
        open(new Intent().setClassName(app, screen.isEmpty() ? firstLauncher() : PACKAGE + "." + screen));
        print("start");
        for (String step : System.getProperty("steps", "").split(";")) {
            if (!step.trim().isEmpty()) {
                perform(step.trim());
                print(step.trim());
            }
        }
    }

    /** The system's media store: keeps inserted rows and types them as audio. */
    static class MediaStoreProvider extends ContentProvider {
        final List<ContentValues> rows = new ArrayList<>();

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return "audio/mpeg"; }
        @Override public Uri insert(Uri u, ContentValues v) { rows.add(v); return ContentUris.withAppendedId(u, rows.size()); }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Android prepares a managed dialog on every showDialog; Robolectric's shadow only when it
     * creates one. This one prepares an existing dialog again, then shows it as before.
     */
    @Implements(Activity.class)
    public static class ShadowPreparingActivity extends ShadowActivity {
        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            Dialog dialog = getDialogById(id);
            if (dialog != null) {
                ActivityReflector activity = reflector(ActivityReflector.class, realActivity);
                if (args == null) {
                    activity.onPrepareDialog(id, dialog);
                } else {
                    activity.onPrepareDialog(id, dialog, args);
                }
            }
            return super.showDialog(id, args);
        }
    }

    /**
     * Mounts the storage and the media store, leaves write settings not allowed as on a fresh
     * install, creates the app's services, binds their binders and gives MediaPlayer its media info.
     */
    void host() throws Exception {
        writeSettings(AppOpsManager.MODE_ERRORED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new MediaStoreProvider());
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(TRACK_DURATION_MS, 100));
        ServiceInfo[] declared = app.getPackageManager().getPackageInfo(PACKAGE, PackageManager.GET_SERVICES).services;
        for (ServiceInfo info : declared) {
            IBinder binder = service(info.name).get().onBind(new Intent().setClassName(app, info.name));
            if (binder != null) {
                // Robolectric picks a binder by the whole bind intent, Android by the class: each
                // binder goes with the START intents the screens bind by; other binds (a screen's
                // play intent) fall to the default, AudioService.
                ComponentName name = new ComponentName(app, info.name);
                for (String start : new String[]{".audio.action.START", ".AudioCache.action.START"}) {
                    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(PACKAGE + start).setComponent(name), name, binder);
                }
                if (info.name.equals(AudioService.class.getName())) {
                    shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
                }
            }
        }
    }

    /** The one instance of a service class, created when first needed. */
    @SuppressWarnings("unchecked")
    ServiceController<? extends Service> service(String name) throws Exception {
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
            services.put(name, controller);
        }
        return controller;
    }

    /** Delivers started services and broadcasts until the app is quiet, as the system would. */
    void settle() throws Exception {
        for (int round = 0; round < 20; round++) {
            Intent intent;
            boolean started = false;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (intent.getComponent() != null) {
                    ServiceController<? extends Service> controller = service(intent.getComponent().getClassName());
                    controller.get().onStartCommand(intent, 0, round);
                    started = true;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (!started && round > 2) {
                return;
            }
            Thread.sleep(50);
        }
    }

    void open(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if (!screens.isEmpty()) {
            screens.peek().pause().stop();
        }
        screens.push(Robolectric.buildActivity(cls, intent).setup());
        settle();
    }

    Activity current() {
        return screens.peek().get();
    }

    String firstLauncher() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PACKAGE);
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            return info.activityInfo.name;
        }
        throw new IllegalStateException("no launcher activity");
    }

    void perform(String step) throws Exception {
        String[] words = step.split(" ", 3);
        Activity activity = current();
        switch (words[0]) {
            case "tap":
                row(Integer.parseInt(words[1])).performClick();
                break;
            case "long":
                ContextMenuBuilder menu = new ContextMenuBuilder(activity);
                row(Integer.parseInt(words[1])).createContextMenu(menu);
                activity.onContextItemSelected(found(find(menu, words[2]), step));
                break;
            case "click":
                activity.findViewById(activity.getResources().getIdentifier(words[1], "id", PACKAGE)).performClick();
                break;
            case "menu":
                MenuBuilder options = new MenuBuilder(activity);
                activity.onCreateOptionsMenu(options);
                activity.onPrepareOptionsMenu(options);
                activity.onOptionsItemSelected(found(find(options, step.substring(5)), step));
                break;
            case "button":
                View button = findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), step.substring(7));
                button.performClick();
                break;
            case "wait":
                for (int s = 0; s < Integer.parseInt(words[1]); s++) {
                    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                    settle();
                }
                break;
            case "seek":
                SeekBar bar = findView(activity.getWindow().getDecorView(), SeekBar.class);
                shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, Integer.parseInt(words[1]), true);
                break;
            case "rotate":
                screens.peek().recreate();
                break;
            case "up":
                activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
                break;
            case "allow":
            case "deny":
                answer(words[0].equals("allow"));
                break;
            case "back":
                activity.onBackPressed();
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + step);
        }
        settle();
        follow();
    }

    /** Opens an activity of this app that the current one started; closes a finished one. */
    void follow() throws Exception {
        Intent next = shadowOf(app).peekNextStartedActivity();
        if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(PACKAGE)) {
            open(shadowOf(app).getNextStartedActivity());
        }
        if (current().isFinishing() && screens.size() > 1) {
            screens.pop().pause().stop().destroy();
            screens.peek().restart().resume();
            settle();
        }
    }

    /** The user's answer in the system screen the app opened last for a result. */
    void answer(boolean allow) {
        ShadowActivity shadow = shadowOf(current());
        ShadowActivity.IntentForResult request = shadow.getNextStartedActivityForResult();
        if (Settings.ACTION_MANAGE_WRITE_SETTINGS.equals(request.intent.getAction())) {
            writeSettings(allow ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
            shadow.receiveResult(request.intent, Activity.RESULT_OK, null);
            return;
        }
        String[] asked = request.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[asked.length];
        if (allow) {
            shadowOf(app).grantPermissions(asked);
        } else {
            shadowOf(app).denyPermissions(asked);
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    /** The write-settings app-op, which the user sets in the system's write-settings screen. */
    void writeSettings(int mode) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), PACKAGE, mode);
    }

    static MenuItem found(MenuItem item, String step) {
        if (item == null) {
            throw new IllegalArgumentException("no such menu item: " + step);
        }
        return item;
    }

    View row(int position) {
        RecyclerView list = findList(current().getWindow().getDecorView());
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static RecyclerView findList(View view) {
        return findView(view, RecyclerView.class);
    }

    /** The first view of the given type in a view tree. */
    static <T extends View> T findView(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findView(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The item whose id name or title is the given text, in a menu or its submenus. */
    MenuItem find(Menu menu, String text) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // A context item's id is a track position, no resource.
            String idName = (item.getItemId() >>> 24) != 0 ? current().getResources().getResourceEntryName(item.getItemId()) : "";
            if (text.equals(idName) || text.equals(String.valueOf(item.getTitle()))) {
                return item;
            }
            if (item.hasSubMenu() && find(item.getSubMenu(), text) != null) {
                return find(item.getSubMenu(), text);
            }
        }
        return null;
    }

    static View findText(View view, String text) {
        if (view instanceof TextView && text.equalsIgnoreCase(String.valueOf(((TextView) view).getText())) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void texts(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(view instanceof Button ? "  [" : "  ").append(((TextView) view).getText())
                    .append(view instanceof Button ? "]\n" : "\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    void print(String step) {
        Activity activity = current();
        CharSequence title = activity.getTitle();
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            title = ((AppCompatActivity) activity).getSupportActionBar().getTitle();
        }
        StringBuilder out = new StringBuilder("== after " + step + ": " + activity.getClass().getSimpleName()
                + " \"" + title + "\"" + (activity.isFinishing() ? " (finishing)" : "") + "\n");
        texts(activity.getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append(" dialog:\n");
            texts(dialog.getWindow().getDecorView(), out);
        }
        // The device's sounds, as its sound settings show them once the app has set one.
        String[] sounds = {"ringtone", "notification sound", "alarm sound"};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < types.length; i++) {
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, types[i]);
            if (sound != null) {
                out.append(" ").append(sounds[i]).append(": ").append(sound).append('\n');
            }
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            out.append(" last toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            out.append(" started activity: ").append(started);
            Bundle extras = started.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    out.append("\n   ").append(key).append(" = ").append(extras.get(key));
                }
            }
            out.append('\n');
        }
        System.out.print(out);
    }
}
