/*
 * Exercises the barcode.scan link with type nfc or nfcWrite, which should open the NFC screen for
 * a result, and what the main activity does with that result. An NfcV tag from the test stubs
 * supplies an eight-byte id and five four-byte blocks. The tests cover reading, writing, tags that
 * fail, leaving by back, NFC switched off and missing hardware.
 */
package kr.jalviro.umobile4lib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import stubs.NfcVTag;

@Config(shadows = NfcVTag.RealTagTechnology.class)
public class NfcTest extends TestSupport {
    /**
     * Each test appends nfc or nfcWrite as the type; returnUrl and mode come back in the URL
     * loaded after a read.
     */
    private static final String LINK = "http://localhost:8080/barcode.scan?returnUrl=http://localhost:8080/search&mode=isbn&type=";

    /**
     * The read test expects code 3912000012345: blocks one to three give 3912, 0000 and 1234, the
     * fourth gives 5 with its zero bytes dropped, and the fifth, 9999, does not appear.
     */
    private final NfcVTag tag = new NfcVTag(new byte[] { 0x44, 0x33, 0x22, 0x11, 0x08, 0x01, 0x04, (byte) 0xE0 },
            new byte[][] { "3912".getBytes(), "0000".getBytes(), "1234".getBytes(), { '5', 0, 0, 0 }, "9999".getBytes() });

    @Before
    public void nfcHardware() {
        // Before each test, NFC is reported present by both the adapter shadow and the package
        // feature; the last test turns the hardware off to reach the unsupported path.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
    }

    /** From the page's link to the NFC screen, which meets the tag (or is left by back), and its result back. */
    private ActivityController<UMobileNFCActivity> scan(String type, Tag found) {
        launch();
        assertTrue(follow(LINK + type));
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        // setup() takes the screen through create, start and resume; a found tag then arrives as a
        // new TAG_DISCOVERED intent, while null means the user pressed back.
        ActivityController<UMobileNFCActivity> nfc = Robolectric.buildActivity(UMobileNFCActivity.class, started).setup();
        if (found != null) {
            nfc.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, found));
        } else {
            nfc.get().onBackPressed();
        }
        assertTrue(nfc.get().isFinishing());
        // The screen's result code and intent are passed to the main activity by hand, so the test
        // can run its result handling.
        shadowOf(activity).receiveResult(started, shadowOf(nfc.get()).getResultCode(), shadowOf(nfc.get()).getResultIntent());
        return nfc;
    }

    @Test
    public void readingATagLoadsReturnUrlWithTheTextOfItsBlocks() {
        scan("nfc", tag.toTag());
        assertEquals("http://localhost:8080/search?code=3912000012345&mode=isbn", page().getLastLoadedUrl());
    }

    @Test
    public void writingSetsTheTagsSecurityAndTellsThePage() {
        scan("nfcWrite", tag.toTag());
        assertEquals((byte) 0xC2, tag.afi);
        assertEquals(1, scripts("nfcWriteDone();").size());
    }

    @Test
    public void failedTagToastsAndBackLoadsNothing() {
        // A Tag with no technologies cannot be read; with the tag marked absent, reading and
        // writing each toast their failure, and the AFI stays at 0x07.
        scan("nfc", new Tag(tag.uid, new int[0], new Bundle[0], 1, 0, tag));
        assertEquals(activity.getString(R.string.fail_to_read_nfc), ShadowToast.getTextOfLatestToast());
        tag.present = false;
        scan("nfc", tag.toTag());
        assertEquals(activity.getString(R.string.fail_to_read_nfc), ShadowToast.getTextOfLatestToast());
        scan("nfcWrite", tag.toTag());
        assertEquals(activity.getString(R.string.fail_to_write_nfc), ShadowToast.getTextOfLatestToast());
        assertEquals((byte) 0x07, tag.afi);

        // Backing out loads nothing new and leaves no return URL pending.
        scan("nfc", null);
        assertEquals(UMobileMainActivity.mainUrl, page().getLastLoadedUrl());
        assertNull(UMobileMainActivity.returnUrl);
    }

    @Test
    public void nfcOffAsksForTheSettingsAndNoNfcToasts() {
        Intent read = new Intent().putExtra("mode", "read");
        // With NFC present but switched off, the screen asks through a dialog titled nfc_title;
        // with no hardware, it toasts and finishes during create.
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(false);
        Robolectric.buildActivity(UMobileNFCActivity.class, read).setup();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.nfc_title), latestDialogTitle());

        ShadowNfcAdapter.setNfcHardwareExists(false);
        UMobileNFCActivity noNfc = Robolectric.buildActivity(UMobileNFCActivity.class, read).create().get();
        assertTrue(noNfc.isFinishing());
        assertEquals(noNfc.getString(R.string.nfc_not_supported), ShadowToast.getTextOfLatestToast());
    }
}
