/*
 * Runs the app's activities under Robolectric in place of a device. start builds the launcher
 * activity. Each action works on the top activity or its open dialog. settle then idles the main
 * looper and opens or finishes activities until nothing changes. Screens are kept in this class's
 * own stack of controllers rather than by the system. toasts counts those already reported, so
 * screen() shows only a new one.
 */
package standins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fendelin.autoid.sdk.scan.ScanManager;
import com.valbetor.ht_ydt.lib.KeyMapping;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Stand-in for the handheld terminal, the device the app runs on. It runs the app under
 * Robolectric: starts the launcher activity of the manifest, keeps the stack of screens the app
 * opens and closes, and gives a worker's hands: tap, type, choose, scan, the P1 to P4 keys, back,
 * and the buttons of the open dialog. Each step waits until the app's requests are answered.
 * screen() describes what the terminal shows.
 */
public class Handheld {

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private int toasts;

    /** Writes config files into the app's files folder, as an earlier run would have left them. */
    public static void install(String fileName, String content) throws IOException {
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        Files.write(new File(dir, fileName).toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /** Starts the app as the terminal's launcher does. */
    public static Handheld start() throws Exception {
        // Requests run on the UI thread and their replies are posted to it, so every step ends
        // with its replies handled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        ScanManager.getDefaultInstance(app).releaseScanManager();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Handheld handheld = new Handheld();
        handheld.open(launch);
        handheld.settle();
        return handheld;
    }

    public Activity top() {
        return stack.peek().get();
    }

    /**
     * No system resolves intents here, unlike a device: an intent must name its activity class,
     * and only the top controller is paused and stopped before the new one is pushed.
     */
    private void open(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        if (!stack.isEmpty()) {
            stack.peek().pause().stop();
        }
        stack.push(Robolectric.buildActivity(screen, intent));
        stack.peek().setup();
    }

    /** Runs what the app posted, then follows the screens it opened or closed. */
    public void settle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (int round = 0; round < 50; round++) {
            // Each round advances Robolectric's paused clock by 1.5 s instead of waiting, so posts
            // delayed up to that long run. After 50 rounds settle returns even if screens are
            // still changing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                open(next);
            } else if (!stack.isEmpty() && top().isFinishing()) {
                stack.pop().pause().stop().destroy();
                if (!stack.isEmpty()) {
                    stack.peek().restart().resume();
                }
            } else {
                return;
            }
        }
    }

    public View view(String id) {
        Dialog dialog = dialog();
        int res = top().getResources().getIdentifier(id, "id", top().getPackageName());
        View view = dialog == null ? null : dialog.findViewById(res);
        view = view != null ? view : top().findViewById(res);
        if (view == null) {
            throw new IllegalArgumentException("no view " + id + " on " + top().getClass().getSimpleName());
        }
        return view;
    }

    public String text(String id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** A finger: a disabled view takes no tap and no typing. */
    private View enabled(String id) {
        View view = view(id);
        if (!view.isEnabled()) {
            throw new IllegalStateException(id + " is disabled");
        }
        return view;
    }

    public Handheld tap(String id) throws Exception {
        enabled(id).performClick();
        settle();
        return this;
    }

    public Handheld type(String id, String text) throws Exception {
        ((TextView) enabled(id)).setText(text);
        settle();
        return this;
    }

    /** Chooses the entry of a spinner or list that reads text. */
    public Handheld choose(String id, String text) throws Exception {
        AdapterView<?> list = (AdapterView<?>) view(id);
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Rows are built fresh from the adapter rather than taken from the laid-out list. A
            // spinner is set with setSelection instead of its dropdown being opened.
            View row = adapter.getView(i, null, list);
            if (text.equals(texts(row).trim())) {
                if (list instanceof ListView) {
                    row.performClick();
                } else {
                    list.setSelection(i);
                }
                settle();
                return this;
            }
        }
        throw new IllegalArgumentException("no entry " + text + " in " + id);
    }

    /** Taps row n (from 0) of the screen's list. */
    public Handheld row(int n) throws Exception {
        rowView(list(), n).performClick();
        settle();
        return this;
    }

    public Handheld scan(String barcode) throws Exception {
        // The scanner stub hands the text to its listeners on this thread, always as a successful
        // QR decode.
        ScanManager.scan(barcode);
        settle();
        return this;
    }

    public Handheld key(KeyMapping key) throws Exception {
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key.getId()));
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key.getId()));
        settle();
        return this;
    }

    public Handheld back() throws Exception {
        top().onBackPressed();
        settle();
        return this;
    }

    /** Taps a button of the open dialog by its text, e.g. "OK", "Yes", "Delete". */
    public Handheld answer(String button) throws Exception {
        View found = find(dialog().getWindow().getDecorView(), button);
        if (found == null) {
            throw new IllegalArgumentException("no button " + button + " in the dialog");
        }
        found.performClick();
        settle();
        return this;
    }

    /** The dialog open over the screen in front, the newest when there are several. */
    public Dialog dialog() {
        Dialog open = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context owner = dialog.getContext();
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (dialog.isShowing() && owner == top()) {
                open = dialog;
            }
        }
        return open;
    }

    /** The text of the open dialog, "" when none is open. */
    public String dialogText() {
        Dialog dialog = dialog();
        return dialog == null ? "" : texts(dialog.getWindow().getDecorView()).trim();
    }

    public RecyclerView list() {
        List<View> views = new ArrayList<>();
        collect(top().getWindow().getDecorView(), views);
        List<RecyclerView> lists = lists(views);
        if (lists.isEmpty()) {
            throw new IllegalStateException("no list on " + top().getClass().getSimpleName());
        }
        return lists.get(0);
    }

    /** The texts of each row of the screen's list, as bound by its adapter. */
    public List<String> rows() {
        RecyclerView list = list();
        List<String> rows = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            rows.add(texts(rowView(list, i)).trim());
        }
        return rows;
    }

    @SuppressWarnings("unchecked")
    private static View rowView(RecyclerView list, int n) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        // Creates and binds a new holder outside the list for each call, so rows beyond the screen
        // are included and a tap lands on a view not attached to the RecyclerView.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(n));
        adapter.bindViewHolder(holder, n);
        return holder.itemView;
    }

    /** What the terminal shows: the screen's views, its list, the open dialog and a new toast. */
    public String screen() {
        StringBuilder out = new StringBuilder("== " + top().getClass().getSimpleName() + " ==\n");
        List<View> views = new ArrayList<>();
        collect(top().getWindow().getDecorView(), views);
        for (View view : views) {
            String line = describe(view);
            if (!line.isEmpty()) {
                out.append("  ").append(line).append('\n');
            }
        }
        for (RecyclerView list : lists(views)) {
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
                out.append("  row ").append(i).append(": ").append(texts(rowView(list, i)).trim()).append('\n');
            }
        }
        if (dialog() != null) {
            out.append("  [dialog] ").append(dialogText().replace('\n', ' ')).append('\n');
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            out.append("  [toast] ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }

    private static List<RecyclerView> lists(List<View> views) {
        List<RecyclerView> lists = new ArrayList<>();
        for (View view : views) {
            if (view instanceof RecyclerView) {
                lists.add((RecyclerView) view);
            }
        }
        return lists;
    }

    private static String describe(View view) {
        // Only ids whose top byte is 0x7f, the app's own package, get a name; generated ids such
        // as 0x00000001 show as none.
        String id = view.getId() > 0 && view.getId() >>> 24 == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : "";
        String state = view.isEnabled() ? "" : " (disabled)";
        if (view instanceof CompoundButton) {
            state += ((CompoundButton) view).isChecked() ? " [x]" : " [ ]";
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString() : "";
            if (shown.isEmpty() && id.isEmpty()) {
                return "";
            }
            String hint = text.getHint() == null ? "" : text.getHint().toString();
            return (id.isEmpty() ? "-" : id) + ": " + (shown.isEmpty() ? "<" + hint + ">" : shown.replace('\n', ' ')) + state;
        }
        if (view instanceof ImageButton) {
            return id + ": [" + view.getContentDescription() + "]" + state;
        }
        if (view instanceof AdapterView && !(view instanceof ListView)) {
            Object item = ((AdapterView<?>) view).getSelectedItem();
            return id + ": " + (item == null ? "<none>" : item) + " (choose)" + state;
        }
        return "";
    }

    private static void collect(View view, List<View> into) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        into.add(view);
        if (view instanceof ViewGroup && !(view instanceof AdapterView) && !(view instanceof RecyclerView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), into);
            }
        }
    }

    private static String texts(View view) {
        List<View> views = new ArrayList<>();
        collect(view, views);
        StringBuilder out = new StringBuilder();
        for (View each : views) {
            if (each instanceof TextView && ((TextView) each).getText().length() > 0) {
                out.append(((TextView) each).getText()).append(' ');
            }
        }
        return out.toString();
    }

    private static View find(View view, String text) {
        List<View> views = new ArrayList<>();
        collect(view, views);
        for (View each : views) {
            if (each instanceof TextView && each.isClickable() && text.contentEquals(((TextView) each).getText())) {
                return each;
            }
        }
        return null;
    }
}
