/*
 * Checks buying tools in the Store. Eight x4 tools are bought on the server first, the Store is
 * opened, and the test waits for counts and prices to load. A x4 tap must give the limit toast
 * with no dialog, and the server must still report eight tools and the same net worth. A x2 buy
 * after the confirm dialog must raise its count to one and lower the shown net worth by 1500.
 */
package com.dravatro.bullbear.page;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.dravatro.bullbear.AppRunner;
import com.dravatro.bullbear.Phone;
import com.dravatro.bullbear.R;
import com.dravatro.bullbear.core.Params;
import com.dravatro.bullbear.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The Store: a multiplier tool is bought after the confirm dialog; at the limit nothing is sent.
 */
@RunWith(AppRunner.class)
public class StoreActivityTest {

    @Test
    public void storeBuysAToolAfterConfirmAndRefusesOneOverTheLimit() {
        User user = Phone.signIn("Shopper");
        for (int i = 0; i < 8; i++)
            assertEquals(200, Phone.post("trade/payMul4", Phone.session(user)).status);
        final StoreActivity store = Phone.<StoreActivity>open(
                new Intent(RuntimeEnvironment.getApplication(), StoreActivity.class)).get();
        // Counts and prices load separately, so each is awaited before it is read.
        Phone.await("the tool counts", () -> "8".equals(text(store, R.id.mul4NumView)));
        // Net worth before the refused tap, used to prove nothing was spent.
        final String worth = text(store, R.id.netWorthView);
        Phone.await("the tool prices", () -> "$2,250".equals(text(store, R.id.buyMul3)));
        assertEquals("$1.99", text(store, R.id.googlePlay2));

        // At the limit: a toast, no dialog, nothing sent.
        store.findViewById(R.id.buyMul4).performClick();
        Phone.idle();
        assertEquals(store.getString(R.string.buy_tool_limit), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        // Rereads the user from the server rather than the screen, so a request sent in the
        // background would show up here.
        User after = Params.gson.fromJson(Phone.post("user/getUserInfo", Phone.session(user)).data, User.class);
        assertEquals(8, after.getMul4());
        assertEquals(worth, BaseApp.cashFormat(after.getNetWorth()));

        // A x2 tool: confirm, trade/payMul2, then the count and the net worth change.
        store.findViewById(R.id.buyMul2).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.confirmButton).performClick();
        Phone.await("the bought tool", () -> "1".equals(text(store, R.id.mul2NumView)));
        assertEquals(store.getString(R.string.paid_ok), ShadowToast.getTextOfLatestToast());
        // The x2 tool costs 1500: a net worth of 10000 would read as cashFormat(8500).
        assertEquals(BaseApp.cashFormat(after.getNetWorth() - 1500), text(store, R.id.netWorthView));
    }

    /**
     * Reads the text of a TextView on the Store page.
     */
    private static String text(StoreActivity store, int id) {
        return ((TextView) store.findViewById(id)).getText().toString();
    }
}
