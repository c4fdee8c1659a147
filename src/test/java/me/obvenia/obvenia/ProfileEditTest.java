/*
 * Drives the profile screen and its editor screens under Robolectric against the shared API
 * server, then checks the result intents or what reached the server's store. The server is fetched
 * once for the class and seeded with user 30501 and that user's token. openProfile puts the same
 * user into the local cache and the session before it builds the profile screen, so the screen
 * loads and saves as that user. Name and motto editors return their text in a result intent, while
 * the tags, album and crop screens send their results back into the profile screen. save then
 * waits for the screen to finish before the store is read.
 */
package me.obvenia.obvenia;

import static me.obvenia.obvenia.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.yalantis.ucrop.UCropActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.buddy.list.adapter.PhotoUpdateAdapter;
import app.cache.user.UserDao;
import app.net.api.ApiManager;
import app.call.common.UserSession;
import me.zennerel.model.data.media.Image;
import me.zennerel.model.data.media.ImageUploadState;
import me.zennerel.model.data.user.PWUser;
import me.zennerel.user.userinfo.activity.AddTagsActivity;
import me.zennerel.user.userinfo.activity.EditLabelsActivity;
import me.zennerel.user.userinfo.activity.UpdateMottoActivity;
import me.zennerel.user.userinfo.activity.UpdateNickNameActivity;
import me.zennerel.user.userinfo.activity.UpdateProfileActivity;
import standin.server.ApiServer;

/** 编辑资料 and its editors: name and motto (saved with 完成), birthday and tags (saved to the server). */
@RunWith(RobolectricTestRunner.class)
public class ProfileEditTest {

    /**
     * Shared by every test in the class and set once in startServer, so all tests read and write
     * one store and rely on the seeded user 30501.
     */
    private static ApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppTestSupport.server();
        // Seeds user 30501 and maps the token tok30501 to that id; openProfile sends it as "Bearer
        // tok30501", so the app's requests are made as this user.
        server.store.load("{\"users\":[{\"userId\":30501,\"name\":\"阿编\",\"gender\":1,\"state\":1}],\"tokens\":{\"tok30501\":\"30501\"}}");
    }

    /**
     * Builds the profile screen for user 30501. The cached user and the session id and token are
     * set before the activity is built, because the screen reads them as it starts. It returns
     * only once the name view shows 阿编 within 5000 ms, so callers always act on a loaded screen.
     */
    private static UpdateProfileActivity openProfile() throws Exception {
        PWUser user = new PWUser();
        user.setUserId(30501);
        user.setName("阿编");
        user.setState(1);
        // blockingFirst waits for the cache write, so the screen cannot start before the user is
        // stored.
        UserDao.INSTANCE.replaceUser(user).blockingFirst();
        UserSession.setUserId(30501);
        UserSession.setAccessToken("Bearer tok30501");
        UpdateProfileActivity profile = Robolectric.buildActivity(UpdateProfileActivity.class).setup().get();
        assertTrue(waitFor(() -> "阿编".contentEquals(((TextView) profile.findViewById(R.id.tv_user_name)).getText()), 5000));
        return profile;
    }

    /**
     * Opens an editor, types the text into its field and taps its complete item. The editor must
     * be finishing straight away, and its result intent is returned so the caller can read the
     * extra.
     */
    private static Intent completed(Class<? extends Activity> editor, String text) {
        Activity activity = Robolectric.buildActivity(editor).setup().get();
        ((EditText) activity.findViewById(R.id.et_text)).setText(text);
        activity.findViewById(R.id.menu_complete).performClick();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getResultIntent();
    }

    /**
     * Taps the profile screen's complete item and waits up to 5000 ms for the screen to finish,
     * which the tests treat as the point where the save has reached the server.
     */
    private static void save(UpdateProfileActivity profile) throws Exception {
        profile.findViewById(R.id.menu_complete).performClick();
        assertTrue(waitFor(profile::isFinishing, 5000));
    }

    @Test
    public void nameEditorSavesWithItsCompleteItem() {
        // The name editor returns the typed text under the uname extra.
        assertEquals("阿亮", completed(UpdateNickNameActivity.class, "阿亮").getStringExtra("uname"));
    }

    @Test
    public void mottoEditorSavesWithItsCompleteItem() {
        // The motto editor returns the typed text under the slogan extra.
        assertEquals("天天开心", completed(UpdateMottoActivity.class, "天天开心").getStringExtra("slogan"));
    }

    @Test
    public void birthdayIsSavedAsYearMonthDay() throws Exception {
        UpdateProfileActivity profile = openProfile();
        // The constellation row opens a date picker. DatePicker months are zero-based, so
        // updateDate(1995, 2, 5) is 5 March 1995, which the server must store as 1995-03-05.
        profile.findViewById(R.id.v_constellation).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(1995, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the dialog's click, so the chosen date is on the screen before
        // complete is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        save(profile);
        assertEquals("1995-03-05", server.store.user("30501").get("birthday").getAsString());
    }

    /** Turning location on without its permission asks Android for it. */
    @Test
    public void theLocationSwitchAsksForTheLocationPermission() throws Exception {
        UpdateProfileActivity profile = openProfile();
        ((CompoundButton) profile.findViewById(R.id.switch_location)).setChecked(true);
        // Checking the switch is enough to start the request, and the last requested permission
        // set must be exactly fine location.
        assertArrayEquals(new String[]{"android.permission.ACCESS_FINE_LOCATION"}, shadowOf(profile).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void tagsAreSavedAsAListAndTheScreenCloses() throws Exception {
        UpdateProfileActivity profile = openProfile();
        profile.findViewById(R.id.v_tags).performClick();
        // The tags row starts an activity. Its intent is reused to build the tags screen and later
        // to route that screen's result back.
        Intent open = shadowOf(profile).getNextStartedActivity();
        AddTagsActivity tags = Robolectric.buildActivity(AddTagsActivity.class, open).setup().get();
        // Each tag is typed and added in turn, so 唱歌 then 跳舞 is the order the server is expected
        // to hold.
        for (String tag : new String[]{"唱歌", "跳舞"}) {
            ((EditText) tags.findViewById(R.id.add_new_tags_edit)).setText(tag);
            tags.findViewById(R.id.add_new_tags_button).performClick();
        }
        // Finishing the tags screen fixes its result. receiveResult then hands that code and
        // intent to the profile screen as if the user had returned from it.
        tags.finish();
        shadowOf(profile).receiveResult(open, shadowOf(tags).getResultCode(), shadowOf(tags).getResultIntent());
        save(profile);
        JsonArray saved = server.store.user("30501").getAsJsonArray("tags");
        // Compared as JSON text, so both the order and the content of the saved list must match.
        assertEquals("[\"唱歌\",\"跳舞\"]", saved.toString());
    }

    @Test
    public void aUserWithoutPhotosGetsSlotsAndTheCroppedPictureBecomesTheAvatar() throws Exception {
        // As the server sends it after a sign-in: a user with an empty photo list.
        UserSession.setUserId(30501);
        UserSession.setAccessToken("Bearer tok30501");
        // Fetches the signed-in user through the app's own API service, as a sign-in would, and
        // stores what comes back in the cache. This user has no photos, so the screen has to build
        // its empty photo slots from that.
        UserDao.INSTANCE.replaceUser(ApiManager.INSTANCE.getApiService().getOauthMe("", 0).blockingFirst()).blockingFirst();
        UpdateProfileActivity profile = Robolectric.buildActivity(UpdateProfileActivity.class).setup().get();
        RecyclerView slots = profile.findViewById(R.id.recycler_photo_list);
        // Waits until the photo list has laid out at least one slot.
        assertTrue(waitFor(() -> slots.getChildCount() > 0, 5000));
        slots.getChildAt(0).performClick();
        // Tapping the first slot starts the album picker. The test answers it with the path of a
        // three-byte temp file under album_result.
        Intent album = shadowOf(profile).getNextStartedActivity();
        File picture = File.createTempFile("picture", ".jpg");
        Files.write(picture.toPath(), new byte[]{1, 2, 3});
        ArrayList<String> picked = new ArrayList<>(Collections.singletonList(picture.getPath()));
        shadowOf(profile).receiveResult(album, Activity.RESULT_OK, new Intent().putStringArrayListExtra("album_result", picked));
        // The profile screen answers the album result by starting the crop screen. Building that
        // activity produces its result, which is passed back to the profile screen.
        Intent crop = shadowOf(profile).getNextStartedActivity();
        Activity cropper = Robolectric.buildActivity(UCropActivity.class, crop).setup().get();
        shadowOf(profile).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        Image photo = ((PhotoUpdateAdapter) slots.getAdapter()).getImage(0);
        // The picture must reach the COMPLETE upload state before saving, so the saved profile
        // carries the new avatar.
        assertTrue(waitFor(() -> photo.getUploadState() == ImageUploadState.COMPLETE, 5000));
        save(profile);
        String avatar = server.store.user("30501").get("avatar").getAsString();
        // The saved avatar is a URL under the server's files path. Stripping that prefix leaves
        // the key under which the uploaded file must be stored.
        assertTrue(server.store.files.containsKey(avatar.replace(server.baseUrl() + "files/", "")));
    }

    @Test
    public void aRecommendedLabelIsSavedAsTheUsersOwn() throws Exception {
        // Adds one label group, id 9, holding the single label 901 to the shared store, on top of
        // the class seed.
        server.store.load("{\"labelGroups\":[{\"groupId\":9,\"name\":\"性格\",\"selection\":3,\"kind\":1,\"labels\":[{\"labelId\":901,\"name\":\"开朗\"}]}]}");
        // Called for its session and cache setup, which the labels screen relies on.
        openProfile();
        // The type 1 passed here is also the key under which the store's userLabels are checked at
        // the end.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), EditLabelsActivity.class).putExtra("editLabelType", 1);
        EditLabelsActivity labels = Robolectric.buildActivity(EditLabelsActivity.class, open).setup().get();
        View root = labels.getWindow().getDecorView();
        assertTrue(waitFor(() -> !AppTestSupport.views(root, R.id.tv_label).isEmpty(), 5000));
        View label = AppTestSupport.views(root, R.id.tv_label).get(0);
        // The label's text view may not take clicks, so the loop climbs to the nearest clickable
        // ancestor, the item that toggles the label.
        while (!label.isClickable()) {
            label = (View) label.getParent();
        }
        label.performClick();
        labels.findViewById(R.id.tv_save_labels).performClick();
        // Polls until user 30501's type-1 labels include 901. getOrDefault supplies empty
        // containers while the save is still in flight.
        assertTrue(waitFor(() -> server.store.userLabels.getOrDefault("30501", new java.util.HashMap<>()).getOrDefault(1, new ArrayList<>()).contains(901), 5000));
    }
}
