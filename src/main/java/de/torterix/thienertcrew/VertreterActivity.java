/*
 * Lets the user open a substitution-plan PDF for today or for the next school day, reusing a copy
 * stored on external storage unless the reload box is ticked. When no stored copy is used,
 * CheckVertreterNames reads a config file of pattern pairs, builds candidate URLs for the date and
 * passes them, with the file-date string, to DownloadFileAsync. That task tries the URLs in order
 * and writes each body it receives to one local file. onPostExecute then opens that file through
 * showVertreter. The progress dialog from onCreateDialog is shown in onPreExecute and fills the
 * progressDialog field, which onProgressUpdate needs.
 */
package de.torterix.thienertcrew;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class VertreterActivity extends Activity { 

	/**
	 * Dialog id shared by showDialog, dismissDialog and onCreateDialog.
	 */
	public static final int DIALOG_DOWNLOAD_PROGRESS = 1;
	private ProgressDialog progressDialog;
	public boolean downloadErfolgreich;
	public void setDownloadErfolgreich(boolean erfolgreich) {
		downloadErfolgreich = erfolgreich;
	}

	public boolean getDownloadErfolgreich() {
		return downloadErfolgreich;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vertreter);


		Button vnext = findViewById(R.id.vnext);
		Button vtoday = findViewById(R.id.vtoday);
		Button webVertreterButton = findViewById(R.id.webVertreterButton);
		 
		
		vtoday.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				CheckBox reload = findViewById(R.id.reload);
				
				File vertreterFile;
				
				Calendar weekend = Calendar.getInstance();
				int day = weekend.get(Calendar.DAY_OF_WEEK);
				// On Saturday or Sunday only a toast is shown, and no file is read or downloaded.
				if ( day == Calendar.SUNDAY || day == Calendar.SATURDAY){
					Toast.makeText(getApplicationContext(), "Am Wochenende gibt es keinen Vertretungsplan.", Toast.LENGTH_LONG).show();
				}
				else{
					Calendar today = Calendar.getInstance();
					// Same pattern CheckVertreterNames uses for the file-name suffix, so a file
					// downloaded earlier is found here under the same name.
					SimpleDateFormat fileDateFormat = new SimpleDateFormat("dd_MM_yyyy");
					String datestr = fileDateFormat.format(today.getTime());
					vertreterFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/LHG-Navigator/Download/" + "Vertreter_" + datestr + ".pdf");
					
					// The stored copy is used only when it exists and reload is unticked;
					// otherwise it is fetched again.
					if (!reload.isChecked() && vertreterFile.exists()) 
					{
						showVertreter(vertreterFile);
					}
					//Wenn diese nicht verfügbar ist, dann Datei neu herunterladen
					else{
						CheckVertreterNames(today.getTime());
					}
				}
							
						
			}
		});

		vnext.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				CheckBox reload = findViewById(R.id.reload);
				
				File vertreterFile;
				
				
				//Freitag bis Sonntag: Datei vom folgenden Montag laden
				Calendar today = Calendar.getInstance();
				int day = today.get(Calendar.DAY_OF_WEEK);
				// With DAY_OF_WEEK running Sunday=1 to Saturday=7, Friday gives 9-6=3 and Saturday
				// 9-7=2, both landing on Monday; Sunday (1) keeps plusday 1, also Monday.
				int plusday = 1;
				if (day >= Calendar.FRIDAY){
					plusday = 9 - day;
				}
				
				Calendar tomorrow = Calendar.getInstance();
				SimpleDateFormat fileDateFormat = new SimpleDateFormat("dd_MM_yyyy");
				// Adding to DAY_OF_YEAR carries over into the next month or year, so a
				// late-December date still gives the right Monday.
				tomorrow.add(Calendar.DAY_OF_YEAR, plusday);

				String datestr = fileDateFormat.format(tomorrow.getTime());

			//Wenn diese nicht verfügbar ist, dann Datei neu herunterladen
			
				vertreterFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/LHG-Navigator/Download/" + "Vertreter_" + datestr +  ".pdf" );
				if (!reload.isChecked() && vertreterFile.exists()) 
				{
					showVertreter(vertreterFile);
				}
							
				else{
					CheckVertreterNames(tomorrow.getTime());
				}
			}
		});
		
		webVertreterButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Uri uriUrl = Uri.parse("http://school.example/service/vertretungsplan-schuler/");
				Intent externalBrowser = new Intent(Intent.ACTION_VIEW,uriUrl);
				startActivity(externalBrowser);
			}
		});
		

	}

	
public void CheckVertreterNames(Date date){
	
	
	// The config is read as line pairs: an even line is a String.format pattern taking the date
	// string, and the line after it is the SimpleDateFormat pattern for that date.
	String fileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/LHG-Navigator/Config/" + "vertretervar.txt"; //Dateipfad
	// Dateinamenvarianten beinhaltet Formatstrings, die mit format datum beinhalten, sodass mehrere PDF checks durchgeführt werden können. 
	List<String> lines = new ArrayList<String>();
	List <String> varianten = new ArrayList<String>();
	String line ;
	
	SimpleDateFormat fileDateFormat = new SimpleDateFormat("dd_MM_yyyy");
	String fileDatestr = fileDateFormat.format(date.getTime());
	
	setDownloadErfolgreich(false);
	
	try {
		//Datei Lesen
		FileReader fileReader = new FileReader(fileName);
		BufferedReader bufferedReader = new BufferedReader(fileReader);
		while ((line = bufferedReader.readLine()) != null) {
			lines.add(line);
		}
		bufferedReader.close();
			
		// The i + 1 bound skips a trailing unpaired line. An empty file yields no URLs, but the
		// date entry is still added.
		for (int i = 0; i + 1 < lines.size(); i = i + 2){
		//url für pdf erstellen
			
			SimpleDateFormat dateFormat = new SimpleDateFormat(lines.get(i+1));
			String datestr = dateFormat.format(date.getTime());
			
			String url = "http://school.example/wp-content/uploads/wordpress/"
					+ String.format(lines.get(i),datestr) +  ".pdf";
			varianten.add(url);
		}
		
		// The date string must stay last, because the task takes the last element as the file-name
		// suffix and not as a URL.
		varianten.add(fileDatestr);
		
		new DownloadFileAsync().execute(varianten);
			
	} 
	
	catch (IOException e) {
		Toast.makeText(getApplicationContext(), "Fehler beim Lesen einer Datei.",		Toast.LENGTH_LONG).show();
	}
	
}


	private void showVertreter(File vertreterFile) {
		Intent target = new Intent(Intent.ACTION_VIEW);
		target.setDataAndType(Uri.fromFile(vertreterFile),"application/pdf");
		// NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
		target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

		Intent intent = Intent.createChooser(target, "Open File");
		try {
			startActivity(intent);
		} 
		catch (ActivityNotFoundException e) {
			Toast.makeText(getApplicationContext(), "Sie haben keine Anwendung zum Öffnen einer PDF.",		Toast.LENGTH_LONG).show();
		}
			
	} 
	
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_DOWNLOAD_PROGRESS:
			// Runs on the first showDialog for this id. It sets the field that onProgressUpdate
			// writes to, so progress can only be shown after this.
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("Lade Vertretungsplan herunter....");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setCancelable(true);
			progressDialog.show();
			return progressDialog;
		default:
			return null;
		}
	}
	
	
	// AsyncTask zum Herunterladen der Datei
	class DownloadFileAsync extends AsyncTask<List<String>, String, String[]> {		
		@Override
		protected String[] doInBackground(List<String>... params) {
			int count;
			int allLengths = 0;
			List<String> varianten =  params[0];
			String fileFound = "false";
			// The last list element is the date suffix, so the loop below stops one short of it.
			String fileName = "Vertreter_" + varianten.get(varianten.size()-1) + ".pdf";
						
			for (int i = 0; i < varianten.size()-1; i++){
				InputStream input = null;
				OutputStream output = null;
				try {
					URL url = new URL(varianten.get(i));
					URLConnection conexion = url.openConnection();
					conexion.connect();
					// getContentLength returns -1 when the server sends no length.
					int lengthofFile = conexion.getContentLength();
	
					// Download the file
					input = new BufferedInputStream(url.openStream());
					// SD Karte
					output = new FileOutputStream(Environment.getExternalStorageDirectory().getAbsolutePath() + "/LHG-Navigator/Download/" + fileName);
	
					byte data[] = new byte[1024];
					long total = 0;
	
					while ((count = input.read(data)) != -1) {
						total += count;
						// For the progress bar update
						publishProgress("" + (int) ((total * 100) / lengthofFile));
						output.write(data, 0, count);
					}
					// Marked found only when the server reported a positive length, not merely
					// when bytes were read.
					if (lengthofFile>0){
						fileFound = "true";
					}
					// Summed over successful variants and returned as the third string.
					allLengths = allLengths + lengthofFile;
					// Flush and close
					output.flush();
					output.close();
					input.close();
				} catch (Exception e) {
					try {
						if (output != null) output.close();
						if (input != null) input.close();
					} catch (IOException ignored) {
					}
					// Abgebrochener Download: kein Teil der Datei bleibt liegen
					if (output != null) new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/LHG-Navigator/Download/" + fileName).delete();
				}
			}
			

			String[]  returnValues = {fileName, fileFound, "" + allLengths};
			return returnValues;
		}
		
		

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(DIALOG_DOWNLOAD_PROGRESS);
		}
		
		
		
		@Override
		protected void onPostExecute(String[] result) {
			String downloadedFileName = result[0];
			String fileFound = result[1];
			// Herunterladen beendet
						
			File vertreterFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/LHG-Navigator/Download/" + downloadedFileName);
			// Success is decided by whether the file exists on disk; the fileFound flag is not
			// checked.
			if (!vertreterFile.exists()){
				Toast.makeText(getApplicationContext(), "Fehler beim herunterladen.",Toast.LENGTH_LONG).show();
				
			}
			//Datei öffnen
			else {
				Toast.makeText(getApplicationContext(), downloadedFileName + " wird geöffnet.", Toast.LENGTH_LONG).show();
				showVertreter(vertreterFile);
			}
			
			// Dismissed on both the error and the open branch.
			dismissDialog(DIALOG_DOWNLOAD_PROGRESS);
		}

	
		@Override
		protected void onProgressUpdate(String... progress) {
			//Aktualisiere den Ladebalken
			Log.d("ANDRO_ASYNC", progress[0]);
			// The percent comes as a string from publishProgress and is parsed back to an int.
			progressDialog.setProgress(Integer.parseInt(progress[0]));
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			Toast.makeText(getApplicationContext(),	"Der Download wurde abgebrochen.", Toast.LENGTH_LONG).show();
			// Closes the progress dialog on cancellation too, since onPostExecute does not run
			// then.
			dismissDialog(DIALOG_DOWNLOAD_PROGRESS);
		}
		
	}

}
