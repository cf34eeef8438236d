/*
 * Keeps a stack of live screens. The launched screen sits at the bottom, each in-app activity that
 * a step starts is pushed on top, and a screen that finishes is dropped, so every tap goes to the
 * top screen. After every step showNews prints only the toasts not printed before and walks the
 * visible views of the top screen. Intents for other apps are only described, never started.
 */
package de.torterix.thienertcrew;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

/**
 * Starts the app as Android does, under Robolectric, and prints what each screen shows.
 * The user's part: -Dtaps=id,id,... taps those views in turn ("back" presses Back); the storage
 * permission is granted when the app asks for it. Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Deque<Activity> screens = new ArrayDeque<>();
        screens.push(Host.launch());
        // A request is recorded only when the permission was not already held at launch.
        if (shadowOf(screens.peek()).getLastRequestedPermission() != null) {
            System.out.println("Die App fragt nach der Speicher-Berechtigung: erteilt.");
            Host.grant(screens.peek());
        }
        // The count covers the whole application's toast list, so carrying it from step to step
        // prints each toast once.
        int toastsSeen = showNews(screens.peek(), 0);
        for (String name : System.getProperty("taps", "").split(",")) {
            // Splitting an empty property gives one empty name, which this skips, so no taps run.
            if (name.isEmpty()) {
                continue;
            }
            Activity screen = screens.peek();
            System.out.println("> " + name);
            if (name.equals("back")) {
                screen.onBackPressed();
            } else if (screen.findViewById(screen.getResources().getIdentifier(name, "id", screen.getPackageName())) == null) {
                System.out.println("Hier gibt es keine Ansicht " + name + ".");
                continue;
            } else {
                Host.tap(screen, screen.getResources().getIdentifier(name, "id", screen.getPackageName()));
            }
            // getNextStartedActivity consumes the intent. Only intents whose component is in this
            // package are started and pushed.
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null && next.getComponent() != null && screen.getPackageName().equals(next.getComponent().getPackageName())) {
                screens.push(Host.start(next));
            } else if (next != null) {
                System.out.println("Gestartet: " + describe(next));
            }
            // Removed by identity, so a screen that started another one and then finished leaves
            // the new screen on top.
            if (screen.isFinishing()) {
                screens.remove(screen);
            }
            toastsSeen = showNews(screens.peek(), toastsSeen);
        }
    }

    private static int showNews(Activity screen, int toastsSeen) {
        // subList from the stored count picks out the toasts new since the last call. The text is
        // read from the shadow's field by reflection.
        List<Toast> toasts = shadowOf(screen.getApplication()).getShownToasts();
        for (Toast toast : toasts.subList(toastsSeen, toasts.size())) {
            System.out.println("Toast: " + ReflectionHelpers.getField(shadowOf(toast), "text"));
        }
        System.out.println("== " + screen.getTitle() + " ==");
        print(screen, screen.findViewById(android.R.id.content));
        return toasts.size();
    }

    /**
     * Depth-first walk that skips a view and its whole subtree when isShown is false. CheckBox is
     * tested before TextView because it is a subclass of it, and a TextView with empty text prints
     * nothing.
     */
    private static void print(Activity screen, View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof CheckBox) {
            System.out.println((((CheckBox) view).isChecked() ? "[x] " : "[ ] ") + ((CheckBox) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof ImageView) {
            int picture = shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
            System.out.println("Bild: " + screen.getResources().getResourceEntryName(picture));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(screen, ((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * A chooser is described by its title and then, recursively, by the intent it wraps. Other
     * intents show their action, data, type, a non-empty subject and their categories.
     */
    private static String describe(Intent intent) {
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            return "Auswahl \"" + intent.getCharSequenceExtra(Intent.EXTRA_TITLE) + "\" für "
                    + describe(intent.getParcelableExtra(Intent.EXTRA_INTENT));
        }
        String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        return intent.getAction() + " " + intent.getDataString()
                + (intent.getType() != null ? " (" + intent.getType() + ")" : "")
                + (subject != null && !subject.isEmpty() ? " Betreff: " + subject : "")
                + (intent.getCategories() != null ? " " + intent.getCategories() : "");
    }
}
