/*
 * Robolectric tests drive BaseTrainingControllerActivity's program mode with simulated clicks,
 * swipes, presses and dialog input, after seeding programs straight into the database through
 * ProgramHelper for a rider created in setUp. openProgramList builds the activity and stores it in
 * the activity field, so it must run before editFirstSegment, any dialog step or any findViewById
 * on the activity. Almost every UI step is followed by settle, which lets queued and delayed
 * main-looper work run before the next step or assertion. Results are read back through
 * ProgramHelper by program name, and tearDown resets the database so each test starts from an
 * empty one.
 */
package com.torritix.myetraining.v2.basetraining;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torritix.myetraining.Constants;
import com.torritix.myetraining.R;
import com.torritix.myetraining.db.ProgramHelper;
import com.torritix.myetraining.db.SensorsTestRider;
import com.torritix.myetraining.db.TestDatabase;
import com.torritix.myetraining.db.UserHelper;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.Program;
import com.torritix.myetraining.entities.User;
import com.torritix.myetraining.network.ws.StubWs;
import com.torritix.myetraining.v2.basetraining.programmode.ProgramListFragment;
import com.torritix.myetraining.v2.basetraining.programmode.ProgramModeFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Programs through BaseTrainingControllerActivity's program mode: the list with its filter, the
 * editor creating from single segments and sequences, editing, deleting one program and a folder.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgramsTest {

    /**
     * The Robolectric application, used as the context for every database helper.
     */
    private Application app;
    /**
     * Rider who owns every seeded and created program; its id scopes all ProgramHelper reads.
     */
    private User user;
    /**
     * Set only by openProgramList, so it is null until a test opens the program list.
     */
    private BaseTrainingControllerActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Parameters parameters = new Parameters();
        // Weight and birth date are set before the rider is created, so the stored parameters
        // carry them.
        parameters.setWeight(70);
        parameters.setBirthDate(new java.util.Date(0));
        user = SensorsTestRider.create(app, SensorsTestRider.trainer(0, 1), parameters);
        // The licence is set after creation, so updateUser is needed to store it.
        user.setLicence("LICENCE");
        UserHelper.getInstance(app).updateUser(user);
        // Marks this rider as the current user under USER_ID; commit writes synchronously, so the
        // value is stored before any activity is built.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong(Constants.SharedPreferences.USER_ID, user.getId()).commit();
    }

    @After
    public void tearDown() throws Exception {
        // Clears every table so programs from one test never show up in the next.
        TestDatabase.reset();
    }

    private static void settle() {
        // Runs main-looper tasks that are due now or within one second of looper time, so delayed
        // posts finish before the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Stores a power/time program (type 0) with one two-minute segment per wattage, in the order
     * given: seed("Hills", 100, 200) gives 100 W then 200 W.
     */
    private Program seed(String name, int... watts) {
        Program program = new Program();
        program.setName(name);
        program.setType(0);
        // The program is created first because the segments below are attached by program.getId().
        ProgramHelper.getInstance(app).createProgram(program, user.getId());
        List<Program.Segment> segments = new ArrayList<>();
        for (int w : watts) {
            Program.Segment s = new Program.Segment();
            s.setPower(w);
            s.setDuration(2);
            segments.add(s);
        }
        ProgramHelper.getInstance(app).createSegmentBatch(segments, program.getId());
        return program;
    }

    /**
     * Returns the first fragment in the manager that is an instance of type, or null if there is
     * none; child managers are not searched.
     */
    private static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    private static void click(RecyclerView recycler, int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so the
        // position must be on screen or this throws a NullPointerException.
        recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
        settle();
    }

    /**
     * Names of the rider's stored programs in the order getAllPrograms returns them; tests compare
     * this with ordered lists.
     */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (Program p : ProgramHelper.getInstance(app).getAllPrograms(user.getId())) names.add(p.getName());
        return names;
    }

    /** Power/time programs' list, reached from the intro screen as a rider does. */
    private RecyclerView openProgramList() {
        return openProgramList(0);
    }

    /** The list of the type at a row of the type list: power/time, power/distance, slope/time, slope/distance, altimetry, FTP. */
    private RecyclerView openProgramList(int typeRow) {
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // for the clicks below.
        activity = Robolectric.buildActivity(BaseTrainingControllerActivity.class).setup().get();
        settle();
        click(activity.findViewById(R.id.recycler_view), 2);  // power, level, program
        // typeRow picks the program type in the list that the previous click opened; 0 is
        // power/time.
        click(activity.findViewById(R.id.recycler), typeRow);
        // Fails early if the list fragment was not shown, before the caller reads
        // program_recycler.
        assertNotNull(find(activity.getSupportFragmentManager(), ProgramListFragment.class));
        return activity.findViewById(R.id.program_recycler);
    }

    /** A program of a type with one segment per {power, minutes, meters}. */
    private void seedOfType(String name, int type, int[]... segments) {
        // Unlike seed, this sets the type and each segment's duration and distance; every array
        // needs at least three values or values[2] throws.
        Program program = new Program();
        program.setName(name);
        program.setType(type);
        ProgramHelper.getInstance(app).createProgram(program, user.getId());
        List<Program.Segment> list = new ArrayList<>();
        for (int[] values : segments) {
            Program.Segment s = new Program.Segment();
            s.setPower(values[0]);
            s.setDuration(values[1]);
            s.setDistance(values[2]);
            list.add(s);
        }
        ProgramHelper.getInstance(app).createSegmentBatch(list, program.getId());
    }

    /** Opens the editor on the list's first program and selects its first segment. */
    private Fragment editFirstSegment(RecyclerView list) {
        // The row is swiped right before its edit button is clicked; the button is looked up
        // inside that row's view.
        swipe(list, 0, true);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.edit_button).performClick();
        settle();
        // The editor is EditProgramFragment from the v3 package, while the list fragment comes
        // from v2.
        Fragment edit = find(activity.getSupportFragmentManager(),
                com.torritix.myetraining.v3.basetraining.programmode.EditProgramFragment.class);
        View editor = edit.getView().findViewById(R.id.program_editor);
        // Draws the editor once into a throwaway bitmap of its own size, so a drawing pass has run
        // before it is pressed.
        editor.draw(new Canvas(Bitmap.createBitmap(editor.getWidth(), editor.getHeight(), Bitmap.Config.ARGB_8888)));
        // A tap at 30% of the width and 60% of the height of the editor.
        press(editor, editor.getWidth() * 0.3f, editor.getHeight() * 0.6f);
        return edit;
    }

    /**
     * Seeds as above, then stores the folder with a separate update, since the basic seed writes
     * none.
     */
    private Program seed(String name, String folder, int... watts) {
        Program program = seed(name, watts);
        program.setFolder(folder);
        ProgramHelper.getInstance(app).updateProgram(program);
        return program;
    }

    /** Drags a row of the list half its width and more, as a finger does. */
    private static void swipe(RecyclerView list, int position, boolean toRight) {
        // The gesture goes straight to the touch listener the shadow recorded on the list, not
        // through dispatchTouchEvent; on a 1080 px list a right swipe runs from 108 through 593.5
        // to 1079, all at the row's vertical centre.
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        float y = row.getTop() + row.getHeight() / 2f;
        float from = toRight ? list.getWidth() * 0.1f : list.getWidth() * 0.9f;
        float to = toRight ? list.getWidth() - 1 : 1;
        // Event times are 0, 100, 200 and 300 ms after this uptime, giving the listener a gesture
        // with a speed.
        long t = SystemClock.uptimeMillis();
        View.OnTouchListener swipes = shadowOf(list).getOnTouchListener();
        swipes.onTouch(list, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        swipes.onTouch(list, MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0));
        swipes.onTouch(list, MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, to, y, 0));
        swipes.onTouch(list, MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, to, y, 0));
        settle();
    }

    /**
     * A down and an up at the same point 50 ms apart, dispatched through the view, which is read
     * as a tap.
     */
    private static void press(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    /** Holds a repeating button down for one step, then lets it go. */
    private static void holdForOneStep(View button) {
        long t = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // idle() runs only what is due now without moving the looper clock, so one repeat runs
        // before the release and later ones do not.
        shadowOf(Looper.getMainLooper()).idle();   // one step while held
        button.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 1, 1, 0));
        settle();
    }

    private String nameAt(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.name_view)).getText().toString();
    }

    private static AlertDialog dialog() {
        // The latest dialog Robolectric saw shown; callers read it again after each step because a
        // click can open a new dialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Segments of the first stored program with exactly that name, or null when there is none,
     * which is how an unsaved program is detected.
     */
    private List<Program.Segment> segmentsOf(String name) {
        for (Program p : ProgramHelper.getInstance(app).getAllPrograms(user.getId())) {
            if (name.equals(p.getName())) return ProgramHelper.getInstance(app).getAllSegments(p.getId());
        }
        return null;
    }

    @Test
    public void listFilterAndCreateFromSegmentsAndSequences() throws Exception {
        seed("Hills", 100, 200);
        seed("Sprint", 300);
        RecyclerView list = openProgramList();
        // Both seeded programs appear, as they share type 0 and have no folder.
        assertEquals(2, list.getAdapter().getItemCount());

        activity.findViewById(R.id.search_button).performClick();
        settle();
        RecyclerView filters = activity.findViewById(R.id.filter_recycler);
        ((EditText) filters.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.input_view)).setText("Spr");
        // Typing "Spr" in the first filter row's input leaves only Sprint after filtering.
        activity.findViewById(R.id.filter_button).performClick();
        settle();
        list = activity.findViewById(R.id.program_recycler);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Sprint", nameAt(list, 0));
        // the filter's own back button leads back to the list
        activity.findViewById(R.id.search_button).performClick();
        settle();
        activity.findViewById(R.id.back_button).performClick();
        settle();
        // findViewById returns null once the filter view is gone from the hierarchy.
        assertNull(activity.findViewById(R.id.filter_recycler));
        assertNotNull(activity.findViewById(R.id.program_recycler));

        activity.findViewById(R.id.add_button).performClick();
        settle();
        activity.findViewById(R.id.save_button).performClick();   // nothing to save yet
        settle();
        // With no segments, save is refused with a toast instead of a name dialog.
        assertEquals(activity.getString(R.string.message_incoherent_values), ShadowToast.getTextOfLatestToast());
        // Nothing was stored under the editor's default program_editor name.
        assertNull(segmentsOf(activity.getString(R.string.program_editor)));

        activity.findViewById(R.id.segment_single_button).performClick();
        settle();
        ((EditText) dialog().findViewById(R.id.power_value)).setText("250");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();  // 3 min by default
        settle();
        activity.findViewById(R.id.segment_ascending_button).performClick();
        settle();
        android.widget.ListView menu = dialog().getListView();   // insert before or after the selected one
        // Clicks item 1 of the menu; the stored order below shows the sequence placed after the
        // 250 W segment.
        menu.performItemClick(menu.getAdapter().getView(1, null, menu), 1, menu.getAdapter().getItemId(1));
        settle();
        ((EditText) dialog().findViewById(R.id.min_power_value)).setText("100");
        ((EditText) dialog().findViewById(R.id.max_power_value)).setText("200");
        ((EditText) dialog().findViewById(R.id.segment_number_value)).setText("3");
        // Three segments from 100 W to 200 W are spaced (200 - 100) / (3 - 1) = 50 W apart: 100,
        // 150 and 200.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        activity.findViewById(R.id.save_button).performClick();
        settle();
        ((EditText) dialog().findViewById(R.id.name_value)).setText("Steady");
        // Saving with segments asks for a name, and the program is then looked up by that name.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        List<Program.Segment> segments = segmentsOf("Steady");
        assertEquals(4, segments.size());   // 250 W, then 100, 150 and 200 W climbing
        assertEquals(250, segments.get(0).getPower());
        assertEquals(3.0, segments.get(0).getDuration(), 0.001);
        assertEquals(100, segments.get(1).getPower());
        assertEquals(150, segments.get(2).getPower());
        assertEquals(200, segments.get(3).getPower());
    }

    @Test
    public void editDeleteOneAndAFolder() throws Exception {
        seed("Hills", 100, 200);
        seed("Monday", "Week", 150);
        seed("Tuesday", "Week", 180);
        RecyclerView list = openProgramList();
        assertEquals(2, list.getAdapter().getItemCount());   // Hills and the Week folder

        Fragment edit = editFirstSegment(list);
        holdForOneStep(edit.getView().findViewById(R.id.increase_segment_power_button));
        // Saves while the editor stays open; the back presses below leave it.
        edit.getView().findViewById(R.id.save_button).performClick();
        settle();
        List<Program.Segment> hills = segmentsOf("Hills");
        assertEquals(105, hills.get(0).getPower());   // one 5 W step
        assertEquals(200, hills.get(1).getPower());
        edit.getView().findViewById(R.id.back_button).performClick();  // closes the tip shown over the editor
        settle();
        // The second back press leaves the editor for the program list, which is then looked up
        // again.
        edit.getView().findViewById(R.id.back_button).performClick();
        settle();
        list = activity.findViewById(R.id.program_recycler);
        assertEquals(2, list.getAdapter().getItemCount());

        // A left swipe is followed by a click on the row's delete button; row 0 is Hills, removed
        // at once with no dialog.
        swipe(list, 0, false);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.delete_button).performClick();
        settle();
        assertEquals(Arrays.asList("Monday", "Tuesday"), names());

        list = activity.findViewById(R.id.program_recycler);
        assertEquals(1, list.getAdapter().getItemCount());
        swipe(list, 0, false);   // the folder: all its programs, after a confirmation
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.delete_button).performClick();
        settle();
        // Unlike a single program, a folder asks for confirmation, and confirming removes every
        // program in it.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(names().isEmpty());
    }

    @Test
    public void deletingAProgramLeavesTheOtherOpenDeleteOnItsOwnProgram() throws Exception {
        seed("A", 100);
        seed("B", 100);
        seed("C", 100);
        RecyclerView list = openProgramList();
        list.scrollToPosition(1);   // a row fills the list
        settle();
        swipe(list, 1, false);
        list.scrollToPosition(0);
        settle();
        swipe(list, 0, false);
        // Deleting A moves B to position 0.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.delete_button).performClick();
        settle();
        assertEquals(Arrays.asList("B", "C"), names());
        // No new swipe: B's delete button, opened earlier, is clicked at its new position.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.delete_button).performClick();
        settle();
        assertEquals(Arrays.asList("C"), names());   // B's delete stayed on B
    }

    @Test
    public void savingADistanceSegmentUnchangedKeepsItsMeters() throws Exception {
        // Type 1 is power/distance, with durations of 0 and distances of 5250 m and 1000 m.
        seedOfType("Ride", 1, new int[] {100, 0, 5250}, new int[] {200, 0, 1000});
        Fragment edit = editFirstSegment(openProgramList(1));   // power/distance
        edit.getView().findViewById(R.id.edit_button).performClick();
        settle();
        // Confirms the segment dialog untouched; the 5.2 km it shows must not be written back as
        // 5200 m.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();   // 5.2 km shown, left as is
        settle();
        edit.getView().findViewById(R.id.save_button).performClick();
        settle();
        assertEquals(5250, segmentsOf("Ride").get(0).getDistance());
    }

    @Test
    public void aSlopeSegmentWithoutASlopeIsRefused() throws Exception {
        openProgramList(2);   // slope/time
        activity.findViewById(R.id.add_button).performClick();
        settle();
        activity.findViewById(R.id.segment_single_button).performClick();
        settle();
        ((EditText) dialog().findViewById(R.id.power_value)).setText("");
        // For a slope type the power_value field holds the slope, so leaving it empty must give an
        // invalid-field toast naming the slope.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(activity.getString(R.string.message_invalid_field, activity.getString(R.string.slope)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lengtheningAnFtpSegmentSavesNoWork() throws Exception {
        // Type 5 matches the FTP list opened at row 5; two 2-minute segments at 100 and 120.
        seedOfType("Test", 5, new int[] {100, 2, 0}, new int[] {120, 2, 0});
        Fragment edit = editFirstSegment(openProgramList(5));   // FTP, in percent
        holdForOneStep(edit.getView().findViewById(R.id.increase_segment_duration_button));
        edit.getView().findViewById(R.id.save_button).performClick();
        settle();
        // Only the first stored program is checked; its total work stays 0 after the duration
        // change.
        assertEquals(0, ProgramHelper.getInstance(app).getAllPrograms(user.getId()).get(0).getTotalWork());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi") // a phone's 1080 x 1920 screen
    public void programFirstPageShowsValuesAndRemainingTimeOnAPhone() throws Exception {
        seed("Hills", 100, 200);
        // Clicking the only row opens the program's training screen, where start is pressed.
        click(openProgramList(), 0);   // the program's training screen
        activity.findViewById(R.id.start_stop_button).performClick();
        settle();
        Fragment mode = find(activity.getSupportFragmentManager(), ProgramModeFragment.class);
        // The page is found in ProgramModeFragment's child manager, not the activity's.
        View page = find(mode.getChildFragmentManager(), AggregateDataFragment.class).getView();
        View bar = page.findViewById(R.id.program_progress_bar);
        View[] shown = {bar, page.findViewById(R.id.cadence_value), page.findViewById(R.id.heart_rate_value),
                page.findViewById(R.id.power_value), page.findViewById(R.id.speed_value)};
        StubWs.assertOnScreen(shown);
        Rect visible = new Rect();
        for (View view : shown) {   // whole, inside the pager's page
            // getGlobalVisibleRect must report the view visible with a visible height equal to its
            // full height, so no value is cut off at the top or bottom.
            assertTrue(view.getGlobalVisibleRect(visible) && visible.height() == view.getHeight());
        }
        // the remaining time is drawn white beyond the bar's red fill
        assertEquals(Color.BLACK, ((ColorDrawable) bar.getBackground()).getColor());
    }
}
