/*
 * Checks the room-plan screen opened from the main screen: each floor button swaps the picture in
 * imageView1 and the link that a tap on that picture opens. picture reads the drawable resource
 * that Robolectric recorded for the view.
 */
package de.torterix.thienertcrew;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RaumplanActivityTest {

    private static int picture(Activity raumplan) {
        return shadowOf(((ImageView) raumplan.findViewById(R.id.imageView1)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void floorButtonsSwitchPictureAndItsLink() {
        Activity main = Host.launch();
        Host.grant(main);
        Host.tap(main, R.id.raumplanBtn);
        Activity raumplan = Host.follow(main);
        assertEquals(R.mipmap.media_etage1, picture(raumplan));
        assertEquals("http://www.klassenseite.example/app/etage1.jpg", MainActivityTest.browsed(raumplan, R.id.imageView1));

        // Each pair holds a button and its expected drawable. names holds, at the same index, the
        // file stem expected in the link. The list ends on floor one, which shows that switching
        // back works too.
        int[][] floors = {{R.id.buttonk, R.mipmap.media_etagek}, {R.id.button2, R.mipmap.media_etage2},
                {R.id.button3, R.mipmap.media_etage3}, {R.id.button1, R.mipmap.media_etage1}};
        String[] names = {"keller", "etage2", "etage3", "etage1"};
        for (int i = 0; i < floors.length; i++) {
            Host.tap(raumplan, floors[i][0]);
            assertEquals(floors[i][1], picture(raumplan));
            assertEquals("http://www.klassenseite.example/app/" + names[i] + ".jpg", MainActivityTest.browsed(raumplan, R.id.imageView1));
        }
    }
}
