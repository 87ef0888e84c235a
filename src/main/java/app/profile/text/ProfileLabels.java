/*
 * Turns profile attribute identifiers, preference keys and a height in centimetres into localized
 * display strings read from Android string resources. Every public method first fetches a Context
 * through currentContext, and when none is available it returns an empty string instead of
 * throwing. The enum-based methods share one shape: a null identifier yields the no-details
 * string, each handled constant selects its own resource, and a constant with no case leaves the
 * result empty. The methods are static and keep no state between calls, so they can be called in
 * any order. getHeightText also asks Utils for the profile's distance unit to choose between
 * centimetres and feet and inches.
 */
package app.profile.text;

import android.content.Context;

import com.example.myapp.DataServices.DataModel.NumericIdentifier.BodyIdentifier;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.GenderIdentifier;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.HousingIdentifier;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.IntentionIdentifier;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.KidsIdentifier;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.LeaIntentionIdentifier;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.ProfessionIdentifier;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.RelationshipIdentifier;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.ReportUserReasonIdentifier;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.SearchGenderIdentifier;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.SportIdentifier;
import com.example.myapp.MainActivity;

import dating.tindoo.app.R;

import app.util.Utils;

/**
 * Static label lookups with no fields. The result of each call depends only on its arguments and
 * on the Context and resource configuration present at that moment, so the same identifier can
 * produce different text after a locale change.
 */
public class ProfileLabels {
    /**
     * Read from the current activity on every call, so a missing or recreated activity is picked
     * up the next time a label is requested.
     */
    private static Context currentContext() {
        return MainActivity.getInstance();
    }
    /**
     * Builds a sentence from a search gender plus an age range. The two ints are passed as format
     * arguments to getString, so each looking_for_text_ resource must take two placeholders, first
     * the from age and then the to age. For example, MALE with 25 and 35 formats
     * looking_for_text_men with 25 and 35. The ages are not validated here, so a reversed range is
     * shown as given.
     */
    public static String getLookingForText(SearchGenderIdentifier genderId,int ageFrom, int ageTo) {
        Context appContext = currentContext();
        String text = "";
        // Without an activity no resource can be read, so the method skips to the end and returns
        // the empty initial value.
        if (appContext != null) {
            // A null gender gets the generic no-details text. The separate non-null check that
            // follows keeps the switch away from null, because switching on a null enum throws
            // NullPointerException.
            if (genderId == null)
                text = appContext.getString(R.string.profile_details_nodetails);
            if (genderId != null) {
                // Only the three listed constants set text; any other constant leaves it empty.
                switch (genderId) {
                    case MALE:
                        text = appContext.getString(R.string.looking_for_text_men, ageFrom, ageTo);
                        break;
                    case FEMALE:
                        text = appContext.getString(R.string.looking_for_text_women, ageFrom, ageTo);
                        break;
                    case BOTH:
                        text = appContext.getString(R.string.looking_for_text_both, ageFrom, ageTo);
                        break;
                }
            }
        }
        // Empty either when there is no activity or when the gender has no case. Callers get no
        // other signal that the lookup failed.
        return text;
    }

    /**
     * Maps a body type to its figure label. NotStated shares the no-details string with a null
     * argument, so callers cannot tell the two apart from the returned text.
     */
    public static String getBodyTypeLabel(BodyIdentifier bodyTypeId) {
        Context appContext = currentContext();
        String text = "";
        if (appContext != null) {
            if (bodyTypeId == null)
                text = appContext.getString(R.string.profile_details_nodetails);
            if (bodyTypeId != null) {
                switch (bodyTypeId) {
                    case Skinny:
                        text = appContext.getString(R.string.profile_details_figure_skinny);
                        break;
                    case Slim:
                        text = appContext.getString(R.string.profile_details_figure_slim);
                        break;
                    case Athletic:
                        text = appContext.getString(R.string.profile_details_figure_athletic);
                        break;
                    case Average:
                        text = appContext.getString(R.string.profile_details_figure_average);
                        break;
                    case LittleChubby:
                        text = appContext.getString(R.string.profile_details_figure_little_chubby);
                        break;
                    case Chubby:
                        text = appContext.getString(R.string.profile_details_figure_chubby);
                        break;
                    case NotStated:
                        text = appContext.getString(R.string.profile_details_nodetails);
                        break;
                }
            }
        }
        return text;
    }

    /**
     * Reuses the registration flow's male and female button captions as gender labels, so editing
     * those strings also changes profile text. A null gender shows no-details, and a constant
     * without a case returns empty.
     */
    public static String getGenderLabel(GenderIdentifier genderId) {
        Context appContext = currentContext();
        String text = "";
        if (appContext != null) {
            if (genderId == null)
                text = appContext.getString(R.string.profile_details_nodetails);
            if (genderId != null) {
                switch (genderId) {
                    case MALE:
                        text = appContext.getString(R.string.regflow_facebook_tile_button_male);
                        break;
                    case FEMALE:
                        text = appContext.getString(R.string.regflow_facebook_tile_button_female);
                        break;
                }
            }
        }
        return text;
    }

    /**
     * Resource keys here do not follow the constant names: OwnFlat reads the accomodation_alone
     * string and WithPartner reads the accomodation_roomie string. Check the key, not the enum
     * name, when editing translations.
     */
    public static String getHousingLabel(HousingIdentifier housingId) {
        Context appContext = currentContext();
        String text = "";
        if (appContext != null) {
            if (housingId == null)
                text = appContext.getString(R.string.profile_details_nodetails);
            if (housingId != null) {
                switch (housingId) {
                    case Parents:
                        text = appContext.getString(R.string.profile_details_accomodation_with_parents);
                        break;
                    case OwnFlat:
                        text = appContext.getString(R.string.profile_details_accomodation_alone);
                        break;
                    case NotStated:
                        text = appContext.getString(R.string.profile_details_nodetails);
                        break;
                    case SharedFlat:
                        text = appContext.getString(R.string.profile_details_accomodation_shared);
                        break;
                    case WithPartner:
                        text = appContext.getString(R.string.profile_details_accomodation_roomie);
                        break;
                }
            }
        }
        return text;
    }

    /**
     * Meet_People reads intention_new_people and Relationship reads intention_serious, while
     * NotStated and null both return no-details. The order of the cases does not matter, because
     * each one breaks.
     */
    public static String getIntentionLabel(IntentionIdentifier intentionId) {
        Context appContext = currentContext();
        String text = "";
        if (appContext != null) {
            if (intentionId == null)
                text = appContext.getString(R.string.profile_details_nodetails);
            if (intentionId != null) {
                switch (intentionId) {
                    case Party:
                        text = appContext.getString(R.string.profile_details_intention_party);
                        break;
                    case Meet_People:
                        text =  appContext.getString(R.string.profile_details_intention_new_people);
                        break;
                    case Flirt:
                        text =  appContext.getString(R.string.profile_details_intention_flirt);
                        break;
                    case Browsing:
                        text =  appContext.getString(R.string.profile_details_intention_browsing);
                        break;
                    case Relationship:
                        text =  appContext.getString(R.string.profile_details_intention_serious);
                        break;
                    case NotStated:
                        text =  appContext.getString(R.string.profile_details_nodetails);
                        break;
                    case Travel:
                        text =  appContext.getString(R.string.profile_details_intention_travel);
                        break;
                }
            }
        }
        return text;
    }

    /**
     * Yes_SharedHome maps to children_with_me and Yes_MovedOut maps to children_moved_out. The
     * result is empty only when there is no activity or the constant has no case.
     */
    public static String getKidsLabel(KidsIdentifier kidsId) {
        Context appContext = currentContext();
        String text = "";
        if (appContext != null) {
            if (kidsId == null)
                text = appContext.getString(R.string.profile_details_nodetails);
            if (kidsId != null) {
                switch (kidsId) {
                    case No:
                        text = appContext.getString(R.string.profile_details_children_no);
                        break;
                    case Later:
                        text = appContext.getString(R.string.profile_details_children_later);
                        break;
                    case Yes_SharedHome:
                        text = appContext.getString(R.string.profile_details_children_with_me);
                        break;
                    case Yes_MovedOut:
                        text = appContext.getString(R.string.profile_details_children_moved_out);
                        break;
                    case NotStated:
                        text = appContext.getString(R.string.profile_details_nodetails);
                        break;
                }
            }
        }
        return text;
    }

    /**
     * Uses the same profile_details_intention_ resource family as getIntentionLabel, but takes a
     * different identifier type. ONE_NIGHT_STAND reads the fling string, and NOT_STATED reads the
     * no-details string.
     */
    public static String getLeaIntentionLabel(LeaIntentionIdentifier leaId) {
        Context appContext = currentContext();
        String text = "";
        if (appContext != null) {
            if (leaId == null)
                text = appContext.getString(R.string.profile_details_nodetails);
            if (leaId != null) {
                switch (leaId) {
                    case SEX:
                        text = appContext.getString(R.string.profile_details_intention_sex);
                        break;
                    case FRIENDSHIP:
                        text = appContext.getString(R.string.profile_details_intention_friendship);
                        break;
                    case RELATIONSHIP:
                        text = appContext.getString(R.string.profile_details_intention_relationship);
                        break;
                    case ONE_NIGHT_STAND:
                        text = appContext.getString(R.string.profile_details_intention_fling);
                        break;
                    case AFFAIR:
                        text = appContext.getString(R.string.profile_details_intention_affair);
                        break;
                    case NOT_STATED:
                        text = appContext.getString(R.string.profile_details_nodetails);
                        break;
                }
            }
        }
        return text;
    }

    /**
     * Several keys differ from the constant names: Student reads profession_graduate, Pupil reads
     * profession_student, Freelance reads profession_self and Pension reads profession_retired.
     * Keep this mapping in mind when renaming either side.
     */
    public static String getProfessionLabel(ProfessionIdentifier professionId) {
        Context appContext = currentContext();
        String text = "";
        if (appContext != null) {
            if (professionId == null)
                text = appContext.getString(R.string.profile_details_nodetails);
            if (professionId != null) {
                switch (professionId) {
                    case Employed:
                        text = appContext.getString(R.string.profile_details_profession_employed);
                        break;
                    case Unemployed:
                        text = appContext.getString(R.string.profile_details_profession_unemployed);
                        break;
                    case Student:
                        text = appContext.getString(R.string.profile_details_profession_graduate);
                        break;
                    case Pupil:
                        text = appContext.getString(R.string.profile_details_profession_student);
                        break;
                    case Trainee:
                        text = appContext.getString(R.string.profile_details_profession_trainee);
                        break;
                    case Freelance:
                        text = appContext.getString(R.string.profile_details_profession_self);
                        break;
                    case Pension:
                        text = appContext.getString(R.string.profile_details_profession_retired);
                        break;
                    case Official:
                        text = appContext.getString(R.string.profile_details_profession_official);
                        break;
                    case NotStated:
                        text = appContext.getString(R.string.profile_details_nodetails);
                        break;
                }
            }
        }
        return text;
    }

    /**
     * Coupled reads the relationship_taken string, and the other named states match their keys.
     * NotStated falls back to no-details, the same as null.
     */
    public static String getRelationshipLabel(RelationshipIdentifier relationshipId) {
        Context appContext = currentContext();
        String text = "";
        if (appContext != null) {
            if (relationshipId == null)
                text = appContext.getString(R.string.profile_details_nodetails);
            if (relationshipId != null) {
                switch (relationshipId) {
                    case Single:
                        text = appContext.getString(R.string.profile_details_relationship_single);
                        break;
                    case Coupled:
                        text = appContext.getString(R.string.profile_details_relationship_taken);
                        break;
                    case Married:
                        text = appContext.getString(R.string.profile_details_relationship_married);
                        break;
                    case Divorced:
                        text = appContext.getString(R.string.profile_details_relationship_divorced);
                        break;
                    case Widowed:
                        text = appContext.getString(R.string.profile_details_relationship_widowed);
                        break;
                    case NotStated:
                        text = appContext.getString(R.string.profile_details_nodetails);
                        break;
                }
            }
        }
        return text;
    }

    /**
     * The reason constants map to the numbered report_user_report_reason_ strings, with
     * REPORT_CONTENT at 1 up through REPORT_CHILD_SAFETY at 6. This numbering is fixed by these
     * cases, not by the enum's declaration order. NO_REASON_SELECTED and null both produce
     * no-details.
     */
    public static String getReportReasonLabel(ReportUserReasonIdentifier id) {
        Context appContext = currentContext();
        String text = "";
        if (appContext != null) {
            if (id == null)
                text = appContext.getString(R.string.profile_details_nodetails);
            if (id != null) {
                switch (id) {
                    case NO_REASON_SELECTED:
                        text = appContext.getString(R.string.profile_details_nodetails);
                        break;
                    case REPORT_CONTENT:
                        text = appContext.getString(R.string.report_user_report_reason_1);
                        break;
                    case REPORT_FAKE:
                        text = appContext.getString(R.string.report_user_report_reason_2);
                        break;
                    case REPORT_SPAM:
                        text = appContext.getString(R.string.report_user_report_reason_3);
                        break;
                    case REPORT_PICTURE:
                        text = appContext.getString(R.string.report_user_report_reason_4);
                        break;
                    case REPORT_OTHER_REASON:
                        text = appContext.getString(R.string.report_user_report_reason_5);
                        break;
                    case REPORT_CHILD_SAFETY:
                        text = appContext.getString(R.string.report_user_report_reason_6);
                        break;
                }
            }
        }
        return text;
    }

    /**
     * Unlike getLookingForText, this returns the bare gender wording from the looking_for_
     * strings, with no age range and no format arguments.
     */
    public static String getSearchGenderLabel(SearchGenderIdentifier searchGenderId) {
        Context appContext = currentContext();
        String text = "";
        if (appContext != null) {
            if (searchGenderId == null)
                text = appContext.getString(R.string.profile_details_nodetails);
            if (searchGenderId != null) {
                switch (searchGenderId) {
                    case MALE:
                        text = appContext.getString(R.string.looking_for_men);
                        break;
                    case FEMALE:
                        text = appContext.getString(R.string.looking_for_women);
                        break;
                    case BOTH:
                        text = appContext.getString(R.string.looking_for_both);
                        break;
                }
            }
        }
        return text;
    }

    /**
     * Heavy reads sports_always, No and Sometimes match their keys, and NotStated or null yields
     * no-details.
     */
    public static String getSportLabel(SportIdentifier sportId) {
        Context appContext = currentContext();
        String text = "";
        if (appContext != null) {
            if (sportId == null)
                text = appContext.getString(R.string.profile_details_nodetails);
            if (sportId != null) {
                switch (sportId) {
                    case Heavy:
                        text = appContext.getString(R.string.profile_details_sports_always);
                        break;
                    case No:
                        text = appContext.getString(R.string.profile_details_sports_no);
                        break;
                    case Sometimes:
                        text = appContext.getString(R.string.profile_details_sports_sometimes);
                        break;
                    case NotStated:
                        text = appContext.getString(R.string.profile_details_nodetails);
                        break;
                }
            }
        }
        return text;
    }

    /**
     * Looks up a label for a preference key passed as a plain string. Matching uses String.equals,
     * so keys are case-sensitive: "bdsm" matches but "BDSM" returns empty. Any unlisted key, a
     * null name or a missing activity returns the empty string. Unlike the enum methods, it never
     * returns the no-details text.
     */
    public static String getPreferenceLabel(String name) {
        Context appContext = currentContext();
        // The null check on name is required, because a switch on a null String throws
        // NullPointerException.
        if (appContext != null && name != null) {
            switch (name) {
                case "swinger":
                    return appContext.getString(R.string.profile_details_preferences_label_swinger);
                case "threesome":
                    return appContext.getString(R.string.profile_details_preferences_label_threesome);
                case "tantric":
                    return appContext.getString(R.string.profile_details_preferences_label_tantric);
                case "striptease":
                    return appContext.getString(R.string.profile_details_preferences_label_striptease);
                case "cuddle":
                    return appContext.getString(R.string.profile_details_preferences_label_cuddle);
                case "devote":
                    return appContext.getString(R.string.profile_details_preferences_label_devote);
                case "normal":
                    return appContext.getString(R.string.profile_details_preferences_label_normal);
                case "voyeur":
                    return appContext.getString(R.string.profile_details_preferences_label_voyeur);
                case "dirtytalk":
                    return appContext.getString(R.string.profile_details_preferences_label_dirtytalk);
                case "roleplay":
                    return appContext.getString(R.string.profile_details_preferences_label_roleplay);
                case "blowjob":
                    return appContext.getString(R.string.profile_details_preferences_label_blowjob);
                case "cam":
                    return appContext.getString(R.string.profile_details_preferences_label_cam);
                case "old":
                    return appContext.getString(R.string.profile_details_preferences_label_old);
                case "anal":
                    return appContext.getString(R.string.profile_details_preferences_label_anal);
                case "bdsm":
                    return appContext.getString(R.string.profile_details_preferences_label_bdsm);
                case "latex":
                    return appContext.getString(R.string.profile_details_preferences_label_latex);
                case "phone":
                    return appContext.getString(R.string.profile_details_preferences_label_phone);
                case "young":
                    return appContext.getString(R.string.profile_details_preferences_label_young);
                case "hardcore":
                    return appContext.getString(R.string.profile_details_preferences_label_hardcore);
                case "licking":
                    return appContext.getString(R.string.profile_details_preferences_label_licking);
                case "corsets":
                    return appContext.getString(R.string.profile_details_preferences_label_corsets);
                case "partnerswap":
                    return appContext.getString(R.string.profile_details_preferences_label_partnerswap);
                case "dominant":
                    return appContext.getString(R.string.profile_details_preferences_label_dominant);
                case "lingerie":
                    return appContext.getString(R.string.profile_details_preferences_label_lingerie);
                case "toys":
                    return appContext.getString(R.string.profile_details_preferences_label_toys);
                case "bondage":
                    return appContext.getString(R.string.profile_details_preferences_label_bondage);
                case "stories":
                    return appContext.getString(R.string.profile_details_preferences_label_stories);
            }
        }
        // Shared result for every miss, since each matching case returns directly from inside the
        // switch.
        return "";
    }

    /**
     * Formats a height given in whole centimetres. Values are clamped to the displayed range 140
     * to 210 with a "< " or "> " prefix, then shown either in centimetres or as feet and inches,
     * depending on the profile distance unit.
     */
    public static String getHeightText(int height) {
        Context appContext = currentContext();
        String text = "";
        if (appContext != null) {
            // Both 0 and 138 are treated as unset and produce the no-details string without any
            // unit formatting or prefix.
            if (height == 0 || height == 138)
                text = appContext.getString(R.string.profile_details_nodetails);
            else {
                // Anything at or below 139, including negative values, is displayed as under 140.
                // For example, 130 becomes "< 140 cm", or in imperial "< " followed by 4 feet and
                // about 7.1 inches.
                if (height <= 139) {
                    height = 140;
                    text = "< ";
                }
                else if (height >= 211) {
                    height = 210;
                    text = "> ";
                }

                // Centimetres per foot. Dividing by it gives fractional feet, whose integer part
                // is the foot count and whose remainder times 12 is the inch count.
                double cmOneFoot = 30.48;

                // height is promoted to double here, so this is not integer division. For 175 cm,
                // 175 / 30.48 ≈ 5.741, so ft becomes 5, rest ≈ 0.741 and inches ≈ 8.90.
                double heightInFeet = (height / cmOneFoot);
                int ft = (int) Math.floor(heightInFeet);
                double rest = heightInFeet - ft;
                // inches keeps its fraction at this point and is handed to Utils.formatDecimal
                // with 1 only when the text is built. Both display branches append with +=, so a
                // clamping prefix set above survives in either unit.
                double inches = rest * 12;

                // Unit 1 means imperial: show feet and inches instead of centimetres
                if (Utils.getDistanceUnitForProfile(1) != 1)
                    text += height + " cm";
                else
                    text += ft + "\u2018" + Utils.formatDecimal(inches, 1) + "\u201c";
            }
        }
        // Empty only when no activity is available; every other path assigns a label.
        return text;
    }
}
