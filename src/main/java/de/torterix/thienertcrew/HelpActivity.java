/*
 * Shows a help screen where four question buttons share one answer field. Tapping a button looks
 * up the TextView with id Antwort and replaces its text with the string resource tied to that
 * button, so only the latest answer stays visible.
 */
package de.torterix.thienertcrew;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class HelpActivity extends Activity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        /**Button-Configuration**/
        Button btnDownloadHelp = findViewById(R.id.downloadhelp);
        Button btnSavingDicHelp = findViewById(R.id.savingdichelp);
        Button updateBtnHelp = findViewById(R.id.updateBtnHelp);
        Button deleteBtnHelp = findViewById(R.id.deleteBtnHelp);

        /**Button actions**/
        btnDownloadHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The answer view is looked up again on each click. Every listener writes to this
                // same view, so each tap overwrites the previous answer.
                TextView tvAntwort = findViewById(R.id.Antwort);
                tvAntwort.setText(R.string.helpdownload);
            }
        });
        btnSavingDicHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextView tvAntwort = findViewById(R.id.Antwort);
                tvAntwort.setText(R.string.helpsavingdic);
            }
        });
        updateBtnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextView tvAntwort = findViewById(R.id.Antwort);
                tvAntwort.setText(R.string.helpUpdate);
            }
        });
        deleteBtnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextView tvAntwort = findViewById(R.id.Antwort);
                tvAntwort.setText(R.string.helpDelete);
            }
        });

    }
}
