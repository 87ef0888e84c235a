/*
 * Builds the page list for a looping matches pager from the cached MATCHES profiles. loadProfiles
 * keeps its previous list unless needsRandomize is set. The flag is set by the constructor, by
 * requestRandomize, on the first load and when the cached matches change. When it is set,
 * loadProfiles draws up to four matches in random order and puts copies of the last two at the
 * front so the list can wrap. Each call may replace cachedMatches, which is also the list it
 * returns.
 */
package app.ui.adapter;

import com.example.myapp.DataServices.DataModel.UserProfile;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.constants.Identifiers;

import app.util.Logger2;

import text.StringUtils;

import java.util.ArrayList;
import java.util.Random;

public class MatchesLoopPagerAdapter extends UsersListAdapter {
    /**
     * Last list handed out. Once it holds more than one real match it carries two wrap copies at
     * the front, so its size is the match count plus two.
     */
    ArrayList<UserProfile> cachedMatches;
    /**
     * Stays set until a shuffle yields more than one match, so lists of zero or one match are
     * rebuilt on every load.
     */
    boolean needsRandomize;

    public MatchesLoopPagerAdapter() {
        super(Identifiers.UserListTypeIdentifier.MATCHES, false);
        setSpanMode(0);
        setHalfWidth(false);
        requestRandomize();
    }

    @Override
    public ArrayList<UserProfile> loadProfiles() {
        ArrayList<UserProfile> tempMatches = DataCachingManager.getInstance().getProfileList(Identifiers.UserListTypeIdentifier.MATCHES);
        if (cachedMatches == null) {
            cachedMatches = new ArrayList<>();
            needsRandomize = true;
        } else if ((tempMatches.size() <= 4) && (cachedMatches.size() >= 3) && ((cachedMatches.size() - 2) != tempMatches.size())) {
            needsRandomize = true;
        } else if (tempMatches.size() >= 2) {
            // Reshuffles when any cached slug, wrap copies included, is missing from the fresh
            // list. New matches on their own do not trigger it.
            for (int i = 0; i < cachedMatches.size(); i++) {
                boolean found = false;
                for (int j = 0; j < tempMatches.size(); j++) {
                    if (StringUtils.areEqual(tempMatches.get(j).getSlug(), cachedMatches.get(i).getSlug())) {
                        found = true;
                    }
                }
                if (!found) {
                    Logger2.debug("DiffUtilsNewestMatchesLoopViewPagerAdapter", "MATCH not found anymore: " + cachedMatches.get(i).getUsername() + " index: " + i);
                    needsRandomize = true;
                    break;
                }
            }
        } else {
            // Zero or one match is kept as a plain copy without wrap items.
            cachedMatches = new ArrayList<>(tempMatches);
        }

        if (needsRandomize) {
            ArrayList<UserProfile> result = new ArrayList<>();
            // Only show the first ones
            ArrayList<UserProfile> loadedMatches;
            // With a fixed count, the two slots used by wrap copies are subtracted. For example,
            // fixedCount 6 takes the first 4 matches.
            if ((this.useFixedCount) && (this.fixedCount - 2 > 0) && (fixedCount - 2 < tempMatches.size())) {
                loadedMatches = new ArrayList<>(tempMatches.subList(0, fixedCount - 2));
            } else {
                loadedMatches = new ArrayList<>(tempMatches);
            }
            // Randomly insert the matches inside the array, but only if there are enough.
            if (loadedMatches.size() == 1) {
                result.add(loadedMatches.get(0));
            } else if (loadedMatches.size() >= 2) {
                boolean adding = true;
                Random r = new Random();
                // Draws without replacement until the source is empty or four are picked.
                while (adding) {
                    int i1 = r.nextInt(loadedMatches.size());
                    UserProfile m = loadedMatches.get(i1);
                    result.add(m);
                    loadedMatches.remove(i1);
                    Logger2.debug("DiffUtilsNewestMatchesLoopViewPagerAdapter", "MATCH added i1: " + i1 + " s1: " + loadedMatches.size());
                    adding = !((loadedMatches.size() <= 0) || (result.size() >= 4));
                }
            }
            // Only add the items as the slides if there is more than 1
            if (result.size() > 1) {
                needsRandomize = false;
                // For [A,B,C,D], inserting D and then C at the front gives [C,D,A,B,C,D]. For
                // [A,B] it gives [A,B,A,B].
                UserProfile m1 = result.get(result.size() - 1);
                result.add(0, m1);
                UserProfile m2 = result.get(result.size() - 2);
                result.add(0, m2);
            }
            cachedMatches = new ArrayList<>(result);
            Logger2.debug("DiffUtilsNewestMatchesLoopViewPagerAdapter", "MATCH size: " + cachedMatches.size());
        } else {
            Logger2.debug("DiffUtilsNewestMatchesLoopViewPagerAdapter", "MATCH non random temp size: " + tempMatches.size());
        }

        return cachedMatches;
    }

    public void requestRandomize() {
        Logger2.debug("DiffUtilsNewestMatchesLoopViewPagerAdapter", "MATCH randomize!");
        needsRandomize = true;
    }


}
