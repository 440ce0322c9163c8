/*
 * Plays both sides of a friendship through InfoActivity on the local server, switching the app's
 * user with BaseApp.setUser. Bob first writes Amy a private message over the API; Amy then opens
 * Bob's profile, sees the unread dot, sends a friend request and opens the chat, after which Bob
 * opens Amy's profile to accept and then unfriend. open() starts the screen with only the user id,
 * and text() reads any TextView, buttons included.
 */
package com.dravatro.bullbear.page;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.dravatro.bullbear.AppRunner;
import com.dravatro.bullbear.Phone;
import com.dravatro.bullbear.R;
import com.dravatro.bullbear.model.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Another user's profile: their details, add friend, accept the invitation, unfriend, and the
 * private chat with its unread dot.
 */
@RunWith(AppRunner.class)
public class InfoActivityTest {

    @Test
    public void infoAddsAcceptsAndUnfriendsAndOpensThePrivateChat() throws Exception {
        User amy = Phone.newUser("Amy"), bob = Phone.newUser("Bob");
        // Bob wrote to Amy, who has not read it yet.
        String group = new JSONObject(Phone.post("chat/openPrivateChat", Phone.session(bob, "targetId", amy.getUserId())).data)
                .getString("groupId");
        Phone.post("chat/sendMessage", Phone.session(bob, "groupId", group, "senderId", bob.getUserId(),
                "content", "Hello Amy", "imageUrl", ""));

        // Amy opens Bob's profile (from a chat photo or a notice: the user id alone).
        BaseApp.setUser(amy);
        InfoActivity info = open(bob);
        Phone.await("Bob's details", () -> bob.getUserName().equals(text(info.nameView)));
        JSONObject details = new JSONObject(Phone.post("friend/getFriendInfo", Phone.session(amy, "targetId", bob.getUserId())).data);
        // The rank is checked against the server's own answer, not a fixed number.
        assertEquals(details.getInt("globalRank") + "/" + details.getInt("globalTotal"), text(info.globalView));
        assertEquals("1/1", text(info.friendsView));
        // The dot shows because Amy has not read Bob's message.
        assertEquals(View.VISIBLE, info.dotView.getVisibility());
        assertEquals(info.getString(R.string.social_info_add), text(info.friendButton));

        info.friendButton.performClick();
        // The button is disabled once the request has been answered, which marks the request as
        // done.
        Phone.await("the request", () -> !info.friendButton.isEnabled());
        assertEquals(info.getString(R.string.social_info_sent), text(info.friendButton));
        // Bob is told of the request.
        JSONArray notices = new JSONArray(Phone.post("notify/getNotifyList", Phone.session(bob)).data);
        boolean told = false;
        // Every notice is checked; the request counts if any has type 1 and Amy as sender.
        for (int i = 0; i < notices.length(); i++)
            told |= notices.getJSONObject(i).getInt("type") == 1 && notices.getJSONObject(i).getInt("senderId") == amy.getUserId();
        assertTrue(told);

        info.findViewById(R.id.chatButton).performClick();
        Phone.await("the chat", () -> shadowOf(info).peekNextStartedActivity() != null);
        assertEquals(Integer.parseInt(group), shadowOf(info).peekNextStartedActivity().getIntExtra("groupId", 0));
        // Phone.next hands over the started chat activity so its list can be read.
        ChatActivity chat = Phone.next(info);
        Phone.await("Bob's message", () -> chat.mListData.size() == 1);
        assertEquals("Hello Amy", chat.mListData.get(0).content);

        // Bob accepts on Amy's profile, then unfriends her.
        BaseApp.setUser(bob);
        InfoActivity back = open(amy);
        Phone.await("Amy's invitation", () -> back.getString(R.string.social_info_accept).equals(text(back.friendButton)));
        // Bob sent the only message, so nothing is unread for him and his dot is hidden.
        assertEquals(View.GONE, back.dotView.getVisibility());
        back.friendButton.performClick();
        Phone.await("the friendship", () -> back.getString(R.string.social_info_unfriend).equals(text(back.friendButton)));
        assertEquals(back.getString(R.string.social_info_accepted), ShadowToast.getTextOfLatestToast());
        // After accepting, friendsView reads "1/2", where Amy's earlier view read "1/1".
        assertEquals("1/2", text(back.friendsView));

        back.friendButton.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.await("the unfriending", () -> back.getString(R.string.social_info_add).equals(text(back.friendButton)));
        assertEquals(back.getString(R.string.social_info_unfriended), ShadowToast.getTextOfLatestToast());
    }

    private static InfoActivity open(User user) {
        return Phone.<InfoActivity>open(new Intent(RuntimeEnvironment.getApplication(), InfoActivity.class)
                .putExtra("userId", user.getUserId())).get();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
