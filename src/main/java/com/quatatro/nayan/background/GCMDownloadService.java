/*
 * Runs as a GCM network task on a background thread. It builds the specialist's challan catalogue
 * from the stored offence mapping and merges the six category lists into one. It then loads each
 * challan's tutorial image through Glide at a square peek size. Any failed image makes the whole
 * run ask to be rescheduled, but the loop still tries the rest.
 */
package com.quatatro.nayan.background;

import com.bumptech.glide.Glide;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;
import com.quatatro.nayan.AppSession;
import com.quatatro.nayan.R;
import com.quatatro.nayan.models.Challan;
import com.quatatro.nayan.models.Violations;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the tutorial image of every challan in the specialist's offence mapping into Glide's
 * cache, at the size the challan peek shows it, so a peek needs no download.
 */
public class GCMDownloadService extends GcmTaskService {

    @Override
    public int onRunTask(TaskParams params) {
        Violations violations = new Violations(true, new AppSession(this).getOffenceMapping());
        List<Challan> challans = new ArrayList<>();
        challans.addAll(violations.driving);
        challans.addAll(violations.dangerousDriving);
        challans.addAll(violations.motorVehicle);
        challans.addAll(violations.commercial);
        challans.addAll(violations.dangerousCommercial);
        challans.addAll(violations.parking);
        // The same pixel value serves as width and height, so the loaded variant is square at the
        // peek dimension.
        int size = getResources().getDimensionPixelSize(R.dimen.peek_image_size);
        int result = GcmNetworkManager.RESULT_SUCCESS;
        for (Challan challan : challans) {
            try {
                // get() blocks until the image has loaded. onRunTask already runs off the main
                // thread, so blocking here is allowed.
                Glide.with(getApplicationContext()).load("https://images.example/challan_tutorials/" + challan.id + ".jpg")
                        .fitCenter().into(size, size).get();
            } catch (Exception e) {
                e.printStackTrace();
                // A failure does not stop the loop; the other challans are still loaded, and
                // RESULT_RESCHEDULE is returned at the end.
                result = GcmNetworkManager.RESULT_RESCHEDULE;
            }
        }
        return result;
    }
}
