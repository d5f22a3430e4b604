package app.layout;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.window.insets.SerialPortConfig;

/* Base ConstraintLayout for views that implement SerialPortConfig. */
public abstract class BaseConstraintLayout extends ConstraintLayout implements SerialPortConfig {
    public static final int DEFAULT_FLAGS = 0;


    /**
     * Subclasses pass on the context and attributes they are inflated with.
     */
    protected BaseConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
