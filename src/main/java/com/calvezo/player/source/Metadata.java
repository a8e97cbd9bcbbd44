/*
 * Describes a stream by title, description, creator, genre and art URL. Instances can be made and
 * filled only through Builder, because the constructor and setters are private. Text fields start
 * as UNKNOWN and the art URL starts empty. build() returns the builder's single instance, so a
 * setter called after build also changes the Metadata already returned.
 */
package com.calvezo.player.source;

public final class Metadata {

    /**
     * Default for every text field that is never set.
     */
    public static final String UNKNOWN = "Unknown";
    
    // mandatory fields
    private String mTitle = UNKNOWN;
    private String mDescription = UNKNOWN;
    private String mCreator = UNKNOWN;
    private String mGenre = UNKNOWN;
    /**
     * Unlike the text fields, an unset art URL is the empty string, not UNKNOWN.
     */
    private String mArtUrl = "";

    private Metadata() {
    }

    public String getTitle() {
        return mTitle;
    }

    private void setTitle(String title) {
        this.mTitle = title;
    }

    public String getDescription() {
        return mDescription;
    }

    private void setDescription(String description) {
        this.mDescription = description;
    }

    public String getCreator() {
        return mCreator;
    }

    private void setCreator(String creator) {
        this.mCreator = creator;
    }

    public String getGenre() {
        return mGenre;
    }

    private void setGenre(String genre) {
        this.mGenre = genre;
    }

    public String getArtUrl() {
        return mArtUrl;
    }

    private void setArtUrl(String art) {
        this.mArtUrl = art;
    }

    @Override
    public String toString() {
        String separator = ", ";
        // A default instance prints as "Metadata: [title: Unknown, description: Unknown, creator:
        // Unknown, genre: Unknown, art: ]". The art URL is followed directly by the bracket.
        return "Metadata: [title: " + getTitle() + separator +
                "description: " + getDescription() + separator +
                "creator: " + getCreator() + separator +
                "genre: " + getGenre() + separator +
                "art: " + getArtUrl() +
                "]";
    }

    public static class Builder {
        /**
         * One instance per builder, filled in place by each setter.
         */
        private final Metadata mMetadata = new Metadata();

        public Builder setTitle(String title) {
            mMetadata.setTitle(title);
            return this;
        }

        public Builder setDescription(String description) {
            mMetadata.setDescription(description);
            return this;
        }

        public Builder setCreator(String creator) {
            mMetadata.setCreator(creator);
            return this;
        }

        public Builder setGenre(String genre) {
            mMetadata.setGenre(genre);
            return this;
        }

        public Builder setArtUrl(String art) {
            mMetadata.setArtUrl(art);
            return this;
        }

        public Metadata build() {
            // Returns the same object on every call rather than a new one.
            return mMetadata;
        }

    }
}
