/*
 * Builds picker option lists for profile characteristics by walking each identifier enum in
 * declaration order, or a range of heights, and mapping every value to its display label through
 * ProfileLabels. One lazily created instance is shared, and each call builds a new list. Report
 * reasons are the one list with a reverse mapping, getReportReason, whose row arithmetic relies on
 * NO_REASON_SELECTED being the first constant.
 */
package app.data.characteristics;

import com.example.myapp.DataServices.DataModel.NumericIdentifier.BodyIdentifier;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.GenderIdentifier;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.HousingIdentifier;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.IntentionIdentifier;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.KidsIdentifier;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.ProfessionIdentifier;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.RelationshipIdentifier;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.ReportUserReasonIdentifier;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.SearchGenderIdentifier;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.SportIdentifier;

import java.util.ArrayList;

import app.profile.text.ProfileLabels;

/**
 * The option lists of the profile characteristics, as display texts from ProfileLabels. Row n of a
 * list is the identifier with ordinal n (the pickers map the clicked row back with fromInt), so with
 * includeNotStated the lists keep every constant in ordinal order. Without it the NotStated entry
 * is left out.
 */
public class CharacteristicsRepository {

    /** Heights run from 138 (not stated) to 211 ("> 210 cm"); row n is 138 + n cm. */
    private static final int MIN_HEIGHT = 138;
    /**
     * Together with MIN_HEIGHT this gives 74 heights, or 73 without the not-stated one.
     */
    private static final int MAX_HEIGHT = 211;

    /**
     * Created on the first getInstance call; the class holds no other state.
     */
    private static CharacteristicsRepository instance;

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized CharacteristicsRepository getInstance() {
        if (instance == null) {
            instance = new CharacteristicsRepository();
        }
        return instance;
    }

    public ArrayList<String> getRelationships(boolean includeNotStated) {
        ArrayList<String> list = new ArrayList<>();
        for (RelationshipIdentifier id : RelationshipIdentifier.values()) {
            // Dropping NotStated shifts each later row down by one, so when NotStated comes first,
            // row n then holds ordinal n + 1.
            if (includeNotStated || id != RelationshipIdentifier.NotStated) list.add(ProfileLabels.getRelationshipLabel(id));
        }
        return list;
    }

    public ArrayList<String> getIntentions(boolean includeNotStated) {
        ArrayList<String> list = new ArrayList<>();
        for (IntentionIdentifier id : IntentionIdentifier.values()) {
            if (includeNotStated || id != IntentionIdentifier.NotStated) list.add(ProfileLabels.getIntentionLabel(id));
        }
        return list;
    }

    public ArrayList<String> getFigures(boolean includeNotStated) {
        ArrayList<String> list = new ArrayList<>();
        for (BodyIdentifier id : BodyIdentifier.values()) {
            if (includeNotStated || id != BodyIdentifier.NotStated) list.add(ProfileLabels.getBodyTypeLabel(id));
        }
        return list;
    }

    public ArrayList<String> getSizes(boolean includeNotStated) {
        ArrayList<String> list = new ArrayList<>();
        // Inclusive loop: with includeNotStated row 0 is 138 and row 73 is 211; without it row 0
        // is 139 cm.
        for (int height = MIN_HEIGHT; height <= MAX_HEIGHT; height++) {
            if (includeNotStated || height != MIN_HEIGHT) list.add(ProfileLabels.getHeightText(height));
        }
        return list;
    }

    public ArrayList<String> getChildCounts(boolean includeNotStated) {
        ArrayList<String> list = new ArrayList<>();
        for (KidsIdentifier id : KidsIdentifier.values()) {
            if (includeNotStated || id != KidsIdentifier.NotStated) list.add(ProfileLabels.getKidsLabel(id));
        }
        return list;
    }

    public ArrayList<String> getLivingSituations(boolean includeNotStated) {
        ArrayList<String> list = new ArrayList<>();
        for (HousingIdentifier id : HousingIdentifier.values()) {
            if (includeNotStated || id != HousingIdentifier.NotStated) list.add(ProfileLabels.getHousingLabel(id));
        }
        return list;
    }

    public ArrayList<String> getProfessions(boolean includeNotStated) {
        ArrayList<String> list = new ArrayList<>();
        for (ProfessionIdentifier id : ProfessionIdentifier.values()) {
            if (includeNotStated || id != ProfessionIdentifier.NotStated) list.add(ProfileLabels.getProfessionLabel(id));
        }
        return list;
    }

    public ArrayList<String> getSportActivities(boolean includeNotStated) {
        ArrayList<String> list = new ArrayList<>();
        for (SportIdentifier id : SportIdentifier.values()) {
            if (includeNotStated || id != SportIdentifier.NotStated) list.add(ProfileLabels.getSportLabel(id));
        }
        return list;
    }

    public ArrayList<String> getGenders() {
        ArrayList<String> list = new ArrayList<>();
        for (GenderIdentifier id : GenderIdentifier.values()) {
            // No constant is filtered here, so every GenderIdentifier value becomes a row.
            list.add(ProfileLabels.getGenderLabel(id));
        }
        return list;
    }

    public ArrayList<String> getSearchGenders() {
        ArrayList<String> list = new ArrayList<>();
        for (SearchGenderIdentifier id : SearchGenderIdentifier.values()) {
            list.add(ProfileLabels.getSearchGenderLabel(id));
        }
        return list;
    }

    /**
     * The report reasons a user can pick (list type 22 of the properties sheet): every reason but
     * NO_REASON_SELECTED, in ordinal order. getReportReason maps a row back.
     */
    public ArrayList<String> getDebugEntries() {
        ArrayList<String> list = new ArrayList<>();
        for (ReportUserReasonIdentifier id : ReportUserReasonIdentifier.values()) {
            // Skips NO_REASON_SELECTED wherever it sits in the enum, while getReportReason assumes
            // it sits at index 0.
            if (id != ReportUserReasonIdentifier.NO_REASON_SELECTED) list.add(ProfileLabels.getReportReasonLabel(id));
        }
        return list;
    }

    /**
     * The reason shown in row position of getDebugEntries; NO_REASON_SELECTED for a row outside it.
     */
    public ReportUserReasonIdentifier getReportReason(int position) {
        ReportUserReasonIdentifier[] reasons = ReportUserReasonIdentifier.values();
        // A row sits one below its ordinal because the skipped reason is taken to be first: row 0
        // gives ordinal 1, row 2 gives ordinal 3.
        int index = position + 1;
        // Negative rows and rows at or past reasons.length - 1 fall back to NO_REASON_SELECTED,
        // since their index would leave the array.
        if (position < 0 || index >= reasons.length) {
            return ReportUserReasonIdentifier.NO_REASON_SELECTED;
        }
        return reasons[index];
    }
}
