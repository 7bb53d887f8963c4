package com.zenrelix.vault;

/**
 * Has no members; implementing it adds no behaviour of its own.
 */
public interface Marker {
}
