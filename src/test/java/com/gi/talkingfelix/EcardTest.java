/*
 * Robolectric tests of the Ecard screen, opened with "playing_extras" in which Ads_enabled is true
 * and Market_reference_enabled is set per test. StoragePaths.initPaths runs first, so
 * StoragePaths.ecardPath is set when the card is shared. Tests click the screen's public buttons
 * and then check the chooser's send intent, the JPEG written at ecardPath and the resource id
 * behind the card frame's background.
 */
package com.gi.talkingfelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.gi.playinglibrary.core.config.StoragePaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class EcardTest {

    private static Ecard open(boolean marketReference) {
        // Paths are set before the activity is built, because sharing writes the card to
        // StoragePaths.ecardPath, which sharedCorner reads.
        StoragePaths.initPaths(RuntimeEnvironment.getApplication(), "", "", "");
        Bundle extras = new Bundle();
        extras.putBoolean("Ads_enabled", true);
        extras.putBoolean("Market_reference_enabled", marketReference);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Ecard.class).putExtra("playing_extras", extras);
        return Robolectric.buildActivity(Ecard.class, intent).setup().get();
    }

    private static int background(Ecard card) {
        // The resource id the background drawable was created from, as the shadow records it.
        return shadowOf(card.cardFrame.getBackground()).getCreatedFromResId();
    }

    /** The shared JPEG's pixel at the card's top left, where no button shows while it is taken. */
    private static int sharedCorner(Ecard card) throws Exception {
        byte[] jpeg = Files.readAllBytes(Paths.get(StoragePaths.ecardPath));
        // The file must start with the JPEG start marker FF D8.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getPixel(2, 2);
    }

    private static void assertSameColour(int expected, int actual) {
        // Red, green and blue may each differ by up to 8, which allows for JPEG loss; alpha is not
        // compared.
        assertEquals(Color.red(expected), Color.red(actual), 8);
        assertEquals(Color.green(expected), Color.green(actual), 8);
        assertEquals(Color.blue(expected), Color.blue(actual), 8);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void eachShareSendsAJpegOfTheCardWithTheInviteMessageAndStoreLink() throws Exception {
        Ecard card = open(true);
        ((EditText) card.findViewById(R.id.etTexto)).setText("Happy birthday!");
        card.shareButton.performClick();
        // The first share, with no arrow clicked, must show tarjeta0, compared with pixel (0, 0)
        // of that resource.
        assertSameColour(BitmapFactory.decodeResource(card.getResources(), R.drawable.tarjeta0).getPixel(0, 0), sharedCorner(card));

        File jpeg = new File(StoragePaths.ecardPath);
        Intent chooser = shadowOf(card).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(card.getString(R.string.ecard_email_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
        // With the market reference on, the text is the invite, the message, a newline and a
        // space, then the store link.
        assertEquals(card.getString(R.string.ecard_email_message_invite) + card.getString(R.string.ecard_email_message) + "\n "
                + "https://play.google.com/store/apps/details?id=com.gi.talkingfelix", send.getStringExtra(Intent.EXTRA_TEXT));
        // The stream is a file: URI for the same path the JPEG was written to.
        assertEquals("file://" + jpeg.getPath(), send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        // The buttons show again after the capture, and the text field is enabled again.
        for (View button : new View[] { card.closeButton, card.shareButton, card.leftButton, card.rightButton }) {
            assertEquals(View.VISIBLE, button.getVisibility());
        }
        assertTrue(card.inputField.isEnabled());

        // A second share on the same screen, with another background and text.
        card.rightButton.performClick();
        card.rightButton.performClick();
        ((EditText) card.findViewById(R.id.etTexto)).setText("See you soon");
        card.shareButton.performClick();
        // Two clicks to the right from a fresh card give tarjeta1, as the cycling test also shows.
        assertSameColour(BitmapFactory.decodeResource(card.getResources(), R.drawable.tarjeta1).getPixel(0, 0), sharedCorner(card));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(card).getNextStartedActivity().getAction());

        // The close button finishes the activity.
        card.closeButton.performClick();
        assertTrue(card.isFinishing());
    }

    @Test
    public void withoutTheMarketReferenceOnlyTheInviteIsSent() {
        Ecard card = open(false);
        card.shareButton.performClick();
        Intent send = shadowOf(card).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // With the market reference off, EXTRA_TEXT is the invite string alone.
        assertEquals(card.getString(R.string.ecard_email_message_invite), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theArrowsCycleTheFourBackgroundsBothWays() {
        Ecard card = open(true);
        // From a fresh card, the first right click reads tarjeta0 and the second tarjeta1. Two
        // left clicks then wrap 1 → 0 → 3, and one more right click wraps 3 → 0.
        card.rightButton.performClick();
        assertEquals(R.drawable.tarjeta0, background(card));
        card.rightButton.performClick();
        assertEquals(R.drawable.tarjeta1, background(card));
        card.leftButton.performClick();
        card.leftButton.performClick();
        assertEquals(R.drawable.tarjeta3, background(card));
        card.rightButton.performClick();
        assertEquals(R.drawable.tarjeta0, background(card));
    }
}
