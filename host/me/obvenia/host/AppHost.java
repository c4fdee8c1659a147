package me.obvenia.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.ApiServer;

/**
 * The start command's host (the part Android plays, no app logic): starts the API server stand-in,
 * runs the app as Android would (the Application from the manifest, then the launcher activity),
 * then carries out typed commands from the file named by -Dhost.commands, one a line:
 *   tap ID|TEXT    type ID TEXT    back    wait MS    grant    deny    screen    shot FILE    restart
 * ID is a view id name (e.g. iv_ad); TEXT is text the view shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    static ApiServer server;

    private final Deque<Entry> stack = new ArrayDeque<>();
    private static final String PERMISSIONS_ACTION = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final String PERMISSIONS_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String PERMISSIONS_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    private String lastToast;
    private Intent permissionRequest;
    private Activity permissionActivity;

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

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ApiServer().start(0);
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
        launch();
        String file = System.getProperty("host.commands", "");
        List<String> lines = file.isEmpty() ? new ArrayList<>() : Files.readAllLines(Paths.get(file));
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                command(line);
            } catch (Throwable t) {
                System.out.println("  failed: " + t);
            }
        }
    }

    private void command(String line) throws Exception {
        String[] parts = line.split("\\s+", 3);
        String rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1).trim() : "";
        switch (parts[0]) {
            case "tap": {
                View view = find(rest);
                if (view == null) {
                    System.out.println("  no view: " + rest);
                    return;
                }
                View target = view;
                while (!target.isClickable() && target.getParent() instanceof View) {
                    target = (View) target.getParent();
                }
                System.out.println("  tapped " + describe(target) + ": " + target.performClick());
                settle(300);
                break;
            }
            case "type": {
                View view = find(parts[1]);
                if (view instanceof ViewGroup) {
                    // A widget that wraps its edit box
                    view = firstEditText((ViewGroup) view);
                }
                if (!(view instanceof TextView)) {
                    System.out.println("  no text view: " + parts[1]);
                    return;
                }
                ((TextView) view).setText(parts.length > 2 ? parts[2] : "");
                System.out.println("  typed into " + describe(view));
                settle(100);
                break;
            }
            case "back": {
                Dialog dialog = dialog();
                if (dialog != null) {
                    dialog.onBackPressed();
                    System.out.println("  back on dialog");
                } else if (!stack.isEmpty()) {
                    top().onBackPressed();
                    System.out.println("  back on " + top().getClass().getSimpleName());
                }
                settle(300);
                break;
            }
            case "wait":
                settle(Long.parseLong(rest));
                System.out.println("  waited " + rest + " ms");
                break;
            case "grant":
            case "deny":
                answerPermission(parts[0].equals("grant"));
                settle(300);
                break;
            case "screen":
                screen();
                break;
            case "shot":
                shot(rest);
                break;
            case "restart":
                while (!stack.isEmpty()) {
                    Entry e = stack.pop();
                    e.activity().finish();
                    e.controller.pause().stop().destroy();
                }
                launch();
                break;
            default:
                System.out.println("  unknown command");
        }
    }

    private void launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        start(main, -1);
        settle(300);
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent, int requestCode) throws Exception {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = null;
            for (ResolveInfo candidate : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0)) {
                if (RuntimeEnvironment.getApplication().getPackageName().equals(candidate.activityInfo.packageName)) {
                    info = candidate;
                }
            }
            if (info == null) {
                if (PERMISSIONS_ACTION.equals(intent.getAction()) && !stack.isEmpty()) {
                    // Android's permission screen: answered by grant or deny.
                    permissionRequest = intent;
                    permissionActivity = top();
                    System.out.println("  asks for " + String.join(",", intent.getStringArrayExtra(PERMISSIONS_NAMES)));
                    return;
                }
                System.out.println("  outside the app: " + intent);
                return;
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            intent.setComponent(component);
        }
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(component.getClassName());
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                Entry e = stack.pop();
                e.activity().finish();
                e.controller.pause().stop().destroy();
            }
        } else if (!stack.isEmpty()) {
            stack.peek().controller.pause().stop();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        stack.push(new Entry(controller, requestCode));
        controller.setup();
        System.out.println("  started " + cls.getName());
    }

    /** Runs the main looper for ms of time, starting and closing activities as the app asks. */
    private void settle(long ms) throws Exception {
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

    private void follow() throws Exception {
        boolean changed = true;
        while (changed) {
            changed = false;
            String toast = ShadowToast.getTextOfLatestToast();
            if (toast != null && !toast.equals(lastToast)) {
                lastToast = toast;
                System.out.println("  toast: " + toast);
            }
            // Every start is recorded for the application; one made for a result also names its
            // request code on the activity that made it.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null) {
                int requestCode = -1;
                for (Entry e : new ArrayList<>(stack)) {
                    ShadowActivity.IntentForResult forResult = shadowOf(e.activity()).getNextStartedActivityForResult();
                    if (forResult != null && forResult.intent.filterEquals(next)) {
                        requestCode = forResult.requestCode;
                    }
                }
                start(next, requestCode);
                changed = true;
                continue;
            }
            Entry top = stack.peek();
            if (top != null && top.activity().isFinishing()) {
                stack.pop();
                ShadowActivity finished = shadowOf(top.activity());
                top.controller.pause().stop().destroy();
                System.out.println("  finished " + top.activity().getClass().getName());
                Entry under = stack.peek();
                if (under != null) {
                    if (top.requestCode >= 0) {
                        shadowOf(under.activity()).receiveResult(
                                new Intent(RuntimeEnvironment.getApplication(), top.activity().getClass()),
                                finished.getResultCode(), finished.getResultIntent());
                    }
                    under.controller.restart().resume();
                }
                changed = true;
            }
        }
    }

    /** Answers the permission screen as Android does, through the asking activity's result. */
    private void answerPermission(boolean grant) {
        if (permissionRequest == null) {
            System.out.println("  no permission request is pending");
            return;
        }
        String[] names = permissionRequest.getStringArrayExtra(PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(names);
        }
        Intent request = permissionRequest;
        permissionRequest = null;
        System.out.println("  " + (grant ? "granted " : "denied ") + String.join(",", names));
        shadowOf(permissionActivity).receiveResult(request, Activity.RESULT_OK,
                new Intent().putExtra(PERMISSIONS_NAMES, names).putExtra(PERMISSIONS_RESULTS, results));
    }

    private Activity top() {
        return stack.peek().activity();
    }

    /** The showing dialog of the foreground activity, or null. */
    private Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing() || stack.isEmpty()) {
            return null;
        }
        Context context = dialog.getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context == top() ? dialog : null;
    }

    private View root() {
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    private View find(String target) {
        View root = root();
        int id = RuntimeEnvironment.getApplication().getResources()
                .getIdentifier(target, "id", RuntimeEnvironment.getApplication().getPackageName());
        if (id != 0) {
            View v = root.findViewById(id);
            if (v != null) {
                return v;
            }
        }
        return findText(root, target);
    }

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
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()).trim())) {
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

    private void screen() {
        if (stack.isEmpty()) {
            System.out.println("  no activity");
            return;
        }
        System.out.println("  activity: " + top().getClass().getName());
        Dialog dialog = dialog();
        if (dialog != null) {
            System.out.println("  dialog:");
            texts(dialog.getWindow().getDecorView(), "    ");
        }
        texts(top().getWindow().getDecorView(), "    ");
    }

    private void texts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = view instanceof EditText ? ((EditText) view).getText() : ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println(indent + describe(view) + ": " + text);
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

    private void shot(String file) throws Exception {
        View root = root();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + file);
    }
}
