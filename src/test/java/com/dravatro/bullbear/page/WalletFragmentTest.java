/*
 * Drives the wallet page through the real activity: it signs in, opens MainActivity, taps the
 * first home button and picks the WalletFragment out of the support fragment manager. It waits
 * until the page has filled its tool prices, then checks worth, counts and coin-pack prices. It
 * then taps a pack to see the cancelled flow's toast, and finally feeds a successful purchase
 * straight into the fragment's private listener. That purchase is followed by polling the net
 * worth and the fragment's log until the consume is reported.
 */
package com.dravatro.bullbear.page;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.dravatro.bullbear.AppRunner;
import com.dravatro.bullbear.Phone;
import com.dravatro.bullbear.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Collections;

import static org.junit.Assert.assertEquals;

/**
 * The Wallet page: net worth, tool counts and prices, the coin packs through the billing stand-in.
 */
@RunWith(AppRunner.class)
public class WalletFragmentTest {

    @Test
    public void walletShowsWorthAndPricesAndCreditsAPurchasedPack() throws Exception {
        Phone.playsSounds();
        Phone.signIn("Wally");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The tap is what adds a WalletFragment to the fragment manager; if none is found, wallet
        // stays null and getView below throws.
        main.findViewById(R.id.homeButton1).performClick();
        WalletFragment wallet = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof WalletFragment) wallet = (WalletFragment) f;
        final View page = wallet.getView();
        // 100000 of assets: max(1500, 1000), max(2250, 4000), max(3000, 9000)
        Phone.await("the tool prices", () -> "$1,500".equals(text(page, R.id.buyMul2)));
        assertEquals("$4,000", text(page, R.id.buyMul3));
        assertEquals("$9,000", text(page, R.id.buyMul4));
        assertEquals("$100,000", text(page, R.id.netWorthView));
        assertEquals("0", text(page, R.id.mul2NumView));
        // BillingClient.querySkuDetailsAsync here prices SKU i as "$i.99", so googlePlay1 shows
        // the first asked SKU (index 0, $0.99) and googlePlay3 the third (index 2, $2.99);
        // reordering the asked SKUs changes these.
        assertEquals("$0.99", text(page, R.id.googlePlay1));
        assertEquals("$2.99", text(page, R.id.googlePlay3));

        // The billing stand-in answers unpaid.
        page.findViewById(R.id.googlePlay1).performClick();
        // The cancelled result is posted to the main looper, so the toast exists only after the
        // looper has run it.
        Phone.idle();
        assertEquals(main.getString(R.string.user_cancelled), ShadowToast.getTextOfLatestToast());

        // Play reports a purchase of the 70k pack: the receipt goes to trade/pay, the worth is
        // refetched and the purchase consumed.
        Field field = WalletFragment.class.getDeclaredField("purchasesUpdatedListener");
        // The listener is private and the BillingClient used here never reports a purchase, so
        // reflection is the way in, and renaming the field breaks this test; Purchase reads the
        // SKU worth_70k and the token t70 from the JSON's productId and purchaseToken.
        field.setAccessible(true);
        ((PurchasesUpdatedListener) field.get(wallet)).onPurchasesUpdated(BillingClient.BillingResponse.OK,
                Collections.singletonList(new Purchase("{\"productId\":\"worth_70k\",\"purchaseToken\":\"t70\"}", "sig")));
        // 100,000 before plus the 70,000 of worth_70k gives $170,000.
        Phone.await("the new net worth", () -> "$170,000".equals(text(page, R.id.netWorthView)));
        // The consume leaves no mark on the page, so its completion is read from the fragment's
        // log tag, as any message ending in "consumed!".
        Phone.await("the consume", () -> {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WalletFragment"))
                if (item.msg.endsWith("consumed!")) return true;
            return false;
        });
    }

    /**
     * Throws ClassCastException if the id names a view that is not a TextView.
     */
    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }
}
