package com.quatatro.nayan.models;

/**
 * A store product. price and quantity are whole numbers kept as text.
 */
public class Item {
    public String id, name, price, quantity;
    public int image;
}
