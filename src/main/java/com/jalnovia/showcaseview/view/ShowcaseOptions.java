/*
 * Values are read through getters and set only through the nested Builder, which writes the
 * private fields of its single instance directly. The defaults are id 0, shot type 1, no hide on
 * an outside click, fade-in and fade-out of 300, and scale 1.
 */
package com.jalnovia.showcaseview.view;

/**
 * How a showcase looks and behaves. Shot type 0 shows it every time, shot type 1 (the default) only
 * until it has been hidden once.
 */
public class ShowcaseOptions {
    private int mShowcaseId;
    /**
     * The setter checks no range, so values other than 0 and 1 are stored as given.
     */
    private int mShotType = 1;
    private boolean mHideOnClickOutside;
    private int mFadeInDuration = 300;
    private int mFadeOutDuration = 300;
    private float mScale = 1f;

    public int getShowcaseId() {
        return mShowcaseId;
    }

    public int getShotType() {
        return mShotType;
    }

    public boolean isHideOnClickOutside() {
        return mHideOnClickOutside;
    }

    public int getFadeInDuration() {
        return mFadeInDuration;
    }

    public int getFadeOutDuration() {
        return mFadeOutDuration;
    }

    public float getScale() {
        return mScale;
    }

    public static class Builder {
        /**
         * One instance per builder, and create returns it as it is, so a setter called after
         * create changes options already handed out, and two creates return the same object.
         */
        private final ShowcaseOptions mOptions = new ShowcaseOptions();

        public Builder setShowcaseId(int showcaseId) {
            mOptions.mShowcaseId = showcaseId;
            return this;
        }

        public Builder setShotType(int shotType) {
            mOptions.mShotType = shotType;
            return this;
        }

        public Builder setHideOnClickOutside(boolean hideOnClickOutside) {
            mOptions.mHideOnClickOutside = hideOnClickOutside;
            return this;
        }

        public Builder setFadeInDuration(int duration) {
            mOptions.mFadeInDuration = duration;
            return this;
        }

        public Builder setFadeOutDuration(int duration) {
            mOptions.mFadeOutDuration = duration;
            return this;
        }

        public Builder setScale(float scale) {
            mOptions.mScale = scale;
            return this;
        }

        public ShowcaseOptions create() {
            return mOptions;
        }
    }
}
