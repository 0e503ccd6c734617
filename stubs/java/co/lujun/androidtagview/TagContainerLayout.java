package co.lujun.androidtagview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for AndroidTagView's container (not served). It shows its tags side by side, each in
 * its own [background, border, text] colours, and reports a tap with onTagClick. getTags returns a
 * copy, so a caller may change it without changing the view.
 */
public class TagContainerLayout extends LinearLayout {

    private static final int[] DEFAULT_COLORS = {Color.parseColor("#22000000"), Color.parseColor("#88000000"), Color.BLACK};

    private final List<String> tags = new ArrayList<>();
    private final List<int[]> colors = new ArrayList<>();
    private TagView.OnTagClickListener onTagClickListener;

    public TagContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setOnTagClickListener(TagView.OnTagClickListener listener) {
        onTagClickListener = listener;
    }

    public List<String> getTags() {
        return new ArrayList<>(tags);
    }

    public void setTags(List<String> tags) {
        setTags(tags, null);
    }

    public void setTags(List<String> tags, List<int[]> colors) {
        this.tags.clear();
        this.colors.clear();
        for (int i = 0; i < tags.size(); i++) {
            this.tags.add(tags.get(i));
            this.colors.add(colors != null && i < colors.size() ? colors.get(i) : DEFAULT_COLORS);
        }
        showTags();
    }

    public void addTag(String text) {
        tags.add(text);
        colors.add(DEFAULT_COLORS);
        showTags();
    }

    public void removeTag(int position) {
        tags.remove(position);
        colors.remove(position);
        showTags();
    }

    public void removeAllTags() {
        tags.clear();
        colors.clear();
        showTags();
    }

    private void showTags() {
        removeAllViews();
        for (int i = 0; i < tags.size(); i++) {
            final int position = i;
            TagView tagView = new TagView(getContext(), tags.get(i), colors.get(i));
            // Only taps are reported: this stub never calls onTagLongClick, which the library
            // fires on a long press.
            tagView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onTagClickListener != null) onTagClickListener.onTagClick(position, tags.get(position));
                }
            });
            // All tags share one row, each given an equal share of the width, whereas the
            // library's container wraps tags onto further lines.
            LayoutParams params = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1);
            params.setMargins(2, 0, 2, 0);
            addView(tagView, params);
        }
    }
}
