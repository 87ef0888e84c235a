/*
 * Turns the raw identifier strings of balance report credit entries into display text and icons.
 * Each entry carries a key naming what happened to the credits and an info string naming a
 * provider or platform. getReadableKeyString and getReadableInfoString map these to localized
 * strings from the app resources. getEntryIconDrawable picks an icon from the key, consulting the
 * info only for platform connections. All three methods are static, keep no state, and resolve
 * resources through MyApplication.getInstance(), so they depend on that call returning a usable
 * context.
 */
package com.example.myapp.DataServices.DataAdapter;

import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.example.myapp.MyApplication;

import dating.tindoo.app.R;

/**
 * Holds only constants and static lookups built as plain switch statements. Adding an identifier
 * means adding a constant and a case in each method that should recognize it.
 */
public class BalanceReportCreditEntryAdapter {
    /**
     * Key identifiers are compared against an entry's key with exact String matching, so case and
     * underscores must match exactly. Only some of them have a case in getReadableKeyString or
     * getEntryIconDrawable.
     */
    public static final String CREDIT_ENTRY_KEY_IDENTIFIER_PAYMENT_SUCCESSFUL = "payment_successful";
    public static final String CREDIT_ENTRY_KEY_IDENTIFIER_PAYMENT_CANCELED = "payment_canceled";
    public static final String CREDIT_ENTRY_KEY_IDENTIFIER_PAYMENT_REFUNDED = "payment_refunded";
    public static final String CREDIT_ENTRY_KEY_IDENTIFIER_REGISTERBONUS = "registerbonus";
    public static final String CREDIT_ENTRY_KEY_IDENTIFIER_WELCOMEBONUS = "welcomebonus";
    public static final String CREDIT_ENTRY_KEY_IDENTIFIER_MESSAGE_SENT = "message_sent";
    public static final String CREDIT_ENTRY_KEY_IDENTIFIER_MEDIA_SENT = "send_media";
    public static final String CREDIT_ENTRY_KEY_IDENTIFIER_STICKER_SENT = "sticker_sent";
    public static final String CREDIT_ENTRY_KEY_IDENTIFIER_AD_WATCHED = "ad_watched";
    public static final String CREDIT_ENTRY_KEY_IDENTIFIER_GALLERY_UNLOCKED = "gallery_unlocked";
    public static final String CREDIT_ENTRY_KEY_IDENTIFIER_PROFILE_UNLOCKED = "profile_unlocked";
    public static final String CREDIT_ENTRY_KEY_IDENTIFIER_SUPPORT_VOUCHER = "support_voucher";
    public static final String CREDIT_ENTRY_KEY_IDENTIFIER_VOUCHER_REDEEMED = "voucher_redeemed";
    public static final String CREDIT_ENTRY_KEY_IDENTIFIER_LETTER = "letter";
    public static final String CREDIT_ENTRY_KEY_IDENTIFIER_GIFT_REDEEMED = "gift_redeemed";
    public static final String CREDIT_ENTRY_KEY_IDENTIFIER_EYECATCHER_BOUGHT = "eyecatcher_bought";
    public static final String CREDIT_ENTRY_KEY_IDENTIFIER_PLATFORM_CONNECTED = "platform_connected";
    public static final String CREDIT_ENTRY_KEY_IDENTIFIER_CREDITS_WON = "credits_won";
    public static final String CREDIT_ENTRY_KEY_IDENTIFIER_CREDITS_LOST = "credits_lost";
    /**
     * These keys, together with letter, preferences and photo, have no case in either lookup
     * method. getReadableKeyString therefore returns them unchanged, and getEntryIconDrawable
     * gives them the heart coin icon.
     */
    public static final String CREDIT_ENTRY_KEY_IDENTIFIER_IAM = "iam";
    public static final String CREDIT_ENTRY_KEY_IDENTIFIER_IDISLIKE = "idislike";
    public static final String CREDIT_ENTRY_KEY_IDENTIFIER_ILIKE = "ilike";
    public static final String CREDIT_ENTRY_KEY_IDENTIFIER_STICKERS_BOUGHT = "stickers_bought";
    public static final String CREDIT_ENTRY_KEY_IDENTIFIER_PROMO_EVENT = "promo_event";
    public static final String CREDIT_ENTRY_KEY_IDENTIFIER_DAILY_LOGIN = "daily_login";
    public static final String CREDIT_ENTRY_KEY_IDENTIFIER_PREFERENCES = "preferences";
    public static final String CREDIT_ENTRY_KEY_IDENTIFIER_PHOTO = "photo";


    /**
     * Info identifiers name the provider or platform attached to an entry. getReadableInfoString
     * turns each of them into a provider name, while getEntryIconDrawable checks only the facebook
     * one.
     */
    public static final String CREDIT_ENTRY_INFO_IDENTIFIER_GOOGLE = "google";
    public static final String CREDIT_ENTRY_INFO_IDENTIFIER_SAMSUNG = "samsung";
    public static final String CREDIT_ENTRY_INFO_IDENTIFIER_PAYPAL = "paypal";
    public static final String CREDIT_ENTRY_INFO_IDENTIFIER_APPLE = "apple";
    public static final String CREDIT_ENTRY_INFO_IDENTIFIER_FACEBOOK = "facebook";
    public static final String CREDIT_ENTRY_INFO_IDENTIFIER_MP_CALL2PAY = "mp_call2pay";
    public static final String CREDIT_ENTRY_INFO_IDENTIFIER_MP_DEBIT = "mp_debit";
    public static final String CREDIT_ENTRY_INFO_IDENTIFIER_MP_CREDITCARD = "mp_creditcard";
    public static final String CREDIT_ENTRY_INFO_IDENTIFIER_MP_HANDYPAY = "mp_handypay";
    public static final String CREDIT_ENTRY_INFO_IDENTIFIER_MP_INSTANTPAY = "mp_instantpay";
    public static final String CREDIT_ENTRY_INFO_IDENTIFIER_MP_PAYSAFECARD = "mp_paysafecard";
    public static final String CREDIT_ENTRY_INFO_IDENTIFIER_MP_PREPAY = "mp_prepay";

    /**
     * Returns a localized label for an entry key, or the key itself when no case matches, so
     * unknown keys still show as text instead of failing. A null key throws NullPointerException,
     * because a String switch calls hashCode on its argument. For example, "message_sent" yields
     * the message-sent resource string, while "photo" comes back as "photo".
     */
    public static String getReadableKeyString(String keyIdentifier) {
        switch(keyIdentifier) {
            case CREDIT_ENTRY_KEY_IDENTIFIER_PAYMENT_SUCCESSFUL:
                // Each case reads the string through the application instance at call time, so the
                // label follows the app's current resource configuration and nothing is cached.
                return MyApplication.getInstance().getString(R.string.checkout_account_overview_listitem_payment_successful);
            case CREDIT_ENTRY_KEY_IDENTIFIER_PAYMENT_CANCELED:
                return MyApplication.getInstance().getString(R.string.checkout_account_overview_listitem_payment_canceled);
            case CREDIT_ENTRY_KEY_IDENTIFIER_PAYMENT_REFUNDED:
                return MyApplication.getInstance().getString(R.string.checkout_account_overview_listitem_payment_refunded);
            case CREDIT_ENTRY_KEY_IDENTIFIER_REGISTERBONUS:
                return MyApplication.getInstance().getString(R.string.checkout_account_overview_listitem_registerbonus);
            case CREDIT_ENTRY_KEY_IDENTIFIER_WELCOMEBONUS:
                return MyApplication.getInstance().getString(R.string.checkout_account_overview_listitem_welcomebonus);
            case CREDIT_ENTRY_KEY_IDENTIFIER_MESSAGE_SENT:
                return MyApplication.getInstance().getString(R.string.checkout_account_overview_listitem_message_sent);
            case CREDIT_ENTRY_KEY_IDENTIFIER_MEDIA_SENT:
                return MyApplication.getInstance().getString(R.string.checkout_account_overview_listitem_send_media);
            case CREDIT_ENTRY_KEY_IDENTIFIER_GALLERY_UNLOCKED:
                return MyApplication.getInstance().getString(R.string.checkout_account_overview_listitem_gallery_unlocked);
            case CREDIT_ENTRY_KEY_IDENTIFIER_AD_WATCHED:
                return MyApplication.getInstance().getString(R.string.checkout_account_overview_listitem_ad_watched);
            case CREDIT_ENTRY_KEY_IDENTIFIER_SUPPORT_VOUCHER:
                return MyApplication.getInstance().getString(R.string.checkout_account_overview_listitem_support_voucher);
            case CREDIT_ENTRY_KEY_IDENTIFIER_VOUCHER_REDEEMED:
                return MyApplication.getInstance().getString(R.string.checkout_account_overview_listitem_voucher_redeemed);
            case CREDIT_ENTRY_KEY_IDENTIFIER_PROFILE_UNLOCKED:
                return MyApplication.getInstance().getString(R.string.checkout_account_overview_listitem_profile_unlocked);
            case CREDIT_ENTRY_KEY_IDENTIFIER_STICKER_SENT:
                return MyApplication.getInstance().getString(R.string.checkout_account_overview_listitem_sticker_sent);
            case CREDIT_ENTRY_KEY_IDENTIFIER_DAILY_LOGIN:
                return MyApplication.getInstance().getString(R.string.checkout_account_overview_listitem_daily_login);
            case CREDIT_ENTRY_KEY_IDENTIFIER_GIFT_REDEEMED:
                return MyApplication.getInstance().getString(R.string.checkout_account_overview_listitem_gift_redeemed);
            case CREDIT_ENTRY_KEY_IDENTIFIER_EYECATCHER_BOUGHT:
                return MyApplication.getInstance().getString(R.string.checkout_account_overview_listitem_eyecatcher_bought);
            case CREDIT_ENTRY_KEY_IDENTIFIER_PLATFORM_CONNECTED:
                return MyApplication.getInstance().getString(R.string.checkout_account_overview_listitem_platform_connected);
            case CREDIT_ENTRY_KEY_IDENTIFIER_CREDITS_WON:
                return MyApplication.getInstance().getString(R.string.checkout_account_overview_listitem_credits_won);
            case CREDIT_ENTRY_KEY_IDENTIFIER_CREDITS_LOST:
                return MyApplication.getInstance().getString(R.string.checkout_account_overview_listitem_credits_lost);
            case CREDIT_ENTRY_KEY_IDENTIFIER_STICKERS_BOUGHT:
                return MyApplication.getInstance().getString(R.string.checkout_account_overview_listitem_stickers_bought);
            case CREDIT_ENTRY_KEY_IDENTIFIER_PROMO_EVENT:
                return MyApplication.getInstance().getString(R.string.checkout_account_overview_listitem_promo_event);

            // Provider identifiers are also accepted as keys here. "google", a literal display
            // sentence and the two Google Play store values all build the payment-successful text
            // with the Google provider name passed as a format argument. The plain
            // payment_successful case above instead reads the same resource with no argument. A
            // new store value must be added to this case list to get the same text.
            case CREDIT_ENTRY_INFO_IDENTIFIER_GOOGLE:
            case "Herzen über Dein Gerät gekauft":
            case "google_play_store":
            case "google_play_store_credits":
                return MyApplication.getInstance().getString(R.string.checkout_account_overview_listitem_payment_successful, MyApplication.getInstance().getString(R.string.checkout_paymentoptions_provider_google));
            // Only the Galaxy store value reaches the Samsung wording. The plain "samsung" info
            // identifier is not a case in this switch, so it falls to the default and is returned
            // raw.
            case "samsung_galaxy_store_credits":
                return MyApplication.getInstance().getString(R.string.checkout_account_overview_listitem_payment_successful, MyApplication.getInstance().getString(R.string.checkout_paymentoptions_provider_samsung));
            default:
                return keyIdentifier;
        }
    }

    /**
     * Maps an info identifier to a provider display name and returns the input unchanged for
     * anything unmatched. For example, "mp_prepay" becomes its resource string, while any other
     * value passes through as is. As with the key lookup, a null argument throws
     * NullPointerException from the String switch, so callers must handle entries without info
     * before calling.
     */
    public static String getReadableInfoString(String infoIdentifier) {
        switch (infoIdentifier) {
            // Facebook is the only case returned as a fixed literal instead of a string resource,
            // so it reads the same in every app language.
            case CREDIT_ENTRY_INFO_IDENTIFIER_FACEBOOK:
                return "Facebook";
            case CREDIT_ENTRY_INFO_IDENTIFIER_GOOGLE:
                return MyApplication.getInstance().getString(R.string.checkout_paymentoptions_provider_google);
            case CREDIT_ENTRY_INFO_IDENTIFIER_APPLE:
                return MyApplication.getInstance().getString(R.string.checkout_paymentoptions_provider_apple);
            case CREDIT_ENTRY_INFO_IDENTIFIER_PAYPAL:
                return MyApplication.getInstance().getString(R.string.checkout_paymentoptions_provider_paypal);
            case CREDIT_ENTRY_INFO_IDENTIFIER_SAMSUNG:
                return MyApplication.getInstance().getString(R.string.checkout_paymentoptions_provider_samsung);
            case CREDIT_ENTRY_INFO_IDENTIFIER_MP_CALL2PAY:
                return MyApplication.getInstance().getString(R.string.checkout_paymentoptions_provider_mp_call2pay);
            case CREDIT_ENTRY_INFO_IDENTIFIER_MP_DEBIT:
                return MyApplication.getInstance().getString(R.string.checkout_paymentoptions_provider_mp_debit);
            case CREDIT_ENTRY_INFO_IDENTIFIER_MP_PAYSAFECARD:
                return MyApplication.getInstance().getString(R.string.checkout_paymentoptions_provider_mp_paysafecard);
            case CREDIT_ENTRY_INFO_IDENTIFIER_MP_HANDYPAY:
                return MyApplication.getInstance().getString(R.string.checkout_paymentoptions_provider_mp_handypay);
            case CREDIT_ENTRY_INFO_IDENTIFIER_MP_CREDITCARD:
                return MyApplication.getInstance().getString(R.string.checkout_paymentoptions_provider_mp_creditcard);
            case CREDIT_ENTRY_INFO_IDENTIFIER_MP_INSTANTPAY:
                return MyApplication.getInstance().getString(R.string.checkout_paymentoptions_provider_mp_instantpay);
            case CREDIT_ENTRY_INFO_IDENTIFIER_MP_PREPAY:
                return MyApplication.getInstance().getString(R.string.checkout_paymentoptions_provider_mp_prepay);
            default:
                return infoIdentifier;
        }
    }

    /**
     * Chooses the icon for a report row from the key alone, except for platform connections, where
     * the info decides. Keys without a case end at the heart coin fallback after the switch.
     * keyIdentifier must not be null, because the String switch would throw. infoIdentifier may be
     * null, because it is checked before use.
     */
    public static Drawable getEntryIconDrawable(String keyIdentifier, String infoIdentifier, int productType) {
        switch(keyIdentifier) {
            case CREDIT_ENTRY_KEY_IDENTIFIER_PLATFORM_CONNECTED:
                // The null check comes first because an entry may have no info. "facebook" gives
                // the Facebook logo, and any other or missing info, for example "google", gives
                // the generic heart coin.
                if(infoIdentifier != null && infoIdentifier.equals(CREDIT_ENTRY_INFO_IDENTIFIER_FACEBOOK)) {
                    return ContextCompat.getDrawable(MyApplication.getInstance(), R.drawable.facebook_logo_transparent);
                }
                else {
                    return ContextCompat.getDrawable(MyApplication.getInstance(), R.drawable.heart_coin);
                }
            // Both casino outcomes share one icon, whether credits were won or lost.
            case CREDIT_ENTRY_KEY_IDENTIFIER_CREDITS_WON:
            case CREDIT_ENTRY_KEY_IDENTIFIER_CREDITS_LOST:
                return ContextCompat.getDrawable(MyApplication.getInstance(), R.drawable.casino_logo);
            case CREDIT_ENTRY_KEY_IDENTIFIER_MESSAGE_SENT:
                return ContextCompat.getDrawable(MyApplication.getInstance(), R.drawable.heart_message);
            case CREDIT_ENTRY_KEY_IDENTIFIER_STICKER_SENT:
            case CREDIT_ENTRY_KEY_IDENTIFIER_STICKERS_BOUGHT:
                return ContextCompat.getDrawable(MyApplication.getInstance(), R.drawable.heart_sticker);
            case CREDIT_ENTRY_KEY_IDENTIFIER_DAILY_LOGIN:
                return ContextCompat.getDrawable(MyApplication.getInstance(), R.drawable.heart_daily_login);
            case CREDIT_ENTRY_KEY_IDENTIFIER_VOUCHER_REDEEMED:
                return ContextCompat.getDrawable(MyApplication.getInstance(), R.drawable.heart_voucher);
            // Profile unlocks use the gallery badge, while gallery_unlocked itself has no case
            // here and so gets the heart coin.
            case CREDIT_ENTRY_KEY_IDENTIFIER_PROFILE_UNLOCKED:
                return ContextCompat.getDrawable(MyApplication.getInstance(), R.drawable.unlocked_gallery_badge);
        }

        // Reached only by keys the switch does not match, because every case in it returns,
        // including both branches of the platform check.
        return ContextCompat.getDrawable(MyApplication.getInstance(), R.drawable.heart_coin);
    }
}
