/*
 * Plays the Android system around the app inside one Robolectric test, so the app runs as it would
 * on a phone. An ApiServer starts first on a free port, and its base URL is published as a system
 * property. The launcher activity is then started, and each line of the commands file is carried
 * out as a touch, a key, a lifecycle step or a permission answer. Activities live in a stack of
 * controllers that start, follow and close keep in the order Android's task rules give. After
 * every command, settle runs the main looper and follow picks up what the app did, including
 * toasts, SMS, notifications, overlays, new starts and finishes. The nested shadows route service
 * calls, stopSelf, back and moveTaskToBack into static state that is read on the main thread.
 */
package me.obvenia.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import standin.server.ApiServer;

/**
 * The start command's host (the part Android plays, no app logic): starts the API server stand-in,
 * runs the app as Android would (the Application from the manifest, then the launcher activity,
 * the services it starts or binds), then carries out typed commands from the file named by
 * -Dhost.commands, one a line (see the README's start section):
 *   tap ID|TEXT    press ID|TEXT    hold ID|TEXT MS    swipe ID|TEXT left|right|up|down    link TEXT
 *   up    type ID TEXT    back    wait MS    grant    deny    screen    shot FILE    restart
 *   notification    home    launcher    js METHOD [ARGS]    as USERID ACTION ...
 * ID is a view id name (e.g. iv_ad); TEXT is text the view shows. In typed text, {sms} stands for the
 * last SMS code the API server stand-in sent. "as" lets another user of the data file act (OtherUser).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// The screen of a common phone (360 x 640 dp), where a profile's header leaves room for its feed
@Config(qualifiers = "w360dp-h640dp", shadows = {AppHost.ContextShadow.class, AppHost.ServiceShadow.class, AppHost.ActivityShadow.class, Phone.Recorder.class,
        Phone.Projections.class, Phone.Projection.class, Phone.Muxer.class, Phone.Player.class})
public class AppHost {

    // Static so that the static startServer can set it; the host and each OtherUser share it, and
    // showPhone reads its store's sentSms list.
    static ApiServer server;

    // The back stack of the app's activities, with the top at the head (push and peek). Only start
    // pushes and only close removes, so every lifecycle step the host makes goes through these two
    // methods.
    private final Deque<Entry> stack = new ArrayDeque<>();
    // Android's requestPermissions starts an intent with this action, and no activity of the app
    // resolves it. start therefore records it as a pending request, and answerPermission replies
    // with the names and results extras.
    private static final String PERMISSIONS_ACTION = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final String PERMISSIONS_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String PERMISSIONS_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    // How many entries of the application's shown-toast list are already printed; follow prints
    // from this index on, so each toast appears once.
    private int toastsSeen;
    // The system screen the app is waiting on (runtime permissions, the overlay page or the
    // screen-capture consent), or null. Only start sets it and only answerPermission clears it, so
    // a second request before an answer replaces the first.
    private Intent permissionRequest;
    // The activity that made the request; it gets the result even when another activity is on top
    // by the time grant or deny comes.
    private Activity permissionActivity;
    // Works as toastsSeen does, as an index into server.store.sentSms.
    private int smsSeen;
    // The text of the latest SMS, put in place of {sms} by type. It stays empty until an SMS is
    // sent, so {sms} types nothing before then.
    private String lastSms = "";
    // Compared by identity, so each Notification object is printed once, however its equals
    // behaves.
    private final Set<Notification> notificationsSeen = Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    // The overlay windows that currently show; showPhone adds and drops them, and floating
    // searches them before any activity window.
    private final Set<View> overlaysSeen = Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    // One OtherUser per user id named by "as", made on first use and closed when the run ends.
    private final Map<String, OtherUser> others = new HashMap<>();
    /** The home screen shows: the app's activities are stopped (the home key, or moveTaskToBack). */
    private boolean background;
    // Static because ActivityShadow, a static shadow class, sets it from moveTaskToBack. follow
    // clears it and sends the app to the home screen on the main thread.
    private static boolean movedToBack;
    /** The dialog over the view the last find found, or null. */
    private View cover;

    // One activity of the stack. A requestCode of -1 marks a plain start; a code of 0 or more
    // makes follow hand the activity's result to the one under it when it finishes on top.
    private static class Entry {
        final ActivityController<? extends Activity> controller;
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }

        Activity activity() {
            return controller.get();
        }
    }

    // Runs once before run. Port 0 lets the system pick a free port, and the URL is published
    // under obvenia.api.host before any activity starts.
    @BeforeClass
    public static void startServer() throws Exception {
        server = new ApiServer().start(0);
        // An empty property means no data file; a path that does not exist is skipped, and the
        // store keeps whatever ApiServer starts with.
        String data = System.getProperty("host.data", "");
        if (!data.isEmpty() && Files.exists(Paths.get(data))) {
            server.store.load(new String(Files.readAllBytes(Paths.get(data)), StandardCharsets.UTF_8));
        }
        System.setProperty("obvenia.api.host", server.baseUrl());
        System.out.println("host: API server stand-in at " + server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void run() throws Exception {
        // Frames come as the clock passes, as a display's vsync does (left running, each frame moves
        // the clock on, so an animation ends at once, e.g. the 30-s bar of a live recording); a frame
        // draws the windows, so a view animation runs and ends with them (a pull's spinner, which refreshes).
        ShadowChoreographer.setPaused(true);
        // Real draw traversals make a frame draw the views, so drawing side effects happen and
        // shot has laid-out, drawn windows to copy.
        ShadowView.setUseRealDrawTraversals(true);
        Phone.setUp();
        // The launcher activity is up before the first command, so commands that need a foreground
        // activity can run at once.
        launch();
        String file = System.getProperty("host.commands", "");
        // With no commands file the run only launches the app and settles.
        List<String> lines = file.isEmpty() ? new ArrayList<>() : Files.readAllLines(Paths.get(file));
        for (String line : lines) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped and never printed.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // A command that throws (a bad number, a missing file) is printed as failed and the
            // next line still runs.
            try {
                command(line);
            } catch (Throwable t) {
                System.out.println("  failed: " + t);
            }
        }
        // Each other user made by "as" is closed once all lines have run.
        for (OtherUser other : others.values()) {
            other.close();
        }
    }

    private void command(String line) throws Exception {
        // At most three parts: the verb, the first word and the rest unsplit, so "type et_name
        // John Smith" gives parts[2] "John Smith".
        String[] parts = line.split("\\s+", 3);
        // Cleared so a dialog found by the previous command cannot redirect this command's touch.
        cover = null;
        // Everything after the first space; for example "hold iv_ad 800" gives rest "iv_ad 800".
        String rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1).trim() : "";
        // A window drawn over other apps takes taps over the home screen too.
        if ((stack.isEmpty() || background) && !parts[0].matches("wait|restart|launcher|as|notification|grant|deny|screen")
                && !(parts[0].equals("tap") && floating(rest) != null)) {
            // Reached when no activity is in the foreground and the verb needs one. The verbs
            // listed in the check act on the host, the phone or another user, and a tap on an
            // overlay window still lands.
            System.out.println(stack.isEmpty() ? "  no activity" : "  the home screen shows");
            return;
        }
        switch (parts[0]) {
            case "tap":
            case "press":
            case "hold":
            case "swipe": {
                // hold and swipe end with their time or direction.
                boolean argued = parts[0].equals("hold") || parts[0].equals("swipe");
                // hold and swipe take their argument from the last word: "hold Send 800" cuts at
                // the last space, giving target "Send" and argument "800". tap and press keep the
                // whole rest, so text with spaces such as "Sign in" works. A hold with no space
                // gives a cut of -1, an empty target and "no view".
                int cut = argued ? rest.lastIndexOf(' ') : rest.length();
                String target = cut < 0 ? "" : rest.substring(0, cut).trim();
                // An empty target is never searched, since find would match an empty text.
                View view = target.isEmpty() ? null : find(target);
                // When the whole target finds nothing and ends in a number, "rv_feed 2" is read as
                // a list and a row. The regex makes parseInt see only digits.
                if (view == null && target.matches(".+ \\d+")) {
                    // A list and the position of one of the rows it shows (a row with no id or text).
                    View list = find(target.substring(0, target.lastIndexOf(' ')));
                    // A view that only wraps its list (e.g. a moment's picture grid) stands for it.
                    while (list instanceof ViewGroup && !(list instanceof AdapterView) && ((ViewGroup) list).getChildCount() == 1
                            && ((ViewGroup) list).getChildAt(0) instanceof ViewGroup) {
                        // Only chains of single ViewGroup children are unwrapped, and it stops at
                        // an AdapterView, so a list itself is never stepped into.
                        list = ((ViewGroup) list).getChildAt(0);
                    }
                    int row = Integer.parseInt(target.substring(target.lastIndexOf(' ') + 1));
                    // The row is a child index among the rows laid out now, so 0 is the first row
                    // on screen, not necessarily the adapter's first item. Out of range gives null
                    // and "no view".
                    view = list instanceof ViewGroup ? ((ViewGroup) list).getChildAt(row) : null;
                }
                if (view == null) {
                    System.out.println("  no view: " + rest);
                    return;
                }
                // The argument is empty for tap and press; the 300 ms settle lets the click's
                // effects, starts and network answers be followed before the next line.
                gesture(parts[0], view, argued ? rest.substring(cut + 1) : "");
                settle(300);
                break;
            }
            case "link":
                link(rest);
                settle(300);
                break;
            case "up":
                up();
                settle(300);
                break;
            case "type": {
                // find sets cover. Typing is refused under a dialog, so text never goes into a
                // field the user could not reach.
                View view = find(parts[1]);
                if (cover != null) {
                    System.out.println("  under a dialog: " + parts[1]);
                    return;
                }
                if (view instanceof ViewGroup) {
                    // A widget that wraps its edit box
                    view = firstEditText((ViewGroup) view);
                }
                // A null (nothing found, or a wrapper with no edit box) also ends here.
                if (!(view instanceof TextView)) {
                    System.out.println("  no text view: " + parts[1]);
                    return;
                }
                ((TextView) view).setText(parts.length > 2 ? parts[2].replace("{sms}", lastSms) : "");
                // The text goes in with one setText, not key by key. A line with no text (parts
                // has two entries) clears the field.
                System.out.println("  typed into " + describe(view) + ": " + ((TextView) view).getText());
                settle(100);
                break;
            }
            case "enter": {
                // The keyboard's action key (search, send, done) in that edit box
                View view = find(rest);
                // Unlike type, enter does not check cover, so it reaches an edit box under a
                // dialog too.
                view = view instanceof ViewGroup ? firstEditText((ViewGroup) view) : view;
                // Covers a target that matched nothing and a wrapper without an edit box.
                if (!(view instanceof TextView)) {
                    System.out.println("  no text view: " + rest);
                    return;
                }
                ((TextView) view).onEditorAction(((TextView) view).getImeOptions() & android.view.inputmethod.EditorInfo.IME_MASK_ACTION);
                // The mask keeps only the action bits of imeOptions, so flags such as
                // no-extract-UI do not change which action the app is told about.
                System.out.println("  pressed the action key in " + describe(view));
                settle(300);
                break;
            }
            case "back":
                back();
                settle(300);
                break;
            case "wait":
                // A rest that is not a number throws, and run prints it as failed.
                settle(Long.parseLong(rest));
                System.out.println("  waited " + rest + " ms");
                break;
            case "grant":
            case "deny":
                // Any pending request is answered, whatever screen is on top now.
                answerPermission(parts[0].equals("grant"));
                settle(300);
                break;
            case "screen":
                // screen and shot change nothing, so neither settles.
                screen();
                break;
            case "shot":
                shot(rest);
                break;
            case "restart":
                // close removes the entry it is given, so peek moves down one each pass until the
                // stack is empty. The service map and the server's store are left as they are.
                while (!stack.isEmpty()) {
                    close(stack.peek());
                }
                // Cleared before launch so start pauses nothing and treats the new activity as in
                // the foreground.
                background = false;
                launch();
                break;
            case "home":
                toBackground();
                settle(300);
                break;
            case "launcher":
                // The app's icon: a task in the background comes back as it was, else the launcher activity starts.
                if (stack.isEmpty()) {
                    launch();
                    break;
                }
                if (background) {
                    background = false;
                    // Only the top comes back; activities under it stay stopped until follow
                    // resumes them as the ones above finish.
                    stack.peek().controller.restart().resume();
                    System.out.println("  back from the home screen: " + top().getClass().getName() + " resumed");
                }
                // When the app already shows, the icon changes nothing and only the settle runs.
                settle(300);
                break;
            case "js":
                js(rest);
                settle(300);
                break;
            case "notification":
                openNotification();
                settle(300);
                break;
            case "as": {
                String[] args = rest.split("\\s+", 2);
                // computeIfAbsent reuses one OtherUser per id, so that user's state lasts from one
                // "as" line to the next.
                OtherUser other = others.computeIfAbsent(args[0], id -> new OtherUser(id, server));
                // "as u2" with no action passes an empty command.
                other.command(args.length > 1 ? args[1] : "");
                settle(300);
                break;
            }
            default:
                System.out.println("  unknown command");
        }
    }

    private void launch() throws Exception {
        // Limited to the app's package, so start resolves the app's own launcher activity. Code -1
        // means its finish hands no result anywhere.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        start(main, -1);
        settle(300);
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, int requestCode) throws Exception {
        // An explicit intent is used as it is. An implicit one is resolved among the app's
        // activities, and the loop keeps the last match in the app's package.
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = null;
            for (ResolveInfo candidate : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0)) {
                if (RuntimeEnvironment.getApplication().getPackageName().equals(candidate.activityInfo.packageName)) {
                    info = candidate;
                }
            }
            // Nothing in the app takes the intent. A permission request or the overlay page is
            // recorded only while an activity exists to get the answer; anything else is printed
            // and dropped.
            if (info == null) {
                if (PERMISSIONS_ACTION.equals(intent.getAction()) && !stack.isEmpty()) {
                    // Android's permission screen: answered by grant or deny.
                    permissionRequest = intent;
                    permissionActivity = top();
                    System.out.println("  asks for " + String.join(",", intent.getStringArrayExtra(PERMISSIONS_NAMES)));
                    return;
                }
                if (android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(intent.getAction()) && !stack.isEmpty()) {
                    // Android's page for drawing over other apps: answered by grant or deny.
                    permissionRequest = intent;
                    permissionActivity = top();
                    System.out.println("  asks to draw over other apps");
                    return;
                }
                System.out.println("  outside the app: " + intent);
                return;
            }
            // The intent is made explicit before the activity is built with it.
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            intent.setComponent(component);
        }
        // An explicit intent to another package, such as the capture consent screen, becomes a
        // pending request while an activity exists.
        if (!component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName()) && !stack.isEmpty()) {
            // The system's consent screen for capturing the screen (MediaProjection): answered by grant or deny.
            permissionRequest = intent;
            permissionActivity = top();
            System.out.println("  asks to capture the screen");
            return;
        }
        // The class is loaded by name, so it must be on the test's classpath.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
        int launchMode = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(component, 0).launchMode;
        // singleInstance is handled as singleTask, and both count as singleTop. A standard
        // activity started with FLAG_ACTIVITY_SINGLE_TOP counts as singleTop too.
        boolean singleTask = launchMode == ActivityInfo.LAUNCH_SINGLE_TASK || launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE;
        boolean singleTop = singleTask || launchMode == ActivityInfo.LAUNCH_SINGLE_TOP
                || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
        Entry existing = null;
        // CLEAR_TASK closes every entry first, so the new activity becomes the only one, built
        // below with no activity under it.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                close(stack.peek());
            }
        } else if (singleTask || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            // The deque iterates from the top down, and the null check keeps the first hit, so the
            // topmost instance of the class is reused.
            for (Entry e : stack) {
                if (e.activity().getClass() == cls && existing == null) {
                    existing = e;
                }
            }
        } else if (singleTop && !stack.isEmpty() && top().getClass() == cls) {
            // A plain singleTop activity is reused only when it is already on top.
            existing = stack.peek();
        }
        if (existing != null) {
            // The activities above it go; it takes the intent itself, or (standard, clear top) goes too.
            boolean wasTop = existing == stack.peek();
            // Every activity above the reused one is closed, top first.
            while (stack.peek() != existing) {
                close(stack.peek());
            }
            // singleTop keeps the instance and gives it the intent. A resumed top is paused around
            // onNewIntent; a stopped one (uncovered by the closes, or on the home screen) gets the
            // intent and then restarts.
            if (singleTop) {
                if (wasTop && !background) {
                    existing.controller.pause().newIntent(intent).resume();
                } else {
                    existing.controller.newIntent(intent).restart().resume();
                }
                background = false;
                System.out.println("  new intent to " + cls.getName());
                return;
            }
            // Standard with CLEAR_TOP: the old instance goes too, and a new one is built in its
            // place below.
            close(existing);
        }
        // As Android does: the one below pauses, the new one starts, then the one below stops (unless
        // the new one finished at once). From the home screen, the one below is stopped already.
        Entry below = stack.isEmpty() || background ? null : stack.peek();
        if (below != null) {
            // The covered activity pauses before the new one is created, as on a device.
            below.controller.pause();
        }
        background = false;
        // Built with the intent so the activity's getIntent returns it. setup runs create, start,
        // resume and makes the window visible.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        // Pushed before setup, so the entry is in the stack while the new activity's lifecycle
        // runs and follow sees it.
        stack.push(new Entry(controller, requestCode));
        controller.setup();
        System.out.println("  started " + cls.getName());
        // A shown window is laid out at its next frame, before an answer from the network comes.
        shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
        // The one below stops only if it is still in the stack and the new activity did not finish
        // in its own setup. A screen that finishes in onCreate leaves the one below paused, and
        // follow closes the finished one and resumes it.
        if (below != null && stack.contains(below) && !controller.get().isFinishing()) {
            below.controller.stop();
        }
    }

    /** Runs the main looper for ms of time, starting and closing activities as the app asks. */
    private void settle(long ms) throws Exception {
        // Each pass sleeps real time and then moves the looper clock by the same step, at most 50
        // ms, so background threads get wall time to answer while posted work comes due.
        // settle(120) makes steps of 50, 50 and 20 with a follow after each; 0 or a negative ms
        // makes one idle pass with no clock advance and one follow.
        long left = ms;
        do {
            long step = Math.min(50, Math.max(left, 0));
            if (step > 0) {
                Thread.sleep(step);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            } else {
                shadowOf(Looper.getMainLooper()).idle();
            }
            left -= step;
            follow();
        } while (left > 0);
    }

    // Loops until a pass changes nothing, because a start or a close can make the app start or
    // finish more. Each pass prints new toasts and phone events, polls the other users, applies a
    // pending move to the back, and then starts at most one activity or closes at most one
    // finishing one.
    private void follow() throws Exception {
        boolean changed = true;
        while (changed) {
            changed = false;
            List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
            while (toastsSeen < toasts.size()) {
                // The toast's text is read from its shadow's "text" field by reflection.
                System.out.println("  toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsSeen++)), "text"));
            }
            showPhone();
            for (OtherUser other : others.values()) {
                other.poll();
            }
            // Cleared before toBackground so one moveTaskToBack sends the app home once.
            if (movedToBack) {
                movedToBack = false;
                toBackground();
            }
            // Every start is recorded for the application; one made for a result also names its
            // request code on the activity that made it.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                // Stays -1 unless some activity has a for-result record whose intent filter-equals
                // the started one. filterEquals ignores extras, and the loop keeps the last match
                // found going down the stack.
                int requestCode = -1;
                for (Entry e : new ArrayList<>(stack)) {
                    ShadowActivity.IntentForResult forResult = shadowOf(e.activity()).getNextStartedActivityForResult();
                    if (forResult != null && forResult.intent.filterEquals(next)) {
                        requestCode = forResult.requestCode;
                    }
                }
                // After a start the pass restarts from the top, since the new activity may have
                // started or finished something at once.
                start(next, requestCode);
                changed = true;
                continue;
            }
            // Walks a copy from the top down and handles only the first finishing entry, then
            // breaks, because close changed the stack.
            for (Entry e : new ArrayList<>(stack)) {
                if (!e.activity().isFinishing()) {
                    continue;
                }
                // Only a finish on top hands a result and resumes the one under; a finishing entry
                // lower in the stack just goes.
                boolean wasTop = e == stack.peek();
                ShadowActivity finished = shadowOf(e.activity());
                close(e);
                Entry under = stack.peek();
                if (wasTop && under != null) {
                    if (e.requestCode >= 0) {
                        // Delivered only for an activity started with a request code; the code and
                        // data are the ones the finished activity set before finishing.
                        shadowOf(under.activity()).receiveResult(
                                new Intent(RuntimeEnvironment.getApplication(), e.activity().getClass()),
                                finished.getResultCode(), finished.getResultIntent());
                    }
                    // From the home screen the uncovered activity stays stopped until launcher
                    // brings the task back.
                    if (!background) {
                        under.controller.restart().resume();
                    }
                }
                changed = true;
                break;
            }
        }
    }

    /** The activity goes, from whatever state it is in. */
    private void close(Entry e) {
        // Removed from the stack first, so follow's scans and windows() no longer see it while its
        // pause, stop and destroy run.
        stack.remove(e);
        ((ActivityShadow) Shadow.extract(e.activity())).markFinishing();
        e.controller.close();
        // The class is read after close, from the destroyed activity object.
        System.out.println("  finished " + e.activity().getClass().getName());
    }

    /** What the phone shows besides the app: an SMS that arrives, a notification that is posted, a window drawn over other apps. */
    private void showPhone() {
        // Overlays are views in the application's window manager whose params have
        // TYPE_APPLICATION_OVERLAY; add returns true only the first time, so each shows once in
        // the log.
        ShadowWindowManagerImpl manager = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
        List<View> views = manager.getViews();
        for (View w : views) {
            if (w.getLayoutParams() instanceof WindowManager.LayoutParams
                    && ((WindowManager.LayoutParams) w.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    && overlaysSeen.add(w)) {
                System.out.println("  floating window shows: " + describe(w));
            }
        }
        // A copy, since entries whose view has left the window manager are removed while
        // iterating.
        for (View w : new ArrayList<>(overlaysSeen)) {
            if (!views.contains(w)) {
                overlaysSeen.remove(w);
                System.out.println("  floating window gone: " + describe(w));
            }
        }
        // Each SMS is a pair, printed as a number and its text; the text becomes the {sms} value.
        List<String[]> sms = server.store.sentSms;
        while (smsSeen < sms.size()) {
            String[] one = sms.get(smsSeen++);
            lastSms = one[1];
            System.out.println("  SMS to " + one[0] + ": " + one[1]);
        }
        // Every active notification is printed once, by identity, when first seen.
        for (StatusBarNotification posted : notificationManager().getActiveNotifications()) {
            Notification n = posted.getNotification();
            if (notificationsSeen.add(n)) {
                System.out.println("  notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Taps the latest notification the app posted: its content intent is sent, as the shade does. */
    private void openNotification() throws Exception {
        StatusBarNotification latest = null;
        for (StatusBarNotification posted : notificationManager().getActiveNotifications()) {
            // The greatest `when` wins; the >= hands ties to the later one in the list.
            if (latest == null || posted.getNotification().when >= latest.getNotification().when) {
                latest = posted;
            }
        }
        if (latest == null) {
            System.out.println("  no notification");
            return;
        }
        Notification n = latest.getNotification();
        System.out.println("  tapped notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE));
        // An auto-cancel notification leaves the shade before its intent is sent, as a tap on a
        // device does.
        if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            notificationManager().cancel(latest.getTag(), latest.getId());
        }
        if (n.contentIntent != null) {
            // The activity it starts is recorded like any other start and taken up by follow in
            // the settle that comes after.
            n.contentIntent.send();
        }
    }

    /** Answers the permission screen as Android does, through the asking activity's result. */
    private void answerPermission(boolean grant) {
        if (permissionRequest == null) {
            System.out.println("  no permission request is pending");
            return;
        }
        // The three kinds of request are told apart by action: the overlay page, runtime
        // permissions, and anything else, which can only be the capture consent.
        if (android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(permissionRequest.getAction())) {
            // The page sets no result: the app finds the answer in Settings.canDrawOverlays.
            Intent request = permissionRequest;
            permissionRequest = null;
            // This flag is global for the run, so the app's later Settings.canDrawOverlays checks
            // give this answer.
            org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(grant);
            System.out.println("  " + (grant ? "allowed" : "refused") + " drawing over other apps");
            shadowOf(permissionActivity).receiveResult(request, Activity.RESULT_CANCELED, null);
            return;
        }
        if (!PERMISSIONS_ACTION.equals(permissionRequest.getAction())) {
            Intent request = permissionRequest;
            permissionRequest = null;
            System.out.println("  " + (grant ? "allowed" : "refused") + " capturing the screen");
            // Capture consent: RESULT_OK with an empty data intent on grant, RESULT_CANCELED on
            // deny.
            shadowOf(permissionActivity).receiveResult(request, grant ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent());
            return;
        }
        // Every named permission gets the same answer; denying two names gives results
        // {PERMISSION_DENIED, PERMISSION_DENIED}.
        String[] names = permissionRequest.getStringArrayExtra(PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (grant) {
            // The application's permissions change too, so later permission checks agree with the
            // answer.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(names);
        }
        Intent request = permissionRequest;
        // Cleared before the result goes out, so an app that asks again from its result handler
        // records a fresh request.
        permissionRequest = null;
        System.out.println("  " + (grant ? "granted " : "denied ") + String.join(",", names));
        // The result code is RESULT_OK whether granted or denied; the answer is in the names and
        // results extras, the ones the platform reads from such a result.
        shadowOf(permissionActivity).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra(PERMISSIONS_NAMES, names).putExtra(PERMISSIONS_RESULTS, results));
    }

    /** The home key: the foreground activity pauses and stops, and the home screen shows. */
    private void toBackground() {
        // Nothing happens when the app is already behind the home screen or has no activity.
        if (stack.isEmpty() || background) {
            System.out.println("  the home screen shows");
            return;
        }
        background = true;
        // Only the top pauses and stops; the ones under it stopped when they were covered.
        stack.peek().controller.pause().stop();
        System.out.println("  home screen: " + top().getClass().getName() + " stopped");
    }

    /**
     * The page's script calls a method of the JavaScript interface the app added to the WebView, on
     * the bridge's own thread as Android makes it; each argument is one word, given as the method's
     * parameter types take it.
     */
    private void js(String line) throws Exception {
        // The first word is the method name and the rest are arguments: "js onPay 12 true" calls
        // onPay with "12" and "true".
        String[] words = line.split("\\s+");
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        // Windows come topmost first. Only the first window that has a visible WebView is used:
        // the method returns after looking at its bridges, found or not.
        for (View window : windows()) {
            WebView web = findWebView(window);
            if (web == null) {
                continue;
            }
            // The shadow keeps each interface the app added, under the name the page would use.
            Map<String, Object> bridges = ReflectionHelpers.getField(Shadow.extract(web), "javascriptInterfaces");
            for (Map.Entry<String, Object> bridge : bridges.entrySet()) {
                // getMethods lists only public methods, inherited ones included; the first with
                // the same name, the same number of parameters and @JavascriptInterface is called.
                for (Method method : bridge.getValue().getClass().getMethods()) {
                    if (method.getName().equals(words[0]) && method.getParameterCount() == args.length
                            && method.isAnnotationPresent(JavascriptInterface.class)) {
                        Object[] values = new Object[args.length];
                        for (int i = 0; i < args.length; i++) {
                            Class<?> type = method.getParameterTypes()[i];
                            // int, long, boolean and double are parsed, where any word but "true"
                            // (in any case) is false; every other type gets the word as a String,
                            // and "null" gets null. A parameter of another type, such as float,
                            // makes invoke throw, which is printed as "threw".
                            values[i] = type == int.class ? (Object) Integer.parseInt(args[i])
                                    : type == long.class ? (Object) Long.parseLong(args[i])
                                    : type == boolean.class ? (Object) Boolean.parseBoolean(args[i])
                                    : type == double.class ? (Object) Double.parseDouble(args[i])
                                    : args[i].equals("null") ? null : args[i];
                        }
                        Object[] result = new Object[1];
                        // The call runs off the main thread on a thread named JavaBridge, as a
                        // page's calls do on a device; join waits at most 10 seconds.
                        Thread thread = new Thread(() -> {
                            try {
                                method.setAccessible(true);
                                result[0] = method.invoke(bridge.getValue(), values);
                            } catch (Exception e) {
                                // The method's own exception is unwrapped from
                                // InvocationTargetException, so the log names it and not the
                                // reflection wrapper.
                                result[0] = e instanceof InvocationTargetException ? e.getCause() : e;
                            }
                        }, "JavaBridge");
                        thread.start();
                        thread.join(10000);
                        System.out.println("  js " + bridge.getKey() + "." + words[0] + "(" + String.join(", ", args) + ")"
                                + (result[0] instanceof Throwable ? " threw " + result[0]
                                : method.getReturnType() == void.class ? "" : " returned " + result[0]));
                        return;
                    }
                }
            }
            System.out.println("  no method " + words[0] + " with " + args.length + " arguments in " + bridges.keySet());
            return;
        }
        System.out.println("  no web page");
    }

    // Depth first in child order; a hidden view hides its whole subtree, as it does on screen.
    private static WebView findWebView(View view) {
        if (view instanceof WebView && view.getVisibility() == View.VISIBLE) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private Activity top() {
        // Callers check for an empty stack first, since peek gives null then.
        return stack.peek().activity();
    }

    // ---- windows: the foreground activity's own, and the dialogs and popups it shows over it ----

    private static Activity activityOf(Context context) {
        // Unwraps wrappers such as a dialog's themed context down to an Activity; the application
        // context gives null.
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context instanceof Activity ? (Activity) context : null;
    }

    /** The foreground activity's showing windows, topmost first, its own window last. */
    private List<View> windows() {
        List<View> out = new ArrayList<>();
        if (stack.isEmpty()) {
            return out;
        }
        View decor = top().getWindow().getDecorView();
        // The top activity's window manager lists the windows the app added.
        ShadowWindowManagerImpl manager = Shadow.extract(top().getWindowManager());
        List<View> all = manager.getViews();
        // Walked from the end, so the most recently added window comes first.
        for (int i = all.size() - 1; i >= 0; i--) {
            View w = all.get(i);
            // The decor is left out here so it goes last; hidden windows and windows of other
            // activities or of no activity are left out too.
            if (w != decor && w.getVisibility() == View.VISIBLE && activityOf(w.getContext()) == top()) {
                out.add(w);
            }
        }
        out.add(decor);
        return out;
    }

    /** A popup (PopupWindow, drop-down list) is a sub-window: it leaves the window under it reachable. */
    private static boolean isPopup(View window) {
        ViewGroup.LayoutParams params = window.getLayoutParams();
        // The sub-window type range covers PopupWindow and drop-downs, which float over a window
        // without taking it over.
        return params instanceof WindowManager.LayoutParams
                && ((WindowManager.LayoutParams) params).type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW
                && ((WindowManager.LayoutParams) params).type <= WindowManager.LayoutParams.LAST_SUB_WINDOW;
    }

    private String kind(View window) {
        // The name printed for a window: "popup", the activity's simple class name for its own
        // window, or "dialog".
        return isPopup(window) ? "popup" : window == top().getWindow().getDecorView() ? top().getClass().getSimpleName() : "dialog";
    }

    /**
     * The view with that id name or text in the topmost window that has it. A view under a dialog
     * (a window that is not a popup) is found with that dialog as its cover: the dialog takes the
     * touches over it, as a device's does.
     */
    private View find(String target) {
        // getIdentifier gives 0 when the target is not an id name in the app's package, and then
        // only text is searched.
        int id = RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(target, "id", RuntimeEnvironment.getApplication().getPackageName());
        cover = null;
        // Overlay windows are searched before the activity's windows, since they draw above all of
        // them.
        View over = floating(target);
        if (over != null) {
            return over;
        }
        for (View window : windows()) {
            // The visible match comes first. findViewById then finds a view even when it or a
            // parent is hidden, and only after that is text searched.
            View v = id != 0 ? findShown(window, id) : null;
            if (v == null && id != 0) {
                v = window.findViewById(id);
            }
            if (v == null) {
                v = findText(window, target);
            }
            if (v != null) {
                return v;
            }
            // The first non-popup window passed over without a match becomes the cover. With
            // windows [dialog, decor] and the target in the decor, cover is the dialog; a match
            // inside the dialog leaves cover null.
            if (!isPopup(window) && cover == null) {
                cover = window;
            }
        }
        // Nothing matched, so no cover is left for type or gesture to act on.
        cover = null;
        return null;
    }

    /** The view with that id name or text in a window drawn over other apps (above all others), or that window by the name printed for it. */
    private View floating(String target) {
        int id = RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(target, "id", RuntimeEnvironment.getApplication().getPackageName());
        // The overlays' order is that of an identity set, so when two overlays match, either may
        // be the one returned.
        for (View window : overlaysSeen) {
            // A target that equals the printed name, such as "FrameLayout#bubble", picks the
            // window itself. An id name is matched against visible views only, and text is tried
            // only when the target is not an id name.
            View v = target.equals(describe(window)) ? window : id != 0 ? findShown(window, id) : findText(window, target);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /** The view with that id that shows, passing over hidden ones (e.g. a stacked card's) as a touch does. */
    private static View findShown(View view, int id) {
        // Depth first; the first visible view with the id in child order wins, and hidden subtrees
        // are passed over.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view.getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findShown(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The text a text view shows: what its layout draws (a view may answer getText otherwise). */
    private static CharSequence shown(TextView view) {
        // An EditText, or a view not laid out yet, answers with getText. Otherwise the layout's
        // text is used, which is the text after display transformations such as all caps.
        return view instanceof EditText || view.getLayout() == null ? view.getText() : view.getLayout().getText();
    }

    // Depth first in child order, ignoring visibility; null when the group holds no EditText.
    private EditText firstEditText(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof EditText) {
                return (EditText) child;
            }
            if (child instanceof ViewGroup) {
                EditText found = firstEditText((ViewGroup) child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The whole shown text must equal the target after trimming; "Send" does not match "Send
        // again".
        if (view instanceof TextView && text.equals(String.valueOf(shown((TextView) view)).trim())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // ---- touch ----

    /**
     * A tap lands on the nearest clickable view at that place, or picks the row of a list (item
     * click); a disabled view takes the tap and does nothing.
     */
    private void tap(View view) {
        // Walks up from the view: the first clickable view gets the click, so a tap on a label
        // inside a clickable row clicks the row. If a list is met first, the tap picks the row
        // that view belongs to.
        for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            if (v.isClickable()) {
                if (!v.isEnabled()) {
                    System.out.println("  " + describe(v) + " is disabled: nothing happens");
                    return;
                }
                System.out.println("  tapped " + describe(v) + ": " + v.performClick());
                return;
            }
            ViewParent parent = v.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                // The position comes from the list; a list that is disabled, a view it cannot
                // place, or an adapter that disables that row all make the tap do nothing.
                int position = list.getPositionForView(v);
                boolean enabled = list.isEnabled() && position != AdapterView.INVALID_POSITION
                        && !(list.getAdapter() instanceof ListAdapter && !((ListAdapter) list.getAdapter()).isEnabled(position));
                if (!enabled) {
                    System.out.println("  row " + position + " of " + describe(list) + " is disabled: nothing happens");
                    return;
                }
                System.out.println("  picked row " + position + " of " + describe(list) + ": "
                        + list.performItemClick(v, position, list.getItemIdAtPosition(position)));
                return;
            }
        }
        // Reached when the walk gets to the root with no clickable view and no list.
        System.out.println("  " + describe(view) + " takes no tap");
    }

    private void gesture(String kind, View view, String arg) throws Exception {
        // The middle of the view in its own coordinates; touch turns it into window coordinates.
        float[] center = {view.getWidth() / 2f, view.getHeight() / 2f};
        switch (kind) {
            case "tap":
                // Under a dialog, real touch events go to the dialog's window at that point, so
                // the dialog decides, for example closing on an outside touch.
                if (cover != null) {
                    touch(view, center, center, 0);
                    System.out.println("  tapped " + describe(view) + " under the dialog: the dialog took the touch");
                } else {
                    tap(view);
                }
                break;
            case "press":
                // Held past the long press timeout, as a finger does.
                touch(view, center, center, ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100);
                System.out.println("  pressed " + describe(view));
                break;
            case "hold":
                touch(view, center, center, Long.parseLong(arg));
                System.out.println("  held " + describe(view) + " for " + arg + " ms");
                break;
            default:
                swipe(view, arg);
                break;
        }
    }

    /**
     * A finger on the view's window: down at from (the view's own coordinates), held for holdMs,
     * moved to to in steps, then lifted. The window hands the events on as it does on a device.
     */
    private void touch(View view, float[] from, float[] to, long holdMs) throws Exception {
        // Events go to the cover when there is one, otherwise to the view's own window root.
        View window = cover != null ? cover : view.getRootView();
        int[] at = new int[2];
        int[] windowAt = new int[2];
        view.getLocationOnScreen(at);
        window.getLocationOnScreen(windowAt);
        // The view's place relative to its window: a view at screen (40, 300) in a window at (0,
        // 24) touched at (50, 20) gives a down at (90, 296).
        at[0] -= windowAt[0];
        at[1] -= windowAt[1];
        long down = SystemClock.uptimeMillis();
        send(window, down, MotionEvent.ACTION_DOWN, at[0] + from[0], at[1] + from[1]);
        // Settling while the finger is down lets the view's pending timers, such as a long press,
        // run.
        settle(holdMs);
        // The same point means no moves; otherwise ten moves each followed by settle(20), so a
        // swipe spans about 200 ms of clock.
        int steps = from[0] == to[0] && from[1] == to[1] ? 0 : 10;
        for (int i = 1; i <= steps; i++) {
            send(window, down, MotionEvent.ACTION_MOVE,
                    at[0] + from[0] + (to[0] - from[0]) * i / steps, at[1] + from[1] + (to[1] - from[1]) * i / steps);
            settle(20);
        }
        // The finger lifts at the end point, where the last move left it.
        send(window, down, MotionEvent.ACTION_UP, at[0] + to[0], at[1] + to[1]);
    }

    private static void send(View window, long down, int action, float x, float y) {
        // Every event of one gesture shares the down time, so the window sees one continuous
        // touch; each event is recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        event.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        window.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A swipe across most of the view; down on a list is the pull that refreshes it. */
    private void swipe(View view, String direction) throws Exception {
        float w = view.getWidth();
        float h = view.getHeight();
        float[][] ends;
        switch (direction) {
            case "left":
                // From 90% to 10% of the width at mid height; a view 360 wide is swept from x 324
                // to 36.
                ends = new float[][]{{w * 0.9f, h / 2}, {w * 0.1f, h / 2}};
                break;
            case "right":
                ends = new float[][]{{w * 0.1f, h / 2}, {w * 0.9f, h / 2}};
                break;
            case "up":
                ends = new float[][]{{w / 2, h * 0.9f}, {w / 2, h * 0.1f}};
                break;
            case "down":
                // A down swipe starts 10% from the top, so the list can still be at its top, as a
                // pull needs.
                ends = new float[][]{{w / 2, h * 0.1f}, {w / 2, h * 0.9f}};
                break;
            default:
                System.out.println("  no direction: " + direction);
                return;
        }
        // No hold before the moves, so a swipe is not taken as a long press.
        touch(view, ends[0], ends[1], 0);
        System.out.println("  swiped " + describe(view) + " " + direction);
    }

    /** A tap on the link (a clickable span) that shows text, where it stands in its text view. */
    private void link(String text) throws Exception {
        // Topmost windows first; after the first window that is not a popup the search stops, as
        // that window covers everything below it.
        for (View window : windows()) {
            TextView view = findLink(window, text);
            if (view != null) {
                Spanned spanned = (Spanned) shown(view);
                // The middle of the first occurrence: "Terms" at index 10 gives offset 12. The x
                // is one pixel past the character's edge, the y is the line's middle, and both are
                // moved by the view's padding and scroll.
                int offset = spanned.toString().indexOf(text) + text.length() / 2;
                Layout layout = view.getLayout();
                int line = layout.getLineForOffset(offset);
                float[] point = {
                        layout.getPrimaryHorizontal(offset) + view.getTotalPaddingLeft() - view.getScrollX() + 1,
                        (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + view.getTotalPaddingTop() - view.getScrollY()};
                touch(view, point, point, 0);
                System.out.println("  tapped the link " + text + " in " + describe(view));
                return;
            }
            if (!isPopup(window)) {
                break;
            }
        }
        System.out.println("  no link: " + text);
    }

    private TextView findLink(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Only text with spans and a layout can hold a link that can be placed.
        if (view instanceof TextView && shown((TextView) view) instanceof Spanned && ((TextView) view).getLayout() != null) {
            Spanned spanned = (Spanned) shown((TextView) view);
            int at = spanned.toString().indexOf(text);
            // A ClickableSpan must overlap the first occurrence of the text; link later aims at
            // that same occurrence.
            if (at >= 0 && spanned.getSpans(at, at + text.length(), ClickableSpan.class).length > 0) {
                return (TextView) view;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findLink(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The toolbar's up button (its navigation button), as shown in the foreground activity. */
    private void up() {
        // Only the activity's own window is searched, so a dialog's toolbar is never used.
        View button = navigationButton(top().getWindow().getDecorView());
        if (button == null) {
            System.out.println("  no up button");
            return;
        }
        System.out.println("  tapped up: " + button.performClick());
    }

    private View navigationButton(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Only toolbars have a navigation icon; for any other view the icon is null and only the
        // children are searched.
        Object icon = view instanceof androidx.appcompat.widget.Toolbar ? ((androidx.appcompat.widget.Toolbar) view).getNavigationIcon()
                : view instanceof android.widget.Toolbar ? ((android.widget.Toolbar) view).getNavigationIcon() : null;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                // The up button is the toolbar's ImageButton holding that very icon object; the
                // search goes on into every child.
                if (icon != null && child instanceof ImageButton && ((ImageButton) child).getDrawable() == icon) {
                    return child;
                }
                View found = navigationButton(child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The back key goes to the topmost window that takes keys: a focusable popup, a dialog or the activity. */
    private void back() {
        // Windows come topmost first. A popup that cannot take focus is passed over because it
        // gets no keys; the first window that can take keys gets both key events.
        for (View window : windows()) {
            if (isPopup(window) && (((WindowManager.LayoutParams) window.getLayoutParams()).flags
                    & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0) {
                continue;
            }
            // Down and up go to the window's root view, which hands them on as on a device.
            window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            System.out.println("  back on " + kind(window));
            return;
        }
    }

    // ---- what the screen shows ----

    private void screen() {
        if (stack.isEmpty()) {
            System.out.println("  no activity");
            return;
        }
        // Behind the home screen only the stopped activity's name is printed, since nothing of it
        // shows.
        if (background) {
            System.out.println("  the home screen shows (the app's " + top().getClass().getName() + " is stopped)");
            return;
        }
        System.out.println("  activity: " + top().getClass().getName());
        for (View window : windows()) {
            String kind = kind(window);
            // The activity's own window has no heading; its texts follow the activity line.
            if (kind.equals("popup") || kind.equals("dialog")) {
                System.out.println("  " + kind + ":");
            }
            // Every window's texts print at the same indent, topmost window first.
            texts(window, "    ");
        }
    }

    // Depth first; a hidden view hides its subtree. A WebView prints its last loaded URL, and a
    // TextView prints its shown text when it is not empty.
    private void texts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            String url = ((ShadowWebView) Shadow.extract(view)).getLastLoadedUrl();
            System.out.println(indent + describe(view) + " loaded " + (url == null ? "no URL" : url));
        }
        if (view instanceof TextView) {
            CharSequence text = shown((TextView) view);
            if (text != null && text.length() > 0) {
                System.out.println(indent + describe(view) + (view.isEnabled() ? "" : " (disabled)") + ": " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), indent);
            }
        }
    }

    private String describe(View view) {
        // Simple class name plus "#" and the id's entry name, as in "ImageView#iv_ad"; floating
        // also matches targets against this name.
        String name = view.getClass().getSimpleName();
        if (view.getId() != View.NO_ID) {
            try {
                name += "#" + view.getResources().getResourceEntryName(view.getId());
            } catch (Exception ignored) {
                // an id with no name
            }
        }
        return name;
    }

    /** The foreground activity with its dialogs and popups drawn over it where they stand. */
    private void shot(String file) throws Exception {
        List<View> windows = windows();
        // The activity's own window is last in windows(), and its size sets the picture's size, at
        // least 1 x 1 before layout.
        View base = windows.get(windows.size() - 1);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(base.getWidth(), 1), Math.max(base.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        StringBuilder drawn = new StringBuilder();
        // Drawn from the bottom window up, so windows above paint over the ones below.
        for (int i = windows.size() - 1; i >= 0; i--) {
            View window = windows.get(i);
            // A window stands where its gravity and offsets put it in the screen (the activity's window).
            Rect at = new Rect();
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) window.getLayoutParams();
            // With no gravity the window is centred. A 300 x 200 dialog over a 360 x 640 activity
            // lands at left 30, top 220.
            Gravity.apply(params.gravity != 0 ? params.gravity : Gravity.CENTER, window.getWidth(), window.getHeight(),
                    new Rect(0, 0, base.getWidth(), base.getHeight()), params.x, params.y, at, window.getLayoutDirection());
            // Inside the screen, as the window manager keeps it.
            at.offsetTo(Math.max(0, Math.min(at.left, base.getWidth() - at.width())), Math.max(0, Math.min(at.top, base.getHeight() - at.height())));
            canvas.save();
            // The activity's window is always drawn at the origin, whatever its params say.
            canvas.translate(window == base ? 0 : at.left, window == base ? 0 : at.top);
            window.draw(canvas);
            canvas.restore();
            drawn.append(drawn.length() == 0 ? "" : ", ").append(kind(window)).append(window == base ? "" : " at " + at.left + "," + at.top);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect on the file.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + file + " (" + drawn + ")");
    }

    // ---- services, as Android runs them: one instance each, created on the first start or bind ----

    /** A running service of the app: started (until stopped) and/or bound (while a client is). */
    private static class Running {
        /**
         * One running service, from its first start or bind until it is destroyed.
         */
        final ServiceController<? extends Service> controller;
        final ComponentName component;
        boolean started;
        /**
         * Counts the service's starts, 1, 2, 3 and so on; stopSelf(startId) stops the service only
         * for the latest one.
         */
        int lastStartId;
        /**
         * Set once by onBind and reused by later binds until the last client unbinds.
         */
        IBinder binder;
        boolean bindCalled;
        /**
         * Each connection with its bind intent; binding the same connection again replaces its
         * intent and does not add a client.
         */
        final Map<ServiceConnection, Intent> connections = new LinkedHashMap<>();

        Running(ServiceController<? extends Service> controller, ComponentName component) {
            this.controller = controller;
            this.component = component;
        }
    }

    /** Touched on the main thread only, as Android's service callbacks run there. */
    private static final Map<String, Running> services = new HashMap<>();

    // Calls waiting to run, and whether one is running now; read and written on the main thread
    // only.
    private static final Deque<Runnable> serviceCalls = new ArrayDeque<>();
    private static boolean inServiceCall;

    /**
     * Runs a service call on the main thread after what is already queued there, one at a time (a
     * lifecycle step idles the looper, which must not start the next call inside this one).
     */
    private static void onMain(Runnable call) {
        // Posted, so the call runs after the caller returns, as Android's service calls come
        // later. A post that fires while a call idles the looper only queues, and the running loop
        // takes it next.
        new Handler(Looper.getMainLooper()).post(() -> {
            serviceCalls.add(call);
            if (inServiceCall) {
                return;
            }
            inServiceCall = true;
            try {
                while (!serviceCalls.isEmpty()) {
                    serviceCalls.poll().run();
                }
            } finally {
                // Reset in finally, so a call that throws does not block every later one.
                inServiceCall = false;
            }
        });
    }

    /** The app's own service the intent names, or null. */
    private static ComponentName appService(Intent intent) {
        Context app = RuntimeEnvironment.getApplication();
        ComponentName component = intent.getComponent();
        if (component == null) {
            // An implicit intent is resolved to one service; when none resolves the result is
            // null.
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            component = info == null ? null : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        }
        // Services of other packages give null, and callers then treat the intent as outside the
        // app.
        return component != null && component.getPackageName().equals(app.getPackageName()) ? component : null;
    }

    @SuppressWarnings("unchecked")
    private static Running running(ComponentName component, Intent intent) {
        // Keyed by class name, so every start and bind of one class reaches one instance.
        Running r = services.get(component.getClassName());
        if (r == null) {
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(component.getClassName());
                r = new Running(Robolectric.buildService(cls, intent), component);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(component.getClassName(), r);
            System.out.println("  service created: " + component.getShortClassName());
            // create runs once per instance, right after the instance is recorded.
            r.controller.create();
        }
        return r;
    }

    private static void destroyIfUnused(Running r) {
        // Destroyed only when no start holds it, no client is bound, and it is still the recorded
        // instance, so one instance is never destroyed twice.
        if (!r.started && r.connections.isEmpty() && services.get(r.component.getClassName()) == r) {
            services.remove(r.component.getClassName());
            r.controller.destroy();
            System.out.println("  service destroyed: " + r.component.getShortClassName());
        }
    }

    private static Running runningOf(Service service) {
        for (Running r : services.values()) {
            // Matched by instance identity, so a destroyed service's stopSelf finds nothing.
            if (r.controller.get() == service) {
                return r;
            }
        }
        return null;
    }

    /** Android's side of Context.startService, stopService, bindService and unbindService. */
    @Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
    public static class ContextShadow extends ShadowContextImpl {

        @Override
        @Implementation
        protected ComponentName startService(Intent service) {
            // The component is returned at once; creation and onStartCommand happen later, on the
            // main thread.
            ComponentName component = appService(service);
            if (component == null) {
                System.out.println("  outside the app: " + service);
                return null;
            }
            // A copy, so changes the caller makes to its intent afterwards do not reach the
            // service.
            Intent intent = new Intent(service);
            onMain(() -> {
                Running r = running(component, intent);
                r.started = true;
                // Each start gets the next id, and the flags passed are 0.
                r.controller.withIntent(intent).startCommand(0, ++r.lastStartId);
            });
            return component;
        }

        @Override
        @Implementation
        protected ComponentName startForegroundService(Intent service) {
            return startService(service);
        }

        @Override
        @Implementation
        protected boolean stopService(Intent service) {
            // Returns true for any service of the app, running or not; a service no start holds
            // stops only once its clients are gone.
            ComponentName component = appService(service);
            if (component == null) {
                return false;
            }
            onMain(() -> {
                Running r = services.get(component.getClassName());
                if (r != null) {
                    r.started = false;
                    destroyIfUnused(r);
                }
            });
            return true;
        }

        @Override
        @Implementation
        protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
            ComponentName component = appService(service);
            if (component == null) {
                System.out.println("  outside the app: " + service);
                return false;
            }
            Intent intent = new Intent(service);
            onMain(() -> {
                Running r = services.get(component.getClassName());
                // A bind without BIND_AUTO_CREATE reaches only a service that already runs.
                if (r == null && (flags & Context.BIND_AUTO_CREATE) == 0) {
                    return;
                }
                r = running(component, intent);
                // onBind runs only for the first client of a binding run; later clients get the
                // same binder.
                if (!r.bindCalled) {
                    r.bindCalled = true;
                    r.binder = r.controller.get().onBind(intent);
                }
                r.connections.put(connection, intent);
                System.out.println("  service bound: " + component.getShortClassName());
                if (r.binder != null) {
                    connection.onServiceConnected(component, r.binder);
                } else {
                    // A null binder is reported as a null binding, not as a connection.
                    connection.onNullBinding(component);
                }
            });
            return true;
        }

        @Override
        @Implementation
        protected void unbindService(ServiceConnection connection) {
            onMain(() -> {
                // A copy, because destroyIfUnused removes from the map while it is walked.
                // onUnbind runs when the last connection goes, and bindCalled is reset so the next
                // bind calls onBind again.
                for (Running r : new ArrayList<>(services.values())) {
                    Intent intent = r.connections.remove(connection);
                    if (intent != null && r.connections.isEmpty()) {
                        r.controller.get().onUnbind(intent);
                        r.bindCalled = false;
                        destroyIfUnused(r);
                    }
                }
            });
        }
    }

    /** Android's side of Service.stopSelf: a started service that stops itself goes when no client is bound. */
    @Implements(Service.class)
    public static class ServiceShadow extends ShadowService {
        /**
         * The real Service this shadow belongs to, which runningOf looks up.
         */
        @RealObject
        Service service;

        @Override
        @Implementation
        protected void stopSelf() {
            // -1 stops the service whatever start came last.
            stopSelf(-1);
        }

        @Override
        @Implementation
        protected void stopSelf(int startId) {
            // The shadow's own stopSelf runs first; the stop itself happens later on the main
            // thread.
            super.stopSelf(startId);
            onMain(() -> {
                Running r = runningOf(service);
                // An older start id leaves the service started, since a newer start came after it.
                if (r != null && (startId < 0 || startId == r.lastStartId)) {
                    r.started = false;
                    destroyIfUnused(r);
                }
            });
        }
    }

    /** Android's Activity.onBackPressed: the activity finishes through its own finish(). */
    @Implements(Activity.class)
    public static class ActivityShadow extends ShadowActivity {
        @Override
        @Implementation
        protected void onBackPressed() {
            // Finishing through finish() lets follow close the activity on top and hand its result
            // on, as the back key does on a device.
            realActivity.finish();
        }

        /** Android's Activity.moveTaskToBack: the task goes behind the home screen (the host stops it). */
        @Override
        @Implementation
        protected boolean moveTaskToBack(boolean nonRoot) {
            // Without nonRoot only the task's root activity may move the task, and for any other
            // activity the call returns false.
            if (!nonRoot && !realActivity.isTaskRoot()) {
                return false;
            }
            // Only a flag is set here; follow sees it on the main thread and pauses and stops the
            // top.
            movedToBack = true;
            return true;
        }

        /** Android's own finishing of an activity it clears away, without the app's finish(). */
        void markFinishing() {
            // Called only by close, before the controller closes the activity.
            super.finish();
        }
    }
}
