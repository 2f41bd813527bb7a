/*
 * Boots the app under Robolectric and prints each screen it opens as plain text. start opens the
 * launch intent, then maps the entry property to a dashboard position by class name or by shown
 * label and clicks it. open first creates a player service and registers its binder, so that a
 * screen's bindService connects. It then builds the activity, starts any services it requested
 * while pumping the main looper for about a second, and prints the content view.
 */
package com.mivorio.dev540217.app691273;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android does (the manifest's application, the launcher intent), prints the
 * dashboard and, given -Dentry=NAME (class name or title), opens that entry and prints its screen.
 * Run: mvn -q test -Dtest=Start [-Dentry=Website429121]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /** The player service, held as Android holds a running service: its binder refers to it only weakly. */
    private static AudioService player;
    @Test
    public void start() throws Exception {
        System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
        Activity dashboard = open(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
        String entry = System.getProperty("entry", "");
        // Without the property, only the dashboard is printed.
        if (entry.isEmpty()) {
            return;
        }
        ListView list = dashboard.findViewById(R.id.dashboard_list);
        // The class-name array and the list are read in parallel. Position i is expected to show
        // the label for names[i], so a class name or a label selects the same row.
        String[] names = dashboard.getResources().getStringArray(R.array.activity_000_classes);
        for (int i = 0; i < names.length; i++) {
            if (entry.equals(names[i]) || entry.equals(list.getItemAtPosition(i))) {
                System.out.println("Opening " + names[i]);
                list.performItemClick(list.getChildAt(i), i, i);
                // The click only records the intent the dashboard tried to start. Robolectric does
                // not launch it, so it is read back from the shadow and opened by hand.
                Intent next = shadowOf(dashboard).getNextStartedActivity();
                if (next != null && next.getComponent() != null) {
                    open(next);
                } else if (next != null) {
                    System.out.println("Started: " + next.getAction() + " " + next.getData());
                } else {
                    System.out.println("Started nothing");
                }
                return;
            }
        }
        System.out.println("No entry named " + entry);
    }

    private static Activity open(Intent intent) throws Exception {
        // As on a device, a page's bind reaches the player service, and the services it starts run.
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.mivorio.dev540217.app691273.audio.action.START", null, app, AudioService.class);
        // A fresh service is created for each opened screen, and the static field keeps it
        // strongly reachable. Registering its binder under AudioService's component name makes
        // binds to that service connect to this instance.
        player = Robolectric.buildService(AudioService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(bind));
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start, post-create, resume and visible, so its
        // views exist before printing.
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        // Runs up to 50 rounds of about 20 ms, roughly one second. Each round starts at most one
        // pending service, with flags 0 and start id 1, then runs queued main-looper work, so
        // callbacks posted from background threads arrive.
        for (int i = 0; i < 50; i++) {
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null && started.getComponent() != null) {
                Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(type, started).create().startCommand(0, 1);
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("== " + screen.getSimpleName() + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
        return activity;
    }

    /**
     * A depth-first walk that prints text views by their text and web views by their last loaded
     * url. WebView is itself a ViewGroup, so it must be tested first or its children would be
     * walked instead. The indent is passed on unchanged, and other leaf views print nothing.
     */
    private static void print(View view, String indent) {
        if (view instanceof WebView) {
            System.out.println(indent + "web page: " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
