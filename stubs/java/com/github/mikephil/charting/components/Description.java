// Stand-in for MPAndroidChart (not served by any registry): the text a chart draws at its bottom
// right corner.
package com.github.mikephil.charting.components;

public class Description {
    private String text = "";
    private float textSize = 8f;
    private boolean enabled = true;

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    /** Size in dp. */
    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
