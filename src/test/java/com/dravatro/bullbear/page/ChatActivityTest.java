/*
 * Robolectric tests drive the chat screen against a running server through the Phone helper.
 * Before each test, a rival has posted one message in an event's group and the signed-in player
 * has joined that group. The fields rival, me and groupId are set in chatRoom and read by the
 * helpers say, last and pushes. Those helpers call the chat endpoints directly, so the assertions
 * check what the server stored and not only what the list shows. open launches the screen and
 * waits for its first load, shoot answers the camera request with a photo, and tapMenu works the
 * More popup.
 */
package com.dravatro.bullbear.page;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dravatro.bullbear.AppRunner;
import com.dravatro.bullbear.Phone;
import com.dravatro.bullbear.R;
import com.dravatro.bullbear.model.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

import javax.imageio.ImageIO;

import static com.dravatro.bullbear.page.PlayActivityTest.awaitDialog;
import static com.dravatro.bullbear.page.PlayActivityTest.event;
import static com.dravatro.bullbear.page.PlayActivityTest.json;
import static com.dravatro.bullbear.page.PlayActivityTest.tick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An event's chat room, opened from the play screen's chat button (which joins the user to it).
 */
@RunWith(AppRunner.class)
public class ChatActivityTest {

    /**
     * rival posts through say and reads the group in last; me is the player whose screen is under
     * test.
     */
    private User rival, me;
    /**
     * Taken from the openChat reply in chatRoom; every server call and the screen's launch intent
     * use it.
     */
    private int groupId;

    @Before
    public void chatRoom() throws Exception {
        // A duration scale of zero makes animators end at once, so clicks and list updates do not
        // wait on animations.
        ValueAnimator.setDurationScale(0f);
        // The host only supplies the event id; the host takes no further part in the chat.
        int eventId = event(Phone.newUser("Host"), 0, 0);
        rival = Phone.newUser("Rival");
        // The rival opens the chat first, and the reply's groupId names the group used from here
        // on.
        groupId = json("chat/openChat", Phone.session(rival, "eventId", eventId)).getInt("groupId");
        // Posting before the player joins gives the room exactly one message, which open waits for
        // and the size checks count from.
        say("Good luck");
        // The player signs in last, so the screen opened later runs as this user.
        me = Phone.signIn("Player");
        // openChat joins the player to the same group; its reply is not needed because groupId is
        // already known.
        Phone.post("chat/openChat", Phone.session(me, "eventId", eventId));
    }

    @Test
    public void chatLoadsRefreshesSendsTextAndImageAndOpensImagesAndSenders() throws Exception {
        final ChatActivity chat = open();
        // Row 0 is built straight from the adapter, so the check does not depend on laid-out list
        // children.
        View row = chat.mListAdapter.getView(0, null, chat.mListView);
        assertEquals("Good luck", ((TextView) row.findViewById(R.id.txtView)).getText().toString());
        assertEquals(rival.getUserName(), ((TextView) row.findViewById(R.id.nameView)).getText().toString());
        // Tapping the sender's photo must start InfoActivity with the rival's id; the default of 0
        // would show a missing extra.
        row.findViewById(R.id.photoView).performClick();
        Intent sender = shadowOf(chat).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), sender.getComponent().getClassName());
        assertEquals(rival.getUserId(), sender.getIntExtra("userId", 0));

        // Another group's chat opened on top leaves this screen on its own group.
        int otherEvent = event(Phone.newUser("Host"), 0, 0);
        // A second ChatActivity for another group is opened; the size checks below show this
        // instance still follows its own group.
        Phone.open(new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("groupId", json("chat/openChat", Phone.session(me, "eventId", otherEvent)).getInt("groupId")));
        say("Ten seconds later");
        tick(10);
        // tick(10) lets the periodic refresh run, so the list grows from 1 to 2 without any push.
        Phone.await("the poll", () -> chat.mListData.size() == 2);
        say("Pushed");
        // A push_chat broadcast of type 0 for this group makes the screen reload, taking the list
        // from 2 to 3.
        chat.sendBroadcast(new Intent("push_chat").putExtra("type", 0).putExtra("groupId", groupId));
        Phone.await("the push", () -> chat.mListData.size() == 3);

        chat.msgView.setText("Hi all");
        assertTrue(chat.sendButton.isEnabled());
        chat.sendButton.performClick();
        // The box is empty right after the tap, before the server has confirmed the message.
        assertEquals("", chat.msgView.getText().toString());
        // The server's newest message, read as the rival, shows the text was delivered.
        Phone.await("the text on the server", () -> "Hi all".equals(last().optString("content")));

        // The storage permission is granted first so the add button goes on to the source dialog.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        chat.addButton.performClick();
        ListView choices = ((AlertDialog) awaitDialog(null)).getListView();
        // Item 1 of the source dialog is the gallery; item 0, the camera, is used in the next
        // test.
        choices.performItemClick(null, 1, 1); // from the library
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File("src/main/res/drawable/logo_ftse.png").getAbsoluteFile())));
        // The upload counts as done once the newest server message has an imageUrl containing
        // /uploads/.
        Phone.await("the image on the server", () -> last().optString("imageUrl").contains("/uploads/"));
        assertEquals(chat.getString(R.string.image_uploaded), ShadowToast.getTextOfLatestToast());
        final String url = last().optString("imageUrl");
        // Five entries are expected: the three earlier messages, the sent text and the image, with
        // the image last at index 4.
        Phone.await("the image in the list", () -> chat.mListData.size() == 5 && url.equals(chat.mListData.get(4).imageUrl));

        // Tapping the image row opens ImageActivity with the same URL, and tapping its image
        // closes it.
        chat.mListView.performItemClick(chat.mListAdapter.getView(4, null, chat.mListView), 4, 4);
        ImageActivity image = Phone.next(chat);
        assertEquals(url, image.getIntent().getStringExtra("imageUrl"));
        image.findViewById(R.id.imageView).performClick();
        assertTrue(image.isFinishing());
    }

    @Test
    public void aCameraPhotoIsSentTurnedAsItsExifSays() throws Exception {
        ChatActivity chat = open();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        chat.addButton.performClick();
        ((AlertDialog) awaitDialog(null)).getListView().performItemClick(null, 0, 0); // take a photo
        // The one camera intent is answered twice, so both photos go through the same output file.
        Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
        // A wide photo stored on its side is sent tall; one stored upside down stays wide.
        assertEquals("10x20", shoot(chat, camera, ExifInterface.ORIENTATION_ROTATE_90));
        assertEquals("20x10", shoot(chat, camera, ExifInterface.ORIENTATION_ROTATE_180));
    }

    @Test
    public void blankMessagesAreNotSentAndPushesMuteAndUnmute() throws Exception {
        // Muting on the server before the screen opens means the menu must first offer to turn
        // pushes on.
        Phone.post("chat/setPushNotif", Phone.session(me, "groupId", groupId, "pushNotif", 0)); // muted on another phone
        final ChatActivity chat = open();
        chat.msgView.setText("x");
        // Typing and then clearing checks that the button goes back to disabled when the box
        // empties, not only at start.
        chat.msgView.setText("");
        assertFalse(chat.sendButton.isEnabled());
        // Whitespace alone keeps the button enabled, so the tap does send.
        chat.msgView.setText("   ");
        chat.sendButton.performClick();
        // The server refuses the blank message with bad_request, and the list must drop back to
        // the one original message.
        Phone.await("the refusal", () -> chat.getString(R.string.bad_request).equals(ShadowToast.getTextOfLatestToast()));
        Phone.await("the blank message withdrawn", () -> chat.mListData.size() == 1);
        assertEquals("Good luck", last().optString("content"));

        // tapMenu asserts the title of the first item before tapping it, so each call also checks
        // the state left by the previous call.
        tapMenu(chat, R.string.chat_push);
        Phone.await("unmuted", () -> pushes() == 1);
        tapMenu(chat, R.string.chat_mute);
        Phone.await("muted", () -> pushes() == 0);
    }

    /**
     * The wait ends once at least one message has loaded, which with the room's single message
     * gives callers a known starting count of 1.
     */
    private ChatActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class).putExtra("groupId", groupId);
        final ChatActivity chat = Phone.<ChatActivity>open(intent).get();
        Phone.await("the messages", () -> !chat.mListData.isEmpty());
        return chat;
    }

    /** The camera writes an 80x40 photo with this EXIF orientation; the size of the picture sent. */
    private String shoot(ChatActivity chat, Intent camera, int orientation) throws Exception {
        // The wait below ends when this URL changes, so every call must produce a new upload.
        final String before = last().optString("imageUrl");
        // The photo is written where the screen asked the camera to put it: the EXTRA_OUTPUT Uri's
        // last segment, inside BaseApp.FILE_DIR.
        File file = new File(BaseApp.FILE_DIR, ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment());
        // The callers expect 10x20 and 20x10 from this 80x40 photo, so the sent picture is a
        // quarter of each side and only ROTATE_90 swaps them.
        ImageIO.write(new BufferedImage(80, 40, BufferedImage.TYPE_INT_RGB), "jpg", file);
        ExifInterface exif = new ExifInterface(file.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
        // saveAttributes rewrites the JPEG with the orientation tag before the result reaches the
        // screen.
        exif.saveAttributes();
        // The result carries no data, so the screen must read the photo from the output file it
        // chose.
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
        Phone.await("the photo on the server", () -> !last().optString("imageUrl").equals(before));
        // The image is read back from its URL, so the size returned is the size the server stored.
        BufferedImage sent = ImageIO.read(new URL(last().optString("imageUrl")));
        return sent.getWidth() + "x" + sent.getHeight();
    }

    /** The More menu shows the item its state offers; tapping it. */
    private static void tapMenu(ChatActivity chat, int title) {
        chat.findViewById(R.id.moreView).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = (ListView) popup.getContentView();
        // Only the first item is checked and tapped; its title shows which state the menu
        // currently offers.
        assertEquals(chat.getString(title), ((MenuItem) items.getAdapter().getItem(0)).getTitle().toString());
        items.performItemClick(null, 0, 0);
    }

    private void say(String text) {
        // An empty imageUrl makes this a text-only message.
        Phone.post("chat/sendMessage", Phone.session(rival, "groupId", groupId, "content", text, "imageUrl", ""));
    }

    /** The group's newest message on the server. */
    private JSONObject last() {
        try {
            // The rival reads the group because the rival has been a member since setup; the last
            // element of the array is taken as the newest.
            JSONArray all = new JSONArray(Phone.post("chat/readMessage", Phone.session(rival, "groupId", groupId)).data);
            return all.getJSONObject(all.length() - 1);
        } catch (JSONException e) {
            // A malformed reply, or an empty list where index -1 fails, becomes a test failure
            // instead of a checked exception.
            throw new AssertionError(e);
        }
    }

    /** The user's chat pushes on the server. */
    private int pushes() {
        // optInt reads a missing memPush as 0, the same as muted.
        return json("chat/getPushNotif", Phone.session(me, "groupId", groupId)).optInt("memPush");
    }
}
