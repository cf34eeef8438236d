/*
 * Tests the substitution-plan screen, which openVertreter opens from the main screen after the
 * grant. The app builds site file names from config pairs, a name with %s and a date pattern,
 * looks under UPLOADS, and saves under Download as Vertreter_dd_MM_yyyy.pdf. Each test puts a file
 * on the site, taps, and then checks the saved content and the opened PDF. Which branches run
 * depends on the day the tests run.
 */
package de.torterix.thienertcrew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class VertreterActivityTest {

    /**
     * Site folder in which the tests place the plan files the app requests.
     */
    private static final String UPLOADS = "school.example/wp-content/uploads/wordpress/";
    private final File app = new File(Environment.getExternalStorageDirectory(), "LHG-Navigator");
    private Activity vertreter;

    @Before
    public void openVertreter() throws Exception {
        Site.start();
        Activity main = Host.launch();
        Host.grant(main);
        Host.tap(main, R.id.vertreterBtn);
        vertreter = Host.follow(main);
    }

    private static boolean weekend(Calendar day) {
        return day.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
    }

    /** The next school day: tomorrow, or Monday when tomorrow is on the weekend. */
    static Calendar nextSchoolDay() {
        Calendar day = Calendar.getInstance();
        // The do-while always moves forward at least one day. From Friday it steps to Saturday,
        // Sunday and then Monday.
        do {
            day.add(Calendar.DAY_OF_YEAR, 1);
        } while (weekend(day));
        return day;
    }

    /**
     * Builds a new formatter for each call. Numeric day, month and year fields print the same
     * digits in any locale.
     */
    private static String format(String pattern, Calendar day) {
        return new SimpleDateFormat(pattern).format(day.getTime());
    }

    /**
     * The saved name never depends on the config's date pattern.
     */
    private File planFile(Calendar day) {
        return new File(app, "Download/Vertreter_" + format("dd_MM_yyyy", day) + ".pdf");
    }

    @Test
    public void todayDownloadsPlanOnWeekdaysOnly() throws Exception {
        Calendar today = Calendar.getInstance();
        // The default date pattern has three y letters, which SimpleDateFormat prints as the full
        // year, the same as ddMMyyyy.
        Site.put(UPLOADS + "vertretung-klassen-" + format("ddMMyyyy", today) + ".pdf", "heute");
        Host.tap(vertreter, R.id.vtoday);
        // On a weekend the app refuses the tap with a toast and downloads nothing, even though the
        // file is on the site.
        if (weekend(today)) {
            assertEquals("Am Wochenende gibt es keinen Vertretungsplan.", ShadowToast.getTextOfLatestToast());
            assertFalse(planFile(today).exists());
        } else {
            assertEquals("heute", Files.readString(planFile(today).toPath()));
            assertEquals(planFile(today), Host.openedPdf(vertreter));
        }
    }

    @Test
    public void nextDownloadsPlanOfNextSchoolDay() throws Exception {
        Calendar next = nextSchoolDay();
        Site.put(UPLOADS + "vertretung-klassen-" + format("ddMMyyyy", next) + ".pdf", "morgen");
        Host.tap(vertreter, R.id.vnext);
        assertEquals("morgen", Files.readString(planFile(next).toPath()));
        assertEquals(planFile(next), Host.openedPdf(vertreter));
        // The toast names the saved file, not the site file.
        assertEquals(planFile(next).getName() + " wird geöffnet.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void webButtonOpensPlanPage() {
        assertEquals("http://school.example/service/vertretungsplan-schuler/",
                MainActivityTest.browsed(vertreter, R.id.webVertreterButton));
    }

    @Test
    public void everyNameVariantIsTriedUntilOneIsFound() throws Exception {
        // Read as pairs of lines. The first pair gets a 404, the second matches, and the third is
        // never needed.
        Files.writeString(new File(app, "Config/vertretervar.txt").toPath(),
                "plan-%s\nyyyyMMdd\nvertretung-%s\ndd.MM.yyyy\nvertretungen-%s\nddMMyy\n\n"); // a stray last line is no pair
        Calendar next = nextSchoolDay();
        Site.put(UPLOADS + "vertretung-" + format("dd.MM.yyyy", next) + ".pdf", "zweite Variante");
        Host.tap(vertreter, R.id.vnext);
        assertEquals("zweite Variante", Files.readString(planFile(next).toPath()));
        assertEquals(planFile(next), Host.openedPdf(vertreter));
    }

    @Test
    public void missingConfigShowsReadError() {
        // Without the config no name can be built, so the app shows its read-error toast instead
        // of downloading.
        new File(app, "Config/vertretervar.txt").delete();
        Host.tap(vertreter, R.id.vnext);
        assertEquals("Fehler beim Lesen einer Datei.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storedPlanIsOpenedUnlessReloadIsChecked() throws Exception {
        Calendar next = nextSchoolDay();
        Files.writeString(planFile(next).toPath(), "alt");
        Site.put(UPLOADS + "vertretung-klassen-" + format("ddMMyyyy", next) + ".pdf", "neu");

        // The stored file is opened without a download, as its content "alt" shows.
        Host.tap(vertreter, R.id.vnext);
        assertEquals(planFile(next), Host.openedPdf(vertreter));
        assertEquals("alt", Files.readString(planFile(next).toPath()));

        // Checking reload forces a download that overwrites the stored file with the site's "neu".
        Host.tap(vertreter, R.id.reload);
        Host.tap(vertreter, R.id.vnext);
        assertEquals(planFile(next), Host.openedPdf(vertreter));
        assertEquals("neu", Files.readString(planFile(next).toPath()));
    }

    @Test
    public void planMissingOnSiteOrBrokenOffShowsDownloadError() throws Exception {
        // The site is empty, so the app gets a 404 and saves nothing.
        Host.tap(vertreter, R.id.vnext);
        assertEquals("Fehler beim herunterladen.", ShadowToast.getTextOfLatestToast());
        assertFalse(planFile(nextSchoolDay()).exists());
        assertNull(Host.openedPdf(vertreter));

        // ShadowToast.reset makes sure the toast checked next comes from this second tap. The
        // broken transfer must leave no partial file.
        Site.dropMidDownload();
        ShadowToast.reset();
        Host.tap(vertreter, R.id.vnext);
        assertEquals("Fehler beim herunterladen.", ShadowToast.getTextOfLatestToast());
        assertFalse(planFile(nextSchoolDay()).exists());
        assertNull(Host.openedPdf(vertreter));
    }
}
