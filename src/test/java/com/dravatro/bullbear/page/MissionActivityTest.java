/*
 * Checks that the Missions screen is declared in the manifest, that it shows its title and
 * message, and that its back control closes it. The screen is opened through an intent the way the
 * app would open it, then searched for views by their displayed text. The back button is found by
 * its text with the tap helper from the login tests.
 */
package com.dravatro.bullbear.page;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dravatro.bullbear.AppRunner;
import com.dravatro.bullbear.Phone;
import com.dravatro.bullbear.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The Missions screen: the manifest declares it, it shows its title and message, and Back closes it.
 */
@RunWith(AppRunner.class)
public class MissionActivityTest {

    @Test
    public void missionsOpensFromTheAppAndGoesBack() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MissionActivity.class);
        // resolveActivity returns null for an activity the manifest does not declare.
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));

        MissionActivity mission = Phone.<MissionActivity>open(intent).get();
        View screen = mission.findViewById(android.R.id.content);
        // Exactly one view must show each string; a duplicate or a missing one fails.
        assertEquals(1, find(screen, mission.getString(R.string.mission_title)).size());
        assertEquals(1, find(screen, mission.getString(R.string.mission_message)).size());

        LoginTest.tap(mission, R.string.account_back);
        assertTrue(mission.isFinishing());
    }

    private static ArrayList<View> find(View screen, String text) {
        ArrayList<View> views = new ArrayList<>();
        // Matches any view whose text contains the string, ignoring case, so a count of 1 also
        // rules out other views containing it.
        screen.findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        return views;
    }
}
