package app.layout;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.window.insets.SerialPortConfig;

/* Base ConstraintLayout for views that implement SerialPortConfig. */
public abstract class BaseConstraintLayout extends ConstraintLayout implements SerialPortConfig {
    public static final int DEFAULT_FLAGS = 0;


    /**
     * Subclasses get no context or attributes, because both superclass arguments are null.
     */
    protected BaseConstraintLayout() {
        super(null, null);
    }

}
