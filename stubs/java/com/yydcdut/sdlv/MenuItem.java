// Stands in for MenuItem of the SlideAndDragListView library (com.yydcdut.sdlv): one button of a
// row's slide menu, built with MenuItem.Builder.
package com.yydcdut.sdlv;

import android.graphics.drawable.Drawable;

public class MenuItem {

    /** the button shows on the left, opened by sliding right */
    public static final int DIRECTION_LEFT = 1;
    /** the button shows on the right, opened by sliding left */
    public static final int DIRECTION_RIGHT = -1;

    public final int width;
    public final Drawable background;
    public final int direction;
    public final Drawable icon;
    public final String text;
    public final int textColor;
    public final int textSize;

    private MenuItem(Builder builder) {
        this.width = builder.width;
        this.background = builder.background;
        this.direction = builder.direction;
        this.icon = builder.icon;
        this.text = builder.text;
        this.textColor = builder.textColor;
        this.textSize = builder.textSize;
    }

    public static class Builder {
        private int width;
        private Drawable background;
        private int direction = DIRECTION_RIGHT;
        private Drawable icon;
        private String text;
        private int textColor = 0xFF000000;
        private int textSize = 14;

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setBackground(Drawable background) {
            this.background = background;
            return this;
        }

        public Builder setDirection(int direction) {
            this.direction = direction;
            return this;
        }

        public Builder setIcon(Drawable icon) {
            this.icon = icon;
            return this;
        }

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        public Builder setTextColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        /**
         * @param textSize size in sp
         */
        public Builder setTextSize(int textSize) {
            this.textSize = textSize;
            return this;
        }

        public MenuItem build() {
            return new MenuItem(this);
        }
    }
}
