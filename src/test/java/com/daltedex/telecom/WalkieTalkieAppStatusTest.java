package com.daltedex.telecom;

import static org.junit.Assert.assertEquals;

import com.daltedex.telecom.looop.LooopAssist;

import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * setAppStatus: the SDK broadcasts the move to the front or the back; its own receiver (registered when looop is set
 * up) tells looop, whose native side reads the status from the assist. Robolectric forgets receivers between tests,
 * so this runs in a sandbox of its own (its own instrumentation config), where the SDK starts in this very test.
 */
@Config(instrumentedPackages = {"com.daltedex.looop.", "com.daltedex.baker.", "com.daltedex.telecom.voip.engine.VoipEndpoint",
        "com.daltedex.telecom.WalkieTalkie", "com.daltedex.telecom.looop."})
public class WalkieTalkieAppStatusTest extends SdkTest {
    @Test
    public void theAppsMovesToTheFrontAndBackReachLooop() {
        LooopAssist assist = MicroCallManager.getInstance().getAssist();
        WalkieTalkie.setAppStatus(WalkieTalkie.getContext(), WalkieTalkie.APP_STATUS_FOREGROUND);
        waitFor("the front", () -> assist.getAppStatus() == WalkieTalkie.APP_STATUS_FOREGROUND);
        WalkieTalkie.setAppStatus(WalkieTalkie.getContext(), WalkieTalkie.APP_STATUS_BACKGROUND);
        waitFor("the back", () -> assist.getAppStatus() == WalkieTalkie.APP_STATUS_BACKGROUND);
        assertEquals(WalkieTalkie.APP_STATUS_BACKGROUND, assist.getAppStatus());
    }
}
