package com.example.myapp.constants;

import androidx.annotation.NonNull;

import com.example.myapp.DataServices.DataCachingManager;

/**
 * Holds the app's identifier enums as nested types, so they are spelled Identifiers.PageIdentifier
 * and so on.
 */
public final class Identifiers {

    private Identifiers() {
    }

    public enum PageIdentifier {

        SOURCE_CONTROL,
        PAGE_INITIAL_APP_START,

        // Start pages
        PAGE_LOGIN,
        PAGE_WEB_LOGIN,
        PAGE_FORGOT_PASSWORD,
        PAGE_REGISTRATION_GENDER,
        PAGE_REGISTRATION_AGE,
        PAGE_REGISTRATION_LOCATION,
        PAGE_REGISTRATION_USERNAME,
        PAGE_REGISTRATION_LEGAL_CONSENT,
        PAGE_REGISTRATION_EMAIL_VERIFICATION,
        PAGE_REGISTRATION_FACEBOOK_OVERVIEW,

        // Main
        PAGE_MAIN,

        // Contacts
        PAGE_CONTACTS_CONTAINER,
        PAGE_LIKE_ME_LIST,
        PAGE_LIKE_LIST,
        PAGE_VISITORS_LIST,
        PAGE_FAVORITES_LIST,
        PAGE_MATCHES_LIST,

        // Gallery
        PAGE_GALLERY_CONTAINER,
        PAGE_GALLERY_ACCESS_LIST,
        PAGE_GALLERY_REQUESTS_LIST,

        // Chats And Matches
        PAGE_CHATS_AND_MATCHES_CONTAINER,
        PAGE_CONVERSATIONS_LIST,

        // Legal pages
        PAGE_LEGAL_CONTAINER,
        Page_Legal_Imprint,
        Page_Legal_GeneralTerms,
        Page_Legal_DataPrivacy,

        // Radar
        PAGE_RADAR_CONTAINER,
        PAGE_RADAR_CIRCULAR,
        PAGE_RADAR_LIST,

        Page_BonusCredits,
        PAGE_LUCKY_SPIN,
        Page_MatchGame,

        PAGE_SEARCH,

        Page_Profile,
        Page_Profile_Own,

        Page_Chat,

        PAGE_MARKETING_MESSAGES,

        Page_UserGallery,

        Page_ReportUser,

        Page_Settings,
        Page_PasswordReset,
        Page_BlockedUserList,

        // Credits
        Page_BuyCredits,
        Page_CreditDetailsHistory,
        Page_RedeemCoupon,
        Page_Payment_Methods,
        Page_Micropayments_Browser,

        PAGE_PROMO_TILE_FULLSCREEN;

        /**
         * Maps a class name, optionally followed by "?" and a suffix, to its page. For example,
         * "LoginFragment?x=1" maps to PAGE_LOGIN. Unknown names throw.
         */
        @NonNull
        public static Identifiers.PageIdentifier pageIdentifierOf(@NonNull String className)
        {
            // A null argument fails on isEmpty() with a NullPointerException, so this message is seen
            // only for an empty string.
            if(className.isEmpty()) throw new RuntimeException("Null or empty className is not expected here!");

            String callName = className;
            // Everything from the first "?" on is dropped for matching. The untrimmed className is
            // still used for the own-profile check below.
            if(className.contains("?"))
                callName = className.substring(0, className.indexOf("?"));

            switch (callName) {
                case "MainActivity": return Identifiers.PageIdentifier.SOURCE_CONTROL;
                case "InitialAppStartFragment": return Identifiers.PageIdentifier.PAGE_INITIAL_APP_START;
                case "MainFragment": return Identifiers.PageIdentifier.PAGE_MAIN;

                case "LoginFragment": return Identifiers.PageIdentifier.PAGE_LOGIN;
                case "WebLoginFragment": return Identifiers.PageIdentifier.PAGE_WEB_LOGIN;
                case "ForgotPasswordFragment": return Identifiers.PageIdentifier.PAGE_FORGOT_PASSWORD;
                case "FirstRegistrationStepGenderFragment": return Identifiers.PageIdentifier.PAGE_REGISTRATION_GENDER;
                case "SecondRegistrationStepAgeFragment": return Identifiers.PageIdentifier.PAGE_REGISTRATION_AGE;
                case "ThirdRegistrationStepLocationFragment": return Identifiers.PageIdentifier.PAGE_REGISTRATION_LOCATION;
                case "FourthRegistrationStepUsernameFragment": return Identifiers.PageIdentifier.PAGE_REGISTRATION_USERNAME;
                case "SixthRegistrationStepLegalConsentFragment": return Identifiers.PageIdentifier.PAGE_REGISTRATION_LEGAL_CONSENT;
                case "SeventhRegistrationStepEmailVerification": return Identifiers.PageIdentifier.PAGE_REGISTRATION_EMAIL_VERIFICATION;
                case "FacebookRegistrationOverviewFragmentRedesigned": return Identifiers.PageIdentifier.PAGE_REGISTRATION_FACEBOOK_OVERVIEW;


                // Both radar fragments map to the circular page.
                case "NewRadarAsCircleViewFragment": return Identifiers.PageIdentifier.PAGE_RADAR_CIRCULAR;
                case "RadarFragment": return Identifiers.PageIdentifier.PAGE_RADAR_CIRCULAR;
                case "FlirtRadarAsListFragment": return Identifiers.PageIdentifier.PAGE_RADAR_LIST;

                case "LikeMeListFragment": return Identifiers.PageIdentifier.PAGE_LIKE_ME_LIST;
                case "LikeListFragment": return Identifiers.PageIdentifier.PAGE_LIKE_LIST;
                case "VisitorsListFragment": return Identifiers.PageIdentifier.PAGE_VISITORS_LIST;
                // Container fragments resolve to a list page, so PAGE_CONTACTS_CONTAINER and
                // PAGE_GALLERY_CONTAINER differ in whether this method can return them.
                case "ContactsContainerFragment": return Identifiers.PageIdentifier.PAGE_VISITORS_LIST;
                case "MatchesListFragment": return Identifiers.PageIdentifier.PAGE_MATCHES_LIST;
                case "FavoritesContainerFragment": return Identifiers.PageIdentifier.PAGE_LIKE_LIST;

                case "PhotoGalleryFragment": return Identifiers.PageIdentifier.Page_UserGallery;
                case "GalleryRequestsListFragment": return Identifiers.PageIdentifier.PAGE_GALLERY_REQUESTS_LIST;
                case "GalleryAccessAndRequestsContainerFragment": return Identifiers.PageIdentifier.PAGE_GALLERY_CONTAINER;
                case "GalleryAccessListFragment": return Identifiers.PageIdentifier.PAGE_GALLERY_ACCESS_LIST;

                case "SearchUsersListFragment": return Identifiers.PageIdentifier.PAGE_SEARCH;

                // User profile: own profile if the slug of the current user ends the class name
                case "UserProfileRedesignedFragment":
                    // The check runs against the full className, suffix included. With current user
                    // slug "abc", "UserProfileRedesignedFragment?abc" gives Page_Profile_Own. With no
                    // current user it always gives Page_Profile.
                    if(DataCachingManager.getInstance().getCurrentUser() != null)
                    {
                        if(className.endsWith(DataCachingManager.getInstance().getCurrentUser().getSlug()))
                            return Identifiers.PageIdentifier.Page_Profile_Own;
                    }
                    return Identifiers.PageIdentifier.Page_Profile;

                case "ChatConversationsFragment": return Identifiers.PageIdentifier.PAGE_CONVERSATIONS_LIST;
                // The legal container reports the general terms page, so PAGE_LEGAL_CONTAINER is never
                // returned here.
                case "LegalContainerFragment": return Identifiers.PageIdentifier.Page_Legal_GeneralTerms;
                case "ImprintFragment": return Identifiers.PageIdentifier.Page_Legal_Imprint;
                case "GeneralTermsFragment": return Identifiers.PageIdentifier.Page_Legal_GeneralTerms;
                case "DataPrivacyFragment": return Identifiers.PageIdentifier.Page_Legal_DataPrivacy;

                // Misc pages
                case "SlotMachineFragment": return Identifiers.PageIdentifier.Page_BonusCredits;
                case "LuckySpinFragment": return Identifiers.PageIdentifier.PAGE_LUCKY_SPIN;
                case "MatchGameFragment": return Identifiers.PageIdentifier.Page_MatchGame;
                case "PromoTileFullscreenFragment": return Identifiers.PageIdentifier.PAGE_PROMO_TILE_FULLSCREEN;

                case "ChatviewRedesignedFragment": return Identifiers.PageIdentifier.Page_Chat;

                case "MarketingMessagesFragment": return Identifiers.PageIdentifier.PAGE_MARKETING_MESSAGES;

                case "ReportUserFragment": return Identifiers.PageIdentifier.Page_ReportUser;

                // Settings
                case "SettingsContainerFragment": return Identifiers.PageIdentifier.Page_Settings;
                case "BlockedUsersListFragment": return Identifiers.PageIdentifier.Page_BlockedUserList;

                // Payment
                case "CreditsOperationsFragment": return Identifiers.PageIdentifier.Page_BuyCredits;
                case "CreditsDetailedHistoryFragment": return Identifiers.PageIdentifier.Page_CreditDetailsHistory;
                case "CouponsRedeemFragment": return Identifiers.PageIdentifier.Page_RedeemCoupon;
                case "PaymentMethodsFragment": return Identifiers.PageIdentifier.Page_Payment_Methods;
                case "MicropaymentsBrowserFragment": return Identifiers.PageIdentifier.Page_Micropayments_Browser;
            }

            // Every fragment passed in needs a case above. A missing one throws at runtime instead of
            // falling back to a default.
            throw new RuntimeException("Please support the callName: " + callName +"!");
        }

    }

    /** The kinds of in-app notification MyNotificationManager shows. */
    public enum NotificationIdentifier {
        Unspecified,
        Notification_General_Error,
        Notification_NetworkConnectionLost,
        Notification_CloseApp,
        Notification_Password_Failure,
        Notification_DeclineLegals,
        Notification_DeleteDefinite_User_Profile,
        Notification_FullRegistered,
        Notification_Email_Received,
        Notification_Message,
        Notification_ChatMessage_Received,
        Notification_Match_Received,
        Notification_ProfileVisit_Received,
        Notification_Follower_Received
    }

    /** Image widths as a share of the display width (see ImageHelper.getDisplayWidth). */
    public enum ImageWidthIdentifier {
        EXTRA_FULL_DISPLAY_WIDTH,
        FULL_DISPLAY_WIDTH,
        HALF_DISPLAY_WIDTH,
        QUARTER_DISPLAY_WIDTH,
        EIGHTH_DISPLAY_WIDTH
    }

    /** The user lists the app loads and shows. */
    public enum UserListTypeIdentifier {
        VISITORS,
        LIKE_ME,
        MATCHES,
        GALLERY_REQUEST,
        GALLERY_ACCESS,
        SEARCH,
        LIKE,
        BOOKMARK,
        BOOKMARK_ME,
        BLOCKED,
        RADAR,
        EYECATCHER,
        CONVERSATION_PROPOSAL,
        MATCH_GAME
    }

    /** Keys of fragment arguments: fragments read their arguments under param1 and param2. */
    public enum ParameterKeysIdentifiers {
        param1,
        param2
    }

    /** How the radar page shows the users near by. */
    public enum FlirtRadarMode {
        UNSPECIFIED,
        RADAR,
        LIST
    }
}
