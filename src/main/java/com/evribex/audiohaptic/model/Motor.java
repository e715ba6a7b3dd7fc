/*
 * Plain mutable bean that pairs a PositionType with an int index.
 */
package com.evribex.audiohaptic.model;

import com.evribex.audiohaptic.PositionType;

/**
 * One motor: its position and its index (0 to 19) there.
 */
public class Motor {
    private PositionType position;

    /**
     * Defaults to 0, and the setter accepts any int, so the 0 to 19 range is not enforced here.
     */
    private int index;

    public PositionType getPosition() {
        return position;
    }

    public void setPosition(PositionType position) {
        this.position = position;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
