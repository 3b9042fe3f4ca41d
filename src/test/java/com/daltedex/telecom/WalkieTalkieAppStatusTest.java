package com.daltedex.telecom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.daltedex.looop.LooopCore;
import com.daltedex.telecom.looop.LooopAssist;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * setAppStatus: the SDK broadcasts the move to the front or the back; its own receiver (registered when looop is set
 * up) tells looop, whose native side reads the status from the assist. Robolectric forgets receivers between tests,
 * so this runs in a sandbox of its own (its own instrumentation config), where the SDK starts in this very test.
 * Looop's start copies its bundled host list (an asset) into the app's files, and it reports the app's version.
 */
@Config(instrumentedPackages = {"com.daltedex.looop.", "com.daltedex.baker.", "com.daltedex.telecom.voip.engine.VoipEndpoint",
        "com.daltedex.telecom.WalkieTalkie", "com.daltedex.telecom.looop."})
public class WalkieTalkieAppStatusTest extends SdkTest {
    @Test
    public void looopStartsWithItsHostListAndTheAppsVersionAndHearsTheFrontAndBack() throws IOException, JSONException {
        LooopAssist assist = MicroCallManager.getInstance().getAssist();
        Path files = RuntimeEnvironment.getApplication().getFilesDir().toPath();
        // Reading the copied host list from the app's files shows that looop's start copied it out
        // of the bundled asset.
        assertTrue(new JSONObject(Files.readString(files.resolve(LooopCore.CONFIG_FILE))).has("hosts"));
        // The assist holds the app version that looop reported at start.
        assertEquals("3", assist.getAppVersion());
        WalkieTalkie.setAppStatus(WalkieTalkie.getContext(), WalkieTalkie.APP_STATUS_FOREGROUND);
        // The status travels by broadcast and the SDK's receiver before looop's native side reads
        // it, so it is polled rather than asserted at once.
        waitFor("the front", () -> assist.getAppStatus() == WalkieTalkie.APP_STATUS_FOREGROUND);
        WalkieTalkie.setAppStatus(WalkieTalkie.getContext(), WalkieTalkie.APP_STATUS_BACKGROUND);
        waitFor("the back", () -> assist.getAppStatus() == WalkieTalkie.APP_STATUS_BACKGROUND);
        // Re-reading after the wait shows that nothing moved the status back to the front.
        assertEquals(WalkieTalkie.APP_STATUS_BACKGROUND, assist.getAppStatus());
    }
}
