/*
 * Drives the custom display wizard through its three steps by clicking its views under
 * Robolectric. It checks that the wizard stays open while no template is picked or any field of
 * the template is unset, and that picking another template starts it with no fields. It checks
 * that a four-field template's cells survive two recreations. After each click the helpers flush
 * the main looper, so the next check sees the wizard's reaction to that click.
 */
package com.torritix.myetraining.v3.customdisplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.torritix.myetraining.R;
import com.torritix.myetraining.db.TestDatabase;
import com.torritix.myetraining.entities.TrainingTemplate;
import com.torritix.myetraining.v3.customdisplay.wizard.CustomDisplayWizardControllerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CustomDisplayWizardTest {

    @After
    public void tearDown() throws Exception {
        // Runs after every test, whether it passed or failed.
        TestDatabase.reset();
    }

    /**
     * Runs the tasks already queued on the main looper without moving its clock forward, so
     * delayed posts stay pending.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The recycler is measured and laid out at a fixed 1080x1920 first, because
     * findViewHolderForAdapterPosition only finds holders of laid-out children. A position outside
     * that area gives null here and a NullPointerException.
     */
    private static void clickItem(Activity activity, int position) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /**
     * Tapping a cell of the step 2 template opens the step 3 list, and the item at
     * fieldTypePosition is then picked as that cell's field type.
     */
    private static void configureCell(Activity activity, int cellId, int fieldTypePosition) {
        activity.findViewById(cellId).performClick();
        idle();
        clickItem(activity, fieldTypePosition);
    }

    @Test
    public void threeStepsReturnTheChosenTemplateAndFields() {
        // Mode 1 goes in as an extra and is asserted to come back unchanged in the result's
        // template.
        Intent intent = new Intent().putExtra(CustomDisplayWizardControllerActivity.EXTRA_TRAINING_MODE, 1);
        ActivityController<CustomDisplayWizardControllerActivity> controller =
                Robolectric.buildActivity(CustomDisplayWizardControllerActivity.class, intent).setup();
        CustomDisplayWizardControllerActivity activity = controller.get();
        idle();

        // step 1: next without a template is refused, then the first template (two stacked fields)
        activity.findViewById(R.id.next_button).performClick();
        idle();
        // The wizard is still open, so next without a template did nothing.
        assertFalse(activity.isFinishing());
        clickItem(activity, 0);
        activity.findViewById(R.id.next_button).performClick();
        idle();

        // step 2 with step 3 for each field: speed (item 18 is type 1) and power (item 12 is type 2)
        configureCell(activity, R.id.view1, 18);
        // saving with one field of two is refused
        activity.findViewById(R.id.save_button).performClick();
        idle();
        assertFalse(activity.isFinishing());
        configureCell(activity, R.id.view2, 12);
        activity.findViewById(R.id.save_button).performClick();
        idle();

        // Position 0 picked in step 1 comes back as template index 1. The field types follow cell
        // order, view1 then view2, giving {1, 2}.
        assertTrue(activity.isFinishing());
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        TrainingTemplate template = shadow.getResultIntent()
                .getParcelableExtra(CustomDisplayWizardControllerActivity.EXTRA_CUSTOM_DISPLAY_CONFIGURATION);
        assertEquals(1, template.getMode());
        assertEquals(1, template.getTemplateIndex());
        assertArrayEquals(new int[]{1, 2}, template.getFieldTypes());
    }

    @Test
    public void anotherTemplateStartsWithNoFields() {
        CustomDisplayWizardControllerActivity activity =
                Robolectric.buildActivity(CustomDisplayWizardControllerActivity.class).setup().get();
        idle();
        // both fields of the two stacked ones are set, then back to step 1 for the side-by-side one
        clickItem(activity, 0);
        activity.findViewById(R.id.next_button).performClick();
        idle();
        configureCell(activity, R.id.view1, 18);
        configureCell(activity, R.id.view2, 12);
        // Back leaves step 2 for step 1 with the first template's two fields set, and position 1
        // is then picked instead.
        activity.findViewById(R.id.back_button).performClick();
        idle();
        clickItem(activity, 1);
        activity.findViewById(R.id.next_button).performClick();
        idle();

        // its fields are not set yet, so saving is refused
        activity.findViewById(R.id.save_button).performClick();
        idle();
        // The fields set for the first template do not carry over, so the save is refused.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void fourFieldsComeBackAfterStepThreeIsRecreatedTwice() {
        ActivityController<CustomDisplayWizardControllerActivity> controller =
                Robolectric.buildActivity(CustomDisplayWizardControllerActivity.class).setup();
        idle();
        // Position 4 is a template with at least four cells, since view4 is checked below.
        clickItem(controller.get(), 4);
        controller.get().findViewById(R.id.next_button).performClick();
        idle();
        // Opens step 3 for the first cell, which is the state both recreations must keep.
        controller.get().findViewById(R.id.view1).performClick();
        idle();
        // Each recreate replaces the activity instance, so controller.get() is called again after
        // it. The second recreate restores from state saved by an already restored instance.
        controller.recreate();
        idle();
        controller.recreate();
        idle();

        // Back from step 3 must return to step 2 with its fourth cell visible, not to an empty
        // screen.
        controller.get().onBackPressed();
        idle();
        assertTrue(controller.get().findViewById(R.id.view4).isShown());
    }
}
