/*
 * Runs the app as a small interactive session. run resolves the package's launcher activity,
 * pushes it with launch, and then loops over input lines until the input ends or the back stack
 * empties. The stack list is the shared state: its last Entry is the top activity. Entries are
 * added only by launch and removed by finish or by run's closing loop. After every command settle
 * drains the main looper and turns each activity's started intents and finishing flags into launch
 * and finish calls, so printScreen sees a settled top. tap, menu and printScreen read from the top
 * activity, or from its showing dialog when dialog() finds one.
 */
package com.telnetia.telnetia_discovery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part of Android, for `./run`: starts the manifest's launcher activity in Robolectric,
 * keeps the back stack, and reads commands from standard input (tap TEXT, menu TITLE, back,
 * wait SECONDS), printing the screen after each and saving it as target/screen.png. Not a test:
 * surefire's default includes leave it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    /** An activity on the back stack, and the request code it was started for (-1: none). */
    private static final class Entry {
        /**
         * Kept so the runner can drive this activity's lifecycle (pause, stop, restart, resume,
         * destroy) as other activities cover or uncover it.
         */
        final ActivityController<? extends Activity> controller;
        /**
         * Non-negative only when the activity was started for a result; finish uses it to decide
         * whether onActivityResult goes to the activity below, and run launches the first activity
         * with -1.
         */
        final int requestCode;

        Entry(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }

        /**
         * The live activity the controller built, used wherever views, shadows or callbacks are
         * needed.
         */
        Activity activity() {
            return controller.get();
        }
    }

    /**
     * Bottom first, so top() is the last element; run's loop ends once this empties, which happens
     * when the last activity finishes.
     */
    private final List<Entry> stack = new ArrayList<Entry>();
    /**
     * The toast already printed, so each new toast is reported once: ShadowToast keeps returning
     * the latest one until another is shown.
     */
    private Toast lastToast;

    /**
     * JUnitCore runs the single test method so the Robolectric runner sets up the Android
     * environment; the exit code is 0 only if run ended without failure.
     */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The whole session is this one test method; it returns when input ends or the app closes.
     */
    @Test
    public void run() throws Exception {
        // Frames wait on the looper, 60 a second, rather than moving the clock on themselves, so
        // the progress bar's animation keeps pace with real time.
        ShadowChoreographer.setPaused(true);
        // 16 ms per frame is about 60 frames a second, and the one-frame pause after each command
        // uses this same delay.
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
        // Finds the activity the manifest marks MAIN/LAUNCHER; the class name is then set
        // explicitly because launch only starts intents whose component is in the app's package.
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
        launch(main.setClassName(pkg, launcher.activityInfo.name), -1);
        settle();
        printScreen();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        // Ends on end of input or once a back press or finish has emptied the stack, in which case
        // printScreen has already printed the closed message.
        while (!stack.isEmpty() && (line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            System.out.println("> " + line);
            // Splits off only the command word, so texts with spaces stay whole: 'tap Open web
            // page' gives words[0] 'tap' and arg 'Open web page'; a bare command gets an empty
            // arg.
            String[] words = line.split("\\s+", 2);
            String arg = words.length > 1 ? words[1] : "";
            if (words[0].equals("tap")) {
                tap(arg);
            } else if (words[0].equals("menu")) {
                menu(arg);
            } else if (words[0].equals("back")) {
                // Only asks the activity to go back; if it finishes, settle sees isFinishing and
                // calls finish.
                top().activity().onBackPressed();
            } else if (words[0].equals("wait")) {
                // The looper's clock follows the real one, so it moves by exactly the time asked.
                long start = System.currentTimeMillis();
                // Fractional seconds work: 'wait 1.5' gives 1500 ms; a missing or non-numeric
                // argument throws NumberFormatException, which fails the run.
                long total = (long) (Double.parseDouble(arg) * 1000);
                for (long done = 0; done < total; ) {
                    // At most 50 ms per sleep, so the screen advances in small steps.
                    Thread.sleep(Math.min(50, total - done));
                    // Real elapsed time, capped at total, minus what the looper has already been
                    // moved; if a sleep overshoots to 1520 ms with total 1500 and done 1450, step
                    // is 50 and done ends exactly at 1500.
                    long step = Math.min(System.currentTimeMillis() - start, total) - done;
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
                    done += step;
                    // Settling inside the wait handles activities that timed callbacks start or
                    // finish as they happen, not only at its end.
                    settle();
                }
            } else {
                // Unknown commands only print this; the frame below still passes and the screen is
                // printed again.
                System.out.println("commands: tap <text>, menu <title>, back, wait <seconds>");
            }
            // One frame passes, as it does on a phone before the next touch (a dialog closes then).
            shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
            settle();
            printScreen();
        }
        // Leaving the app: the top activity is paused and stopped, then each one destroyed.
        if (!stack.isEmpty()) {
            // Only the top is still resumed; launch already paused and stopped each one below, so
            // they need only destroying.
            top().controller.pause().stop();
        }
        while (!stack.isEmpty()) {
            // Destroyed top down, the reverse of the order they were started.
            stack.remove(stack.size() - 1).controller.destroy();
        }
    }

    /**
     * Throws on an empty stack, so every caller first checks isEmpty or runs only while an
     * activity is open.
     */
    private Entry top() {
        return stack.get(stack.size() - 1);
    }

    /** Runs what the main looper has due, then what the activities asked for, until all is done. */
    private void settle() {
        // Repeats until a pass neither launches nor finishes anything, because a new activity's
        // setup or a delivered result can post more work or start and finish further activities.
        boolean changed = true;
        while (changed && !stack.isEmpty()) {
            shadowOf(Looper.getMainLooper()).idle();
            changed = false;
            // Iterates over copies because launch and finish change the stack while the loop runs.
            for (Entry entry : new ArrayList<Entry>(stack)) {
                ShadowActivity.IntentForResult started;
                // Robolectric records started activities instead of opening them; each recorded
                // intent is taken off the queue and started here with the request code it carried.
                while ((started = shadowOf(entry.activity()).getNextStartedActivityForResult()) != null) {
                    launch(started.intent, started.requestCode);
                    changed = true;
                }
            }
            for (Entry entry : new ArrayList<Entry>(stack)) {
                // Finishing activities are closed whether or not they are on top; finish decides
                // how much of the lifecycle is still owed.
                if (entry.activity().isFinishing()) {
                    finish(entry);
                    changed = true;
                }
            }
        }
    }

    /** Starts one of the app's activities on top, in Android's order, or hands the intent out. */
    private void launch(Intent intent, int requestCode) {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // Intents not aimed at one of the app's own activities, such as a browser ACTION_VIEW, are
        // only printed with their data and never pushed.
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(pkg)) {
            System.out.println("opens " + intent.getDataString());
            return;
        }
        Class<? extends Activity> type;
        try {
            // A component in the app's package that cannot be loaded fails the session instead of
            // being skipped.
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Follows Android's order when one activity covers another: the old top pauses, setup
        // creates, starts and resumes the new one, and only then is the old one stopped.
        Entry below = stack.isEmpty() ? null : top();
        if (below != null) {
            below.controller.pause();
        }
        stack.add(new Entry(Robolectric.buildActivity(type, intent), requestCode));
        top().controller.setup();
        if (below != null) {
            below.controller.stop();
        }
    }

    /** Closes a finishing activity; when it was on top, the one below comes back with its result. */
    private void finish(Entry done) {
        // Checked before removal, since top() changes once the entry is gone.
        boolean wasTop = done == top();
        stack.remove(done);
        // An activity finishing beneath the top was already paused and stopped by launch, so
        // destroying it is all that remains and nothing below is resumed.
        if (!wasTop) {
            done.controller.destroy();
            return;
        }
        // Going back: the finishing activity pauses, the one below restarts, receives any result
        // and resumes, and only then is the finished one stopped and destroyed.
        done.controller.pause();
        if (!stack.isEmpty()) {
            Entry below = top();
            below.controller.restart();
            // onActivityResult is protected on Activity, so it is called by reflection, between
            // restart and resume.
            if (done.requestCode >= 0) {
                ShadowActivity result = shadowOf(done.activity());
                ReflectionHelpers.callInstanceMethod(below.activity(), "onActivityResult",
                        ClassParameter.from(int.class, done.requestCode),
                        ClassParameter.from(int.class, result.getResultCode()),
                        ClassParameter.from(Intent.class, result.getResultIntent()));
            }
            below.controller.resume();
        }
        done.controller.stop().destroy();
    }

    /** The top activity's dialog that is showing, if any. */
    private Dialog dialog() {
        // Walks from the newest dialog backwards, so the most recently shown one that is still
        // showing wins.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            Context owner = dialog.getContext();
            // A dialog's context can wrap the activity, for example in a themed context;
            // unwrapping reaches the activity so dialogs owned by covered activities are ignored.
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (dialog.isShowing() && owner == top().activity()) {
                return dialog;
            }
        }
        return null;
    }

    /**
     * While a dialog shows over the top activity, taps search only the dialog, as a phone would
     * send touches to it.
     */
    private View screenRoot() {
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : top().activity().getWindow().getDecorView();
    }

    private void tap(String text) {
        // Matches the first visible TextView, depth first, whose trimmed text equals the argument
        // exactly.
        View view = find(screenRoot(), text);
        if (view == null) {
            System.out.println("nothing to tap: " + text);
            return;
        }
        // A view inside a list row is tapped as an item click on that row, so onItemClick
        // listeners get the row's position and id as a real touch would give them.
        for (View row = view; row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        // Otherwise the nearest clickable ancestor gets the click, since a label inside a
        // clickable layout has no listener itself; if none is clickable, the matched view is
        // clicked.
        View clickable = view;
        while (!clickable.isClickable() && clickable.getParent() instanceof View) {
            clickable = (View) clickable.getParent();
        }
        (clickable.isClickable() ? clickable : view).performClick();
    }

    /**
     * Invisible and gone subtrees are skipped, so hidden texts cannot be tapped; the comparison is
     * case-sensitive.
     */
    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Builds a fresh menu on each call through onCreateOptionsMenu, so items reflect the
     * activity's current state; titles must match exactly and onPrepareOptionsMenu is not called.
     */
    private void menu(String title) {
        Activity activity = top().activity();
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(title)) {
                activity.onOptionsItemSelected(item);
                return;
            }
        }
        System.out.println("no menu item: " + title);
    }

    /**
     * Width is always exact; heightMode lets the screen fill the display (EXACTLY) or a dialog
     * wrap its content up to the display height (AT_MOST).
     */
    private static void layout(View root, int width, int height, int heightMode) {
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, heightMode));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped; CompoundButton is tested before Button, its superclass, so
        // checkboxes show their state, e.g. '[x] Don't show again', instead of plain brackets.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String text = ((TextView) view).getText().toString().trim();
            if (view instanceof CompoundButton) {
                text = (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") + text;
            } else if (view instanceof Button) {
                text = "[" + text + "]";
            }
            // Indents the continuation lines of multi-line texts to keep them under their view.
            System.out.println("  " + text.replace("\n", "\n  "));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private void printScreen() throws Exception {
        if (stack.isEmpty()) {
            System.out.println("== the app has closed");
            return;
        }
        Activity activity = top().activity();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int height = activity.getResources().getDisplayMetrics().heightPixels;
        View root = activity.getWindow().getDecorView();
        // Laid out at display size before reading texts, so views have real sizes for both
        // printing and drawing.
        layout(root, width, height, View.MeasureSpec.EXACTLY);
        System.out.println("== " + activity.getClass().getSimpleName());
        printTexts(root);
        // Compared by reference: a toast is printed only when a different Toast object has become
        // the latest.
        if (ShadowToast.getLatestToast() != lastToast) {
            lastToast = ShadowToast.getLatestToast();
            System.out.println("  -- toast: " + ShadowToast.getTextOfLatestToast());
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            View dialogRoot = dialog.getWindow().getDecorView();
            // Dialogs get 90% of the screen width and at most its height; a 1080 px wide screen
            // gives a 972 px dialog.
            layout(dialogRoot, width * 9 / 10, height, View.MeasureSpec.AT_MOST);
            System.out.println("  -- dialog");
            printTexts(dialogRoot);
            // Dims the activity underneath, then centers the dialog: with width 1080 and dialog
            // width 972 the left offset is (1080 - 972) / 2 = 54 px.
            canvas.drawColor(0x99000000);
            canvas.translate((width - dialogRoot.getWidth()) / 2, (height - dialogRoot.getHeight()) / 2);
            dialogRoot.draw(canvas);
        }
        // Overwritten after every command; FileOutputStream throws if the target directory does
        // not exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Flushed so a process reading the output sees the whole screen before the next command is
        // read.
        System.out.flush();
    }
}
