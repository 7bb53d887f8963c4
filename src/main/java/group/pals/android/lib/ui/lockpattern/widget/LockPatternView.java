/*
 * Draws a 3x3 dot grid and turns one touch stroke into an ordered list of cells. onTouchEvent
 * feeds each touch point to addCellAt, which adds the dot under it and any dot it jumped over. On
 * ACTION_UP it hands a copy of the list to the listener. onDraw shows the dots, with chosen dots
 * larger, the lines between them and a line to the finger, unless stealth mode is on. toChars
 * turns a list into the character form that LockPatternActivity compares.
 */
package group.pals.android.lib.ui.lockpattern.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 grid of dots; the user connects dots with one stroke and the listener gets the cells in
 * the order they were touched. In stealth mode the stroke is not drawn.
 */
public class LockPatternView extends View
{
    public static class Cell
    {
        /**
         * There is one shared Cell per position, and Cell does not override equals, so
         * pattern.contains matches only when every cell comes from Cell.of.
         */
        private static final Cell[][] CELLS = new Cell[3][3];

        static {
            for (int r = 0; r < 3; r++) {
                for (int c = 0; c < 3; c++) {
                    CELLS[r][c] = new Cell(r, c);
                }
            }
        }

        public final int row;
        public final int column;

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public static Cell of(int row, int column) {
            return CELLS[row][column];
        }

        /** 0 to 8, row by row. */
        public int getId() {
            // For example, row 1 and column 2 give 1 * 3 + 2 = 5.
            return row * 3 + column;
        }
    }

    public interface OnPatternListener
    {
        void onPatternDetected(List<Cell> pattern);
    }

    private static final int PATTERN_COLOR = Color.rgb(0x1E, 0x88, 0xE5);

    private final List<Cell> pattern = new ArrayList<>();
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternListener listener;
    private boolean stealthMode;
    private boolean drawing;
    private float touchX;
    private float touchY;

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotPaint.setColor(PATTERN_COLOR);
        linePaint.setColor(PATTERN_COLOR);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
    }

    /** The pattern as one character per cell, '0' to '8', in drawing order. */
    public static char[] toChars(List<Cell> cells) {
        char[] result = new char[cells.size()];
        for (int i = 0; i < result.length; i++) {
            // For example, the cells (0,0), (1,1) and (2,2) have ids 0, 4 and 8 and give the chars
            // '0', '4', '8'.
            result[i] = (char) ('0' + cells.get(i).getId());
        }
        return result;
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    public void setInStealthMode(boolean stealthMode) {
        this.stealthMode = stealthMode;
        invalidate();
    }

    public void clearPattern() {
        pattern.clear();
        drawing = false;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Makes the view square at the smaller side; if one side measures 0, the larger side is
        // used instead.
        int size = Math.min(getMeasuredWidth(), getMeasuredHeight());
        if (size == 0) {
            size = Math.max(getMeasuredWidth(), getMeasuredHeight());
        }
        setMeasuredDimension(size, size);
    }

    private float centerX(int column) {
        // Dots sit at 1/6, 3/6 and 5/6 of the side; with a width of 300, column 1 is at 300 * 3 /
        // 6 = 150.
        return getWidth() * (column * 2 + 1) / 6f;
    }

    private float centerY(int row) {
        return getHeight() * (row * 2 + 1) / 6f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Sizes scale with a third of the width: the line width is 1/12 of a cell, and a dot's
        // radius is 1/12 of a cell, or 1/6 when chosen.
        float cell = getWidth() / 3f;
        linePaint.setStrokeWidth(cell / 12f);
        boolean showPath = !stealthMode;
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                // In stealth mode every dot draws at the small size, so the chosen ones cannot be
                // told apart.
                boolean selected = showPath && pattern.contains(Cell.of(r, c));
                canvas.drawCircle(centerX(c), centerY(r), cell / (selected ? 6f : 12f), dotPaint);
            }
        }
        if (!showPath || pattern.isEmpty()) {
            return;
        }
        for (int i = 1; i < pattern.size(); i++) {
            Cell a = pattern.get(i - 1);
            Cell b = pattern.get(i);
            canvas.drawLine(centerX(a.column), centerY(a.row), centerX(b.column), centerY(b.row), linePaint);
        }
        // While the finger is down, a line also runs from the last dot to the touch point.
        if (drawing) {
            Cell last = pattern.get(pattern.size() - 1);
            canvas.drawLine(centerX(last.column), centerY(last.row), touchX, touchY, linePaint);
        }
    }

    /** Adds the dot under the point, and the dot it jumped over on the way from the last one. */
    private void addCellAt(float x, float y) {
        // Maps the point to a grid square; with a width of 300, x = 160 gives (int) (480 / 300) =
        // column 1.
        int column = (int) (x * 3 / getWidth());
        int row = (int) (y * 3 / getHeight());
        if (column < 0 || column > 2 || row < 0 || row > 2) {
            return;
        }
        // The point must be within 70% of half a cell from the dot's centre; on a 300-wide view
        // that is 35 px.
        float radius = getWidth() / 6f * 0.7f;
        if (Math.hypot(x - centerX(column), y - centerY(row)) > radius) {
            return;
        }
        Cell cell = Cell.of(row, column);
        if (pattern.contains(cell)) {
            return;
        }
        if (!pattern.isEmpty()) {
            Cell last = pattern.get(pattern.size() - 1);
            int dr = row - last.row;
            int dc = column - last.column;
            // A middle dot is added only when neither step is 1. From (0,0) to (0,2), dr = 0 and
            // dc = 2, so (0,1) is added first. From (0,0) to (2,2), (1,1) is added. From (0,0) to
            // (1,2), dr = 1, so nothing is added.
            if (Math.abs(dr) != 1 && Math.abs(dc) != 1) {
                Cell middle = Cell.of(last.row + dr / 2, last.column + dc / 2);
                if (!pattern.contains(middle)) {
                    pattern.add(middle);
                }
            }
        }
        pattern.add(cell);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Each new touch starts a new pattern.
                pattern.clear();
                drawing = true;
                addCellAt(touchX, touchY);
                break;
            case MotionEvent.ACTION_MOVE:
                // Batched points between move events are checked too, so a quick swipe does not
                // skip a dot.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    addCellAt(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                addCellAt(touchX, touchY);
                break;
            case MotionEvent.ACTION_UP:
                drawing = false;
                if (!pattern.isEmpty() && listener != null) {
                    // The listener gets a copy, so a later clear or new stroke does not change the
                    // list it holds.
                    listener.onPatternDetected(new ArrayList<>(pattern));
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture clears the pattern without calling the listener.
                clearPattern();
                break;
        }
        invalidate();
        return true;
    }
}
