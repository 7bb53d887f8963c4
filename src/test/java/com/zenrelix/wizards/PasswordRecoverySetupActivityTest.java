/*
 * A Robolectric test fills PasswordRecoverySetupActivity's e-mail, question and answer fields. It
 * checks that the next button is enabled only when the e-mail is well formed and both other fields
 * are filled. It then passes the summary and checks that AppPreferences holds the three values and
 * that the activity finishes.
 */
package com.zenrelix.wizards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.zenrelix.vault.AppPreferences;
import com.zenrelix.vault.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Job 10: recovery setup saves e-mail, question and answer. */
@RunWith(RobolectricTestRunner.class)
public class PasswordRecoverySetupActivityTest {

    @Test
    public void savesRecoveryDataAfterValidEntryAndSummary() {
        PasswordRecoverySetupActivity activity = Robolectric.buildActivity(PasswordRecoverySetupActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        View next = activity.findViewById(R.id.next_button);
        TextView email = activity.findViewById(R.id.edit_security_emal);
        TextView question = activity.findViewById(R.id.edit_security_question);
        TextView answer = activity.findViewById(R.id.edit_security_answer);

        // A malformed address alone keeps next disabled.
        email.setText("not-a-mail");
        assertFalse(next.isEnabled());
        email.setText("");
        question.setText("First car?");
        // A question alone, with no valid e-mail and no answer, still keeps next disabled.
        assertFalse(next.isEnabled());
        email.setText("me@example.com");
        answer.setText("Beetle");
        // All three fields now hold valid input; the question text set earlier is still there.
        assertTrue(next.isEnabled());

        // The first click shows the summary page; the second click at the next call saves the data
        // and finishes.
        next.performClick();
        ShadowLooper.idleMainLooper();
        // The summary shows the answer after the prefix "Answer: ".
        assertEquals("Answer: Beetle", ((TextView) activity.findViewById(R.id.answer_summary)).getText().toString());
        next.performClick();

        assertEquals("me@example.com", AppPreferences.getInstance().getSecurityEmail());
        assertEquals("First car?", AppPreferences.getInstance().getSecurityQuestion());
        assertEquals("Beetle", AppPreferences.getInstance().getSecurityAnswer());
        assertTrue(activity.isFinishing());
    }
}
