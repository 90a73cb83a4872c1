/*
 * Static helpers that let Robolectric tests operate settings screens by hand: they advance the
 * main looper, lay views out at a fixed 1080-pixel width, find RecyclerView rows by the text they
 * display and answer the latest number dialog. Looper work comes at three strengths: idle runs
 * only what is due now, waitForIdle moves the clock two seconds, and waitFor polls a condition
 * while sleeping the real thread and moving the clock. row lays the list out tall before
 * searching, so rows a phone screen would scroll away can still be found and clicked.
 */
package com.torritix.myetraining.v3.settings;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torritix.myetraining.R;

import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test helper: drives settings screens the way a finger does. */
public final class SettingsScreens {

    private SettingsScreens() {
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (tasks on background threads, the stand-in server). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 400 rounds of 10 ms real sleep plus 100 ms of looper time, so background threads
        // get about 4 seconds of wall time and posted work up to 40 seconds of virtual time.
        for (int i = 0; i < 400 && !holds(condition); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Checked once more so that running out of rounds fails the test instead of returning as
        // if the condition held.
        if (!holds(condition)) {
            throw new AssertionError("condition not reached");
        }
    }

    /**
     * An exception or failed assertion from the condition counts as not yet, so conditions may
     * call row or read views that are still missing.
     */
    private static boolean holds(BooleanSupplier condition) {
        try {
            return condition.getAsBoolean();
        } catch (RuntimeException | AssertionError notYet) {
            return false;
        }
    }

    /** Lets animations and delayed posts run out. */
    public static void waitForIdle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Exact 1080-pixel width, height up to 20000 as the content needs, then laid out at least 1920
     * tall so short content still fills a phone-sized screen.
     */
    public static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 1080, Math.max(view.getMeasuredHeight(), 1920));
    }

    /** The row of the list whose text views show the given text. */
    public static View row(RecyclerView recycler, String text) {
        // A 50000-pixel exact height makes the RecyclerView bind holders far beyond one screen, so
        // rows are found by adapter position even where a real screen would need scrolling.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(50000, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 50000);
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(i);
            // A null holder is a position that was not laid out; the first matching row wins, so a
            // text shown by several rows resolves to the topmost.
            if (holder != null && shows(holder.itemView, text)) {
                return holder.itemView;
            }
        }
        throw new AssertionError("no row showing " + text);
    }

    /** Types the value into the number dialog just shown and presses its OK. */
    public static void enterNumber(String value) {
        idle();
        // Takes whatever AlertDialog was shown last, so the number dialog must be the most recent
        // one.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.number_input)).setText(value);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    public static void clickRow(RecyclerView recycler, String text) {
        row(recycler, text).performClick();
        idle();
    }

    private static boolean shows(View view, String text) {
        // contentEquals compares with any CharSequence, spanned text included; the whole text must
        // match, not part of it.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        // Depth-first over the children, so a matching label nested anywhere inside the row
        // counts.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (shows(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
