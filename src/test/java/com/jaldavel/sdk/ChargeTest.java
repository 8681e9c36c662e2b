/*
 * Tests SDK.charge, the inventory scan and the payment activity result against a signed-in session
 * with no store: a valid item starts the Play flow and ends in an error status, bad input gets its
 * own negative status, and purchases are queried once per pending flow.
 */
package com.jaldavel.sdk;

import android.app.Activity;

import com.ixtefen.pay.android.GGBillingDataSource;
import com.ixtefen.pay.android.data.TransactionStatus;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;

public class ChargeTest extends SdkTestBase {
    private static final String ITEM = "{\"serverId\":1,\"roleId\":2,\"goodsID\":\"diamond_60\"}";

    @Before
    public void signIn() throws Exception {
        ReflectionHelpers.setStaticField(GGBillingDataSource.class, "sInstance", null);
        init();
        SDK.login("facebook");
        ShadowLog.clear();
    }

    static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    /**
     * Clears the records and requires the last message to be of type "charge".
     */
    private JSONObject charge(String json) throws Exception {
        types.clear();
        messages.clear();
        SDK.charge(json);
        idle();
        assertEquals("charge", types.get(types.size() - 1));
        return last();
    }

    @Test
    public void chargeStartsPlayFlowWhichEndsInErrorWithoutStore() throws Exception {
        JSONObject result = charge(ITEM);
        assertEquals(1, types.size());
        // Any status from CLOSED_WITH_ERROR up counts, with no points and an empty transaction id.
        assertTrue(result.getInt("status") >= TransactionStatus.CLOSED_WITH_ERROR.getValue());
        assertEquals(0, result.getInt("points"));
        assertEquals("", result.getString("txn_id"));
        assertTrue(logged("TKWSDK", "Id: diamond_60, Name: 60 Diamonds, Price: 22000, Value: 60, PriceCode = VND"));
        assertTrue(logged("TKWSDK", "Error: Google Play billing not ready"));
    }

    @Test
    public void chargeAnswersUnknownItemRefusalAndBadJson() throws Exception {
        // An unknown goods id gets -10002; with an empty assign id the valid item yields -10001
        // then -10003. A missing goodsID throws JSONException from the call itself.
        assertEquals(-10002, charge("{\"serverId\":1,\"roleId\":2,\"goodsID\":\"nothing\"}").getInt("status"));
        SDK.APP_SDK_ASSIGN_ID = "";
        charge(ITEM);
        assertEquals(2, messages.size());
        assertEquals(-10001, messages.get(0).getInt("status"));
        assertEquals(-10003, messages.get(1).getInt("status"));
        assertThrows(JSONException.class, () -> SDK.charge("{\"serverId\":1,\"roleId\":2}"));
    }

    @Test
    public void scanQueriesPlayAndFindsNothingWithoutStore() throws Exception {
        SDK.scanGoogleInAppPurchaseInventory("{\"token\":\"t\",\"serverId\":1,\"roleId\":2}");
        idle();
        assertTrue(logged("TKWSDK", "scanGoogleInAppPurchaseInventory no item found"));
        ShadowLog.clear();
        // Malformed JSON leaves no scan log line and doesn't throw.
        SDK.scanGoogleInAppPurchaseInventory("{\"token\":\"t\"");
        idle();
        assertFalse(logged("TKWSDK", "scanGoogleInAppPurchaseInventory"));
    }

    @Test
    public void paymentResultQueriesPurchasesOnceForPendingFlow() throws Exception {
        charge(ITEM);
        String tag = ReflectionHelpers.getStaticField(GGBillingDataSource.class, "TAG");
        ShadowLog.clear();
        activity.onActivityResult(SDK.PAYMENT_REQUEST_ID, Activity.RESULT_OK, null);
        assertTrue(logged(tag, "queryPurchasesAsync called"));
        ShadowLog.clear();
        // The second result finds no pending flow, so Play is not queried again.
        activity.onActivityResult(SDK.PAYMENT_REQUEST_ID, Activity.RESULT_OK, null);
        assertFalse(logged(tag, "queryPurchasesAsync called"));
    }
}
