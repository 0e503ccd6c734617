package co.lujun.androidtagview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for AndroidTagView's tag (not served): one tag's text in its background, border and
 * text colours.
 */
public class TagView extends TextView {

    public interface OnTagClickListener {
        void onTagClick(int position, String text);

        void onTagLongClick(int position, String text);

        void onTagCrossClick(int position);
    }

    /**
     * This stub never draws the library's cross icon, so nothing here calls onTagCrossClick.
     */
    TagView(Context context, String text, int[] colors) {
        super(context);
        setText(text);
        setGravity(Gravity.CENTER);
        setTextSize(18);
        setPadding(4, 12, 4, 12);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(8);
        background.setColor(colors[0]);
        background.setStroke(2, colors[1]);
        setBackground(background);
        setTextColor(colors[2]);
    }
}
