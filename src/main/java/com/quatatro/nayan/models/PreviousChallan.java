package com.quatatro.nayan.models;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * One capture saved from the current video: its images, plate, challans and pressed super
 * buttons. Every new capture gets its own non-zero id.
 */
public class PreviousChallan {
    private static final AtomicLong lastId = new AtomicLong();

    public long id = lastId.incrementAndGet();
    public String imageVehicle, imageNumberPlate, amount, captureTime, vehicleNumber;
    public ArrayList<String> challanIds = new ArrayList<>();
    public ArrayList<String> superButtons = new ArrayList<>();
    public boolean isActive;
}
