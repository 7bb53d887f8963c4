/*
 * Converts a lock pattern between a character array and a list of LockPatternView cells, in both
 * directions, with a Context passed to each conversion.
 */
package app.util3;

import android.content.Context;

import androidx.annotation.NonNull;

import group.pals.android.lib.ui.lockpattern.widget.LockPatternView;

import java.util.List;

public interface PatternCodec
{
    List<LockPatternView.Cell> toCells(Context context, @NonNull char[] pattern);
    char[] toPattern(Context context, List<LockPatternView.Cell> pattern);
}
