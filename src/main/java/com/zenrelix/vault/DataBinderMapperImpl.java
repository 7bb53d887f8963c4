/*
 * Data-binding mapper for this module that has no layouts of its own. Its layout lookup is empty,
 * so getDataBinder returns null for every id and binding falls through to the two mappers returned
 * by collectDependencies. It also maps tags to layout ids and binding ids to property names from
 * fixed tables.
 */
package com.zenrelix.vault;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * DataBinderMapper implementation
 */
public class DataBinderMapperImpl extends DataBinderMapper {
    /**
     * Empty, so get returns 0 for every layout id and the tag checks below never throw.
     */
    final private static SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(0);

    @Override
    public List<DataBinderMapper> collectDependencies() {
        // Capacity 2 matches the two dependency mappers: the base adapters mapper and Calldorado's
        // mapper.
        ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(2);
        result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        result.add(new com.calldorado.android.DataBinderMapperImpl());
        return result;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId)
    {
        if (INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId) > 0) {
            if (view.getTag() == null) {
                throw new RuntimeException("view must have a tag");
            }
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] view, int layoutId)
    {
        // A null or empty array returns null before view[0] is read.
        if(view == null || view.length == 0) {
            return null;
        }
        if (INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId) > 0) {
            if (view[0].getTag() == null) {
                throw new RuntimeException("view must have a tag");
            }
        }
        return null;
    }
    @Override
    public int getLayoutId(String tag) {
        if (tag == null) {
            return 0;
        }
        // The map is empty, so every tag, like null, resolves to 0.
        final Integer tmpVal = LayoutIdHolder.layoutIds.get(tag);
        return tmpVal == null ? 0 : tmpVal;
    }

    @Override
    public String convertBrIdToString(int localId) {
       // Ids 0 to 3 have names; SparseArray.get returns null for any other id.
       return BrIdHolder.brNames.get(localId);
   }

    private static class LayoutIdHolder {
        final static HashMap<String, Integer> layoutIds = new HashMap<>(0);
    }

    private static class BrIdHolder {
        /**
         * Sized for the four entries put in the static block below.
         */
        final static SparseArray<String> brNames = new SparseArray<>(4);
        static {
            brNames.put(0, "_all");
            brNames.put(1, "includingz");
            brNames.put(2, "includus");
            brNames.put(3, "onClickClass");
        }
    }
}
