/*
 * Serves as the app's start screen: it sets up a folder tree on external storage with a two-line
 * config file, then wires each button to another screen, a web page, a mail chooser or a PDF. The
 * PDF buttons open a cached copy from the Download folder and only fetch the file with the inner
 * background task when no copy exists. That task shows a progress dialog, streams the file to disk
 * and, on success, hands it to showPDF. The config file is written only once write permission is
 * held, either at once or after the permission callback grants it.
 */
package de.torterix.thienertcrew;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class MainActivity extends Activity {

    /**
     * Id passed to showDialog and dismissDialog; onCreateDialog builds the progress dialog for it.
     */
    public static final int DIALOG_DOWNLOAD_PROGRESS = 1;
    /**
     * Set by onCreateDialog and read by the download task's progress updates, so it stays null
     * until the dialog has been shown once.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        /**
         * onCreate() Statements
         **/

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Runtime permission checks exist only from API 23 (M); older versions grant write access
        // at install time, so the config file is written straight away.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if(ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                writeConfigFile();
            }else if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                // After an earlier denial only this notice is shown and no new request is made, so
                // the config file is not written on this start.
                Toast.makeText(getApplicationContext(), "Keine Schreibrechte - App kann nicht arbeiten.", Toast.LENGTH_LONG).show();
            }else{
                // The answer arrives in onRequestPermissionsResult, which writes the config file
                // if the first grant result is positive.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        1);
            }
        }else{
            writeConfigFile();
        }

        /**
         * Button Configuration
         **/
        final Button toVertreterButton = findViewById(R.id.vertreterBtn);
        final Button unsereWebsiteBtn = findViewById(R.id.unsereWebsiteBtn);
        final Button termineBtn = findViewById(R.id.termineBtn);
        final Button emailThienertBtn = findViewById(R.id.emailBtn);
        final Button raumplanBtn = findViewById(R.id.raumplanBtn);
        final Button lhgWebsiteBtn = findViewById(R.id.lhgWebsiteBtn);
        final Button stundenplanBtn = findViewById(R.id.stundenplanBtn);
        final Button settingsBtn = findViewById(R.id.settingsBtn);
        final Button customBtn1 = findViewById(R.id.customBtn1);
        final Button customBtn2 = findViewById(R.id.customBtn2);
        final Button customBtn3 = findViewById(R.id.customBtn3);
        final Button customBtn4 = findViewById(R.id.customBtn4);

        // Unused slots are hidden, made unclickable and given a blank icon; their listeners do
        // nothing, so showing one later also needs a click action.
        customBtn1.setText("");
        customBtn1.setVisibility(View.GONE);
        customBtn1.setClickable(false);
        customBtn1.setCompoundDrawablesWithIntrinsicBounds(
                R.mipmap.ic_blank, 0, 0, 0);

        customBtn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });


        customBtn2.setText("Kaufexemplare");

        // The two-digit month of the device clock, 1 to 12, decides whether the purchase-copies
        // button appears.
        SimpleDateFormat monthFormat = new SimpleDateFormat("MM");
        final Integer month = Integer.parseInt(monthFormat.format(Calendar.getInstance().getTime()));

        // Visible only from July to October: month 9 passes both tests, month 11 fails month < 11
        // and month 6 fails month > 6.
        if(month < 11 && month > 6) {
            customBtn2.setVisibility(View.VISIBLE);
            customBtn2.setClickable(true);
        }
        else{
            customBtn2.setVisibility(View.GONE);
            customBtn2.setClickable(false);
        }
            // Icon and listener are set in every month, even while the button is hidden.
            customBtn2.setCompoundDrawablesWithIntrinsicBounds(
                    R.mipmap.ic_kaufexemplare, 0, 0, 0);
            customBtn2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A copy already in the Download folder opens without contacting the server,
                    // so a newer file needs the downloads deleted in settings first.
                    File KEFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/LHG-Navigator/Download/kaufexemplare.pdf");
                    if (KEFile.exists()) {
                        showPDF(KEFile);
                    } else
                        download("http://www.klassenseite.example/klasse/kaufexemplare.pdf");
                }
            });


        customBtn3.setText("");
        customBtn3.setVisibility(View.GONE);
        customBtn3.setClickable(false);
        customBtn3.setCompoundDrawablesWithIntrinsicBounds(
                R.mipmap.ic_blank, 0, 0, 0);

        customBtn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        customBtn4.setText("");
        customBtn4.setVisibility(View.GONE);
        customBtn4.setClickable(false);
        customBtn4.setCompoundDrawablesWithIntrinsicBounds(
                R.mipmap.ic_blank, 0, 0, 0);

        customBtn4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        /**
         * Button Actions
         **/
        toVertreterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent VertreterActivityIntent = new Intent(MainActivity.this, VertreterActivity.class);
                startActivity(VertreterActivityIntent);
            }
        });

        stundenplanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same cache-first rule as the purchase copies, with the two branches in the other
                // order.
                File stundenplanFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/LHG-Navigator/Download/stundenplan.pdf");
                if (!stundenplanFile.exists()) {
                    download("http://www.klassenseite.example/klasse/stundenplan.pdf");
                } else {
                    showPDF(stundenplanFile);
                }
            }

        });

        termineBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showWebsite("http://www.klassenseite.example/klasse/web/termine/termine.htm");
            }
        });

        unsereWebsiteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showWebsite("http://www.klassenseite.example/klasse/");
            }
        });

        lhgWebsiteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showWebsite("http://www.lhg-oranienburg.de/");
            }
        });

        emailThienertBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A mailto URI with ACTION_SENDTO narrows the chooser to mail apps; subject and
                // body start empty.
                Intent email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto","lehrer@klassenseite.example", null));
                email.putExtra(Intent.EXTRA_SUBJECT, "");
                email.putExtra(Intent.EXTRA_TEXT, "");
                startActivity(Intent.createChooser(email, "E-Mail senden"));
            }
        });

        raumplanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent raumplanIntent = new Intent(MainActivity.this, RaumplanActivity.class);
                startActivity(raumplanIntent);
            }
        });

        settingsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent SettingsActivityIntent = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(SettingsActivityIntent);
            }
        });
    }

    /**
     * Methods
     **/

    private void showWebsite(String url) {
        // Hands the address to whichever app handles ACTION_VIEW for it, normally a browser.
        Uri uriUrl = Uri.parse(url);
        Intent externalBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
        startActivity(externalBrowser);
    }

    /**
     * Opens a local PDF through a chooser; FLAG_ACTIVITY_NO_HISTORY keeps the viewer off the back
     * stack once the user leaves it.
     */
    private void showPDF(File pdfFile) {

        Intent target = new Intent(Intent.ACTION_VIEW);
        target.setDataAndType(Uri.fromFile(pdfFile), "application/pdf");
        target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        Intent intent = Intent.createChooser(target, "Open File");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No app installed that can display a PDF
            Toast.makeText(getApplicationContext(), "Sie haben keine Anwendung zum Öffnen einer PDF.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Creates the app directories on external storage
     * and writes the substitution plan config file
     */
    public void writeConfigFile() {

        // mkdirs returns false both on failure and when the folder already exists; the result is
        // ignored, so repeated calls do no harm and a failure only shows when the file below is
        // written.
        File directory = new File(Environment.getExternalStorageDirectory()
                + File.separator + "LHG-Navigator");
                directory.mkdirs();

        File downloadDirectory = new File(Environment.getExternalStorageDirectory()
                + "/LHG-Navigator/Download");
                downloadDirectory.mkdirs();

        File configDirectory = new File(Environment.getExternalStorageDirectory()
                + "/LHG-Navigator/Config");
                configDirectory.mkdirs();


        // The file is overwritten on every call, so each start with write access resets it to
        // these two lines and replaces any copy fetched through the settings screen.
        File VertreterVarFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/LHG-Navigator/Config/vertretervar.txt");
        try {
            FileWriter fileWriter = new FileWriter(VertreterVarFile);
            BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
            bufferedWriter.write("vertretung-klassen-%s");
            bufferedWriter.newLine();
            bufferedWriter.write("ddMMyyy");
            // close also flushes the buffer; an IOException from any write skips the close and
            // shows the error toast instead.
            bufferedWriter.close();
        } catch (IOException e) {
            Toast.makeText(getApplicationContext(), "Fehler beim Datei schreiben", Toast.LENGTH_LONG).show();
        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result array means the request was interrupted, so nothing is written; only the
        // first entry is checked because only one permission was requested.
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            writeConfigFile();
        }
    }


    /**
     * <------------Download new Files from Server------------>
     **/
    private void download(String URL) {
        // Each call creates a new task, because an AsyncTask instance can be executed only once.
        new DownloadFileAsync().execute(URL);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The framework calls this on the first showDialog for an id and reuses the dialog on
        // later calls, so it runs once per id and activity instance.
        switch (id) {
            case DIALOG_DOWNLOAD_PROGRESS:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("Lade Datei herunter....");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                // Back can dismiss the dialog, but no cancel listener is set, so the download
                // keeps running.
                progressDialog.setCancelable(true);
                progressDialog.show();
                return progressDialog;
            default:
                return null;
        }
    }

    /**
     * Runs one download: the URL goes in, percent strings come out as progress, and a result of
     * the form name/length reaches onPostExecute on the main thread.
     */
    class DownloadFileAsync extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... aurl) {
            int count;

            String aurlString = aurl[0];
            int i = aurlString.length() - 1;
            while (aurlString.charAt(i) != '/') {
                i--;
            }
            String fileName = aurlString.substring(i + 1);
            // Stays 0 if the connection fails, which onPostExecute reads as a failed download.
            int lengthofFile = 0;
            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = new URL(aurl[0]);
                URLConnection conexion = url.openConnection();
                conexion.connect();

                // getContentLength returns -1 when the server sends no length; the value is passed
                // on unchanged in the result.
                lengthofFile = conexion.getContentLength();
                Log.d("ANDRO_ASYNC", "Größe der Datei: " + lengthofFile);
                // openStream opens a second connection to the same URL; the first one only
                // supplied the length.
                input = new BufferedInputStream(url.openStream());
                output = new FileOutputStream(Environment.getExternalStorageDirectory().getAbsolutePath() + "/LHG-Navigator/Download/" + fileName);

                byte data[] = new byte[1024];

                long total = 0;

                // Reads up to 1024 bytes per pass; percent is total*100/length in long arithmetic,
                // e.g. 51200 of 204800 bytes gives 25.
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // Publicar el progreso del proceso
                    publishProgress("" + (int) ((total * 100) / lengthofFile));
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();
            } catch (Exception e) {
                // Closing both streams releases the file before the delete below; close errors are
                // ignored because the download has already failed.
                try {
                    if (output != null) output.close();
                    if (input != null) input.close();
                } catch (IOException ignored) {
                }
                // a download that broke off leaves no part of the file behind
                if (output != null) new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/LHG-Navigator/Download/" + fileName).delete();
            }
            // onPostExecute splits this at the last slash; the name holds no slash because it was
            // cut after the last one.
            return fileName + "/" + lengthofFile;
        }

        //barra de progreso

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground, so the dialog and progressDialog
            // exist before the first progress update.
            showDialog(DIALOG_DOWNLOAD_PROGRESS);
        }

        //fin barra de progreso.

        protected void onPostExecute(String result) {
            // Splits at the last slash: plan.pdf/204800 gives length 204800 and name plan.pdf.
            int i = result.length() - 1;
            while (result.charAt(i) != '/') {
                i--;
            }
            String fileLength = result.substring(i + 1);
            String fileName = result.substring(0, i);
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/LHG-Navigator/Download/" + fileName);
            // A missing file or a reported length of 0 or less shows the error toast instead of
            // opening the file.
            if (!file.exists() || Integer.parseInt(fileLength) <= 0) {
                Toast.makeText(getApplicationContext(), "Fehler beim herunterladen.", Toast.LENGTH_LONG).show();
            } else {
                showPDF(file);
            }
            // Runs in both branches, so the dialog closes whatever the outcome.
            dismissDialog(DIALOG_DOWNLOAD_PROGRESS);
        }

        protected void onProgressUpdate(String... progress) {
            Log.d("ANDRO_ASYNC", progress[0]);
            // Values arrive as decimal strings from publishProgress; the dialog's default maximum
            // is 100, matching the percent scale.
            progressDialog.setProgress(Integer.parseInt(progress[0]));
        }


        @Override
        protected void onCancelled() {
            // Called instead of onPostExecute when the task is cancelled, so the dialog has to be
            // closed here as well.
            super.onCancelled();
            Toast.makeText(getApplicationContext(), "Der Download wurde abgebrochen.", Toast.LENGTH_LONG).show();
            dismissDialog(DIALOG_DOWNLOAD_PROGRESS);
        }
    }

    @Override
    public void onBackPressed() {
        // Starting the home screen sends the app to the background and leaves this activity alive,
        // instead of finishing it as the default back action would.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
