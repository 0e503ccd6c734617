package info.gargy.floatingkeyboardview;

import android.content.Context;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

/**
 * Stand-in for the FloatingKeyboardView widget (not served): the platform KeyboardView, laid out
 * inside a FrameLayout by the screen that holds it.
 */
public class FloatingKeyboardView extends KeyboardView {

    public FloatingKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
