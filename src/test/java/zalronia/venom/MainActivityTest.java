/*
 * Checks MainActivity's page switching and password gating. The bottom tabs change pages only
 * after the prompt is answered once per session, and a wrong answer returns to Home. A new
 * password is stored and demanded by the next activity, and back pops a stacked page. One test
 * uses AutoCalculateActivity to check that a touch outside a focused field drops focus and the
 * soft keyboard.
 */
package zalronia.venom;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioGroup;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import q.rorbin.verticaltablayout.VerticalTabLayout;
import zalronia.venom.fragments.ChannelFragment;
import zalronia.venom.fragments.DelayFragment;
import zalronia.venom.fragments.EqualizerFragment;
import zalronia.venom.fragments.FileListFragment;
import zalronia.venom.fragments.HomeFragment;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zalronia.venom.ScreensTest.click;
import static zalronia.venom.ScreensTest.shown;
import static zalronia.venom.ScreensTest.start;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @BeforeClass
    public static void noNetwork() throws IOException {
        ScreensTest.noNetwork();
    }

    /** Types into the latest password prompt and presses one of its buttons. */
    private static AlertDialog answer(String password, int button) {
        // The prompt is taken as the latest dialog, so call this right after the click that raised
        // it.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.password_edit)).setText(password);
        click(prompt.getButton(button));
        return prompt;
    }

    @Test
    public void tabsSwitchPagesAndThePasswordIsAskedOncePerSession() {
        MainActivity a = start();
        click(a.findViewById(R.id.tabSecond));
        assertTrue(shown(a) instanceof HomeFragment);
        // Only the right answer switches the page; the other tabs then open with no new prompt, so
        // one dialog is shown in all.
        answer("666666", AlertDialog.BUTTON_POSITIVE);
        assertTrue(shown(a) instanceof EqualizerFragment);
        click(a.findViewById(R.id.tabThird));
        assertTrue(shown(a) instanceof DelayFragment);
        click(a.findViewById(R.id.tabFourth));
        assertTrue(shown(a) instanceof ChannelFragment);
        click(a.findViewById(R.id.tabFirst));
        assertTrue(shown(a) instanceof HomeFragment);
        click(a.findViewById(R.id.tabSecond));
        assertTrue(shown(a) instanceof EqualizerFragment);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void wrongPasswordKeepsHomeAndShowsTheError() {
        MainActivity a = start();
        String error = a.getString(R.string.dialog_password_error);
        for (int button : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL}) {
            ShadowToast.reset();
            click(a.findViewById(R.id.tabThird));
            // Both buttons refuse a wrong password, and the radio group goes back to the Home tab.
            answer("123456", button);
            assertTrue(ShadowToast.showedToast(error));
            assertEquals(R.id.tabFirst, ((RadioGroup) a.findViewById(R.id.radioGroup)).getCheckedRadioButtonId());
            assertTrue(shown(a) instanceof HomeFragment);
        }
    }

    @Test
    public void modifyWithDefaultStoresANewPasswordThatTheNextPromptTakes() {
        MainActivity a = start();
        SharedPreferences prefs = ((VenomApplication) a.getApplication()).getDefaultSharedPfs();
        click(a.findViewById(R.id.tabSecond));
        // The neutral button with the default opens the change dialog, where a five-character
        // password is refused with a hint and not stored.
        answer("666666", AlertDialog.BUTTON_NEUTRAL);
        answer("12345", AlertDialog.BUTTON_POSITIVE);
        assertEquals(a.getString(R.string.dialog_modify_password_hint), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("password"));
        // Opening the change dialog directly and answering stores the new password in the default
        // shared preferences.
        a.showPasswordModifyDialog();
        answer("secret7", AlertDialog.BUTTON_POSITIVE);

        // A second activity reads the stored password, so the default is now refused on the
        // equalizer tab and on the third left tab.
        MainActivity next = start();
        for (View asks : new View[]{next.findViewById(R.id.tabSecond), ((VerticalTabLayout) next.findViewById(R.id.foot_tab)).getChildAt(2)}) {
            ShadowToast.reset();
            click(asks);
            answer("666666", AlertDialog.BUTTON_NEUTRAL);
            assertTrue(ShadowToast.showedToast(next.getString(R.string.dialog_password_error)));
            assertTrue(shown(next) instanceof HomeFragment);
        }
        click(next.findViewById(R.id.tabSecond));
        answer("secret7", AlertDialog.BUTTON_POSITIVE);
        assertTrue(shown(next) instanceof EqualizerFragment);
    }

    @Test
    public void touchOutsideTheFocusedFieldHidesTheKeyboard() {
        AutoCalculateActivity a = Robolectric.buildActivity(AutoCalculateActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        EditText field = (EditText) a.findViewById(R.id.left_view_1).findViewById(R.id.text_db);
        assertTrue(field.requestFocus());
        // The shadow's current focus is set so that the activity's touch handling sees this field
        // as focused.
        shadowOf(a).setCurrentFocus(field);
        InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(field, 0);
        int[] l = new int[2];
        field.getLocationInWindow(l);
        float y = l[1] + field.getHeight() / 2f;
        // A touch at the field's centre keeps focus and the keyboard; a touch one pixel past its
        // right edge must clear both.
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, l[0] + field.getWidth() / 2f, y, 0));
        assertTrue(field.isFocused());
        assertTrue(shadowOf(imm).isSoftInputVisible());
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, l[0] + field.getWidth() + 1, y, 0));
        assertFalse(field.isFocused());
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    @Test
    public void backPopsTheTabsStackedPage() {
        MainActivity a = start();
        // Left tab 1 pushes the file list; back must pop it to Home rather than finish the
        // activity.
        click(((VerticalTabLayout) a.findViewById(R.id.foot_tab)).getChildAt(1));
        assertTrue(shown(a) instanceof FileListFragment);
        a.onBackPressed();
        assertTrue(shown(a) instanceof HomeFragment);
        assertFalse(a.isFinishing());
    }
}
