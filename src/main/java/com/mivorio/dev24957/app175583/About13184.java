/*
 * Builds an About screen from string resources and sends its link buttons to an external app.
 * onCreate fills the name, title and HTML description, showing each view only when its string is
 * non-empty. It then reveals each social or website icon whose URL string is non-empty and wires
 * its click to openUrl. openUrl picks between a contact handler and a generic URL opener, and
 * shows a Toast when either fails. The overrides supply MivorioActivity with this screen's ad
 * decision, title, type, layout and class list.
 */
package com.mivorio.dev24957.app175583;

import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class About13184  extends MivorioActivity {

    /**
     * A single static helper is shared by every instance of this activity.
     */
    private static ActivityHelper helper = new ActivityHelper();
    /**
     * Package-private and resolved once in onCreate from AppConfig.
     */
    int activityIndex = -1;

    private int savedIndex = -1;

    /**
     * Contact-style URLs go to ContactIntents.openContact, and a false result shows a Toast with
     * the URL formatted into the message. Any other URL goes to ContactIntents.openUrl, and an
     * ActivityNotFoundException (no app handles it) shows a generic Toast. Any other exception is
     * not caught here and reaches the click handler.
     */
    public final void openUrl(final String url) {
        if (ContactIntents.isContactUrl(url)) {
            if (!ContactIntents.openContact(this, url)) {
                Toast.makeText(this, getString(R.string.failed_to_open_url, url), Toast.LENGTH_SHORT).show();
            }
        } else {
            try {
                ContactIntents.openUrl(this, url);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected final boolean shouldShowAd() {
        // The ad decision is passed to the shared helper with this activity and the fixed key
        // "none".
        return helper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses() {
        // Reads the array from resources on each call, so changing R.array.activity_000_classes
        // changes the result without a code change.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType() {
        return "About";
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.About13184_activity_title);
    }

    @Override
    protected final void setContentLayout() {
        // Every view id that onCreate looks up in this layout is null-checked, except the ad
        // container, so a missing id just skips that part.
        setContentView(R.layout.about_us_main);
    }

    @Override
    public void onBackPressed () {
        super.onBackPressed();
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(final Bundle savedInstanceState) {

        // This method never calls setContentView, so the lookups below depend on the content view
        // already existing after super.onCreate and ActivitySetup.apply.
        super.onCreate(savedInstanceState);

        ActivitySetup.apply(this);
        // -1 marks the index as not yet resolved, so it is looked up only once per instance.
        if (activityIndex == -1) {
            activityIndex = AppConfig.getActivityIndex(this);
        }
        setTitleResource(R.string.About13184_activity_title);

            // An empty string leaves the view at its layout visibility. For example, if the name
            // string is empty and the title string is not, only the title is set and made visible.
            TextView name = (TextView) findViewById(R.id.name);
            if (name != null) {
                String nameText = getString(R.string.About13184_name);
                if (!nameText.equals("")) {
                    name.setText(nameText);
                    name.setVisibility(View.VISIBLE);
                }
            }

            TextView title = (TextView) findViewById(R.id.title);
            if (title != null) {
                String titleText = getString(R.string.About13184_title);
                if (!titleText.equals("")) {
                    title.setText(titleText);
                    title.setVisibility(View.VISIBLE);
                }
            }

            TextView description = (TextView) findViewById(R.id.description);
            if (description != null) {
                String descriptionText = getString(R.string.About13184_description);
                if (!descriptionText.equals("")) {
                    // The description is parsed as HTML, so markup in the string resource is
                    // rendered rather than shown as raw tags.
                    description.setText(Html.fromHtml(descriptionText));
                    description.setVisibility(View.VISIBLE);
                }
            }

            // The icon row becomes visible only when at least one icon has a non-empty URL. Each
            // such icon sets it visible again, which has no further effect.
            RelativeLayout buttonLayout = (RelativeLayout) findViewById(R.id.buttonLayout);

            if (buttonLayout != null) {

                ImageView facebook = (ImageView) findViewById(R.id.aboutUsFacebook);
                if (facebook != null) {
                    // The URL is held in a final local so the anonymous listener can capture it.
                    // Each of the five icons follows this same pattern with its own string
                    // resource.
                    final String url = getString(R.string.About13184_facebook);
                    if (!url.equals("")) {
                        buttonLayout.setVisibility(View.VISIBLE);
                        facebook.setVisibility(View.VISIBLE);
                        facebook.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                openUrl(url);
                            }
                        });
                    }
                }

                // For example, if only the twitter and website strings are non-empty, the row and
                // those two icons are shown, and the other three keep their layout visibility with
                // no listener.
                ImageView twitter = (ImageView) findViewById(R.id.aboutUsTwitter);
                if (twitter != null) {
                    final String url = getString(R.string.About13184_twitter);
                    if (!url.equals("")) {
                        buttonLayout.setVisibility(View.VISIBLE);
                        twitter.setVisibility(View.VISIBLE);
                        twitter.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                openUrl(url);
                            }
                        });
                    }
                }

                ImageView linkedIn = (ImageView) findViewById(R.id.aboutUsLinkedIn);
                if (linkedIn != null) {
                    final String url = getString(R.string.About13184_linkedin);
                    if (!url.equals("")) {
                        buttonLayout.setVisibility(View.VISIBLE);
                        linkedIn.setVisibility(View.VISIBLE);
                        linkedIn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                openUrl(url);
                            }
                        });
                    }
                }

                ImageView google = (ImageView) findViewById(R.id.aboutUsGooglePlus);
                if (google != null) {
                    final String url = getString(R.string.About13184_googleplus);
                    if (!url.equals("")) {
                        buttonLayout.setVisibility(View.VISIBLE);
                        google.setVisibility(View.VISIBLE);
                        google.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                openUrl(url);
                            }
                        });
                    }
                }

                ImageView website = (ImageView) findViewById(R.id.aboutUsWebsite);
                if (website != null) {
                    final String url = getString(R.string.About13184_website);
                    if (!url.equals("")) {
                        buttonLayout.setVisibility(View.VISIBLE);
                        website.setVisibility(View.VISIBLE);
                        website.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                openUrl(url);
                            }
                        });
                    }
                }
            }

        // The ad container is fetched and passed to AdLoader only after all About content is
        // filled in.
        final LinearLayout contentAdContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, contentAdContainer);

    }

    /**
     * This override and the lifecycle overrides below only call the base class, so menu items and
     * lifecycle work come from MivorioActivity.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onStart() {
        super.onStart();

        }

    @Override
    protected void onStop() {
        super.onStop();

    }

}
