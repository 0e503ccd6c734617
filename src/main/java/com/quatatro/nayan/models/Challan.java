package com.quatatro.nayan.models;

import java.io.Serializable;

/**
 * One offence of the challan catalogue. A new challan is not selected.
 */
public class Challan implements Serializable {
    public String description, code, id, catId;
    public int amount;
    public boolean isSelected = false;
}
