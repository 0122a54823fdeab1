/*
 * Tests the Unity-facing ISGameLite calls on the launched app. It covers events passed on to
 * AppsFlyer, the conversion data AppsFlyer reports, player fields saved to default shared
 * preferences, and the web pages opened with those fields. setUp clears the ISUtility singleton,
 * so each test builds it against its own launched activity instead of one kept from an earlier
 * test.
 */
package com.zallavio.sdk.unity_plugin_lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.ZallaVio.Activity.ZallaVioActivity;
import com.ZallaVio.TestSupport;
import com.zallavio.sdk.android_lite.ISUtility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ISGameLiteTest {
    private ZallaVioActivity activity;
    private final ISGameLite game = new ISGameLite();

    @Before
    public void setUp() throws Exception {
        TestSupport.setStatic(ISUtility.class, "instance", null);
        activity = TestSupport.launch();
    }

    @Test
    public void trackedEventsCarryTheirValues() {
        // Three events: values given as JSON text, empty text, and text that does not parse. The
        // last two are both tracked with no values.
        game.AF_trackEvent("af_purchase", "{\"af_revenue\":\"1.99\",\"af_currency\":\"USD\"}");
        game.AF_trackEvent("level_up", "");
        game.AF_trackEvent("broken", "{af_revenue:");

        List<String> tracked = TestSupport.logs("AppsFlyer");
        // Reads from the end of the AppsFlyer log, because launching the app has already written
        // an entry there.
        String purchase = tracked.get(tracked.size() - 3);
        assertTrue(purchase.startsWith("trackEvent af_purchase {"));
        // Map order is not fixed, so only the prefix and the presence of each pair are checked.
        assertTrue(purchase.contains("af_revenue=1.99") && purchase.contains("af_currency=USD"));
        assertEquals("trackEvent level_up {}", tracked.get(tracked.size() - 2));
        assertEquals("trackEvent broken {}", tracked.get(tracked.size() - 1));
        // The single ISAF entry is the parse error from the broken event; the empty text is
        // skipped before any parsing, so it logs nothing.
        assertEquals(1, TestSupport.logs("ISAF").size());
    }

    @Test
    public void conversionDataIsTheOrganicInstall() {
        // The conversion listener stores the reported map as JSON text, and in this run AppsFlyer
        // reports an organic install.
        assertEquals("{\"af_status\":\"Organic\"}", game.AF_getConversionData());
    }

    @Test
    public void playerDataIsSavedAndTheGameUidAsksForPush() {
        game.saveGameVersion("1.2");
        game.saveGameBuild("34");
        game.saveClientId("client");
        game.saveISgameUid("is-uid");
        game.saveLoginPlatform("google");
        game.saveLoginUid("login-uid");
        game.saveGameUid("game-uid");
        game.saveNickname("Neo");
        game.saveAreaId("a1");
        game.saveAreaName("Asia");
        game.saveServerId("s1");
        game.saveServerName("Dragon");
        game.saveLocale("zh_TW");

        // Every field lands in default shared preferences under a snake_case key.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        String[][] saved = {{"game_version", "1.2"}, {"game_build", "34"}, {"client_id", "client"},
                {"is_game_uid", "is-uid"}, {"login_platform", "google"}, {"login_uid", "login-uid"},
                {"game_uid", "game-uid"}, {"nickname", "Neo"}, {"area_id", "a1"}, {"area_name", "Asia"},
                {"server_id", "s1"}, {"server_name", "Dragon"}, {"locale", "zh_TW"}};
        for (String[] pair : saved) {
            // The key doubles as the assertion message, so a failure names the field.
            assertEquals(pair[0], pair[1], sp.getString(pair[0], null));
        }
        // Saving the game uid also starts a push registration, and that registration logs this
        // message because no Unity callback object or method has been set.
        assertTrue(TestSupport.logs("ZallaVio_GoogldCloudRegistration").contains("Unity Object or CallBack Funtion does not assigned."));
    }

    @Test
    public void reportPageCarriesTheSavedDataAndItsHash() throws Exception {
        game.saveClientId("client");
        game.saveISgameUid("is-uid");
        game.saveGameUid("game-uid");
        // The & and # in the nickname check that each value is URL-encoded: decoding the parameter
        // must give back the raw text.
        game.saveNickname("Neo & Trinity #1");
        game.showReport("https://portal.test/report", "lag");

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        Uri page = view.getData();
        assertEquals("portal.test", page.getHost());
        assertEquals("1.0.4", page.getQueryParameter("sdk_version"));
        assertEquals("game-uid", page.getQueryParameter("game_uid"));
        assertEquals("lag", page.getQueryParameter("note"));
        assertEquals("Neo & Trinity #1", page.getQueryParameter("nickname"));
        String ts = page.getQueryParameter("ts");
        byte[] md5 = MessageDigest.getInstance("MD5").digest(("client" + "is-uid" + "game-uid" + ts).getBytes(StandardCharsets.UTF_8));
        // The hash is the MD5 of client id, IS game uid, game uid and the page's own ts joined
        // with no separator. %032x prints it as 32 lowercase hex digits and keeps any leading
        // zeros.
        assertEquals(String.format("%032x", new BigInteger(1, md5)), page.getQueryParameter("hash"));
    }

    @Test
    public void newsAndActivityPagesOpenThePortalWithTheLocale() {
        game.saveClientId("client");
        // With no locale saved, the page takes the device locale from the resource configuration.
        game.showActivity("");
        Uri activityPage = shadowOf(activity).getNextStartedActivity().getData();
        assertEquals("https://www.gameportal.example/api-SdkRedirect.html?locale="
                + activity.getResources().getConfiguration().locale + "&client_id=client&type=activity&global=1", activityPage.toString());

        // Once a locale is saved, it replaces the device locale in the page.
        game.saveLocale("zh_TW");
        game.showNews("");
        Uri newsPage = shadowOf(activity).getNextStartedActivity().getData();
        assertEquals("https://www.gameportal.example/api-SdkRedirect.html?locale=zh_TW&client_id=client&type=news&global=1", newsPage.toString());
    }
}
