/*
 * Shows a floor plan. Four buttons swap the image in imageView1 and store the matching floor name
 * in etageUrl. Tapping the image opens, in the browser, a web address ending in that name plus
 * .jpg. The handlers share only etageUrl, so the image tap always uses the floor chosen last.
 */
package de.torterix.thienertcrew;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

public class RaumplanActivity extends Activity {

    /**
     * Starts as etage1, so a tap on the image before any floor button opens the etage1 image.
     */
    private String etageUrl = "etage1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_raumplan);

        Button etagekBtn = findViewById(R.id.buttonk);
        Button etage1Btn = findViewById(R.id.button1);
        Button etage2Btn = findViewById(R.id.button2);
        Button etage3Btn = findViewById(R.id.button3);
        ImageView imageView = findViewById(R.id.imageView1);

        // Each handler looks up imageView1 again, which is the same view as the local imageView
        // above. It then sets the picture and the name together so the two stay in step.
        etagekBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImageView imageView = findViewById(R.id.imageView1);
                imageView.setImageResource(R.mipmap.media_etagek);
                etageUrl = "keller";
            }
        });

        etage1Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImageView imageView = findViewById(R.id.imageView1);
                imageView.setImageResource(R.mipmap.media_etage1);
                etageUrl = "etage1";
            }
        });

        etage2Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImageView imageView = findViewById(R.id.imageView1);
                imageView.setImageResource(R.mipmap.media_etage2);
                etageUrl = "etage2";
            }
        });

        etage3Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImageView imageView = findViewById(R.id.imageView1);
                imageView.setImageResource(R.mipmap.media_etage3);
                etageUrl = "etage3";
            }
        });

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After etage2Btn, for example, the opened address ends in /app/etage2.jpg; after
                // etagekBtn it ends in keller.jpg.
                showWebsite("http://www.klassenseite.example/app/" + etageUrl + ".jpg");
            }
        });
    }

    private void showWebsite(String url) {
        Uri uriUrl = Uri.parse(url);
        Intent externalBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
        startActivity(externalBrowser);
    }
}
