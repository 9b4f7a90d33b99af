/*
 * Checks the about screen: each of its four credit texts holds exactly one link that opens its
 * URL, and the toolbar's navigation button closes the screen.
 */
package com.alreria.wifidetective.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.Toolbar;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alreria.wifidetective.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void showsFourCreditsWithClickableLinksAndBackCloses() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();

        for (int id : new int[]{R.id.textView_credit1, R.id.textView_credit2, R.id.textView_credit3, R.id.textView_credit4}) {
            TextView credit = about.findViewById(id);
            // Without LinkMovementMethod the link spans would not react to touches even though
            // they are present in the text.
            assertTrue(credit.getMovementMethod() instanceof LinkMovementMethod);
            URLSpan[] links = credit.getUrls();
            assertEquals(1, links.length);
            // URLSpan.onClick starts an ACTION_VIEW intent whose data is the span's URL;
            // getNextStartedActivity removes it from the queue, so each round checks only its own
            // credit.
            links[0].onClick(credit);
            assertEquals(links[0].getURL(), shadowOf(about).getNextStartedActivity().getDataString());
        }

        Toolbar toolbar = about.findViewById(R.id.toolbar);
        // The navigation button is reached as the toolbar's ImageButton child and clicked like a
        // user would.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(about.isFinishing());
    }
}
