/*
 * Holds one entry's label, texts, sticker list, score, priority and active flag, all set once by
 * the constructor and only read back through getters. Each new object also takes the next number
 * from a counter shared by all instances.
 */
package com.example.myapp;

import android.content.Context;

import java.util.List;

public class GameConfig {
    /**
     * Shared by all instances and bumped once per constructor call.
     */
    static int instanceCount = 0;
    // Sequential index assigned at construction.
    int creationIndex;
    private String name;
    private int score;
    private String description;
    private String subtitle;
    private List<StickerItem> items;
    private boolean active;
    private String label;
    private int priority;

    public GameConfig(Context context, String label, String subtitle, String name, List<StickerItem> items,
                      boolean active, int score, int priority, String description
    ) {
        this.name = name;
        this.items = items;
        this.active = active;
        this.label = label;
        this.subtitle = subtitle;
        this.score = score;
        this.description = description;
        this.priority = priority;
        // Post-increment gives the first object 0 and the next 1, leaving the counter one past the
        // last index handed out.
        creationIndex = instanceCount++;
    }

    public int getPriority() {
        return priority;
    }

    public int getScore() {
        return score;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }
    /**
     * Returns the same value as getScore.
     */
    public int getScoreCopy() { return score; }

    public List<StickerItem> getItems() {
        return items;
    }

    public boolean isActive() {
        return active;
    }
}
