package com.zenrelix.vault;

/**
 * Attribute id arrays read by the app's custom views.
 */
public final class AttributeIds {
    /**
     * GridContentItemView's attributes; index 11 is its integer contentItemStyle (1 = press scale).
     */
    public static final int[] gridContentItemView = R.styleable.GridContentItemView;
}
