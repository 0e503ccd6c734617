/*
 * Shows Challan items from a Violations model in an expandable list of six fixed categories, each
 * group backed by one list in a filtered copy of the model. filter rebuilds those filtered lists
 * from the full lists by a case-insensitive substring match on each description. Selection lives
 * on each Challan's isSelected flag, so the full and filtered lists share it. A row tap toggles
 * the flag and reports it to the OnChallanSelectedListener, while the id-based methods set flags
 * from outside and then re-run filter to refresh the view. A long press on a row peeks an image
 * for that challan, loaded with Glide.
 */
package com.quatatro.nayan.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.quatatro.nayan.AppSession;
import com.quatatro.nayan.R;
import com.quatatro.nayan.interfaces.OnChallanSelectedListener;
import com.quatatro.nayan.models.Challan;
import com.quatatro.nayan.models.Violations;
import com.quatatro.nayan.utils.AppUtils;
import com.peekandpop.shalskar.peekandpop.PeekAndPop;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Expandable list adapter showing the violations grouped by category, with filtering and selection.
 *
 */
public class ViolationsAdapter extends BaseExpandableListAdapter {

    /**
     * Told of selection changes from row taps and from the id-based methods; it is called without
     * a null check, so it must be supplied.
     */
    private OnChallanSelectedListener onChallanSelectedListener;
    /**
     * Full, unfiltered category lists; filter reads from them, and the id-based methods and
     * clearViolationSelections change flags on their items.
     */
    private Violations violations;
    /**
     * Backs every getter the list view uses; its six lists are cleared and refilled by each filter
     * call rather than replaced.
     */
    private Violations filteredViolations;
    /**
     * Used for inflation, resources and sounds, and cast to AppCompatActivity for PeekAndPop, so
     * it must be an activity of that type.
     */
    private Context context;

    public ViolationsAdapter(Violations violations, OnChallanSelectedListener onChallanSelectedListener, Context context) {
        this.violations = violations;
        this.onChallanSelectedListener = onChallanSelectedListener;
        this.context = context;
        // The view reads only the filtered lists. filter() fills them with the same Challan objects
        // as violations, so a tap and the super buttons select the same challan.
        filteredViolations = new Violations(false, new AppSession(this.context).getOffenceMapping());
        // Passing null takes the else branch of filter, which copies every item so the list starts
        // unfiltered.
        filter(null);
    }

    @Override
    public int getGroupCount() {
        // Must match the six branches in getChildrenCount, getGroup, getChild and getGroupTitle
        // and the six per-category loops further down; adding a category means changing all of
        // them together.
        return 6;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Positions outside 0 to 5 match no branch and report zero children.
        int count = 0;

        if (groupPosition == 0) {
            count = filteredViolations.driving.size();
        } else if (groupPosition == 1) {
            count = filteredViolations.dangerousDriving.size();
        } else if (groupPosition == 2) {
            count = filteredViolations.motorVehicle.size();
        } else if (groupPosition == 3) {
            count = filteredViolations.commercial.size();
        } else if (groupPosition == 4) {
            count = filteredViolations.dangerousCommercial.size();
        } else if (groupPosition == 5) {
            count = filteredViolations.parking.size();
        }

        return count;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Returns the filtered list itself, so a caller holding it sees later filter changes; any
        // position past 5 gives null.
        return groupPosition == 0 ? filteredViolations.driving :
                groupPosition == 1 ? filteredViolations.dangerousDriving :
                    groupPosition == 2 ? filteredViolations.motorVehicle :
                        groupPosition == 3 ? filteredViolations.commercial :
                                groupPosition == 4 ? filteredViolations.dangerousCommercial :
                                        groupPosition == 5 ? filteredViolations.parking : null;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // childPosition counts within the current filter result, not the full list. For example,
        // with a filter leaving two parking items, child 1 of group 5 is the second match,
        // whatever its place in violations.parking.
        return groupPosition == 0 ? filteredViolations.driving.get(childPosition) :
                groupPosition == 1 ? filteredViolations.dangerousDriving.get(childPosition) :
                    groupPosition == 2 ? filteredViolations.motorVehicle.get(childPosition) :
                        groupPosition == 3 ? filteredViolations.commercial.get(childPosition) :
                                groupPosition == 4 ? filteredViolations.dangerousCommercial.get(childPosition) :
                                        groupPosition == 5 ? filteredViolations.parking.get(childPosition) : null;
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids are just the position, which works because the six groups never change order.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Only the position within the group, so the same id repeats across groups; hasStableIds
        // returning false keeps the list from relying on these ids across data changes.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final String groupTitle = getGroupTitle(groupPosition);
        LayoutInflater infalInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A recycled group view is reused as is, and a new one is inflated only when none is
        // given.
        if (convertView == null) {
            convertView = infalInflater.inflate(R.layout.layout_challan_group, null);
        }


        // Sets the recycled view visible whatever state it was left in.
        convertView.setVisibility(View.VISIBLE);
        TextView tvGroupTitle = (TextView) convertView.findViewById(R.id.tvGroupTitle);
        ImageView ivExpand = (ImageView) convertView.findViewById(R.id.ivExpand);

        tvGroupTitle.setText(groupTitle);

        // Both branches are needed because a recycled view may carry the arrow rotation of a group
        // in the other state: 90 degrees when expanded, 0 when collapsed.
        if (isExpanded) {
            ivExpand.setRotation(90);
        } else {
            ivExpand.setRotation(0);
        }

        return convertView;
    }

    private int getChildCount(int groupPosition) {
        return ((ArrayList<Challan>)getGroup(groupPosition)).size();
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Final so the click and peek listeners below capture the item this row shows now.
        final Challan challan = (Challan) getChild(groupPosition, childPosition);
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater
                    .inflate(R.layout.layout_challan, null);
        }

        TextView tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
        FrameLayout flRoot = (FrameLayout) convertView.findViewById(R.id.flRoot);

        tvTitle.setText(challan.description);
        // Both branches set background and text colour because a recycled row keeps whatever the
        // previous item set; selected rows get the selected drawable with semi-transparent dark
        // text, others a transparent background with semi-transparent light text.
        if (challan.isSelected) {
            flRoot.setBackground(context.getResources().getDrawable(R.drawable.bg_challan_group_selected));
            tvTitle.setTextColor(Color.parseColor("#80000000"));
        } else {
            flRoot.setBackgroundColor(Color.TRANSPARENT);
            tvTitle.setTextColor(Color.parseColor("#80FFFFFF"));
        }

        // A new listener replaces the old one on each bind, so a recycled row always toggles the
        // item it currently shows.
        flRoot.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Flipping the shared Challan changes it in both the full and filtered lists. The
                // list is then refreshed so the row recolours, the listener gets the new state,
                // and a sound matching the direction plays.
                challan.isSelected = !challan.isSelected;
                notifyDataSetChanged();
                onChallanSelectedListener.onChallanSelected(challan, challan.isSelected);
                if (challan.isSelected) {
                    AppUtils.playSound("select_manually", context);
                } else {
                    AppUtils.playSound("deselect_manually", context);
                }
            }
        });

        // A new PeekAndPop is built on every bind with flRoot as its long-click view.
        final PeekAndPop peekAndPop = new PeekAndPop.Builder((AppCompatActivity) context)
                .peekLayout(R.layout.layout_peek_view)
                .longClickViews(flRoot)
                .build();

        peekAndPop.setOnGeneralActionListener(new PeekAndPop.OnGeneralActionListener() {
            @Override
            public void onPeek(View view, int i) {
                // Looks up the image view inside the peek layout and loads an image named by
                // challan.id into it; R.drawable.error is shown when the load fails.
                ImageView ivChallan = (ImageView) peekAndPop.getPeekView().findViewById(R.id.ivChallan);
                Glide.with(context).load("https://images.example/challan_tutorials/" + challan.id + ".jpg")
                        .error(R.drawable.error).into(ivChallan);
            }

            // Releasing the peek needs no action here.
            @Override
            public void onPop(View view, int i) {

            }
        });

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // All rows report as selectable; the actual toggling is done by the flRoot click listener.
        return true;
    }

    private String getGroupTitle(int groupPosition) {
        // Titles follow the same position order as the list getters; any position past 5 gives an
        // empty title.
        return groupPosition == 0 ? "Driving" :
                groupPosition == 1 ? "Dangerous driving" :
                        groupPosition == 2 ? "Motor vehicle" :
                                                        groupPosition == 3 ? "Commercial" :
                                                                groupPosition == 4 ? "Dangerous commercial" :
                                                                        groupPosition == 5 ? "Parking" : "";
    }

    /**
     * Clears all six filtered lists, then refills them from violations in original order with the
     * same objects. For example, constraint "Helmet" is lowered to "helmet" and matches a
     * description "Riding without helmet", but not "Seat belt". A null or empty constraint copies
     * everything.
     */
    public void filter(String constraint) {
        filteredViolations.driving.clear();
        filteredViolations.dangerousDriving.clear();
        filteredViolations.motorVehicle.clear();
        filteredViolations.commercial.clear();
        filteredViolations.dangerousCommercial.clear();
        filteredViolations.parking.clear();

        // An empty string is treated the same as null, so clearing the search box shows every item
        // again.
        if (constraint != null && constraint.length() > 0) {
            for (int i = 0; i < violations.driving.size(); i++) {
                if (violations.driving.get(i).description.toLowerCase().contains(constraint.toLowerCase())) {
                    filteredViolations.driving.add(violations.driving.get(i));
                }
            }
            for (int i = 0; i < violations.dangerousDriving.size(); i++) {
                if (violations.dangerousDriving.get(i).description.toLowerCase().contains(constraint.toLowerCase())) {
                    filteredViolations.dangerousDriving.add(violations.dangerousDriving.get(i));
                }
            }
            for (int i = 0; i < violations.motorVehicle.size(); i++) {
                if (violations.motorVehicle.get(i).description.toLowerCase().contains(constraint.toLowerCase())) {
                    filteredViolations.motorVehicle.add(violations.motorVehicle.get(i));
                }
            }
            for (int i = 0; i < violations.commercial.size(); i++) {
                if (violations.commercial.get(i).description.toLowerCase().contains(constraint.toLowerCase())) {
                    filteredViolations.commercial.add(violations.commercial.get(i));
                }
            }
            for (int i = 0; i < violations.dangerousCommercial.size(); i++) {
                if (violations.dangerousCommercial.get(i).description.toLowerCase().contains(constraint.toLowerCase())) {
                    filteredViolations.dangerousCommercial.add(violations.dangerousCommercial.get(i));
                }
            }
            for (int i = 0; i < violations.parking.size(); i++) {
                if (violations.parking.get(i).description.toLowerCase().contains(constraint.toString().toLowerCase())) {
                    filteredViolations.parking.add(violations.parking.get(i));
                }
            }
        } else {
            filteredViolations.driving.addAll(violations.driving);
            filteredViolations.dangerousDriving.addAll(violations.dangerousDriving);
            filteredViolations.motorVehicle.addAll(violations.motorVehicle);
            filteredViolations.commercial.addAll(violations.commercial);
            filteredViolations.dangerousCommercial.addAll(violations.dangerousCommercial);
            filteredViolations.parking.addAll(violations.parking);
        }

        // The list view is refreshed once after all six lists are rebuilt.
        notifyDataSetChanged();
    }

    /**
     * Resets every flag to unselected and refreshes the view while keeping the current filter.
     * Unlike the id-based methods it does not call onChallanSelectedListener, so a caller that
     * keeps its own record of selected challans must clear that separately.
     */
    public void clearViolationSelections() {
        for (int i = 0; i < violations.driving.size(); i++) {
            violations.driving.get(i).isSelected = false;
        }
        for (int i = 0; i < violations.dangerousDriving.size(); i++) {
            violations.dangerousDriving.get(i).isSelected = false;
        }
        for (int i = 0; i < violations.motorVehicle.size(); i++) {
            violations.motorVehicle.get(i).isSelected = false;
        }
        for (int i = 0; i < violations.commercial.size(); i++) {
            violations.commercial.get(i).isSelected = false;
        }
        for (int i = 0; i < violations.dangerousCommercial.size(); i++) {
            violations.dangerousCommercial.get(i).isSelected = false;
        }
        for (int i = 0; i < violations.parking.size(); i++) {
            violations.parking.get(i).isSelected = false;
        }

        for (int i = 0; i < filteredViolations.driving.size(); i++) {
            filteredViolations.driving.get(i).isSelected = false;
        }
        for (int i = 0; i < filteredViolations.dangerousDriving.size(); i++) {
            filteredViolations.dangerousDriving.get(i).isSelected = false;
        }
        for (int i = 0; i < filteredViolations.motorVehicle.size(); i++) {
            filteredViolations.motorVehicle.get(i).isSelected = false;
        }
        for (int i = 0; i < filteredViolations.commercial.size(); i++) {
            filteredViolations.commercial.get(i).isSelected = false;
        }
        for (int i = 0; i < filteredViolations.dangerousCommercial.size(); i++) {
            filteredViolations.dangerousCommercial.get(i).isSelected = false;
        }
        for (int i = 0; i < filteredViolations.parking.size(); i++) {
            filteredViolations.parking.get(i).isSelected = false;
        }

        notifyDataSetChanged();
    }

    /**
     * Makes the selection match ids exactly: each item is selected only when its id is in ids, and
     * every other item is deselected. For example, with ids ["a"], item a goes from unselected to
     * true and a selected item b goes to false. With autoUpdate the listener is called for every
     * item in every category, changed or not, so here it gets (a, true) and (b, false) plus a
     * false call for every other item. Each ids.contains scans the list, so the cost grows with
     * items times ids.
     */
    public void updateViolations(ArrayList<String> ids, String filterText, boolean autoUpdate) {
        for (int i = 0; i < violations.driving.size(); i++) {
            if (ids.contains(violations.driving.get(i).id)) {
                violations.driving.get(i).isSelected = true;
            } else {
                violations.driving.get(i).isSelected = false;
            }
            if (autoUpdate) {
                onChallanSelectedListener.onChallanSelected(violations.driving.get(i), violations.driving.get(i).isSelected);
            }
        }
        for (int i = 0; i < violations.dangerousDriving.size(); i++) {
            if (ids.contains(violations.dangerousDriving.get(i).id)) {
                violations.dangerousDriving.get(i).isSelected = true;
            } else {
                violations.dangerousDriving.get(i).isSelected = false;
            }
            if (autoUpdate) {
                onChallanSelectedListener.onChallanSelected(violations.dangerousDriving.get(i), violations.dangerousDriving.get(i).isSelected);
            }
        }
        for (int i = 0; i < violations.motorVehicle.size(); i++) {
            if (ids.contains(violations.motorVehicle.get(i).id)) {
                violations.motorVehicle.get(i).isSelected = true;
            } else {
                violations.motorVehicle.get(i).isSelected = false;
            }
            if (autoUpdate) {
                onChallanSelectedListener.onChallanSelected(violations.motorVehicle.get(i), violations.motorVehicle.get(i).isSelected);
            }
        }
        for (int i = 0; i < violations.commercial.size(); i++) {
            if (ids.contains(violations.commercial.get(i).id)) {
                violations.commercial.get(i).isSelected = true;
            } else {
                violations.commercial.get(i).isSelected = false;
            }
            if (autoUpdate) {
                onChallanSelectedListener.onChallanSelected(violations.commercial.get(i), violations.commercial.get(i).isSelected);
            }
        }
        for (int i = 0; i < violations.dangerousCommercial.size(); i++) {
            if (ids.contains(violations.dangerousCommercial.get(i).id)) {
                violations.dangerousCommercial.get(i).isSelected = true;
            } else {
                violations.dangerousCommercial.get(i).isSelected = false;
            }
            if (autoUpdate) {
                onChallanSelectedListener.onChallanSelected(violations.dangerousCommercial.get(i), violations.dangerousCommercial.get(i).isSelected);
            }
        }
        for (int i = 0; i < violations.parking.size(); i++) {
            if (ids.contains(violations.parking.get(i).id)) {
                violations.parking.get(i).isSelected = true;
            } else {
                violations.parking.get(i).isSelected = false;
            }
            if (autoUpdate) {
                onChallanSelectedListener.onChallanSelected(violations.parking.get(i), violations.parking.get(i).isSelected);
            }
        }

        // Passing the caller's current text keeps the visible filter in place while the new flags
        // show; null shows every item.
        filter(filterText);
    }

    /**
     * Only selects items whose id is in ids and that are not already selected, and reports only
     * those to the listener. For example, ids ["a", "b"] with a already selected gives one
     * callback, (b, true). Items not named in ids keep their state, and a repeated id causes no
     * second callback.
     */
    public void addChallans(List<String> ids, String filterText) {
        for (int i = 0; i < violations.driving.size(); i++) {
            if (ids.contains(violations.driving.get(i).id) && !violations.driving.get(i).isSelected) {
                violations.driving.get(i).isSelected = true;
                onChallanSelectedListener.onChallanSelected(violations.driving.get(i), true);
            }
        }
        for (int i = 0; i < violations.dangerousDriving.size(); i++) {
            if (ids.contains(violations.dangerousDriving.get(i).id) && !violations.dangerousDriving.get(i).isSelected) {
                violations.dangerousDriving.get(i).isSelected = true;
                onChallanSelectedListener.onChallanSelected(violations.dangerousDriving.get(i), true);
            }
        }
        for (int i = 0; i < violations.motorVehicle.size(); i++) {
            if (ids.contains(violations.motorVehicle.get(i).id) && !violations.motorVehicle.get(i).isSelected) {
                violations.motorVehicle.get(i).isSelected = true;
                onChallanSelectedListener.onChallanSelected(violations.motorVehicle.get(i), true);
            }
        }
        for (int i = 0; i < violations.commercial.size(); i++) {
            if (ids.contains(violations.commercial.get(i).id) && !violations.commercial.get(i).isSelected) {
                violations.commercial.get(i).isSelected = true;
                onChallanSelectedListener.onChallanSelected(violations.commercial.get(i), true);
            }
        }
        for (int i = 0; i < violations.dangerousCommercial.size(); i++) {
            if (ids.contains(violations.dangerousCommercial.get(i).id) && !violations.dangerousCommercial.get(i).isSelected) {
                violations.dangerousCommercial.get(i).isSelected = true;
                onChallanSelectedListener.onChallanSelected(violations.dangerousCommercial.get(i), true);
            }
        }
        for (int i = 0; i < violations.parking.size(); i++) {
            if (ids.contains(violations.parking.get(i).id) && !violations.parking.get(i).isSelected) {
                violations.parking.get(i).isSelected = true;
                onChallanSelectedListener.onChallanSelected(violations.parking.get(i), true);
            }
        }

        // Re-applying the caller's filter text also refreshes the view so the newly selected rows
        // recolour.
        filter(filterText);
    }

    /**
     * Deselects only items whose id is in ids and that are currently selected, reporting each
     * change as false. Items already unselected or not in ids are left alone and produce no
     * callback.
     */
    public void removeChallans(List<String> ids, String filterText) {
        for (int i = 0; i < violations.driving.size(); i++) {
            if (ids.contains(violations.driving.get(i).id) && violations.driving.get(i).isSelected) {
                violations.driving.get(i).isSelected = false;
                onChallanSelectedListener.onChallanSelected(violations.driving.get(i), false);
            }
        }
        for (int i = 0; i < violations.dangerousDriving.size(); i++) {
            if (ids.contains(violations.dangerousDriving.get(i).id) && violations.dangerousDriving.get(i).isSelected) {
                violations.dangerousDriving.get(i).isSelected = false;
                onChallanSelectedListener.onChallanSelected(violations.dangerousDriving.get(i), false);
            }
        }
        for (int i = 0; i < violations.motorVehicle.size(); i++) {
            if (ids.contains(violations.motorVehicle.get(i).id) && violations.motorVehicle.get(i).isSelected) {
                violations.motorVehicle.get(i).isSelected = false;
                onChallanSelectedListener.onChallanSelected(violations.motorVehicle.get(i), false);
            }
        }
        for (int i = 0; i < violations.commercial.size(); i++) {
            if (ids.contains(violations.commercial.get(i).id) && violations.commercial.get(i).isSelected) {
                violations.commercial.get(i).isSelected = false;
                onChallanSelectedListener.onChallanSelected(violations.commercial.get(i), false);
            }
        }
        for (int i = 0; i < violations.dangerousCommercial.size(); i++) {
            if (ids.contains(violations.dangerousCommercial.get(i).id) && violations.dangerousCommercial.get(i).isSelected) {
                violations.dangerousCommercial.get(i).isSelected = false;
                onChallanSelectedListener.onChallanSelected(violations.dangerousCommercial.get(i), false);
            }
        }
        for (int i = 0; i < violations.parking.size(); i++) {
            if (ids.contains(violations.parking.get(i).id) && violations.parking.get(i).isSelected) {
                violations.parking.get(i).isSelected = false;
                onChallanSelectedListener.onChallanSelected(violations.parking.get(i), false);
            }
        }

        // Rebuilds the filtered lists with the caller's text and refreshes the view, so deselected
        // rows lose their highlight.
        filter(filterText);
    }

}
