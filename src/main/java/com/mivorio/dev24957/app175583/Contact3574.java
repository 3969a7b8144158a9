/*
 * Shows a contact screen built entirely from string resources (up to four phones, email, website,
 * address and description) and offers an add-contact menu action that passes the same data to the
 * system contact editor. onCreate reads each resource and treats an empty string as absent. For
 * every present field it reveals the matching row and attaches a click handler that hands the
 * value to ContactIntents to dial, mail, open a URL or show a map. Separators between groups
 * appear only when something is shown on both sides of them. The menu path re-reads the same
 * resources and packs at most three phone numbers into successive extra slots through nextPhoneKey
 * and nextPhoneTypeKey, with phoneTypeFromLabel turning each label into a contact phone type. Icon
 * tint, title, layout and the ad check are supplied through overrides of MivorioActivity.
 */
package com.mivorio.dev24957.app175583;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Every view lookup in onCreate happens after super.onCreate and each result is null-checked, so a
 * layout that lacks an id only leaves that row hidden instead of crashing.
 */
public class Contact3574
    extends MivorioActivity
{
    /**
     * Static, so one helper instance is shared by all instances of this screen; here it is only
     * consulted by shouldShowAd.
     */
    private static MivorioActivity.ActivityHelper helper = new MivorioActivity.ActivityHelper();
    private MenuItem addContactItem;
    /**
     * -1 is the "not resolved yet" sentinel; onCreate replaces it from AppConfig only while it
     * still holds -1.
     */
    int activityIndex;
    private int pendingId;

    public Contact3574()
    {
        activityIndex = -1;
        pendingId = -1;
    }

    /**
     * Walks the three phone extra slots in order: "" gives "phone", then "secondary_phone", then
     * "tertiary_phone". Any later call, or any unknown key, stays at "tertiary_phone", so a fourth
     * number would land in the third slot; the menu handler keeps the count at three. A null
     * argument throws, because equals is called on it.
     */
    private static String nextPhoneKey(String phoneKey)
    {
        String nextKey;
        if (phoneKey.equals(""))
        {
            nextKey = "phone";
        } else
        if (phoneKey.equals("phone"))
        {
            nextKey = "secondary_phone";
        } else
        if (phoneKey.equals("secondary_phone"))
        {
            nextKey = "tertiary_phone";
        } else
        {
            nextKey = "tertiary_phone";
        }
        return nextKey;
    }

    /**
     * Same three-step walk for the type keys; it must be advanced in step with nextPhoneKey so
     * each number and its type share a slot, e.g. "secondary_phone" with "secondary_phone_type".
     */
    private static String nextPhoneTypeKey(String phoneTypeKey)
    {
        String nextTypeKey;
        if (phoneTypeKey.equals(""))
        {
            nextTypeKey = "phone_type";
        } else
        if (phoneTypeKey.equals("phone_type"))
        {
            nextTypeKey = "secondary_phone_type";
        } else
        if (phoneTypeKey.equals("secondary_phone_type"))
        {
            nextTypeKey = "tertiary_phone_type";
        } else
        {
            nextTypeKey = "tertiary_phone_type";
        }
        return nextTypeKey;
    }

    // Maps a phone label to a contacts phone type; 0 means a custom label.
    private int phoneTypeFromLabel(String label)
    {
        int phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
        // Labels are matched exactly against the localized resource strings, so case or spacing
        // differences fall to the custom branch. A label equal to the work string skips this block
        // and keeps TYPE_WORK; an empty label also ends as TYPE_WORK, while e.g. "Office" yields
        // TYPE_CUSTOM, which callers then replace with the label text itself.
        if (!label.equals(getString(R.string.contact_us_phone_label_work)))
        {
            if (label.equals(getString(R.string.contact_us_phone_label_home)))
                phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
            else if (label.equals(getString(R.string.contact_us_phone_label_mobile)))
                phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
            else if (label.equals(getString(R.string.contact_us_phone_label_fax)))
                phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK;
            else if (!label.equals(""))
                phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM;
            else
                phoneType = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
        }
        return phoneType;
    }

    @Override
    protected final void setIconColor(int color, int gap)
    {
        if (color != 0)
        {
            ImageView view = (ImageView) findViewById(R.id.phone1Icon);
            if (view != null)
            {
                view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
            view = (ImageView) findViewById(R.id.phone2Icon);
            if (view != null)
            {
                view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
            view = (ImageView) findViewById(R.id.phone3Icon);
            if (view != null)
            {
                view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
            view = (ImageView) findViewById(R.id.phone4Icon);
            if (view != null)
            {
                view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
            view = (ImageView) findViewById(R.id.emailIcon);
            if (view != null)
            {
                view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
            view = (ImageView) findViewById(R.id.websiteIcon);
            if (view != null)
            {
                view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
            view = (ImageView) findViewById(R.id.addressIcon);
            if (view != null)
            {
                view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    @Override
    protected final boolean shouldShowAd()
    {
        return helper.isEnabled(this, "none");
    }

    @Override
    public final String[] getActivityClasses()
    {
        // The list of activity classes comes from the shared array resource, not from this class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityType()
    {
        return "Contact";
    }

    @Override
    protected final String getActivityTitle()
    {
        return getString(R.string.Contact3574_activity_title);
    }

    @Override
    protected final void setContentLayout()
    {
        setContentView(R.layout.contact_us_main);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Keeps a value already set on this instance; only the -1 sentinel triggers the AppConfig
        // lookup.
        if (activityIndex == -1)
            activityIndex = AppConfig.getActivityIndex(this);
        setTitleResource(R.string.Contact3574_activity_title);
        // An empty title string leaves the title view in its layout state. The same string is
        // captured below as the preferred map label for the address row.
        String title = getString(R.string.Contact3574_title);
        if (!title.equals(""))
        {
            final TextView titleView = (TextView)findViewById(R.id.title);
            if (titleView != null)
            {
                titleView.setText(title);
                titleView.setVisibility(View.VISIBLE);
            }
        }
        // Each value is read once; the final has-flags are reused for the separator decisions
        // further down and the strings are captured by the click listeners.
        final String phone1 = getString(R.string.Contact3574_phone1);
        final boolean hasPhone1 = !phone1.equals("");
        final String phone2 = getString(R.string.Contact3574_phone2);
        final boolean hasPhone2 = !phone2.equals("");
        final String phone3 = getString(R.string.Contact3574_phone3);
        final boolean hasPhone3 = !phone3.equals("");
        final String phone4 = getString(R.string.Contact3574_phone4);
        final boolean hasPhone4 = !phone4.equals("");
        final String email = getString(R.string.Contact3574_email);
        final boolean hasEmail = !email.equals("");
        final String website = getString(R.string.Contact3574_website_url);
        final boolean hasWebsite = !website.equals("");
        final String address = getString(R.string.Contact3574_address_text);
        final boolean hasAddress = !address.equals("");
        final String description = getString(R.string.Contact3574_description);
        final boolean hasDescription = !description.equals("");
        if (hasPhone1)
        {
            final RelativeLayout phone1Layout = (RelativeLayout)findViewById(R.id.phone1Layout);
            final TextView phone1View = (TextView)findViewById(R.id.phone1);
            final TextView phone1Label = (TextView)findViewById(R.id.phone1Label);
            if (phone1Layout != null)
            {
                phone1Layout.setVisibility(View.VISIBLE);
                if (phone1View != null)
                {
                    phone1View.setText(phone1);
                }
                final String label1 = getString(R.string.Contact3574_phone1_label);
                if (phone1Label != null)
                {
                    phone1Label.setText(label1);
                }
                // The listener captures the resource value read above, so a tap dials exactly the
                // number shown in the row.
                phone1Layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v)
                    {
                        ContactIntents.dialPhone(Contact3574.this, phone1);
                    }
                });
            }
        }
        if (hasPhone2)
        {
            final RelativeLayout phone2Layout = (RelativeLayout)findViewById(R.id.phone2Layout);
            final TextView phone2View = (TextView)findViewById(R.id.phone2);
            final TextView phone2Label = (TextView)findViewById(R.id.phone2Label);
            final ImageView phone2Icon = (ImageView)findViewById(R.id.phone2Icon);
            if (phone2Layout != null)
            {
                phone2Layout.setVisibility(View.VISIBLE);
                if (phone2View != null)
                {
                    phone2View.setText(phone2);
                }
                final String label2 = getString(R.string.Contact3574_phone2_label);
                if (phone2Label != null)
                {
                    phone2Label.setText(label2);
                }
                // The phone icon of rows 2 to 4 is made visible only when no earlier phone is
                // configured, so only the first configured of those rows gets one; with phone1 and
                // phone3 set, neither phone3's nor any later icon is shown here.
                if (phone2Icon != null && !hasPhone1)
                {
                    phone2Icon.setVisibility(View.VISIBLE);
                }
                phone2Layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v)
                    {
                        ContactIntents.dialPhone(Contact3574.this, phone2);
                    }
                });
            }
        }
        if (hasPhone3)
        {
            final RelativeLayout phone3Layout = (RelativeLayout)findViewById(R.id.phone3Layout);
            final TextView phone3View = (TextView)findViewById(R.id.phone3);
            final TextView phone3Label = (TextView)findViewById(R.id.phone3Label);
            final ImageView phone3Icon = (ImageView)findViewById(R.id.phone3Icon);
            if (phone3Layout != null)
            {
                phone3Layout.setVisibility(View.VISIBLE);
                if (phone3View != null)
                {
                    phone3View.setText(phone3);
                }
                final String label3 = getString(R.string.Contact3574_phone3_label);
                if (phone3Label != null)
                {
                    phone3Label.setText(label3);
                }
                if (phone3Icon != null && !hasPhone1 && !hasPhone2)
                {
                    phone3Icon.setVisibility(View.VISIBLE);
                }
                phone3Layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v)
                    {
                        ContactIntents.dialPhone(Contact3574.this, phone3);
                    }
                });
            }
        }
        if (hasPhone4)
        {
            final RelativeLayout phone4Layout = (RelativeLayout)findViewById(R.id.phone4Layout);
            final TextView phone4View = (TextView)findViewById(R.id.phone4);
            final TextView phone4Label = (TextView)findViewById(R.id.phone4Label);
            final ImageView phone4Icon = (ImageView)findViewById(R.id.phone4Icon);
            if (phone4Layout != null)
            {
                phone4Layout.setVisibility(View.VISIBLE);
                if (phone4View != null)
                {
                    phone4View.setText(phone4);
                }
                final String label4 = getString(R.string.Contact3574_phone4_label);
                if (phone4Label != null)
                {
                    phone4Label.setText(label4);
                }
                if (phone4Icon != null && !hasPhone1 && !hasPhone2 && !hasPhone3)
                {
                    phone4Icon.setVisibility(View.VISIBLE);
                }
                phone4Layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v)
                    {
                        ContactIntents.dialPhone(Contact3574.this, phone4);
                    }
                });
            }
        }
        // The phone separator needs at least one phone and something below it: phone2 plus website
        // shows it, phones alone or email alone leave it hidden.
        if ((hasPhone1 || hasPhone2 || hasPhone3 || hasPhone4) && (hasEmail || hasWebsite || hasAddress))
        {
            final View phoneBottomSeparator = findViewById(R.id.phoneSeparator);
            if (phoneBottomSeparator != null)
            {
                phoneBottomSeparator.setVisibility(View.VISIBLE);
            }
        }
        if (hasEmail)
        {
            final RelativeLayout emailLayout = (RelativeLayout)findViewById(R.id.emailLayout);
            final TextView emailView = (TextView)findViewById(R.id.email);
            if (emailLayout != null)
            {
                emailLayout.setVisibility(View.VISIBLE);
                if (emailView != null)
                {
                    emailView.setText(email);
                }
                emailLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v)
                    {
                        ContactIntents.sendEmail(Contact3574.this, email, "", "");
                    }
                });
                // The email separator is shown only when a website or address row follows, so the
                // last visible group never ends with a dangling line.
                if (hasWebsite || hasAddress)
                {
                    final View emailBottomSeparator = findViewById(R.id.emailSeparator);
                    if (emailBottomSeparator != null)
                    {
                        emailBottomSeparator.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        if (hasWebsite)
        {
            final RelativeLayout websiteLayout = (RelativeLayout)findViewById(R.id.websiteLayout);
            final TextView websiteView = (TextView)findViewById(R.id.website);
            if (websiteLayout != null)
            {
                websiteLayout.setVisibility(View.VISIBLE);
                if (websiteView != null)
                {
                    websiteView.setText(website);
                }
                websiteLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v)
                    {
                        // If openUrl throws ActivityNotFoundException, the tap ends with a short
                        // toast instead of a crash.
                        try
                        {
                            ContactIntents.openUrl(Contact3574.this, website);
                        }
                        catch (ActivityNotFoundException ex)
                        {
                            Toast.makeText(Contact3574.this, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // This separator depends only on the address row, the only group that can follow
                // the website.
                if (hasAddress)
                {
                    final View websiteBottomSeparator = findViewById(R.id.websiteSeparator);
                    if (websiteBottomSeparator != null)
                    {
                        websiteBottomSeparator.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        if (hasAddress)
        {
            final RelativeLayout addressLayout = (RelativeLayout)findViewById(R.id.addressLayout);
            final TextView addressTextView = (TextView)findViewById(R.id.addressText);
            if (addressLayout != null)
            {
                addressLayout.setVisibility(View.VISIBLE);
                if (addressTextView != null)
                {
                    // The address resource is rendered as HTML here; the map calls below use its
                    // plain-text form so markup never reaches the map query.
                    addressTextView.setText(Html.fromHtml(address));
                }
                // Read once when the row is set up; an empty value makes every tap fall back to an
                // address search.
                final String coordinates = getString(R.string.Contact3574_address_coordinates);
                addressLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v)
                    {
                        // Map label falls back to the plain address text when no title is
                        // configured, e.g. an empty title with address "<b>1 Main St</b>" gives
                        // the label "1 Main St".
                        String mapTitle = title;
                        if (mapTitle.equals(""))
                        {
                            mapTitle = Html.fromHtml(address).toString();
                        }
                        // Coordinates, when present, take priority over searching by the address
                        // text.
                        if (!coordinates.equals(""))
                        {
                            ContactIntents.showMapAtCoordinates(Contact3574.this, coordinates, mapTitle);
                        }
                        else
                        {
                            ContactIntents.showMapAtAddress(Contact3574.this, Html.fromHtml(address).toString(), mapTitle);
                        }
                    }
                });
            }
        }
        if (hasDescription)
        {
            final TextView descView = (TextView)findViewById(R.id.description);
            final View descSep = findViewById(R.id.descriptionSeparator);
            // The description separator appears only if at least one other row could be above it;
            // a screen with just a description shows no line before it.
            if ((hasPhone1 || hasPhone2 || hasPhone3 || hasPhone4 || hasEmail || hasWebsite || hasAddress) && descSep != null)
            {
                descSep.setVisibility(View.VISIBLE);
            }
            if (descView != null)
            {
                descView.setVisibility(View.VISIBLE);
                // The description is also parsed as HTML, like the address.
                descView.setText(Html.fromHtml(description));
            }
        }
        // The ad container is looked up after all contact rows are set up and is passed to
        // AdLoader as found.
        final LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadContentAd(this, contentAdLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.contact_us_options_menu, menu);
        // Holds on to the add-contact item after inflation; the return value is whatever the base
        // class decides.
        addContactItem = menu.findItem(R.id.add_contact);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        // Both slot keys start empty so the first phone actually present, whichever resource it
        // comes from, takes the "phone" and "phone_type" slots.
        String phoneKey = "";
        String phoneTypeKey = "";
        switch (item.getItemId())
        {
        case R.id.add_contact:
            // ACTION_INSERT on the contacts URI opens the system contact editor prefilled from the
            // extras; the plain string keys used below match the names of
            // ContactsContract.Intents.Insert.
            final Intent contactIntent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
            final String name = getString(R.string.Contact3574_activity_title);
            // The screen title fills both name and company; when it is empty neither extra is
            // added.
            if (!name.equals(""))
            {
                contactIntent.putExtra("name", name);
                contactIntent.putExtra("company", name);
            }
            // Counts only phones 1 to 3 and is used solely to decide whether phone4 still has a
            // free slot.
            int numPhones = 0;
            final String phone1 = getString(R.string.Contact3574_phone1);
            if (!phone1.equals(""))
            {
                final String label1 = getString(R.string.Contact3574_phone1_label);
                // Both keys advance before the value is put, so number and type always stay in the
                // same slot.
                phoneKey = nextPhoneKey(phoneKey);
                phoneTypeKey = nextPhoneTypeKey(phoneTypeKey);
                contactIntent.putExtra(phoneKey, phone1);
                int phone1Type = phoneTypeFromLabel(label1);
                // Known labels go in as an int type; a custom label is put as its text under the
                // same type key instead.
                if (phone1Type != ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
                {
                    contactIntent.putExtra(phoneTypeKey, phone1Type);
                }
                else
                {
                    contactIntent.putExtra(phoneTypeKey, label1);
                }
                numPhones++;
            }
            final String phone2 = getString(R.string.Contact3574_phone2);
            if (!phone2.equals(""))
            {
                final String label2 = getString(R.string.Contact3574_phone2_label);
                phoneKey = nextPhoneKey(phoneKey);
                phoneTypeKey = nextPhoneTypeKey(phoneTypeKey);
                contactIntent.putExtra(phoneKey, phone2);
                int phone2Type = phoneTypeFromLabel(label2);
                if (phone2Type != ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
                {
                    contactIntent.putExtra(phoneTypeKey, phone2Type);
                }
                else
                {
                    contactIntent.putExtra(phoneTypeKey, label2);
                }
                numPhones++;
            }
            final String phone3 = getString(R.string.Contact3574_phone3);
            if (!phone3.equals(""))
            {
                final String label3 = getString(R.string.Contact3574_phone3_label);
                phoneKey = nextPhoneKey(phoneKey);
                phoneTypeKey = nextPhoneTypeKey(phoneTypeKey);
                contactIntent.putExtra(phoneKey, phone3);
                int phone3Type = phoneTypeFromLabel(label3);
                if (phone3Type != ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
                {
                    contactIntent.putExtra(phoneTypeKey, phone3Type);
                }
                else
                {
                    contactIntent.putExtra(phoneTypeKey, label3);
                }
                numPhones++;
            }
            // Phone4 is added only while fewer than three slots are used. Example: phones 2, 3 and
            // 4 set gives numPhones 2, so phone4 takes "tertiary_phone"; all four set gives 3 and
            // phone4 is left out.
            if (numPhones < 3)
            {
                final String phone4 = getString(R.string.Contact3574_phone4);
                if (!phone4.equals(""))
                {
                    final String label4 = getString(R.string.Contact3574_phone4_label);
                    phoneKey = nextPhoneKey(phoneKey);
                    phoneTypeKey = nextPhoneTypeKey(phoneTypeKey);
                    contactIntent.putExtra(phoneKey, phone4);
                    int phone4Type = phoneTypeFromLabel(label4);
                    if (phone4Type != ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM)
                    {
                        contactIntent.putExtra(phoneTypeKey, phone4Type);
                    }
                    else
                    {
                        contactIntent.putExtra(phoneTypeKey, label4);
                    }
                }
            }
            final String email = getString(R.string.Contact3574_email);
            if (!email.equals(""))
            {
                contactIntent.putExtra("email", email);
                // Email is always filed as a work address, whatever the label resources say.
                contactIntent.putExtra("email_type", ContactsContract.CommonDataKinds.Email.TYPE_WORK);
            }
            final String address = getString(R.string.Contact3574_address_text);
            if (!address.equals(""))
            {
                // The postal extra gets the plain text of the HTML address, stripping any markup,
                // and is always typed as work.
                contactIntent.putExtra("postal", Html.fromHtml(address).toString());
                contactIntent.putExtra("postal_type", ContactsContract.CommonDataKinds.StructuredPostal.TYPE_WORK);
            }
            // Both outcomes set handled to true, so the menu event counts as consumed even when no
            // contacts app can take the intent and only a toast appears.
            try
            {
                startActivity(contactIntent);
                handled = true;
            }
            catch (ActivityNotFoundException ex)
            {
                Toast.makeText(this, R.string.contacts_app_not_available, Toast.LENGTH_SHORT).show();
                handled = true;
            }
            break;

        default:
            // Any other menu item is left to the base class, which decides whether it was handled.
            handled = super.onOptionsItemSelected(item);
            break;
        }
        return handled;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }
}
