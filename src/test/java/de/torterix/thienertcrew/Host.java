package de.torterix.thienertcrew;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

/** The host's part, played as Android plays it: for the start (StartApp) and the tests alike. */
final class Host {

    private Host() {
    }

    /** Starts the Activity that the manifest names as launcher, as the home screen does. */
    static Activity launch() {
        // Background work (the downloads' AsyncTasks) runs at once; its results reach the screen at idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Creates, starts and resumes the Activity of this app that the intent names. */
    static Activity start(Intent intent) {
        try {
            Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(screen, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Taps the view and lets the main thread run what the tap posted. */
    static void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the screen that the last tap on `from` asked for. */
    static Activity follow(Activity from) {
        return start(shadowOf(from).getNextStartedActivity());
    }

    /** The file that the app last handed to a PDF viewer through a chooser, or null. */
    static File openedPdf(Activity screen) {
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        if (chooser == null || !Intent.ACTION_CHOOSER.equals(chooser.getAction())) {
            return null;
        }
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        boolean pdf = Intent.ACTION_VIEW.equals(view.getAction()) && "application/pdf".equals(view.getType());
        return pdf ? new File(view.getData().getPath()) : null;
    }

    /** Answers the app's permission request as a user who allows it. */
    static void grant(Activity screen) {
        PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        shadowOf(screen.getApplication()).grantPermissions(request.requestedPermissions);
        shadowOf(screen).getNextStartedActivity(); // the request, now answered
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
    }
}
