/*
 * Tests the settings screen, which openSettings reaches from the main screen after the grant, so
 * the Download folder and config already exist. The tests cover deleting downloads, fetching a new
 * config from the site, the help answers and the feedback mail. The update test follows the
 * fetched config into the Vertreter screen, where it decides which site file the app looks for.
 */
package de.torterix.thienertcrew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private final File app = new File(Environment.getExternalStorageDirectory(), "LHG-Navigator");
    /**
     * The config is checked after delete and after each kind of update, since its content or
     * absence is the result being tested.
     */
    private final File config = new File(app, "Config/vertretervar.txt");
    private Activity main;
    private Activity settings;

    @Before
    public void openSettings() throws Exception {
        Site.start();
        main = Host.launch();
        Host.grant(main);
        Host.tap(main, R.id.settingsBtn);
        settings = Host.follow(main);
    }

    @Test
    public void deleteRemovesDownloadsAndKeepsFolders() throws Exception {
        // One file sits in Download and one directly in the app folder. Delete must remove both,
        // with one toast per file, and keep the folders.
        Files.writeString(new File(app, "Download/stundenplan.pdf").toPath(), "Stundenplan");
        Files.writeString(new File(app, "alt.pdf").toPath(), "alt");

        Host.tap(settings, R.id.deleteDonwloads);
        assertTrue(ShadowToast.showedToast("stundenplan.pdf wird gelöscht."));
        assertTrue(ShadowToast.showedToast("alt.pdf wird gelöscht."));
        assertEquals(List.of(), List.of(new File(app, "Download").list()));
        assertFalse(new File(app, "alt.pdf").exists());

        // The second tap finds nothing and says so. The folder and config survive both taps.
        Host.tap(settings, R.id.deleteDonwloads);
        assertEquals("Keine Downloads zum Löschen gefunden.", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(app, "Download").isDirectory());
        assertTrue(config.isFile());
    }

    @Test
    public void updateFetchesNameVariantsThatThePlanDownloadUses() throws Exception {
        // The trailing newline yields no third line in readAllLines, so the fetched file replaces
        // the pair exactly.
        Site.put("www.klassenseite.example/app/vertretervar.txt", "plan_%s\nyyyy-MM-dd\n");
        Host.tap(settings, R.id.refreshNamesBtn);
        assertEquals(List.of("plan_%s", "yyyy-MM-dd"), Files.readAllLines(config.toPath()));

        Calendar next = VertreterActivityTest.nextSchoolDay();
        // %tF prints year-month-day, which matches the new date pattern, so this is the only name
        // the app can find.
        Site.put(String.format("school.example/wp-content/uploads/wordpress/plan_%tF.pdf", next), "neue Namen");
        Host.tap(main, R.id.vertreterBtn);
        Activity vertreter = Host.follow(main);
        Host.tap(vertreter, R.id.vnext);
        // The saved name keeps its own day_month_year form, whatever the config says. %1$ reuses
        // the one argument three times.
        assertEquals(String.format("Vertreter_%1$td_%1$tm_%1$tY.pdf", next), Host.openedPdf(vertreter).getName());
    }

    @Test
    public void updateMissingOnSiteShowsErrorAndKeepsConfig() throws Exception {
        // A 404 leaves the default pair untouched.
        Host.tap(settings, R.id.refreshNamesBtn);
        assertEquals("Fehler beim herunterladen.", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("vertretung-klassen-%s", "ddMMyyy"), Files.readAllLines(config.toPath()));
    }

    @Test
    public void updateBrokenOffShowsErrorAndLeavesNoPartOfIt() throws Exception {
        Site.dropMidDownload();
        // A broken transfer is expected to leave no config file at all, neither old nor partial.
        Host.tap(settings, R.id.refreshNamesBtn);
        assertEquals("Fehler beim herunterladen.", ShadowToast.getTextOfLatestToast());
        assertFalse(config.exists());
    }

    @Test
    public void helpShowsEachAnswer() {
        Host.tap(settings, R.id.helpButton);
        Activity help = Host.follow(settings);
        // Pairs of a question button and the string resource that the Antwort view must show after
        // its tap.
        int[][] answers = {{R.id.downloadhelp, R.string.helpdownload}, {R.id.savingdichelp, R.string.helpsavingdic},
                {R.id.updateBtnHelp, R.string.helpUpdate}, {R.id.deleteBtnHelp, R.string.helpDelete}};
        for (int[] answer : answers) {
            Host.tap(help, answer[0]);
            assertEquals(help.getString(answer[1]), ((TextView) help.findViewById(R.id.Antwort)).getText().toString());
        }
    }

    @Test
    public void feedbackOffersChooserForMailToDevelopers() {
        Host.tap(settings, R.id.emailDevelopers);
        // The mail intent is wrapped in a chooser, and the subject travels in its extra.
        Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("Feedback zum LHG-Navigator", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
