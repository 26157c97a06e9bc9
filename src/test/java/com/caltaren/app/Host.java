package com.caltaren.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.IRecoverySystem;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.TextView;

import com.caltaren.app.sqlite.DatabaseHelper;
import com.caltaren.app.task.tvload.GuideLoader;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Consumer;

import stub.backend.StubBackend;

import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

/**
 * The host's part of a run on Robolectric, as Android and a TV box would do it: starts the app from
 * the manifest's launcher entry, follows the activities it starts and finishes, delivers remote
 * keys and typed text to the window in front, lets the main looper and the background work run,
 * and reads back the screen in front (its texts and a picture).
 */
public class Host {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** Intents that no activity of the app takes, handed to the host (system settings, players...). */
    public final List<Intent> handedOff = new ArrayList<>();
    /** Commands the box's recovery service was given to boot into recovery with. */
    public final List<String> recoveryCommands = new ArrayList<>();

    private static String nextData;

    /** The stand-in backend of the next launch answers from the project's data changed as given. */
    public static void useData(Consumer<JsonObject> change) {
        try {
            JsonObject data = JsonParser.parseString(Files.readString(Paths.get("stubs/backend/data.json"))).getAsJsonObject();
            change.accept(data);
            Path file = Files.createTempFile("data", ".json");
            file.toFile().deleteOnExit();
            Files.writeString(file, data.toString());
            nextData = file.toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The app's requests to the service call that ends their URL fail as a dropped connection. */
    public static void dropRequestsTo(String call) {
        TVApp.sHttpClient.interceptors().add(chain -> {
            if (chain.request().urlString().endsWith(call)) {
                throw new IOException("connection dropped");
            }
            return chain.proceed(chain.request());
        });
    }

    /**
     * Starts the stand-in backend with its data as given, and the launcher activity of a new
     * install, and lets it settle.
     */
    public static Host launch() {
        newInstallDatabase();
        StubBackend.start();
        String data = System.getProperty("stub.data");
        if (nextData != null) {
            System.setProperty("stub.data", nextData);
        }
        StubBackend.reset();
        if (nextData != null) {
            if (data == null) {
                System.clearProperty("stub.data");
            } else {
                System.setProperty("stub.data", data);
            }
            nextData = null;
        }
        // A TV box has no touch screen: its windows are never in touch mode.
        ShadowInstrumentation.getInstrumentation().setInTouchMode(false);
        // The box's media player takes any stream the app is given and plays it for an hour.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600 * 1000, 0));
        Host host = new Host();
        host.recoveryService();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        host.start(main);
        host.settle();
        return host;
    }

    /** The box's recovery service: it takes the command and agrees to each call. */
    private void recoveryService() {
        IRecoverySystem service = (IRecoverySystem) Proxy.newProxyInstance(IRecoverySystem.class.getClassLoader(),
                new Class<?>[] {IRecoverySystem.class}, (proxy, method, args) -> {
                    if (method.getName().equals("setupBcb")) {
                        recoveryCommands.add((String) args[0]);
                    }
                    return method.getReturnType() == boolean.class ? Boolean.TRUE : method.getReturnType() == int.class ? 0 : null;
                });
        ShadowServiceManager.addBinderService(Context.RECOVERY_SERVICE, IRecoverySystem.class, service);
    }

    /** Installs a package with a launcher activity on the host, as apps installed on the box. */
    public static void install(String pkg, String label) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(pm).installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = pkg;
        launcher.activityInfo.name = pkg + ".Main";
        launcher.activityInfo.applicationInfo = info.applicationInfo;
        shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), launcher);
    }

    /** The app's database helper is a process-wide singleton: a new install starts without it. */
    private static void newInstallDatabase() {
        try {
            Field instance = DatabaseHelper.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A configured install where the data's user types login and password at the login screen;
     * ends on the TV guide.
     */
    public static Host loggedIn() {
        TVApp.getSettings().saveBoolean(Settings.KEY_APP_CONFIGURATED, true);
        return launch().type("demo").press("DPAD_DOWN").type("demo").press("DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER");
    }

    /** The view that has the focus in the activity in front. */
    public View focused() {
        return front().getWindow().getDecorView().findFocus();
    }

    /**
     * Moves the focus down to the row that shows the label (the text's parent), as a user looks
     * for it, and presses OK on it.
     */
    public Host pressRow(String label) {
        View row = (View) textView(front().getWindow().getDecorView(), label).getParent();
        for (int i = 0; i < 12 && focused() != row; i++) {
            press("DPAD_DOWN");
        }
        return press("DPAD_CENTER");
    }

    private static TextView textView(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = textView(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public Activity front() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** From the TV guide: into the side menu (it focuses the guide's item), down to the item, OK. */
    public Host menuItem(int item) {
        press("DPAD_LEFT");
        for (int i = 0; i < item; i++) {
            press("DPAD_DOWN");
        }
        return press("DPAD_CENTER");
    }

    /** Presses and releases the key named as in KeyEvent (DPAD_DOWN, BACK, 5...), then settles. */
    public Host press(String... keyNames) {
        for (String name : keyNames) {
            int code = keyCode(name);
            if (code == KeyEvent.KEYCODE_UNKNOWN) {
                throw new IllegalArgumentException("no such key: " + name);
            }
            inject(new KeyEvent(KeyEvent.ACTION_DOWN, code));
            inject(new KeyEvent(KeyEvent.ACTION_UP, code));
            // A window the key closed gives the input focus back before the next frame.
            passWindowFocus();
            settle();
        }
        return this;
    }

    /** The KeyEvent.KEYCODE_ constant of the name, or KEYCODE_UNKNOWN. */
    public static int keyCode(String name) {
        try {
            return KeyEvent.class.getField("KEYCODE_" + name).getInt(null);
        } catch (ReflectiveOperationException e) {
            return KeyEvent.KEYCODE_UNKNOWN;
        }
    }

    /** Types text into the focused field, as a keyboard would, then settles. */
    public Host type(String text) {
        for (KeyEvent event : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())) {
            inject(event);
        }
        settle();
        return this;
    }

    /** Lets the given time pass on the app's clock. */
    public Host waitFor(Duration duration) {
        for (long left = duration.toMillis(); left > 0; left -= 100) {
            step(Duration.ofMillis(100));
        }
        settle();
        return this;
    }

    /**
     * Delivers the event to the window in front; an arrow that no view takes moves the focus, as
     * Android's input pipeline does.
     */
    private void inject(KeyEvent event) {
        View root = windows().get(windows().size() - 1);
        if (root.dispatchKeyEvent(event) || event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }
        int direction;
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP: direction = View.FOCUS_UP; break;
            case KeyEvent.KEYCODE_DPAD_DOWN: direction = View.FOCUS_DOWN; break;
            case KeyEvent.KEYCODE_DPAD_LEFT: direction = View.FOCUS_LEFT; break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: direction = View.FOCUS_RIGHT; break;
            default: return;
        }
        View focused = root.findFocus();
        if (focused == null) {
            root.restoreDefaultFocus();
            return;
        }
        View next = focused.focusSearch(direction);
        if (next != null) {
            next.requestFocus(direction);
        }
    }

    /**
     * The windows on screen, bottom to top: the activity in front, then the dialogs and pop-ups
     * over it that take input.
     */
    @SuppressWarnings("unchecked")
    private List<View> windows() {
        List<View> windows = new ArrayList<>();
        try {
            WindowManagerGlobal global = WindowManagerGlobal.getInstance();
            Field viewsField = WindowManagerGlobal.class.getDeclaredField("mViews");
            Field paramsField = WindowManagerGlobal.class.getDeclaredField("mParams");
            viewsField.setAccessible(true);
            paramsField.setAccessible(true);
            List<View> views = (List<View>) viewsField.get(global);
            List<WindowManager.LayoutParams> params = (List<WindowManager.LayoutParams>) paramsField.get(global);
            View base = front().getWindow().getDecorView();
            for (int i = views.indexOf(base); i >= 0 && i < views.size(); i++) {
                if ((params.get(i).flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0 && views.get(i).getVisibility() == View.VISIBLE) {
                    windows.add(views.get(i));
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return windows;
    }

    /**
     * Runs the main looper until at least 2.5 s have passed on the app's clock and no background
     * work has run for a while (at most 60 s of real time). Background work (the backend's
     * answers) takes no time on the app's clock, as on a box next to its server.
     */
    public Host settle() {
        long deadline = System.currentTimeMillis() + 60000;
        int quiet = 0;
        for (int ticks = 0; (ticks < 25 || quiet < 5) && System.currentTimeMillis() < deadline; ) {
            if (busy()) {
                quiet = 0;
                step(Duration.ZERO);
            } else {
                quiet++;
                ticks++;
                step(Duration.ofMillis(100));
            }
        }
        return this;
    }

    /**
     * Whether an AsyncTask or another thread of the app is running or waiting to run; threads the
     * app runs below normal priority (the guide's prefetch) yield to the UI and are not waited for,
     * except while the guide's loader serves or holds a request of the screen.
     */
    private static boolean busy() {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        if (tasks.getActiveCount() > 0 || tasks.getQueue().size() > 0) {
            return true;
        }
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            Thread.State state = thread.getKey().getState();
            if (servesGuideRequest(thread.getKey())) {
                return true;
            }
            if (thread.getKey() != Thread.currentThread() && thread.getKey().getPriority() >= Thread.NORM_PRIORITY
                    && (state == Thread.State.RUNNABLE || state == Thread.State.BLOCKED)
                    && Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().startsWith("com.caltaren."))) {
                return true;
            }
        }
        return false;
    }

    private static boolean servesGuideRequest(Thread thread) {
        if (thread.getClass().getEnclosingClass() != GuideLoader.class) {
            return false;
        }
        try {
            Field request = thread.getClass().getDeclaredField("request");
            Field loader = thread.getClass().getDeclaredField("this$0");
            Field queue = GuideLoader.class.getDeclaredField("requestQueue");
            request.setAccessible(true);
            loader.setAccessible(true);
            queue.setAccessible(true);
            return request.get(thread) != null || !((Collection<?>) queue.get(loader.get(thread))).isEmpty();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void step(Duration time) {
        shadowMainLooper().idleFor(time);
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        follow();
        passWindowFocus();
    }

    /** Starts the activities the app asked for and ends those it finished. */
    private void follow() {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            start(next);
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = stack.get(i);
            if (controller.get().isFinishing()) {
                boolean top = i == stack.size() - 1;
                stack.remove(i);
                if (top) {
                    controller.pause();
                }
                controller.stop().destroy();
                if (top && !stack.isEmpty()) {
                    show(stack.get(stack.size() - 1).restart().resume().topActivityResumed(true));
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        String own = RuntimeEnvironment.getApplication().getPackageName();
        if (info == null || !own.equals(info.activityInfo.packageName)) {
            handedOff.add(intent);
            return;
        }
        String name = info.activityInfo.targetActivity != null ? info.activityInfo.targetActivity : info.activityInfo.name;
        intent.setComponent(new ComponentName(own, name));
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ActivityController<? extends Activity> previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (previous != null && !previous.get().isFinishing()) {
            previous.pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        if (controller.get().isFinishing()) {
            // An activity that finishes in onCreate goes straight to onDestroy.
            controller.destroy();
            if (previous != null && !previous.get().isFinishing()) {
                previous.resume();
            }
            return;
        }
        stack.add(controller);
        View decor = controller.get().getWindow().getDecorView();
        decor.getViewTreeObserver().addOnPreDrawListener(() -> {
            startAnimations(decor);
            return true;
        });
        show(controller.start().postCreate(null).resume().visible().topActivityResumed(true));
        if (previous != null && !previous.get().isFinishing()) {
            previous.stop();
        }
    }

    /**
     * Shows the activity's window as a TV's window manager does: visible, laid out, with the input
     * focus on its first focusable view, and the surfaces of its SurfaceViews created.
     */
    private static void show(ActivityController<? extends Activity> controller) {
        View decor = controller.get().getWindow().getDecorView();
        windowVisible(decor);
        controller.windowFocusChanged(true);
        shadowMainLooper().idle();
        if (decor.findFocus() == null) {
            decor.restoreDefaultFocus();
        }
        createSurfaces(decor);
    }

    /**
     * Starts the animations of the shown views that have not had a frame yet, as a box's draw does
     * right after each layout pass; Robolectric, which draws no frames, starts them a frame later.
     */
    private static void startAnimations(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        Animation animation = view.getAnimation();
        if (animation != null && !animation.hasStarted() && view.getParent() instanceof View) {
            View parent = (View) view.getParent();
            animation.initialize(view.getWidth(), view.getHeight(), parent.getWidth(), parent.getHeight());
            animation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), new Transformation());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            startAnimations(((ViewGroup) view).getChildAt(i));
        }
    }

    /**
     * Marks the window visible to its views (what the window manager reports once it shows it);
     * frames are still not drawn, which the host has no display for.
     */
    private static void windowVisible(View decor) {
        try {
            Field attachInfo = View.class.getDeclaredField("mAttachInfo");
            attachInfo.setAccessible(true);
            Object info = attachInfo.get(decor);
            Field visibility = info.getClass().getDeclaredField("mWindowVisibility");
            visibility.setAccessible(true);
            visibility.setInt(info, View.VISIBLE);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        decor.dispatchWindowVisibilityChanged(View.VISIBLE);
    }

    private static void createSurfaces(View view) {
        if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                createSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** The activity in front has the input focus while no dialog or pop-up window is over it. */
    private void passWindowFocus() {
        if (stack.isEmpty()) {
            return;
        }
        ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
        List<View> windows = windows();
        boolean focused = windows.get(windows.size() - 1) == top.get().getWindow().getDecorView();
        if (focused != top.get().hasWindowFocus()) {
            top.windowFocusChanged(focused);
        }
    }

    /** The texts shown now: the activity in front, the windows over it and the last toast. */
    public List<String> texts() {
        List<String> texts = new ArrayList<>();
        if (front() != null) {
            for (View window : windows()) {
                collect(window, texts);
            }
        }
        if (ShadowToast.getLatestToast() != null) {
            texts.add("toast: " + ShadowToast.getTextOfLatestToast());
        }
        return texts;
    }

    /** The texts that the view and the views in it show. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Writes a PNG of the screen: the activity in front, and each window over it centred. */
    public void screenshot(String path) throws IOException {
        View decor = front().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View window : windows()) {
            canvas.save();
            canvas.translate((decor.getWidth() - window.getWidth()) / 2f, (decor.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
