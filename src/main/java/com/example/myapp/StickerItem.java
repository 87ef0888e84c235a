package com.example.myapp;

/**
 * One sticker of a sticker group: its small image (shown in the picker), its large image (the
 * preview), the characters it counts as in a message, whether its group is owned, and the code
 * sent to the server.
 */
public class StickerItem {
    private final String image;
    private final String label;
    private final int characterCount;
    private final boolean owned;
    private final String code;

    public StickerItem(String image, String label, int characterCount, boolean owned, String code) {
        this.image = image;
        this.label = label;
        this.characterCount = characterCount;
        this.owned = owned;
        this.code = code;
    }

    public String getImage() {
        return image;
    }

    public String getLabel() {
        return label;
    }

    public String getCode() {
        return code;
    }
}
