/*
 * Grid-cell image view that keeps its own selected and scaled flags. On each draw it chooses a
 * background drawable from the selected flag and reapplies a fixed padding. When the style
 * attribute is 1, a touch-down enlarges the view to 1.05 through setViewScale, which also records
 * whether the view is scaled. setSelect only stores the flag, so the matching background appears
 * on the next draw.
 */
package com.zenrelix.photodeskimport.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import com.zenrelix.vault.AttributeIds;
import com.zenrelix.vault.R;
import com.zenrelix.vault.VaultApp;

import app.util2.DensityUtils;

public class GridContentItemView extends AppCompatImageView {

    /**
     * Read back through the isSelected override, so View's own setSelected state never reaches
     * onDraw; only setSelect changes which background is drawn.
     */
    private boolean selected = false;
    private boolean scaled = false;
    private Context context;
    private int  style;
    int padding = 0;

    public GridContentItemView (Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        TypedArray attributes = context.obtainStyledAttributes(attrs,
                AttributeIds.gridContentItemView);
        // Reads contentItemStyle and defaults to 1. Only style 1 enables the press scale effect.
        style = attributes.getInt(R.styleable.GridContentItemView_contentItemStyle, 1);
        attributes.recycle();

        // Computed once as 2dp in pixels from the application's resources and truncated by the
        // cast; at density 3.0 this is 6px. The same value is reused on all four sides.
        padding = (int)DensityUtils.dpToPx(VaultApp.getInstance().getResources(), 2);
    }


    public boolean isScaled() {
        return scaled;
    }

    @Override
    public boolean isSelected()
    {
        return selected;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // Runs after super.onDraw, so the background and padding set here are based on the flag as
        // it stands during the current draw.
        if(isSelected())
        {
            this.setBackgroundResource(R.drawable.image_background_selected);
            setPadding(padding, padding, padding, padding);
        }
        else
        {
            this.setBackgroundResource(R.drawable.new_folder_view_list_grid_selector_no_border);
            setPadding(padding, padding, padding, padding);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (style ==1)
        {
            // Only ACTION_DOWN is acted on; every event, including the down, still goes to
            // super.onTouchEvent, so normal click handling is unchanged.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    setViewScale(1.05f);
                    Log.i("Vault", "On Event Down");
                    break;
            }
        }
        return super.onTouchEvent(event);
    }

    public void setSelect(boolean select)
    {
        selected = select;
    }

    public void setViewScale(float scale)
    {
        // Exact float comparison: 1.05f sets scaled to true, and only exactly 1.0f clears it.
        if( scale == 1.0f )
        {
            scaled = false;
        }
        else
        {
            scaled = true;
        }
        Log.i("Vault", "SetViewScale: " + scale);
        setPadding(padding, padding, padding, padding);
        this.setScaleX(scale);
        this.setScaleY(scale);

    }
}
