/*
 * Hosts the settings screen: one button clears downloaded files, one fetches a fresh
 * vertretervar.txt into the Config folder, one opens help and one opens a mail chooser for
 * feedback. Its download task follows the same flow as MainActivity's, with a progress dialog
 * built by onCreateDialog and updated from the background thread. It saves into Config and only
 * reports failures, opening nothing on success. A fetched file lasts only until MainActivity is
 * next created with write access, since writeConfigFile rewrites the same path.
 */
package de.torterix.thienertcrew;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class SettingsActivity extends Activity {

    /**
     * Same id as in MainActivity; managed dialog ids belong to each activity, so the two do not
     * clash.
     */
    public static final int DIALOG_DOWNLOAD_PROGRESS = 1;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        final Button deleteDownloads = findViewById(R.id.deleteDonwloads);
        Button refreshNamesBtn = findViewById(R.id.refreshNamesBtn);
        Button helpBtn = findViewById(R.id.helpButton);
        Button emailDevBtn = findViewById(R.id.emailDevelopers);

        deleteDownloads.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Names in the app's root folder that are kept; every other entry there is
                // deleted.
                ArrayList<String> ausnahmen = new ArrayList<String>();
                ausnahmen.add("Download");
                ausnahmen.add("Config");
                File directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/LHG-Navigator/");
                // list returns null when the folder is missing or unreadable; the loop condition
                // treats that as empty.
                String[] files = directory.list();
                Boolean NoDownload = true;
                for (int i = 0; files != null && i < files.length; i++)
                {
                    if(!ausnahmen.contains(files[i])) {
                        NoDownload = false;
                        // delete removes only files and empty folders; the toast is shown whether
                        // or not it succeeded.
                        new File(directory, files[i]).delete();
                        Toast.makeText(getApplicationContext(), files[i] + " wird gelöscht.", Toast.LENGTH_SHORT).show();
                    }
                }

                File downloadDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/LHG-Navigator/Download/");
                files = downloadDirectory.list();
                for (int j = 0; files != null && j < files.length; j++)
                {
                    // Any entry in Download counts as found, whether or not delete succeeds;
                    // Config is never touched here, so the settings file survives.
                    NoDownload = false;
                    new File(downloadDirectory, files[j]).delete();
                    Toast.makeText(getApplicationContext(), files[j] + " wird gelöscht.", Toast.LENGTH_SHORT).show();
                }

                // True only when neither loop met an entry to delete.
                if(NoDownload)
                    Toast.makeText(getApplicationContext(), "Keine Downloads zum Löschen gefunden.", Toast.LENGTH_SHORT).show();

            }
        });

        refreshNamesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(getApplicationContext(), "Versuche Aktualisierungen herunterzuladen.", Toast.LENGTH_SHORT).show();
                // Saved to Config under the last URL segment, overwriting the local
                // vertretervar.txt on success.
                download("http://www.klassenseite.example/app/vertretervar.txt");
            }
        });

        helpBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent helpIntent = new Intent(SettingsActivity.this, HelpActivity.class);
                startActivity(helpIntent);
            }
        });

        emailDevBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto","feedback@entwickler.example", null));
                email.putExtra(Intent.EXTRA_SUBJECT, "Feedback zum LHG-Navigator");
                email.putExtra(Intent.EXTRA_TEXT, "");
                startActivity(Intent.createChooser(email, "E-Mail senden"));
            }
        });
    }

    /**
     * Methods
     **/

    private void download(String URL) {
        // A fresh task per call, as an AsyncTask instance runs only once.
        new DownloadFileAsync().execute(URL);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_DOWNLOAD_PROGRESS:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage("Lade Datei herunter....");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setCancelable(true);
                progressDialog.show();
                return progressDialog;
            default:
                return null;
        }
    }

    /**
     * Works like MainActivity's download task but writes into the Config folder and opens nothing
     * afterwards.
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
            int lengthofFile = 0;
            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = new URL(aurl[0]);
                URLConnection conexion = url.openConnection();
                conexion.connect();

                lengthofFile = conexion.getContentLength();
                Log.d("ANDRO_ASYNC", "Größe der Datei: " + lengthofFile);
                input = new BufferedInputStream(url.openStream());
                // FileOutputStream truncates the existing file, so on failure the catch below
                // deletes it and the previous contents are gone.
                output = new FileOutputStream(Environment.getExternalStorageDirectory().getAbsolutePath() + "/LHG-Navigator/Config/" + fileName);

                byte data[] = new byte[1024];

                long total = 0;

                while ((count = input.read(data)) != -1) {
                    // Percent is total*100/length, e.g. 600 of 1200 bytes gives 50.
                    total += count;
                    // Publicar el progreso del proceso
                    publishProgress("" + (int) ((total * 100) / lengthofFile));
                    output.write(data, 0, count);
                }

                output.flush();
                output.close();
                input.close();
            } catch (Exception e) {
                try {
                    if (output != null) output.close();
                    if (input != null) input.close();
                } catch (IOException ignored) {
                }
                // a download that broke off leaves no part of the file behind
                if (output != null) new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/LHG-Navigator/Config/" + fileName).delete();
            }
            // Encodes name and length as name/length, e.g. vertretervar.txt/1200, for
            // onPostExecute to split.
            return fileName + "/" + lengthofFile;
        }

        //barra de progreso

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog(DIALOG_DOWNLOAD_PROGRESS);
        }

        //fin barra de progreso.

        protected void onPostExecute(String result) {
            int i = result.length() - 1;
            while (result.charAt(i) != '/') {
                i--;
            }
            String fileLength = result.substring(i + 1);
            String fileName = result.substring(0, i);
            File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/LHG-Navigator/Config/" + fileName);
            // Only failures are reported: a missing file or a length of 0 or less; on success just
            // the dialog closes.
            if (!file.exists() || Integer.parseInt(fileLength) <= 0) {
                Toast.makeText(getApplicationContext(), "Fehler beim herunterladen.", Toast.LENGTH_LONG).show();
            }
            dismissDialog(DIALOG_DOWNLOAD_PROGRESS);
        }

        protected void onProgressUpdate(String... progress) {
            Log.d("ANDRO_ASYNC", progress[0]);
            // Parses the percent string back to an int for the dialog's 0 to 100 bar.
            progressDialog.setProgress(Integer.parseInt(progress[0]));
        }


        @Override
        protected void onCancelled() {
            // Called instead of onPostExecute when the task is cancelled, so the dialog is closed
            // here too.
            super.onCancelled();
            Toast.makeText(getApplicationContext(), "Der Download wurde abgebrochen.", Toast.LENGTH_LONG).show();
            dismissDialog(DIALOG_DOWNLOAD_PROGRESS);
        }
    }
}
