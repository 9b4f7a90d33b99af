package com.alreria.wifidetective.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.alreria.wifidetective.R;
import com.alreria.wifidetective.util.LocaleContextWrapper;

import java.util.Locale;

/**
 * This Activity shows information about the app and its credits.
 */
public class AboutActivity extends AppCompatActivity {

    /**
     * Override of Activity's onCreate() method. It sets the used
     * layout.
     *
     * @param savedInstanceState The saved instance state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // attachBaseContext has already run by now, so the layout and every string loaded below
        // come from the locale-wrapped context.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Go back when the navigation button of the toolbar is pressed
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The navigation button acts like the back key and finishes this screen.
                onBackPressed();
            }
        });

        // Set up the action bar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // Title shown in the toolbar
        TextView toolbarTitle = (TextView) findViewById(R.id.textView_toolbarTitle);
        toolbarTitle.setText(R.string.menu_about);

        // Find the textviews in the layout. These textviews are in the
        // layout already
        TextView credit1 = (TextView) findViewById(R.id.textView_credit1);
        TextView credit2 = (TextView) findViewById(R.id.textView_credit2);
        TextView credit3 = (TextView) findViewById(R.id.textView_credit3);
        TextView credit4 = (TextView) findViewById(R.id.textView_credit4);

        // Make the links in the credits clickable
        credit1.setMovementMethod(LinkMovementMethod.getInstance());
        credit2.setMovementMethod(LinkMovementMethod.getInstance());
        credit3.setMovementMethod(LinkMovementMethod.getInstance());
        credit4.setMovementMethod(LinkMovementMethod.getInstance());
        // The highlight colour is what a link shows while it is being pressed.
        credit1.setHighlightColor(ContextCompat.getColor(this, R.color.light_blue));
        credit2.setHighlightColor(ContextCompat.getColor(this, R.color.light_blue));
        credit3.setHighlightColor(ContextCompat.getColor(this, R.color.light_blue));
        credit4.setHighlightColor(ContextCompat.getColor(this, R.color.light_blue));
    }

    /**
     * Override of Activity's attachBaseContext(Context newBase) method.
     * It wraps the context with the language selected by the user, which
     * is stored in SharedPreferences.
     *
     * @param newBase The base context.
     */
    @Override
    protected void attachBaseContext(Context newBase) {

        // Load the language selected by the user from SharedPreferences.
        // 0 is the default value.
        SharedPreferences sharedPreferences = newBase.getSharedPreferences("ayarlar", MODE_PRIVATE);
        // Language codes in the "ayarlar" file: 1 is German, 2 is Turkish, and 0, a missing key or
        // any other number gives the empty locale. SettingsActivity writes these codes, and all
        // three activities must read them the same way.
        int language = sharedPreferences.getInt("language", 0);

        // This will attach a context with new locale settings. There are 3 different
        // cases, the stored number decides how to set up the locale.
        if (language == 1) {
            // super.attachBaseContext is called exactly once on each branch, only the locale
            // differs.
            super.attachBaseContext(LocaleContextWrapper.wrap(newBase, new Locale("de")));
        } else if (language == 2) {
            super.attachBaseContext(LocaleContextWrapper.wrap(newBase, new Locale("tr")));
        } else {
            // default
            super.attachBaseContext(LocaleContextWrapper.wrap(newBase, new Locale("")));
        }

    }

}
