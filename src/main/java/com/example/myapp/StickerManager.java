package com.example.myapp;

import com.example.myapp.DataServices.DataAdapter.Responses.ConversationGetStickerResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.StickerGroupGetGsonResponse;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.Shared.DeviceConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the sticker response and the sticker groups built from it.
 */
public class StickerManager {
    /**
     * Built eagerly, so the constructor's sticker request runs as soon as the class is first used.
     */
    private static final StickerManager instance = new StickerManager();

    private boolean stickersLoaded;
    /**
     * When the pending sticker request was sent; 0 once its response has been stored.
     */
    private long requestedAt;
    private List<GameConfig> stickerGroups;

    protected ConversationGetStickerResponse conversationStickers;

    public StickerManager() {
        stickersLoaded = false;
        requestStickers();
    }

    /**
     * Stores the sticker response and builds the group list from it.
     */
    public void setConversationStickers(ConversationGetStickerResponse stickers) {
        this.conversationStickers = stickers;
        requestedAt = 0;
        // stickers must not be null, because buildStickerGroups reads its size.
        this.stickerGroups = buildStickerGroups(stickers);
    }

    /**
     * Returns true once a sticker response has been received and it contains at least one group.
     */
    public boolean hasFreeStickers() {
        // stickersLoaded is set once, after the first non-null response. The result is true only
        // when that response has at least one group.
        if (!stickersLoaded && conversationStickers != null) {
            for (StickerGroupGetGsonResponse g : conversationStickers) {
                if (!g.isIs_owned() && g.getCredits() == 0) {
                    // a group that is not owned and costs no credits
                    break;
                }
            }
            stickersLoaded = true;
        }
        return stickersLoaded && conversationStickers != null && conversationStickers.size() > 0;
    }

    public static synchronized StickerManager getInstance() {
        return instance;
    }
    public List<GameConfig> getStickerGroups() {
        return stickerGroups;
    }

    public boolean isGroupAvailable(int gridNr) {
        // -1 maps to the first group. stickerGroups is null until setConversationStickers has run.
        gridNr = gridNr == -1 ? 0 : gridNr;

        return stickerGroups.get(gridNr).isActive();
    }

    public String getStickerLabel(int grid, int label) {
        // Every item must be a StickerItem for this cast to succeed.
        return stickerGroups.get(grid).getItems().get(label).getLabel();
    }

    // can be null
    public ConversationGetStickerResponse getConversationStickers() {
        return conversationStickers;
    }

    /**
     * True from a sticker request until its response has been stored, at most 30 s (a failed
     * request stores nothing, and the stickers can then be asked for again).
     */
    public boolean isLoading() {
        return requestedAt > 0 && System.currentTimeMillis() - requestedAt < 30000L;
    }

    public void requestStickers() {
        requestedAt = System.currentTimeMillis();
        DataService.getInstance().requestStickers(false);
    }

    /**
     * Builds one GameConfig per response group and one StickerItem per sticker. Each item takes
     * the group's ownership flag.
     */
    private ArrayList<GameConfig> buildStickerGroups(ArrayList<StickerGroupGetGsonResponse> getResponseArrayList) {
        ArrayList<GameConfig> groups = new ArrayList<>();
        for (int x = 0; x < getResponseArrayList.size(); x++) {
            ArrayList<StickerItem> items = new ArrayList<>();
            for (int i = 0; i < getResponseArrayList.get(x).getStickers().length; i++) {
                items.add(new StickerItem(getResponseArrayList.get(x).getStickers()[i].getImage_2x(),
                        getResponseArrayList.get(x).getStickers()[i].getImage_4x(),
                        DeviceConstants.minCount, getResponseArrayList.get(x).isIs_owned(),
                        getResponseArrayList.get(x).getStickers()[i].getName()));
            }

            groups.add(new GameConfig(MainActivity.getInstance(), getResponseArrayList.get(x).getImage_on(), getResponseArrayList.get(x).getImage_off(),
                    getResponseArrayList.get(x).getName(), items, getResponseArrayList.get(x).isIs_owned(),
                    getResponseArrayList.get(x).getCredits(), getResponseArrayList.get(x).getCharacters(),
                    getResponseArrayList.get(x).getName()));
        }
        return groups;
    }
}
