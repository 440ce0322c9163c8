/*
 * Covers email sign-up starting from Login. verifiedSignup opens Signup, gets the code mailed to
 * the local server and passes Verify, after which the form is shown. The happy path picks a
 * country from CountryActivity, picks, crops and uploads a photo, signs up after confirming, and
 * starts Main from SignupOK. The second test expects an 11-character password to be refused
 * locally and an address already taken on the server to be refused with the 601 toast. Robolectric
 * does not pass one activity's result to another, so each picker's result is handed back with
 * receiveResult.
 */
package com.dravatro.bullbear.page;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.dravatro.bullbear.AppRunner;
import com.dravatro.bullbear.Phone;
import com.dravatro.bullbear.R;
import com.dravatro.bullbear.model.Country;
import com.dravatro.bullbear.support.LocalServer;
import com.yalantis.ucrop.UCrop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signing up with email: verify the address, pick a flag and a photo, sign up, start. */
@RunWith(AppRunner.class)
public class SignupTest {

    @Test
    public void signUpWithVerifiedEmailFlagAndPhotoOpensMain() throws Exception {
        SignupActivity signup = verifiedSignup(Phone.email("Newbie"));

        signup.flagView.performClick();
        // The country picker is opened by hand from Signup's started intent, and its result is
        // then handed back to Signup.
        Intent pickFlag = shadowOf(signup).getNextStartedActivity();
        CountryActivity countries = Phone.<CountryActivity>open(pickFlag).get();
        ListView list = countries.findViewById(R.id.listView);
        // Waits for more than one row because position 1, the second country, is picked.
        Phone.await("the country list", () -> list.getAdapter().getCount() > 1);
        Country country = (Country) list.getAdapter().getItem(1);
        // A real row view is passed so the click acts as it would on a shown row.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        shadowOf(signup).receiveResult(pickFlag, shadowOf(countries).getResultCode(), shadowOf(countries).getResultIntent());
        assertEquals(country.getCountryId(), signup.countryId);

        // The app's own drawable serves as a real PNG for the upload.
        byte[] image = Files.readAllBytes(Paths.get("src/main/res/drawable/icon_photo.png"));
        String photoUrl = pickPhoto(signup, image);
        // Downloading the returned URL and comparing bytes shows the server stored exactly what
        // was picked.
        assertArrayEquals(image, new OkHttpClient().newCall(new Request.Builder().url(photoUrl).build())
                .execute().body().bytes());

        // The modulo keeps the suffix at five digits or fewer; for example a nanoTime ending in
        // 123456789 gives Newbie56789.
        signup.usernameEdit.setText("Newbie" + System.nanoTime() % 100000);
        signup.passwordEdit.setText(Phone.PASSWORD);
        signup.signupButton.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Signup is done once it has started its next activity; the user's photo and country are
        // checked only after that.
        Phone.await("Signup to open SignupOK", () -> shadowOf(signup).peekNextStartedActivity() != null);
        assertEquals(photoUrl, BaseApp.mUser.getPhotoUrl());
        assertEquals(country.getCountryId(), BaseApp.mUser.getCountryId());

        SignupOKActivity ok = Phone.next(signup);
        LoginTest.tap(ok, R.string.signupok_start);
        assertEquals(MainActivity.class.getName(), shadowOf(ok).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ok.isFinishing()); // Back from Main does not return here
    }

    @Test
    public void aPasswordOutside6To10OrATakenEmailIsRefused() {
        String email = Phone.email("Late");
        SignupActivity signup = verifiedSignup(email);
        signup.usernameEdit.setText("Late" + System.nanoTime() % 100000);
        // Eleven characters, one more than the 10 allowed.
        signup.passwordEdit.setText("12345678901");
        // Submitting from the refer field's keyboard action must stop at the password error,
        // before any confirm dialog.
        signup.referEdit.onEditorAction(R.id.signup);
        assertEquals(signup.getString(R.string.error_password_length), signup.passwordEdit.getError());
        assertNull(ShadowDialog.getLatestDialog());

        // Someone else signs up with the same address first.
        assertEquals(200, Phone.post("user/signupWithEmail", "userName", "Early" + System.nanoTime(), "email", email,
                "photoUrl", "", "password", Phone.PASSWORD, "referCode", "", "countryId", "0", "countryCode", "").status);
        // A valid password now, so only the taken address can cause a refusal.
        signup.passwordEdit.setText(Phone.PASSWORD);
        ShadowToast.reset(); // Verify's own toast is not the reply
        signup.signupButton.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.await("the signup reply", () -> ShadowToast.getTextOfLatestToast() != null);
        // The 601 reply is shown with its own string.
        assertEquals(signup.getString(R.string.signup_601), ShadowToast.getTextOfLatestToast());
        // Refused sign-ups start nothing.
        assertNull(shadowOf(signup).getNextStartedActivity());
    }

    /** Login's sign-up link, the address typed and verified with the code the server mailed. */
    private static SignupActivity verifiedSignup(String email) {
        // Login is built directly and its sign-up link is followed to reach Signup.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        LoginTest.tap(login, R.string.login_signup);
        SignupActivity signup = Phone.next(login);
        // The form stays hidden until the address is verified.
        assertEquals(View.INVISIBLE, signup.signupFormLayout.getVisibility());
        signup.emailEdit.setText(email);
        signup.verifyButton.performClick();
        // Pressing verify must start Verify before its intent can be read.
        Phone.await("Verify to open", () -> shadowOf(signup).peekNextStartedActivity() != null);
        Intent verifyIntent = shadowOf(signup).getNextStartedActivity();
        VerifyActivity verify = Phone.<VerifyActivity>open(verifyIntent).get();
        ((android.widget.EditText) verify.findViewById(R.id.verifyView)).setText(LocalServer.get().mailbox(email));
        LoginTest.tap(verify, R.string.verify_button);
        // Verify finishes only after the mailed code is accepted; its result is then handed back,
        // which shows the form.
        Phone.await("Verify to finish", verify::isFinishing);
        shadowOf(signup).receiveResult(verifyIntent, shadowOf(verify).getResultCode(), shadowOf(verify).getResultIntent());
        assertEquals(View.VISIBLE, signup.signupFormLayout.getVisibility());
        return signup;
    }

    /**
     * The photo tap asks for storage (granted), the chooser's library item opens the gallery (a
     * picked image), uCrop crops it into the file it was given; the cropped file is uploaded.
     */
    private static String pickPhoto(SignupActivity signup, byte[] image) throws Exception {
        signup.photoView.performClick();
        // 111 is the request code the photo tap uses; the permission is granted on the shadow, and
        // the callback is called by hand with that code.
        assertEquals(111, shadowOf(signup).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        signup.onRequestPermissionsResult(111, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});

        ListView chooser = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 1 in the chooser is the library item, which must start an ACTION_PICK intent.
        chooser.performItemClick(chooser.getAdapter().getView(1, null, chooser), 1, 1);
        Intent gallery = shadowOf(signup).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        // The picked image is written into the cache dir, and its file Uri is returned as the
        // gallery result.
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        Files.write(picked.toPath(), image);
        shadowOf(signup).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        Intent crop = shadowOf(signup).getNextStartedActivity();
        // The crop intent must take the picked file as its input.
        assertEquals(Uri.fromFile(picked), crop.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
        Uri cropped = crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // The image bytes are written to the output path the crop intent names, and that Uri is
        // returned as uCrop's result.
        Files.write(Paths.get(cropped.getPath()), image);
        shadowOf(signup).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, cropped));
        // The upload is done once profileImageUrl is no longer empty.
        Phone.await("the upload", () -> !signup.profileImageUrl.isEmpty());
        assertEquals(signup.getString(R.string.image_uploaded), ShadowToast.getTextOfLatestToast());
        return signup.profileImageUrl;
    }
}
