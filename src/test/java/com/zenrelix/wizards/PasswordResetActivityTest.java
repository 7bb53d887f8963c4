/*
 * Robolectric tests cover PasswordResetActivity's two routes: answering the stored security
 * question, or entering a code that the app mails and StandInServer receives. start clears the
 * first-start flag so that assertSetupRestarted can detect that a completed reset set it again.
 * page finds wizard pages under the fragment in wizard_ui_holder by their pager tag. The mail
 * tests poll because delivery runs off the test thread. The failure test points the "vault.server"
 * system property at a path that does not exist and restores it in finally, so later tests reach
 * the working server.
 */
package com.zenrelix.wizards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.zenrelix.vault.AppPreferences;
import com.zenrelix.vault.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import standin.StandInServer;

/** Job 11: forgot password, by security question and by a code sent by e-mail. */
@RunWith(RobolectricTestRunner.class)
public class PasswordResetActivityTest {

    private static PasswordResetActivity start() {
        // Cleared before each start so that a reset switching it back to true shows up in
        // assertSetupRestarted.
        AppPreferences.getInstance().setFirstStart(false);
        PasswordResetActivity activity = Robolectric.buildActivity(PasswordResetActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static View page(PasswordResetActivity activity, int position) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.wizard_ui_holder).getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + position).getView();
    }

    private static void click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void assertSetupRestarted(PasswordResetActivity activity) {
        // A completed reset starts SetupActivity with the "reset" extra set, marks first start
        // again and finishes this activity.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("reset", false));
        assertTrue(AppPreferences.getInstance().isFirstStart());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resetBySecurityQuestion() {
        AppPreferences.getInstance().setSecurityQuestion("Pet?");
        AppPreferences.getInstance().setSecurityAnswer("Rex");
        PasswordResetActivity activity = start();
        View step1 = page(activity, 0);
        assertEquals("Pet?", ((TextView) step1.findViewById(R.id.edit_security_question)).getText().toString());
        ((TextView) step1.findViewById(R.id.edit_security_answer)).setText("Rex");
        click(activity.findViewById(R.id.next_button));
        assertEquals(View.VISIBLE, page(activity, 1).findViewById(R.id.success_holder).getVisibility());
        click(activity.findViewById(R.id.next_button));
        assertSetupRestarted(activity);
    }

    @Test
    public void resetByCodeSentToTheMailServer() throws Exception {
        StandInServer.start(0);
        // Counts the mails already received before this test starts, so a new mail can be told
        // apart from mails left by earlier tests.
        int sent = StandInServer.mails().size();
        AppPreferences.getInstance().setSecurityEmail("me+vault@example.com");
        PasswordResetActivity activity = start();
        click(activity.findViewById(R.id.next_button));
        // Waits up to 100 rounds of 100 ms, about ten seconds, for the mail count to change,
        // because sending runs on another thread.
        for (int i = 0; i < 100 && StandInServer.mails().size() == sent; i++) {
            Thread.sleep(100);
        }
        List<StandInServer.Mail> mails = StandInServer.mails();
        // Takes the newest mail, since the list can still hold mails from earlier tests.
        StandInServer.Mail mail = mails.get(mails.size() - 1);
        assertEquals("me+vault@example.com", mail.to);

        ((TextView) page(activity, 1).findViewById(R.id.edit_security_emal)).setText(mail.code);
        click(activity.findViewById(R.id.next_button));
        assertSetupRestarted(activity);
    }

    @Test
    public void failedMailReturnsToTheFirstStepWithAnError() throws Exception {
        // The base address returned here is used to build the failing path and is restored
        // afterwards.
        String base = StandInServer.start(0);
        System.setProperty("vault.server", base + "/down"); // no such path: the server answers 404
        try {
            AppPreferences.getInstance().setSecurityEmail("me@example.com");
            PasswordResetActivity activity = start();
            click(activity.findViewById(R.id.next_button));
            ViewPager pager = activity.findViewById(R.id.pager);
            // Stays in the loop while the pager is on page 1, idling the looper each round so a
            // failure callback posted to the main thread can move it back to page 0. It stops
            // after 50 rounds, about five seconds.
            for (int i = 0; i < 50 && pager.getCurrentItem() == 1; i++) {
                Thread.sleep(100);
                ShadowLooper.idleMainLooper();
            }
            assertEquals(0, pager.getCurrentItem());
            TextView email = page(activity, 0).findViewById(R.id.edit_security_emal);
            // On failure the e-mail field on the first page shows the generic error string.
            assertEquals(activity.getString(R.string.error), email.getError().toString());
        } finally {
            System.setProperty("vault.server", base);
        }
    }

    @Test
    public void wrongAnswerOrWrongCodeDoesNotReset() throws Exception {
        AppPreferences.getInstance().setSecurityQuestion("Pet?");
        AppPreferences.getInstance().setSecurityAnswer("Rex");
        PasswordResetActivity activity = start();
        TextView question = page(activity, 0).findViewById(R.id.edit_security_question);
        question.setText("Pet?");
        ((TextView) page(activity, 0).findViewById(R.id.edit_security_answer)).setText("Max");
        click(activity.findViewById(R.id.next_button));
        // A wrong answer puts enter_valid_qa on the question field and keeps the pager on page 0.
        assertEquals(activity.getString(R.string.enter_valid_qa), question.getError().toString());
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());

        StandInServer.start(0);
        AppPreferences.getInstance().setSecurityEmail("me@example.com");
        activity = start();
        click(activity.findViewById(R.id.next_button)); // e-mail is the preselected way
        TextView code = page(activity, 1).findViewById(R.id.edit_security_emal);
        code.setText("00000000");
        click(activity.findViewById(R.id.next_button));
        // The rejected code puts unlock_code_error on the field, starts no activity and leaves
        // first start false, so nothing was reset.
        assertEquals(activity.getString(R.string.unlock_code_error), code.getError().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(AppPreferences.getInstance().isFirstStart());
    }
}
