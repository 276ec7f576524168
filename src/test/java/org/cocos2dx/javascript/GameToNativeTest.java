/*
 * Checks the scripts GameToNative sends to the game. The stub bridge logs each script under
 * Cocos2dxJavascriptJavaBridge, and scripts() reads them back in order.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class GameToNativeTest {

    @Before
    public void setUp() {
        // sdkInitState is static and would otherwise keep the previous test's value.
        // adCallsBeforeInitSendNothing relies on 0 meaning not initialised.
        GameToNative.sdkInitState = 0;
        Robolectric.buildActivity(AppActivity.class).setup();
    }

    private static List<String> scripts() {
        return ShadowLog.getLogsForTag("Cocos2dxJavascriptJavaBridge").stream()
                .map(item -> item.msg).collect(Collectors.toList());
    }

    /**
     * Builds the expected ShowAd script, always for BANNER; for example, onNoAd gives
     * nativeToGameInvoke('ShowAd','{"adType":"BANNER","event":"onNoAd"}').
     */
    private static String showAd(String event) {
        return "nativeToGameInvoke('ShowAd','{\"adType\":\"BANNER\",\"event\":\"" + event + "\"}')";
    }

    @Test
    public void initShowAdAndDebugReachTheScript() {
        GameToNative.init("{}");
        GameToNative.showAd("BANNER");
        GameToNative.showAd("BANNER");
        GameToNative.debug("x");

        // The second BANNER showAd finds the ad still up in the stub SDK, which gives onNoAd and a
        // toast.
        assertEquals(Arrays.asList("nativeToGameInvoke('InitSdkProvider','noSdk')",
                "nativeToGameInvoke('InitSuccess','')", showAd("onPresent"), showAd("onNoAd")), scripts());
        assertEquals("广告暂未准备好", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowLog.getLogsForTag("GameToNative").stream()
                .anyMatch(item -> item.msg.equals("debug===>event=x")));
    }

    @Test
    public void hideAdDismissesTheShownAd() {
        GameToNative.init("{}");
        GameToNative.showAd("BANNER");
        GameToNative.hideAd("BANNER");
        GameToNative.showAd("BANNER");

        // subList(2, 5) skips the two init scripts. onDismissed between the two presents shows
        // that hideAd frees BANNER for another showAd.
        assertEquals(Arrays.asList(showAd("onPresent"), showAd("onDismissed"), showAd("onPresent")),
                scripts().subList(2, 5));
    }

    @Test
    public void adCallsBeforeInitSendNothing() {
        GameToNative.showAd("BANNER");
        GameToNative.hideAd("BANNER");

        assertEquals(0, scripts().size());
    }

    @Test
    public void dataIsEscapedIntoOneCall() {
        // A quote, backslash, newline or carriage return is each escaped, so the data stays one
        // quoted script argument; for example, it's becomes it\'s.
        NativeToGame.invoke(NativeToGame.Event.ShowAd, "it's a\\b\nc\r");
        // null data appears as the text null inside the quotes.
        NativeToGame.invoke(NativeToGame.Event.ShowAd, null);

        assertEquals(Arrays.asList("nativeToGameInvoke('ShowAd','it\\'s a\\\\b\\nc\\r')",
                "nativeToGameInvoke('ShowAd','null')"), scripts());
    }
}
