/*
 * Robolectric tests that open the about and contact screens through AppStartTest.open. They check
 * which views are visible, what their texts say, and which intents clicks and menu items start.
 * clickAndGetStarted performs a click and returns the next activity start the shadow recorded, or
 * null when there was none.
 */
package com.mivorio.dev24957.app175583;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutContactTest {

    /**
     * performClick returns true only when a click listener ran, so a row with no listener fails
     * here before any intent is read.
     */
    private static Intent clickAndGetStarted(android.app.Activity activity, int viewId) {
        assertTrue(activity.findViewById(viewId).performClick());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void aboutShowsItsTextsAndOnlyTheLinksThatHaveUrls() {
        About13184 about = AppStartTest.open(About13184.class);
        assertEquals("Harbor Lane Bakery", ((TextView) about.findViewById(R.id.name)).getText().toString());
        assertEquals(View.VISIBLE, about.findViewById(R.id.title).getVisibility());
        String description = ((TextView) about.findViewById(R.id.description)).getText().toString();
        assertTrue(description.startsWith("We bake sourdough"));
        assertEquals(View.VISIBLE, about.findViewById(R.id.buttonLayout).getVisibility());
        // Buttons whose link has a URL stay visible, which this line checks for one of the social
        // links.
        assertEquals(View.VISIBLE, about.findViewById(R.id.aboutUsLinkedIn).getVisibility());
        // The Google+ link has no URL, so its button stays hidden.
        assertEquals(View.GONE, about.findViewById(R.id.aboutUsGooglePlus).getVisibility());
        // A social button opens its string resource as an ACTION_VIEW URL.
        Intent opened = clickAndGetStarted(about, R.id.aboutUsFacebook);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(about.getString(R.string.About13184_facebook), opened.getDataString());
    }

    @Test
    public void aboutLinksToastWhenNoAppCanOpenThem() {
        About13184 about = AppStartTest.open(About13184.class);
        // With checkActivities(true), startActivity fails for intents that no activity resolves.
        // The website click therefore starts nothing and the screen shows its no-app toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertNull(clickAndGetStarted(about, R.id.aboutUsWebsite));
        assertEquals(about.getString(R.string.no_app_found_to_open_url), ShadowToast.getTextOfLatestToast());
        // A contact-style link that no app takes names the link in its toast.
        about.openUrl("tel:5550100");
        // failed_to_open_url puts the link into the message, so the toast text is built from the
        // same string resource.
        assertEquals(about.getString(R.string.failed_to_open_url, "tel:5550100"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contactShowsItsRowsWithTheIconAndSeparatorRules() {
        Contact3574 contact = AppStartTest.open(Contact3574.class);
        // Phone, email, website and address rows, their separators, the description and the first
        // phone icon are all expected to be visible.
        for (int id : new int[] {R.id.phone1Layout, R.id.phone4Layout, R.id.emailLayout, R.id.websiteLayout,
                R.id.addressLayout, R.id.phoneSeparator, R.id.emailSeparator, R.id.websiteSeparator,
                R.id.descriptionSeparator, R.id.description, R.id.phone1Icon}) {
            assertEquals(View.VISIBLE, contact.findViewById(id).getVisibility());
        }
        // Only the first shown phone row gets an icon.
        assertFalse(contact.findViewById(R.id.phone2Icon).getVisibility() == View.VISIBLE);
        // The second phone row shows its own configured label and not a generic one.
        assertEquals("Fax", ((TextView) contact.findViewById(R.id.phone2Label)).getText().toString());
        // trim() ignores any leading or trailing whitespace in the shown address.
        assertEquals("12 Harbor Lane\nPortsmouth, NH 03801",
                ((TextView) contact.findViewById(R.id.addressText)).getText().toString().trim());
    }

    @Test
    public void contactRowsDialMailBrowseAndMap() {
        Contact3574 contact = AppStartTest.open(Contact3574.class);
        // Phone rows start ACTION_DIAL with a tel URI. Comparing decoded data keeps the check
        // independent of how spaces and the plus sign are escaped.
        Intent dial = clickAndGetStarted(contact, R.id.phone3Layout);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+1 555 0102", decodedData(dial));
        Intent mail = clickAndGetStarted(contact, R.id.emailLayout);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:hello@example.com", decodedData(mail));
        assertEquals(contact.getString(R.string.Contact3574_website_url), clickAndGetStarted(contact, R.id.websiteLayout).getDataString());
        // The coordinates win over the address text.
        Intent map = clickAndGetStarted(contact, R.id.addressLayout);
        // The geo URI repeats the coordinates in its query and follows them with the place label
        // in parentheses.
        assertTrue(decodedData(map).startsWith("geo:43.0718,-70.7626?q=43.0718,-70.7626(Harbor"));
    }

    private static String decodedData(Intent intent) {
        return android.net.Uri.decode(intent.getDataString());
    }

    @Test
    public void addContactFillsThreePhoneSlotsWithTheirTypes() {
        Contact3574 contact = AppStartTest.open(Contact3574.class);
        // clickMenuItem returns false when the menu lacks add_contact or does not handle it, which
        // fails the assert.
        assertTrue(shadowOf(contact).clickMenuItem(R.id.add_contact));
        Intent insert = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, insert.getData());
        assertEquals("Contact Us", insert.getStringExtra("company"));
        assertEquals("+1 555 0100", insert.getStringExtra("phone"));
        // These are ContactsContract phone types: 3 is work and 4 is work fax. The email type 2
        // checked below is work.
        assertEquals(3, insert.getIntExtra("phone_type", -1));
        assertEquals(4, insert.getIntExtra("secondary_phone_type", -1));
        // An unknown label is sent as the type's text; the fourth number finds no free slot.
        assertEquals("+1 555 0102", insert.getStringExtra("tertiary_phone"));
        // A label that matches no phone type is sent as the type's text. In this case the third
        // number is "Orders".
        assertEquals("Orders", insert.getStringExtra("tertiary_phone_type"));
        assertEquals(2, insert.getIntExtra("email_type", -1));
        assertEquals("12 Harbor Lane\nPortsmouth, NH 03801", insert.getStringExtra("postal").trim());
    }
}
