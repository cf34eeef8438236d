/*
 * Exercises the main screen under Robolectric by launching the app through Host, tapping its
 * buttons and checking the files under the app folder on external storage, the toasts, and the
 * intents the screen fires. Site.start runs before each test to empty the served folder and reset
 * the proxy port, so each test must call Site.put before the tap that downloads. Downloads finish
 * inside a tap because Host.launch runs AsyncTasks inline and Host.tap idles the main looper.
 */
package de.torterix.thienertcrew;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Compared with the permission array the app requests, and granted up front in the test that
     * skips the request.
     */
    private static final String WRITE = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * The app creates this root folder only once storage may be written, so tests check both that
     * it is absent and what it contains.
     */
    private final File app = new File(Environment.getExternalStorageDirectory(), "LHG-Navigator");

    @Before
    public void site() throws Exception {
        // Undoes any put and any dropMidDownload from a previous test, so every test starts with
        // an empty site that answers 404.
        Site.start();
    }

    /**
     * Launch and then answer the pending request, because the app creates its folders and config
     * only in that answer. Most tests need those files before any tap.
     */
    private Activity launchGranted() {
        Activity main = Host.launch();
        Host.grant(main);
        return main;
    }

    @Test
    public void startAsksForStorageThenCreatesFoldersAndConfig() throws Exception {
        Activity main = Host.launch();
        // Exactly one permission is asked for, and nothing is written while the request is still
        // open.
        assertArrayEquals(new String[]{WRITE}, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        assertFalse(app.exists());

        Host.grant(main);
        assertTrue(new File(app, "Download").isDirectory());
        // The default config is one pair of lines: a file name with %s and a date pattern.
        // VertreterActivityTest reads it that way.
        assertEquals(List.of("vertretung-klassen-%s", "ddMMyyy"), Files.readAllLines(new File(app, "Config/vertretervar.txt").toPath()));
    }

    @Test
    public void startWithPermissionAlreadyGrantedAsksNothing() {
        // Granting before launch means the app finds the permission already held, so it records no
        // request and writes the config during start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE);
        Activity main = Host.launch();
        assertNull(shadowOf(main).getLastRequestedPermission());
        assertTrue(new File(app, "Config/vertretervar.txt").isFile());
    }

    @Test
    public void startBeforeAndroid6WritesConfigWithoutAsking() {
        int sdk = Build.VERSION.SDK_INT;
        // API 22 predates runtime permissions, which begin with Android 6 (API 23). The finally
        // block restores the static field so later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22); // storage is granted at install
        try {
            Activity main = Host.launch();
            assertNull(shadowOf(main).getLastRequestedPermission());
            assertTrue(new File(app, "Config/vertretervar.txt").isFile());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void startShowsRationaleToastInsteadOfAsking() {
        // With the rationale flag set, the app shows its toast and asks for nothing, so no folder
        // is created.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        Activity main = Host.launch();
        assertNull(shadowOf(main).getLastRequestedPermission());
        assertEquals("Keine Schreibrechte - App kann nicht arbeiten.", ShadowToast.getTextOfLatestToast());
        assertFalse(app.exists());
    }

    @Test
    public void vertretungsplanOpensVertreterScreen() {
        Activity main = launchGranted();
        Host.tap(main, R.id.vertreterBtn);
        assertTrue(Host.follow(main) instanceof VertreterActivity);
    }

    @Test
    public void stundenplanIsDownloadedOnceThenOpenedFromStorage() throws Exception {
        Activity main = launchGranted();
        File plan = new File(app, "Download/stundenplan.pdf");
        Site.put("www.klassenseite.example/klasse/stundenplan.pdf", "Stundenplan 10b");

        Host.tap(main, R.id.stundenplanBtn);
        // The progress dialog appears for the first tap only, because only that tap downloads.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertEquals("Stundenplan 10b", Files.readString(plan.toPath()));
        assertEquals(plan, Host.openedPdf(main));

        // Empties the site, so the second tap can succeed only by reusing the stored file.
        Site.start();
        Host.tap(main, R.id.stundenplanBtn);
        assertEquals(plan, Host.openedPdf(main));
        assertTrue(plan.exists());
    }

    @Test
    public void stundenplanMissingOnSiteOrBrokenOffShowsDownloadError() throws Exception {
        Activity main = launchGranted();
        // Nothing was put on the site, so the server answers 404.
        Host.tap(main, R.id.stundenplanBtn);
        assertEquals("Fehler beim herunterladen.", ShadowToast.getTextOfLatestToast());
        assertNull(Host.openedPdf(main));

        // The server now announces 5000 bytes but sends only a few. ShadowToast.reset makes sure
        // the next assertion sees only the second tap's toast. The last check requires that no
        // partial file is left behind.
        Site.dropMidDownload();
        ShadowToast.reset();
        Host.tap(main, R.id.stundenplanBtn);
        assertEquals("Fehler beim herunterladen.", ShadowToast.getTextOfLatestToast());
        assertNull(Host.openedPdf(main));
        assertFalse(new File(app, "Download/stundenplan.pdf").exists());
    }

    @Test
    public void pdfWithoutViewerShowsToast() throws Exception {
        Activity main = launchGranted();
        Files.writeString(new File(app, "Download/stundenplan.pdf").toPath(), "Stundenplan");
        // The stored file means no download happens. checkActivities(true) makes startActivity
        // fail when no activity resolves the intent, which drives the app into its no-viewer
        // branch.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Host.tap(main, R.id.stundenplanBtn);
        assertEquals("Sie haben keine Anwendung zum Öffnen einer PDF.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void kaufexemplareShownJulyToOctoberAndDownloaded() throws Exception {
        Activity main = launchGranted();
        // Calendar.MONTH counts from zero, so adding 1 gives 1 to 12. The expected visibility
        // therefore depends on the month in which the test runs.
        int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
        View button = main.findViewById(R.id.customBtn2);
        assertEquals(month >= 7 && month <= 10 ? View.VISIBLE : View.GONE, button.getVisibility());

        Site.put("www.klassenseite.example/klasse/kaufexemplare.pdf", "Kaufexemplare");
        // performClick fires the listener even on a GONE view, so the download is checked in every
        // month.
        Host.tap(main, R.id.customBtn2);
        assertEquals(new File(app, "Download/kaufexemplare.pdf"), Host.openedPdf(main));
    }

    @Test
    public void linksOpenInBrowser() {
        Activity main = launchGranted();
        assertEquals("http://www.klassenseite.example/klasse/web/termine/termine.htm", browsed(main, R.id.termineBtn));
        assertEquals("http://www.klassenseite.example/klasse/", browsed(main, R.id.unsereWebsiteBtn));
        assertEquals("http://www.lhg-oranienburg.de/", browsed(main, R.id.lhgWebsiteBtn));
    }

    /**
     * Shared with the other screen tests. getNextStartedActivity consumes the intent, so each call
     * sees only what this tap started.
     */
    static String browsed(Activity screen, int button) {
        Host.tap(screen, button);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void emailOffersChooserForMailToTeacher() {
        Activity main = launchGranted();
        Host.tap(main, R.id.emailBtn);
        // The tap starts a chooser, and the mail intent is the one wrapped inside it.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("lehrer@klassenseite.example", mail.getData().getSchemeSpecificPart());
    }

    @Test
    public void backGoesToHomeScreen() {
        Activity main = launchGranted();
        // Back does not return to an earlier screen. The app starts the home screen instead.
        main.onBackPressed();
        Intent home = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }
}
