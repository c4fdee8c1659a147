package me.obvenia.obvenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.call.common.AppState;
import app.call.common.CallBusiness;
import app.call.common.CallState;
import app.call.common.router.AppRouter;
import app.im.ImManager;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMTextElem;
import me.obvenia.obvenia.main.activity.LaunchActivity;
import me.obvenia.obvenia.main.activity.MainDispatchActivity;
import me.zennerel.core.service.CoreService;
import me.zennerel.larkmodule.activity.LarkActivity;
import me.zennerel.model.data.main.MainBundle;

@RunWith(RobolectricTestRunner.class)
public class MainDispatchActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        AppTestSupport.server();
    }

    /** A greeting that arrives in the background is a notification; its tap reaches the dispatcher, which starts the app again with the greeting. */
    @Test
    public void greetingNotificationTapStartsTheAppWithTheGreeting() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppState.INSTANCE.setForeground(false); // no activity of the app is started (earlier tests leave some)
        CoreService service = Robolectric.buildService(CoreService.class).get();
        service.onNewPacket(new JSONObject(
                "{\"msgType\":5634,\"isAdd\":true,\"currentIsAudio\":true,\"greet\":{\"senderName\":\"小林\"}}"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());

        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        ResolveInfo target = app.getPackageManager().resolveActivity(tap, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(MainDispatchActivity.class.getName(), target.activityInfo.name);

        MainDispatchActivity dispatcher = Robolectric.buildActivity(MainDispatchActivity.class, tap).setup().get();
        Intent next = shadowOf(dispatcher).getNextStartedActivity();
        assertEquals(LaunchActivity.class.getName(), next.getComponent().getClassName());
        MainBundle bundle = next.getParcelableExtra("mb");
        assertEquals(MainBundle.PUSH_TYPE_GREETING, bundle.getPushType());
        assertTrue(dispatcher.isFinishing());
    }

    /** In a voice room, the dispatcher brings the room back and closes itself. */
    @Test
    public void inAVoiceRoomTheDispatcherReturnsToItAndCloses() {
        CallState.INSTANCE.setCallState(true, CallBusiness.LARK_ROOM, "1");
        try {
            MainDispatchActivity dispatcher = Robolectric.buildActivity(MainDispatchActivity.class).setup().get();
            assertEquals(LarkActivity.class.getName(), shadowOf(dispatcher).getNextStartedActivity().getComponent().getClassName());
            assertTrue(dispatcher.isFinishing());
        } finally {
            CallState.INSTANCE.setCallState(false, CallBusiness.IDLE, null);
        }
    }

    /** A text that arrives in the background comes as a push of the phone's vendor (MiPush here); its notification's tap opens the app on the chat its payload names. */
    @Test
    public void aTextInTheBackgroundIsPushedAndItsTapOpensTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ((ObveniaApp) app).initSdk();
        AppState.INSTANCE.setForeground(false); // no activity of the app is started (earlier tests leave some)
        TIMMessage message = new TIMMessage();
        TIMTextElem text = new TIMTextElem();
        text.setText("你好");
        message.addElement(text);
        ImManager.INSTANCE.setOfflinePush(message, "小红", "小红 : 你好", MainBundle.PUSH_TYPE_CHAT, "10002");
        TIMManager.getInstance().receive(TIMConversationType.C2C, "10002", "10002", message);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(AppTestSupport.waitFor(() -> shadowOf(manager).getAllNotifications().size() == 1, 5000));
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("小红 : 你好", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        ResolveInfo target = app.getPackageManager().resolveActivity(tap, PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(LaunchActivity.class.getName(), target.activityInfo.name);
        // The splash hands the bundle on as the main screen's tabs read it: the chat with 10002.
        MainBundle bundle = AppRouter.getMainBundle(tap);
        assertEquals(MainBundle.PUSH_TYPE_CHAT, bundle.getPushType());
        assertEquals("10002", bundle.getUserId());
    }
}
