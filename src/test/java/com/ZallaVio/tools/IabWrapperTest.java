/*
 * Runs iabWrapper's billing calls against an in-process IabHelper that keeps owned items in a
 * static map, and reads every result from the JSON messages sent to the IAB Unity object. setUp
 * empties that map, generates a fresh RSA key pair and builds the wrapper with the base64 public
 * key, so only purchases signed with the matching private key verify. A purchase goes through the
 * buy screen that the wrapper starts for a result, and the test feeds that screen's answer back
 * through the activity. Inventory queries, product batches and consumption are then checked
 * against what was bought.
 */
package com.ZallaVio.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.ZallaVio.Activity.ZallaVioActivity;
import com.ZallaVio.TestSupport;
import com.android.util.IabHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class IabWrapperTest {
    /**
     * The purchase data the buy screen hands back. Its sku and developer payload match what the
     * tests pass to purchase.
     */
    private static final String PURCHASE_JSON = "{\"orderId\":\"GPA.1\",\"productId\":\"gem_pack\",\"purchaseToken\":\"t1\",\"developerPayload\":\"payload\"}";
    private KeyPair appKeys;
    private ZallaVioActivity activity;
    private iabWrapper wrapper;

    @Before
    public void setUp() throws Exception {
        // sOwned outlives a test in the shared class loader; clearing it keeps earlier purchases
        // out of this test's inventory.
        Field owned = IabHelper.class.getDeclaredField("sOwned");
        owned.setAccessible(true);
        ((Map<?, ?>) owned.get(null)).clear();
        // A new key pair for each test; the wrapper checks signatures against its public half.
        appKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        activity = TestSupport.launch();
        wrapper = new iabWrapper(Base64.getEncoder().encodeToString(appKeys.getPublic().getEncoded()), "IAB");
    }

    private static String sign(String json, PrivateKey key) throws Exception {
        // SHA1withRSA over the UTF-8 bytes, encoded in base64, is the form the wrapper checks in
        // INAPP_DATA_SIGNATURE.
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(key);
        signature.update(json.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    /** Buys gem_pack; the buy screen answers with resultCode and the signed JSON; returns the purchase message. */
    private JSONObject buy(int resultCode, String json, String signature) throws Exception {
        wrapper.purchase("gem_pack", "1001", "payload");
        ShadowActivity.IntentForResult buyScreen = shadowOf(activity).getNextStartedActivityForResult();
        // The request code given to purchase as the string "1001" becomes request code 1001 for
        // the buy screen.
        assertEquals(1001, buyScreen.requestCode);
        assertEquals("gem_pack", buyScreen.intent.getStringExtra("ITEM_ID"));
        Intent data = new Intent().putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", signature);
        // Delivering the result through the activity is what passes it on to the helper. The
        // purchase callback it triggers is read back as the return value.
        shadowOf(activity).receiveResult(buyScreen.intent, resultCode, data);
        return last("jcbOnIabPurchaseFinished");
    }

    private JSONObject paidPurchase() throws Exception {
        return buy(Activity.RESULT_OK, PURCHASE_JSON, sign(PURCHASE_JSON, appKeys.getPrivate()));
    }

    /**
     * Parses the newest message sent to the given method on the IAB object; it fails if there is
     * none.
     */
    private static JSONObject last(String method) throws Exception {
        List<String> messages = TestSupport.unityMessages("IAB", method);
        return new JSONObject(messages.get(messages.size() - 1));
    }

    private static JSONObject inventory() throws Exception {
        return last("jcbOnQueryInventoryFinished").getJSONObject("inventory");
    }

    @Test
    public void setupReportsSuccess() throws Exception {
        // The setup message comes from launching the app, with code 1 and ret sent as strings.
        JSONObject setup = last("jcbOnIabSetupFinishedListener");
        assertEquals("1", setup.getString("code"));
        assertEquals("true", setup.getString("ret"));
    }

    @Test
    public void purchaseSignedForTheAppKeyIsPaid() throws Exception {
        JSONObject paid = paidPurchase();

        // Code 2 marks a purchase result. sign returns the signature, purchaseJs holds the raw
        // JSON in base64, and desc is that JSON with its double quotes turned into single quotes.
        assertEquals(2, paid.getInt("code"));
        assertTrue(paid.getBoolean("ret"));
        assertEquals("gem_pack", paid.getString("productID"));
        assertEquals(sign(PURCHASE_JSON, appKeys.getPrivate()), paid.getString("sign"));
        assertEquals(PURCHASE_JSON, new String(Base64.getDecoder().decode(paid.getString("purchaseJs")), StandardCharsets.UTF_8));
        assertEquals(PURCHASE_JSON.replace('"', '\''), paid.getString("desc"));
    }

    @Test
    public void cancelledOrBadlySignedPurchaseIsNotPaid() throws Exception {
        // Each of these must fail: a cancelled buy screen, a signature from another key, a validly
        // signed purchase for a different sku than the one requested, and data that is not JSON.
        KeyPair otherKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String otherSku = PURCHASE_JSON.replace("gem_pack", "gold_pack");

        assertFalse(buy(Activity.RESULT_CANCELED, PURCHASE_JSON, sign(PURCHASE_JSON, appKeys.getPrivate())).getBoolean("ret"));
        assertFalse(buy(Activity.RESULT_OK, PURCHASE_JSON, sign(PURCHASE_JSON, otherKeys.getPrivate())).getBoolean("ret"));
        assertFalse(buy(Activity.RESULT_OK, otherSku, sign(otherSku, appKeys.getPrivate())).getBoolean("ret"));
        assertFalse(buy(Activity.RESULT_OK, "not json", sign("not json", appKeys.getPrivate())).getBoolean("ret"));
    }

    @Test
    public void resultForAnotherRequestCodeIsLeftToTheActivity() throws Exception {
        wrapper.purchase("gem_pack", "1001", "payload");
        // Request code 2002 is not the 1001 in flight, so the activity logs it as unhandled and no
        // purchase callback is sent.
        activity.onActivityResult(2002, Activity.RESULT_OK, new Intent());

        assertTrue(TestSupport.logs("ZallaVioActivity").contains("onActivityResult called! requestCode: 2002  ret:false"));
        assertTrue(TestSupport.unityMessages("IAB", "jcbOnIabPurchaseFinished").isEmpty());
    }

    @Test
    public void inventoryListsWhatIsOwned() throws Exception {
        wrapper.queryInventory();
        // Code 4 marks inventory results, and nothing is owned after setUp cleared sOwned.
        assertEquals(4, last("jcbOnQueryInventoryFinished").getInt("code"));
        assertEquals(0, inventory().getJSONArray("purchase").length());
        assertEquals(0, inventory().getJSONArray("sku").length());

        // After a paid purchase, the inventory lists it as an inapp item with its raw JSON in
        // base64, plus one sku.
        paidPurchase();
        wrapper.queryInventory();
        JSONObject owned = inventory().getJSONArray("purchase").getJSONObject(0);
        assertEquals("inapp", owned.getString("ItemType"));
        assertEquals(PURCHASE_JSON, new String(Base64.getDecoder().decode(owned.getString("JsData")), StandardCharsets.UTF_8));
        assertEquals(1, inventory().getJSONArray("sku").length());
    }

    @Test
    public void productsAreQueriedInBatchesOfFive() throws Exception {
        // Seven names with one duplicate give six distinct skus, which come back as one batch of 5
        // and one batch of 1.
        wrapper.queryProducts("a,b,a,c,d,e,f");
        List<String> batches = TestSupport.unityMessages("IAB", "jcbOnQueryProductFinished");
        // Batches finish on other threads. Each pass idles the main looper so that results handed
        // to it are delivered, and the loop gives up after about five seconds.
        for (int i = 0; i < 500 && batches.size() < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            batches = TestSupport.unityMessages("IAB", "jcbOnQueryProductFinished");
        }

        List<String> skus = new ArrayList<String>();
        List<Integer> sizes = new ArrayList<Integer>();
        for (String batch : batches) {
            JSONObject message = new JSONObject(batch);
            assertEquals(5, message.getInt("code"));
            JSONArray list = message.getJSONObject("inventory").getJSONArray("sku");
            sizes.add(list.length());
            for (int i = 0; i < list.length(); i++) {
                String details = new String(Base64.getDecoder().decode(list.getJSONObject(i).getString("JsData")), StandardCharsets.UTF_8);
                skus.add(new JSONObject(details).getString("productId"));
            }
        }
        // Batches can arrive in either order, so sizes and skus are sorted before they are
        // compared.
        sizes.sort(null);
        skus.sort(null);
        assertEquals(List.of(1, 5), sizes);
        assertEquals(List.of("a", "b", "c", "d", "e", "f"), skus);
    }

    @Test
    public void consumeRemovesWhatIsOwnedOnce() throws Exception {
        JSONObject paid = paidPurchase();

        // consume takes the item type together with the desc and sign from the purchase message.
        // Code 3 with ret true means the item was consumed.
        wrapper.consume("inapp", paid.getString("desc"), paid.getString("sign"));
        JSONObject consumed = last("jcbOnConsumeFinishedListener");
        assertEquals("3", consumed.getString("code"));
        assertEquals("true", consumed.getString("ret"));
        wrapper.queryInventory();
        assertEquals(0, inventory().getJSONArray("purchase").length());

        // A second consume of the same purchase fails because it is no longer owned.
        wrapper.consume("inapp", paid.getString("desc"), paid.getString("sign"));
        assertEquals("false", last("jcbOnConsumeFinishedListener").getString("ret"));
    }
}
