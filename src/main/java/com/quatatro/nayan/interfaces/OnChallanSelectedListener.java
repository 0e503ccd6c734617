/*
 * Reports a challan and whether it is now selected or deselected.
 */
package com.quatatro.nayan.interfaces;

import com.quatatro.nayan.models.Challan;

public interface OnChallanSelectedListener {
    void onChallanSelected(Challan challan, boolean selected);
}
