/*
 * Builds the settings for the app's in-app notifications and two promo dialogs. Most public
 * methods fill a new HashMap keyed by NotificationArgs and hand it back for the caller to show.
 * Each map holds a title and text read from MyApplication string resources, and may add a resolved
 * error color, an image URL or drawable, and up to three action titles, each with an optional
 * Runnable. Flags for blocking, timeout, dismissal and input binding complete it. Private static
 * helpers supply shared listener bodies that navigate through ViewManager, Utils and MainActivity.
 * Every builder calls MyApplication.getInstance(), so the application instance must exist first.
 */
package app.notifications;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.example.myapp.DataServices.DataModel.Chat.MarketingMessageContent;
import com.example.myapp.DataServices.DataModel.UserProfile;
import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;
import com.example.myapp.Notifications.NotificationArgs;
import com.example.myapp.ViewManager;
import com.example.myapp.constants.Identifiers;

import dating.tindoo.app.R;

import text.StringUtils;

import java.util.HashMap;

import app.util.Logger2;
import app.util.Utils;

///////////////////////////////////////////////////////////////////////////////
/// NotificationFactory
///////////////////////////////////////////////////////////////////////////////

public class NotificationFactory {

    /**
     * Returns a configured but unshown Dialog, so the caller must call show(). It is built on
     * MainActivity.getInstance() as its context, so it needs that activity to exist when called.
     */
    public static Dialog createPromoTileInfoDialog() {
        Dialog dialog = new Dialog(MainActivity.getInstance(), android.R.style.Theme_Dialog);
        // Android requires window features to be requested before content is set, so this call
        // must stay ahead of setContentView or the framework throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.promo_tile_info_clicked_dialog);
        // The transparent window background lets the layout's own shapes form the visible frame,
        // and a dim amount of 0.5 darkens what lies behind to half strength.
        if (dialog.getWindow()!= null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setDimAmount(0.5f);
        }
        // A tap outside the dialog cancels it, in addition to the OK button.
        dialog.setCanceledOnTouchOutside(true);

        Button button = dialog.findViewById(R.id.promo_tile_info_dialog_ok_btn);
        // The dismiss is posted through the button's handler 150 ms after the click rather than
        // run at once, so the press state can still be drawn during that delay.
        button.setOnClickListener(v -> {
            button.postDelayed(dialog::dismiss, 150);
        });

        // These window settings come after setContentView, and setLayout with WRAP_CONTENT on both
        // axes sizes the window to the inflated layout instead of the theme's default width.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    /**
     * Builds the promo item dialog. The title is chosen in order: text when non-null, else hidden
     * when credits is zero or below, else the credit count as digits. For example, text null with
     * credits 30 shows "30", text null with credits 0 hides the title, and text "Bonus" shows
     * "Bonus" whatever credits holds. The info string always goes into the body, and is_coupon
     * controls the image.
     */
    public static Dialog createPromoTileItemDialog(String text, String info, int credits, boolean is_coupon) {
        Dialog dialog = new Dialog(MainActivity.getInstance(), android.R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.promo_tile_item_clicked_dialog);
        if (dialog.getWindow()!= null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setDimAmount(0.5f);
        }
        dialog.setCanceledOnTouchOutside(true);

        // All four views are looked up in the inflated promo_tile_item layout, so that layout must
        // define these ids or the later setText and setVisibility calls fail.
        ImageView image = dialog.findViewById(R.id.promo_tile_item_clicked_dialog_title_image);
        TextView title = dialog.findViewById(R.id.promo_tile_item_clicked_dialog_title);
        TextView body = dialog.findViewById(R.id.promo_tile_item_clicked_dialog_body);
        Button button = (dialog.findViewById(R.id.promo_tile_item_clicked_dialog_btn));

        // Title / credits
        if (text != null) {
            title.setText(text);
        } else if (credits <= 0) {
            // The test is less than or equal, so a negative credit count also hides the title
            // instead of showing a minus number.
            title.setVisibility(View.GONE);
        } else {
            title.setText(String.valueOf(credits));
        }

        // Body / credits info
        body.setText(info);

        // Image
        if (is_coupon) {
            // GONE removes the image from layout, so the title and body move up into its space.
            // INVISIBLE would keep the empty space.
            image.setVisibility(View.GONE);
        } else {
            // VISIBLE is set explicitly so the result does not depend on how the layout declares
            // the image.
            image.setVisibility(View.VISIBLE);
        }

        // The dismiss runs at once here, unlike the info dialog, which delays its dismiss by 150
        // ms.
        button.setOnClickListener(v -> {
            dismissDialog(dialog,v);
        });

        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    /**
     * Captures user and returns a Runnable, so the profile opens only when the notification runs
     * it, not when the map is built.
     */
    private Runnable visitorProfileAction(UserProfile user) {
        return () -> {
            // Open profile
            openVisitorProfile(user);
        };
    }

    /**
     * Closes d right away. The clicked view is passed along from the listener but not read.
     */
    private static void dismissDialog(Dialog d, View v) {
        d.dismiss();
    }


    ///////////////////////////////////////////////////////////////////////////
    // Common action listeners
    ///////////////////////////////////////////////////////////////////////////

    private static void openVisitorProfile(UserProfile visitor) {
        // Passes false to showLoadingSymbol2 before navigating. Then Utils.showUserProfile is
        // given the visitor's slug and username, so visitor must be non-null with those values
        // set.
        ViewManager.getInstance().showLoadingSymbol2(false);
        Utils.showUserProfile(visitor.getSlug(), visitor.getUsername(), true);
    }

    private static void reloadHomeIfVisible() {
        // Both checks guard a listener that may fire after the activity is gone: with no instance,
        // or one no longer alive, nothing happens.
        if (MainActivity.getInstance() != null && MainActivity.getInstance().isActivityAlive()) {
            Utils.showMailChooser();
        }
    }

    /**
     * Has the same body as reloadHomeIfVisible. passwordChangedArgs uses this one and
     * resetFailedArgs uses the other, so either can change without touching the other flow.
     */
    private static void reloadHomeIfVisibleAfterReset() {
        if (MainActivity.getInstance() != null && MainActivity.getInstance().isActivityAlive()) {
            Utils.showMailChooser();
        }
    }

    private static void openLikeMeList() {
        // Sends ViewManager to the like-me list page with a null second argument.
        // newFollowerPromptArgs uses it as its first action.
        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_LIKE_ME_LIST, null);
    }

    /**
     * Sets no title or text keys, only the content object itself under its own key, so whatever
     * displays the map must read the text from that object. The prompt is marked blocking and
     * cannot be dismissed by a background tap.
     */
    public HashMap<NotificationArgs, Object> marketingMessageArgs(@NonNull MarketingMessageContent content) {
        HashMap<NotificationArgs, Object> map = new HashMap<>();

        // Prompt
        map.put(NotificationArgs.Args_NotificationMarketingMessageContent, content);
        // Booleans autobox to Boolean here, so readers of these flag keys get Boolean objects out
        // of the Object-typed map.
        map.put(NotificationArgs.Args_NotificationIsBlocking, true);
        map.put(NotificationArgs.Args_NotificationIsDismissibleByBackgroundClick, false);

        return map;
    }

    /**
     * Error prompt for a rejected picture file. The single OK action runs okListener, which may be
     * null, and the prompt is blocking.
     */
    public HashMap<NotificationArgs, Object> invalidPicFileArgs(Runnable okListener) {
        HashMap<NotificationArgs, Object> map = new HashMap<>();

        // Error
        String title = MyApplication.getInstance().getString(R.string.error);
        String text = MyApplication.getInstance().getString(R.string.myprofile_add_pic_invalid_file_notif);
        // ContextCompat.getColor resolves the resource to a final ARGB int for the current theme,
        // so the color key holds a color value and not a resource id.
        int color = ContextCompat.getColor(MyApplication.getInstance(), R.color.notification_error);

        map.put(NotificationArgs.Args_NotificationTitle, title);
        map.put(NotificationArgs.Args_NotificationContent, text);
        map.put(NotificationArgs.Args_NotificationColor, color);
        map.put(NotificationArgs.Args_NotificationFirstActionTitle, MyApplication.getInstance().getString(R.string.ok));
        map.put(NotificationArgs.Args_NotificationFirstActionListener, okListener);
        map.put(NotificationArgs.Args_NotificationIsBlocking, true);

        return map;
    }

    /**
     * Confirmation before revoking gallery access. The first action, cancel, has a title and no
     * listener. The second action runs revokeAction. The avatar URL and username both come from
     * user, so user must be non-null.
     */
    public HashMap<NotificationArgs, Object> revokeGalleryAccessArgs(UserProfile user, Runnable revokeAction) {
        HashMap<NotificationArgs, Object> map = new HashMap<>();

        // Prompt for gallery deny
        String title = MyApplication.getInstance().getString(R.string.revoke_gallery_access_prompt_header);
        // getString with extra arguments formats the resource, putting the username into its
        // placeholder.
        String msg = MyApplication.getInstance().getString(R.string.revoke_gallery_access_prompt_text, user.getUsername());

        map.put(NotificationArgs.Args_NotificationTitle, title);
        map.put(NotificationArgs.Args_NotificationContent, msg);
        // getAvatarImageUrl is called with true here and in every other avatar lookup in this
        // class, so all notifications ask for the same variant.
        map.put(NotificationArgs.Args_ImageUrl, user.getAvatarImageUrl(true));
        map.put(NotificationArgs.Args_NotificationFirstActionTitle, MyApplication.getInstance().getString(R.string.cancel));
        map.put(NotificationArgs.Args_NotificationSecondActionTitle, MyApplication.getInstance().getString(R.string.revoke_gallery_access_prompt_revoke_option));
        map.put(NotificationArgs.Args_NotificationSecondActionListener, revokeAction);

        return map;
    }

    /**
     * Same keys and values as messageBlockedArgs except the content string, which uses the passive
     * text resource.
     */
    public HashMap<NotificationArgs, Object> messageBlockedPassiveArgs(UserProfile user) {
        HashMap<NotificationArgs, Object> map = new HashMap<>();

        // Message blocked info
        String title = MyApplication.getInstance().getString(R.string.message_send_failed_is_blocked_notif_header);
        String info = MyApplication.getInstance().getString(R.string.message_send_failed_is_blocked_passive_notif_text);
        int infoBgColor = ContextCompat.getColor(MyApplication.getInstance(), R.color.notification_error);

        map.put(NotificationArgs.Args_NotificationTitle, title);
        map.put(NotificationArgs.Args_NotificationContent, info);
        map.put(NotificationArgs.Args_ImageUrl, user.getAvatarImageUrl(true));
        map.put(NotificationArgs.Args_NotificationColor, infoBgColor);
        map.put(NotificationArgs.Args_NotificationFirstActionTitle, MyApplication.getInstance().getString(R.string.ok));

        return map;
    }

    /**
     * Error-colored info shown when a message to user cannot be sent. It has an OK action with no
     * listener and no timeout.
     */
    public HashMap<NotificationArgs, Object> messageBlockedArgs(UserProfile user) {
        HashMap<NotificationArgs, Object> map = new HashMap<>();

        // Message blocked info
        String title = MyApplication.getInstance().getString(R.string.message_send_failed_is_blocked_notif_header);
        String info = MyApplication.getInstance().getString(R.string.message_send_failed_is_blocked_notif_text);
        int infoBgColor = ContextCompat.getColor(MyApplication.getInstance(), R.color.notification_error);

        map.put(NotificationArgs.Args_NotificationTitle, title);
        map.put(NotificationArgs.Args_NotificationContent, info);
        map.put(NotificationArgs.Args_ImageUrl, user.getAvatarImageUrl(true));
        map.put(NotificationArgs.Args_NotificationColor, infoBgColor);
        map.put(NotificationArgs.Args_NotificationFirstActionTitle, MyApplication.getInstance().getString(R.string.ok));

        return map;
    }

    /**
     * Offers three choices when an existing account is found: cancel with no listener, login
     * running loginAction, and a third option running addSiwpAction. siwUsername is formatted into
     * both the body and the third action title.
     */
    public HashMap<NotificationArgs, Object> existingUserFoundArgs(Runnable loginAction, Runnable addSiwpAction, String siwUsername) {
        HashMap<NotificationArgs, Object> map = new HashMap<>();
        String title = MyApplication.getInstance().getString(R.string.existing_siw_user_found_prompt_header);
        // Prompt
        String siwUsernameSnippet = siwUsername;
        String email_text = MyApplication.getInstance().getString(R.string.existing_siw_user_found_prompt_text,
                siwUsernameSnippet);

        map.put(NotificationArgs.Args_NotificationTitle, title);
        map.put(NotificationArgs.Args_NotificationContent, email_text);
        map.put(NotificationArgs.Args_NotificationFirstActionTitle, MyApplication.getInstance().getString(R.string.cancel));
        map.put(NotificationArgs.Args_NotificationSecondActionTitle, MyApplication.getInstance().getString(R.string.login));
        map.put(NotificationArgs.Args_NotificationSecondActionListener, loginAction);
        map.put(NotificationArgs.Args_NotificationThirdActionTitle, MyApplication.getInstance().getString(R.string.existing_siw_user_found_prompt_add_siwp_option, siwUsernameSnippet));
        map.put(NotificationArgs.Args_NotificationThirdActionListener, addSiwpAction);
        // BindToInput is set true here, as in the registration error builders below.
        map.put(NotificationArgs.Args_NotificationBindToInput, true);

        return map;
    }

    /**
     * Slot order matters to the displayed buttons: first is report running reportAction, second is
     * block running blockAction, and third is cancel with no listener. The prompt is blocking.
     */
    public HashMap<NotificationArgs, Object> blockProfilePromptArgs(UserProfile user, Runnable blockAction, Runnable reportAction) {
        HashMap<NotificationArgs, Object> map = new HashMap<>();

        map.put(NotificationArgs.Args_NotificationTitle, MyApplication.getInstance().getString(R.string.block_profile_prompt_header));
        map.put(NotificationArgs.Args_NotificationContent, MyApplication.getInstance().getString(R.string.block_profile_prompt_text, user.getUsername()));
        map.put(NotificationArgs.Args_ImageUrl, user.getAvatarImageUrl(true));
        map.put(NotificationArgs.Args_NotificationFirstActionTitle, MyApplication.getInstance().getString(R.string.block_profile_prompt_report_option));
        map.put(NotificationArgs.Args_NotificationFirstActionListener, reportAction);
        map.put(NotificationArgs.Args_NotificationSecondActionTitle, MyApplication.getInstance().getString(R.string.block_profile_prompt_block_option));
        map.put(NotificationArgs.Args_NotificationSecondActionListener, blockAction);
        map.put(NotificationArgs.Args_NotificationThirdActionTitle, MyApplication.getInstance().getString(R.string.cancel));
        map.put(NotificationArgs.Args_NotificationIsBlocking, true);

        return map;
    }

    /**
     * isLoggedIn picks which Runnable fills the first action, and only that one is stored. For
     * example, isLoggedIn true stores supportAction under the support label, and false stores
     * changeMailAction under the change option. The second action is always cancel with no
     * listener.
     */
    public HashMap<NotificationArgs, Object> noMailPromptArgs(Runnable changeMailAction, Runnable supportAction, boolean isLoggedIn) {
        HashMap<NotificationArgs, Object> map = new HashMap<>();

        // Prompt
        map.put(NotificationArgs.Args_NotificationTitle, MyApplication.getInstance().getString(R.string.verification_no_mail_prompt_header));
        map.put(NotificationArgs.Args_NotificationContent, MyApplication.getInstance().getString(R.string.verification_no_mail_prompt_text));
        if (isLoggedIn) {
            map.put(NotificationArgs.Args_NotificationFirstActionTitle, MyApplication.getInstance().getString(R.string.settings_tabview_app_setting_support_label)); // support
            map.put(NotificationArgs.Args_NotificationFirstActionListener, supportAction);
        } else {
            map.put(NotificationArgs.Args_NotificationFirstActionTitle, MyApplication.getInstance().getString(R.string.verification_no_mail_prompt_change_option)); // changeMail
            map.put(NotificationArgs.Args_NotificationFirstActionListener, changeMailAction);
        }
        map.put(NotificationArgs.Args_NotificationSecondActionTitle, MyApplication.getInstance().getString(R.string.cancel));

        return map;
    }

    /**
     * Leave-app confirmation. The first action, cancel, has no listener, and the second, OK, runs
     * leaveAction.
     */
    public HashMap<NotificationArgs, Object> leaveAppPromptArgs(Runnable leaveAction) {
        HashMap<NotificationArgs, Object> map = new HashMap<>();
        String title = MyApplication.getInstance().getString(R.string.attention);
        String text = MyApplication.getInstance().getString(R.string.dash_back_clicked_leave_app_prompt);

        map.put(NotificationArgs.Args_NotificationTitle, title);
        map.put(NotificationArgs.Args_NotificationContent, text);
        map.put(NotificationArgs.Args_NotificationFirstActionTitle, MyApplication.getInstance().getString(R.string.cancel));
        map.put(NotificationArgs.Args_NotificationSecondActionTitle, MyApplication.getInstance().getString(R.string.ok));
        map.put(NotificationArgs.Args_NotificationSecondActionListener, leaveAction);

        return map;
    }

    /**
     * New-match banner with the user's avatar, a match icon, one chat action running chatListener,
     * and a timeout value of 5000L.
     */
    public HashMap<NotificationArgs, Object> newMatchPromptArgs(UserProfile user, Runnable chatListener, Runnable profileListener, Runnable searchListener) {
        HashMap<NotificationArgs, Object> map = new HashMap<>();

        // New match dialog
        Drawable matchIcon = ContextCompat.getDrawable(MyApplication.getInstance(), R.drawable.ic_new_match);
        if (matchIcon != null) {
            // mutate gives this drawable its own state, so tint or alpha changes made while
            // showing it do not spread to other drawables loaded from the same resource.
            matchIcon.mutate();
        }
        String title = MyApplication.getInstance().getString(R.string.new_match_prompt_header);
        String msg = MyApplication.getInstance().getString(R.string.new_match_prompt_text, user.getUsername());

        map.put(NotificationArgs.Args_NotificationTitle, title);
        map.put(NotificationArgs.Args_NotificationContent, msg);
        map.put(NotificationArgs.Args_ImageUrl, user.getAvatarImageUrl(true));
        // If getDrawable returned null, the null is still stored under the drawable key. Readers
        // must allow for a key that is present but holds null.
        map.put(NotificationArgs.Args_NotificationDrawable, matchIcon);
        map.put(NotificationArgs.Args_NotificationFirstActionTitle, MyApplication.getInstance().getString(R.string.new_match_prompt_start_chat_option));
        map.put(NotificationArgs.Args_NotificationFirstActionListener, chatListener);
        // The timeout is a Long literal, so readers of Args_NotificationTimeout get a Long from
        // the map.
        map.put(NotificationArgs.Args_NotificationTimeout, 5000L);

        return map;
    }

    /**
     * Info banner naming the connected login provider, which is formatted into the text. It has no
     * actions and a timeout of 5000L.
     */
    public HashMap<NotificationArgs, Object> loginProvidersConnectArgs(String provider) {
        HashMap<NotificationArgs, Object> map = new HashMap<>();

        // Connect info words
        String title = MyApplication.getInstance().getString(R.string.login_providers_connect_notif_header);
        String msg = MyApplication.getInstance().getString(R.string.login_providers_connect_notif_text, provider);

        // This icon is stored without mutate, so it shares its constant state with other drawables
        // loaded from the same resource.
        Drawable matchIcon = ContextCompat.getDrawable(MyApplication.getInstance(), R.drawable.ic_heart);

        map.put(NotificationArgs.Args_NotificationTitle, title);
        map.put(NotificationArgs.Args_NotificationContent, msg);
        map.put(NotificationArgs.Args_NotificationDrawable, matchIcon);
        map.put(NotificationArgs.Args_NotificationTimeout, 5000L);

        return map;
    }

    /**
     * New-follower banner. Its first action always opens the like-me list through openLikeMeList,
     * and the user supplies the username and avatar.
     */
    public HashMap<NotificationArgs, Object> newFollowerPromptArgs(UserProfile user, Runnable profileListener, Runnable searchListener) {
        HashMap<NotificationArgs, Object> map = new HashMap<>();

        // New follower dialog
        Drawable matchIcon = ContextCompat.getDrawable(MyApplication.getInstance(), R.drawable.ic_palindrome);
        if (matchIcon != null) {
            matchIcon.mutate();
        }
        String title = MyApplication.getInstance().getString(R.string.new_follower_prompt_header);
        String msg = MyApplication.getInstance().getString(R.string.new_follower_prompt_text, user.getUsername());

        map.put(NotificationArgs.Args_NotificationTitle, title);
        map.put(NotificationArgs.Args_NotificationContent, msg);
        map.put(NotificationArgs.Args_ImageUrl, user.getAvatarImageUrl(true));
        map.put(NotificationArgs.Args_NotificationDrawable, matchIcon);
        map.put(NotificationArgs.Args_NotificationFirstActionTitle, MyApplication.getInstance().getString(R.string.visitor_message_prompt_visit_profile_option));
        // The cast gives the lambda a target type. The map's value type is Object, so a bare
        // lambda would not compile there.
        map.put(NotificationArgs.Args_NotificationFirstActionListener, (Runnable) () -> openLikeMeList());
        map.put(NotificationArgs.Args_NotificationTimeout, 5000L);

        return map;
    }

    /**
     * bonusCredits is formatted into the text as an int argument. The banner has no actions and a
     * timeout of 5000L.
     */
    public HashMap<NotificationArgs, Object> registrationBonusArgs(int bonusCredits) {
        HashMap<NotificationArgs, Object> map = new HashMap<>();
        // Registration bonus info
        String title = MyApplication.getInstance().getString(R.string.registration_bonus_notif_header);
        String msg = MyApplication.getInstance().getString(R.string.registration_bonus_notif_text, bonusCredits);

        map.put(NotificationArgs.Args_NotificationTitle, title);
        map.put(NotificationArgs.Args_NotificationContent, msg);
        map.put(NotificationArgs.Args_NotificationTimeout, 5000L);

        return map;
    }

    /**
     * Shares the header with registrationBonusArgs but uses a different text. The first action,
     * logout, runs logoutAction, and the second, back, has no listener.
     */
    public HashMap<NotificationArgs, Object> registrationLogoutBonusArgs(int bonusCredits, Runnable logoutAction) {
        HashMap<NotificationArgs, Object> map = new HashMap<>();
        // Registration bonus info
        String title = MyApplication.getInstance().getString(R.string.registration_bonus_notif_header);
        String msg = MyApplication.getInstance().getString(R.string.registration_logout_bonus_notif_text, bonusCredits);

        map.put(NotificationArgs.Args_NotificationTitle, title);
        map.put(NotificationArgs.Args_NotificationContent, msg);
        map.put(NotificationArgs.Args_NotificationFirstActionTitle, MyApplication.getInstance().getString(R.string.settings_tabview_app_logout_label));
        map.put(NotificationArgs.Args_NotificationFirstActionListener, logoutAction);
        map.put(NotificationArgs.Args_NotificationSecondActionTitle, MyApplication.getInstance().getString(R.string.back));

        return map;
    }

    /**
     * Success banner with title and text only, closed by the 5000L timeout.
     */
    public HashMap<NotificationArgs, Object> verificationSuccessArgs() {
        HashMap<NotificationArgs, Object> map = new HashMap<>();

        // Verification successful banner
        String title = MyApplication.getInstance().getString(R.string.verification_view_success_header);
        String msg = MyApplication.getInstance().getString(R.string.is_verified_banner_text);

        map.put(NotificationArgs.Args_NotificationTitle, title);
        map.put(NotificationArgs.Args_NotificationContent, msg);
        map.put(NotificationArgs.Args_NotificationTimeout, 5000L);

        return map;
    }

    /**
     * Tags the map with a fixed identifier string so it can be told apart from other
     * notifications. It has no action or color keys.
     */
    public HashMap<NotificationArgs, Object> searchServiceDownArgs() {
        HashMap<NotificationArgs, Object> map = new HashMap<>();

        // Search service unavailable error
        map.put(NotificationArgs.Args_NotificationIdentifier, "elastic_down_server_error");

        // Title
        String title = MyApplication.getInstance().getString(R.string.error);

        // Content text
        String content_text = MyApplication.getInstance().getString(R.string.radar_service_unavailable_error_notif_text);

        map.put(NotificationArgs.Args_NotificationTitle, title);
        map.put(NotificationArgs.Args_NotificationContent, content_text);

        return map;
    }

    /**
     * Visitor banner. Instead of button actions, it stores an interactive-action Runnable that
     * opens the visitor's profile. It carries the avatar and a timeout of 5000L.
     */
    public HashMap<NotificationArgs, Object> visitorPromptArgs(UserProfile user) {
        HashMap<NotificationArgs, Object> map = new HashMap<>();

        // Visitor dialog
        String title = MyApplication.getInstance().getString(R.string.visitor_prompt_header);
        // The text resource is read first and then filled by String.format, not by the getString
        // overload that formats.
        String msg = String.format(MyApplication.getInstance().getString(R.string.visitor_prompt_text), user.getUsername());

        map.put(NotificationArgs.Args_NotificationTitle, title);
        map.put(NotificationArgs.Args_NotificationContent, msg);
        map.put(NotificationArgs.Args_ImageUrl, user.getAvatarImageUrl(true));
        // This call needs an instance, because visitorProfileAction is not static. The rest of the
        // map would work from any instance.
        map.put(NotificationArgs.Args_NotificationInteractiveActionListener, visitorProfileAction(user));
        map.put(NotificationArgs.Args_NotificationTimeout, 5000L);

        return map;
    }

    /**
     * Optional update prompt. The app name resource is formatted into the text. The first action,
     * remind me, has no listener, and the second, update now, runs updateListener.
     */
    public HashMap<NotificationArgs, Object> updateInfoPromptArgs(Runnable updateListener) {
        HashMap<NotificationArgs, Object> map = new HashMap<>();

        // Update info prompt
        String title = MyApplication.getInstance().getString(R.string.update_info_notif_header);
        String content_text = MyApplication.getInstance().getString(R.string.update_info_notif_text,
                MyApplication.getInstance().getString(R.string.my_app_name));

        map.put(NotificationArgs.Args_NotificationTitle, title);
        map.put(NotificationArgs.Args_NotificationContent, content_text);
        map.put(NotificationArgs.Args_NotificationFirstActionTitle, MyApplication.getInstance().getString(R.string.update_info_notif_remind_me_option));
        map.put(NotificationArgs.Args_NotificationSecondActionTitle, MyApplication.getInstance().getString(R.string.update_info_notif_update_now_option));
        map.put(NotificationArgs.Args_NotificationSecondActionListener, updateListener);

        return map;
    }

    /**
     * Forced update prompt with a single action that runs updateListener. The prompt is blocking,
     * and a background tap does not dismiss it.
     */
    public HashMap<NotificationArgs, Object> forceUpdatePromptArgs(Runnable updateListener) {
        HashMap<NotificationArgs, Object> map = new HashMap<>();

        // Forced update prompt, cannot be dismissed
        String title = MyApplication.getInstance().getString(R.string.update_force_notif_header);
        String content_text = MyApplication.getInstance().getString(R.string.update_force_notif_text,
                MyApplication.getInstance().getString(R.string.my_app_name));

        map.put(NotificationArgs.Args_NotificationTitle, title);
        map.put(NotificationArgs.Args_NotificationContent, content_text);
        map.put(NotificationArgs.Args_NotificationFirstActionTitle, MyApplication.getInstance().getString(R.string.update_info_notif_update_now_option));
        map.put(NotificationArgs.Args_NotificationFirstActionListener, updateListener);
        map.put(NotificationArgs.Args_NotificationIsBlocking, true);
        map.put(NotificationArgs.Args_NotificationIsDismissibleByBackgroundClick, false);

        return map;
    }

    /**
     * Has a title and an image but no content key. The first action, cancel, runs cancelListener,
     * and the second, report, runs reportListener.
     */
    public HashMap<NotificationArgs, Object> reportPicturePromptArgs(String url, Runnable reportListener, Runnable cancelListener) {
        HashMap<NotificationArgs, Object> map = new HashMap<>();

        // Report picture prompt
        String title = MyApplication.getInstance().getString(R.string.profile_report_picture_prompt_header);
        map.put(NotificationArgs.Args_NotificationTitle, title);
        map.put(NotificationArgs.Args_ImageUrl, url);
        map.put(NotificationArgs.Args_NotificationFirstActionTitle, MyApplication.getInstance().getString(R.string.cancel));
        map.put(NotificationArgs.Args_NotificationFirstActionListener, cancelListener);
        map.put(NotificationArgs.Args_NotificationSecondActionTitle, MyApplication.getInstance().getString(R.string.profile_report_picture_prompt_report_picture_option));
        map.put(NotificationArgs.Args_NotificationSecondActionListener, reportListener);

        return map;
    }

    /**
     * One of five no-credits builders that share the header, error color and later/buy actions.
     * They differ only in the body text, and the sticker variant also adds an image. Only the buy
     * action has a listener.
     */
    public HashMap<NotificationArgs, Object> noCreditsCasinoPackArgs(Runnable buyListener) {
        HashMap<NotificationArgs, Object> map = new HashMap<>();

        // No credits full size prompt
        String title = MyApplication.getInstance().getString(R.string.no_credits_prompt_header);
        String msg = MyApplication.getInstance().getString(R.string.no_credits_fullsize_prompt_play_casino_pack_text);
        int bgColor = ContextCompat.getColor(MyApplication.getInstance(), R.color.notification_error);

        map.put(NotificationArgs.Args_NotificationTitle, title);
        map.put(NotificationArgs.Args_NotificationContent, msg);
        map.put(NotificationArgs.Args_NotificationColor, bgColor);
        map.put(NotificationArgs.Args_NotificationFirstActionTitle, MyApplication.getInstance().getString(R.string.later));
        map.put(NotificationArgs.Args_NotificationSecondActionTitle, MyApplication.getInstance().getString(R.string.no_credits_prompt_buy_option));
        map.put(NotificationArgs.Args_NotificationSecondActionListener, buyListener);

        return map;
    }

    /**
     * Like the casino variant, but adds url as the image key.
     */
    public HashMap<NotificationArgs, Object> noCreditsStickerPackArgs(Runnable buyListener, String url) {
        HashMap<NotificationArgs, Object> map = new HashMap<>();

        // No credits full size prompt
        String title = MyApplication.getInstance().getString(R.string.no_credits_prompt_header);
        String msg = MyApplication.getInstance().getString(R.string.no_credits_fullsize_prompt_purchase_sticker_pack_text);
        int bgColor = ContextCompat.getColor(MyApplication.getInstance(), R.color.notification_error);

        map.put(NotificationArgs.Args_ImageUrl, url);
        map.put(NotificationArgs.Args_NotificationTitle, title);
        map.put(NotificationArgs.Args_NotificationContent, msg);
        map.put(NotificationArgs.Args_NotificationColor, bgColor);
        map.put(NotificationArgs.Args_NotificationFirstActionTitle, MyApplication.getInstance().getString(R.string.later));
        map.put(NotificationArgs.Args_NotificationSecondActionTitle, MyApplication.getInstance().getString(R.string.no_credits_prompt_buy_option));
        map.put(NotificationArgs.Args_NotificationSecondActionListener, buyListener);

        return map;
    }

    /**
     * No-credits prompt for a gallery request: error color, later with no listener, and buy
     * running buyListener.
     */
    public HashMap<NotificationArgs, Object> noCreditsGalleryArgs(Runnable buyListener) {
        HashMap<NotificationArgs, Object> map = new HashMap<>();

        // No credits full size prompt
        String title = MyApplication.getInstance().getString(R.string.no_credits_prompt_header);
        String msg = MyApplication.getInstance().getString(R.string.no_credits_fullsize_prompt_request_gallery_text);
        int bgColor = ContextCompat.getColor(MyApplication.getInstance(), R.color.notification_error);

        map.put(NotificationArgs.Args_NotificationTitle, title);
        map.put(NotificationArgs.Args_NotificationContent, msg);
        map.put(NotificationArgs.Args_NotificationColor, bgColor);
        map.put(NotificationArgs.Args_NotificationFirstActionTitle, MyApplication.getInstance().getString(R.string.later));
        map.put(NotificationArgs.Args_NotificationSecondActionTitle, MyApplication.getInstance().getString(R.string.no_credits_prompt_buy_option));
        map.put(NotificationArgs.Args_NotificationSecondActionListener, buyListener);

        return map;
    }

    /**
     * username is formatted into the body. The actions match the other no-credits builders.
     */
    public HashMap<NotificationArgs, Object> noCreditsSendMessageArgs(Runnable buyListener, String username) {
        HashMap<NotificationArgs, Object> map = new HashMap<>();

        // No credits full size prompt
        String title = MyApplication.getInstance().getString(R.string.no_credits_prompt_header);
        String msg = MyApplication.getInstance().getString(R.string.no_credits_fullsize_prompt_send_message_text, username);
        int bgColor = ContextCompat.getColor(MyApplication.getInstance(), R.color.notification_error);

        map.put(NotificationArgs.Args_NotificationTitle, title);
        map.put(NotificationArgs.Args_NotificationContent, msg);
        map.put(NotificationArgs.Args_NotificationColor, bgColor);
        map.put(NotificationArgs.Args_NotificationFirstActionTitle, MyApplication.getInstance().getString(R.string.later));
        map.put(NotificationArgs.Args_NotificationSecondActionTitle, MyApplication.getInstance().getString(R.string.no_credits_prompt_buy_option));
        map.put(NotificationArgs.Args_NotificationSecondActionListener, buyListener);

        return map;
    }

    /**
     * Sets both an OK action and the 5000L timeout, so it can close either way.
     */
    public HashMap<NotificationArgs, Object> passwordResetSuccessArgs() {
        HashMap<NotificationArgs, Object> map = new HashMap<>();

        // Password reset success
        String title = MyApplication.getInstance().getString(R.string.password_reset_success_header);
        String msg =  MyApplication.getInstance().getString(R.string.settings_tabview_app_setting_password_label_saved);

        map.put(NotificationArgs.Args_NotificationTitle, title);
        map.put(NotificationArgs.Args_NotificationContent, msg);
        map.put(NotificationArgs.Args_NotificationFirstActionTitle, MyApplication.getInstance().getString(R.string.ok));
        map.put(NotificationArgs.Args_NotificationTimeout, 5000L);

        return map;
    }

    /**
     * Short no-credits prompt with the standard body text. Only the buy action has a listener.
     */
    public HashMap<NotificationArgs, Object> noCreditsPromptArgs(Runnable buyCreditsListener) {
        HashMap<NotificationArgs, Object> map = new HashMap<>();

        // No credits prompt
        String title = MyApplication.getInstance().getString(R.string.no_credits_prompt_header);
        String msg = MyApplication.getInstance().getString(R.string.no_credits_prompt_text);
        int bgColor = ContextCompat.getColor(MyApplication.getInstance(), R.color.notification_error);

        map.put(NotificationArgs.Args_NotificationTitle, title);
        map.put(NotificationArgs.Args_NotificationContent, msg);
        map.put(NotificationArgs.Args_NotificationColor, bgColor);
        map.put(NotificationArgs.Args_NotificationFirstActionTitle, MyApplication.getInstance().getString(R.string.later));
        map.put(NotificationArgs.Args_NotificationSecondActionTitle, MyApplication.getInstance().getString(R.string.no_credits_prompt_buy_option));
        map.put(NotificationArgs.Args_NotificationSecondActionListener, buyCreditsListener);

        return map;
    }

    /**
     * Info shown while a picture waits for approval. url goes in the image key, and the OK action
     * has no listener.
     */
    public HashMap<NotificationArgs, Object> picPendingVerificationArgs(String url) {
        HashMap<NotificationArgs, Object> map = new HashMap<>();

        // User to wait for moderator approval for a picture
        String title = MyApplication.getInstance().getString(R.string.myprofile_pic_pending_verification_header);
        String content_text = MyApplication.getInstance().getString(R.string.myprofile_pic_pending_verification_text);

        map.put(NotificationArgs.Args_NotificationTitle, title);
        map.put(NotificationArgs.Args_NotificationContent, content_text);
        map.put(NotificationArgs.Args_ImageUrl, url);
        map.put(NotificationArgs.Args_NotificationFirstActionTitle, MyApplication.getInstance().getString(R.string.ok));

        return map;
    }

    /**
     * The image key is added only when user, its avatar image and a nonzero image id all exist.
     * For example, a user whose avatar has image id 0 gets no ImageUrl key at all, rather than a
     * null value. The later, gallery and camera actions map to the three Runnables in that order.
     */
    public HashMap<NotificationArgs, Object> addPicPromptArgs(UserProfile user, Runnable laterListener, Runnable pictureListener, Runnable cameraListener) {
        HashMap<NotificationArgs, Object> map = new HashMap<>();

        // Upload pic prompt dialog
        String title = MyApplication.getInstance().getString(R.string.myprofile_add_pic_prompt_header);
        String msg = MyApplication.getInstance().getString(R.string.myprofile_add_pic_prompt_text);

        map.put(NotificationArgs.Args_NotificationTitle, title);
        map.put(NotificationArgs.Args_NotificationContent, msg);
        // The checks short-circuit left to right, so a null user never reaches getAvatarImage, and
        // a null avatar never reaches getImageId.
        if (user != null && user.getAvatarImage()!= null && user.getAvatarImage().getImageId()!= 0) {
            map.put(NotificationArgs.Args_ImageUrl, user.getAvatarImageUrl(true));
        }
        map.put(NotificationArgs.Args_NotificationFirstActionTitle, MyApplication.getInstance().getString(R.string.later));
        map.put(NotificationArgs.Args_NotificationFirstActionListener, laterListener);
        map.put(NotificationArgs.Args_NotificationSecondActionTitle, MyApplication.getInstance().getString(R.string.myprofile_add_pic_prompt_from_gallery_option));
        map.put(NotificationArgs.Args_NotificationSecondActionListener, pictureListener);
        map.put(NotificationArgs.Args_NotificationThirdActionTitle, MyApplication.getInstance().getString(R.string.myprofile_add_pic_prompt_take_pic_option));
        map.put(NotificationArgs.Args_NotificationThirdActionListener, cameraListener);

        return map;
    }

    /**
     * Blocking delete confirmation with error color, exclamation icon and picture image. The first
     * action is cancel running cancelListener, and the second is delete running deleteListener.
     */
    public HashMap<NotificationArgs, Object> deletePicPromptArgs(String url, UserProfile user, Runnable deleteListener, Runnable cancelListener) {
        HashMap<NotificationArgs, Object> map = new HashMap<>();

        // User prompt to delete picture
        String title = MyApplication.getInstance().getString(R.string.myprofile_deletepic_prompt_header);
        String msg = MyApplication.getInstance().getString(R.string.myprofile_deletepic_prompt_text);
        int bgColor = ContextCompat.getColor(MyApplication.getInstance(), R.color.notification_error);
        // mutate is chained straight onto getDrawable, so this line relies on the exclamation
        // resource resolving to a non-null drawable.
        Drawable delete_drawable = ContextCompat.getDrawable(MyApplication.getInstance(), R.drawable.ic_exclamation).mutate();
        delete_drawable.mutate();

        map.put(NotificationArgs.Args_NotificationTitle, title);
        map.put(NotificationArgs.Args_NotificationContent, msg);
        map.put(NotificationArgs.Args_ImageUrl, url);
        map.put(NotificationArgs.Args_NotificationDrawable, delete_drawable);
        map.put(NotificationArgs.Args_NotificationColor, bgColor);
        map.put(NotificationArgs.Args_NotificationFirstActionTitle, MyApplication.getInstance().getString(R.string.cancel));
        map.put(NotificationArgs.Args_NotificationFirstActionListener, cancelListener);
        map.put(NotificationArgs.Args_NotificationSecondActionTitle, MyApplication.getInstance().getString(R.string.myprofile_deletepic_prompt_deletepic_option));
        map.put(NotificationArgs.Args_NotificationSecondActionListener, deleteListener);
        map.put(NotificationArgs.Args_NotificationIsBlocking, true);

        return map;
    }

    /**
     * Delete confirmation banner with the picture URL as image, no actions, and a timeout of
     * 5000L.
     */
    public HashMap<NotificationArgs, Object> deletePicConfirmArgs(String url) {
        HashMap<NotificationArgs, Object> map = new HashMap<>();

        // User confirmation of picture delete request
        String title = MyApplication.getInstance().getString(R.string.myprofile_deletepic_conf_notif_header);
        String msg = MyApplication.getInstance().getString(R.string.myprofile_deletepic_conf_notif_text);

        map.put(NotificationArgs.Args_NotificationTitle, title);
        map.put(NotificationArgs.Args_NotificationContent, msg);
        map.put(NotificationArgs.Args_ImageUrl, url);
        map.put(NotificationArgs.Args_NotificationTimeout, 5000L);

        return map;
    }

    /**
     * Picks the image in order: the given url when StringUtils.isNotEmpty accepts it, else the
     * user's avatar when user is non-null, else no image key. For example, an empty url with a
     * non-null user shows that user's avatar.
     */
    public HashMap<NotificationArgs, Object> profileReportConfirmArgs(String url, UserProfile user) {
        HashMap<NotificationArgs, Object> map = new HashMap<>();

        // User confirmation of profile report
        String title = MyApplication.getInstance().getString(R.string.profile_report_conf_notif_header);
        String msg = MyApplication.getInstance().getString(R.string.profile_report_conf_notif_text);

        map.put(NotificationArgs.Args_NotificationTitle, title);
        if (StringUtils.isNotEmpty(url)) map.put(NotificationArgs.Args_ImageUrl, url);
        else if (user != null) {
            map.put(NotificationArgs.Args_ImageUrl, user.getAvatarImageUrl(true));
        }
        map.put(NotificationArgs.Args_NotificationContent, msg);
        map.put(NotificationArgs.Args_NotificationFirstActionTitle, MyApplication.getInstance().getString(R.string.ok));
        map.put(NotificationArgs.Args_NotificationTimeout, 5000L);

        return map;
    }

    /**
     * Block success banner. user must be non-null for the avatar lookup.
     */
    public HashMap<NotificationArgs, Object> blockProfileSuccessArgs(UserProfile user) {
        HashMap<NotificationArgs, Object> map = new HashMap<>();

        // User confirmation of profile block
        String title = MyApplication.getInstance().getString(R.string.block_profile_success_prompt_header);
        String msg = MyApplication.getInstance().getString(R.string.block_profile_success_prompt_text);

        map.put(NotificationArgs.Args_NotificationTitle, title);
        map.put(NotificationArgs.Args_NotificationContent, msg);
        map.put(NotificationArgs.Args_ImageUrl, user.getAvatarImageUrl(true));
        map.put(NotificationArgs.Args_NotificationTimeout, 5000L);

        return map;
    }

    /**
     * Unblock confirmation. The first action, cancel, has no listener, and the second, release,
     * runs releaseAction.
     */
    public HashMap<NotificationArgs, Object> unblockProfilePromptArgs(UserProfile user, Runnable releaseAction) {
        HashMap<NotificationArgs, Object> map = new HashMap<>();

        // Unblock profile prompt
        String title = MyApplication.getInstance().getString(R.string.unblock_profile_prompt_header);
        String text = MyApplication.getInstance().getString(R.string.unblock_profile_prompt_text, user.getUsername());

        map.put(NotificationArgs.Args_NotificationTitle, title);
        map.put(NotificationArgs.Args_NotificationContent, text);
        map.put(NotificationArgs.Args_ImageUrl, user.getAvatarImageUrl(true));
        map.put(NotificationArgs.Args_NotificationFirstActionTitle, MyApplication.getInstance().getString(R.string.cancel));
        map.put(NotificationArgs.Args_NotificationSecondActionTitle, MyApplication.getInstance().getString(R.string.unblock_profile_prompt_release_option));
        map.put(NotificationArgs.Args_NotificationSecondActionListener, releaseAction);

        return map;
    }

    /**
     * Reuses the unblock prompt header as its title and formats the username into the success
     * text.
     */
    public HashMap<NotificationArgs, Object> unblockProfileSuccessArgs(UserProfile user) {
        HashMap<NotificationArgs, Object> map = new HashMap<>();
        // Unblock profile success response
        String title = MyApplication.getInstance().getString(R.string.unblock_profile_prompt_header);
        String msg = MyApplication.getInstance().getString(R.string.unblock_profile_success_notif_text, user.getUsername());

        map.put(NotificationArgs.Args_NotificationTitle, title);
        map.put(NotificationArgs.Args_NotificationContent, msg);
        map.put(NotificationArgs.Args_ImageUrl, user.getAvatarImageUrl(true));
        map.put(NotificationArgs.Args_NotificationTimeout, 5000L);

        return map;
    }

    /**
     * The first action uses the convenience-dismiss label and runs reloadHomeIfVisibleAfterReset.
     * The second, OK, has no listener.
     */
    public HashMap<NotificationArgs, Object> passwordChangedArgs() {
        HashMap<NotificationArgs, Object> map = new HashMap<>();

        // Password changed banner
        String title = MyApplication.getInstance().getString(R.string.password_changed_prompt_head);
        String msg = MyApplication.getInstance().getString(R.string.password_changed_prompt_text);

        map.put(NotificationArgs.Args_NotificationTitle, title);
        map.put(NotificationArgs.Args_NotificationContent, msg);
        map.put(NotificationArgs.Args_NotificationFirstActionTitle, MyApplication.getInstance().getString(R.string.regflow_reset_notif_convenience_dismiss_option));
        // The lambda is kept in a local of type Runnable, so the map stores a Runnable as other
        // listener keys do.
        Runnable listener = () -> {
            reloadHomeIfVisibleAfterReset();
        };
        map.put(NotificationArgs.Args_NotificationFirstActionListener, listener);
        map.put(NotificationArgs.Args_NotificationSecondActionTitle, MyApplication.getInstance().getString(R.string.ok));

        return map;
    }

    /**
     * Blocking server error that a background tap cannot dismiss. It carries a fixed identifier
     * and a first action driven by a countdown timer.
     */
    public HashMap<NotificationArgs, Object> serverErrorArgs() {
        HashMap<NotificationArgs, Object> map = new HashMap<>();

        // Server error notification
        map.put(NotificationArgs.Args_NotificationIdentifier, "server_error");

        String title = MyApplication.getInstance().getString(R.string.server_error_prompt_header);
        String content = MyApplication.getInstance().getString(R.string.server_error_prompt_text);
        // The plural is picked for quantity 5, matching the timer start value set below, so the
        // first label agrees with the countdown's start.
        String first_action_title = MyApplication.getInstance().getResources().getQuantityString(R.plurals.retry_countdown, 5);

        // Red color
        int colorID = ContextCompat.getColor(MyApplication.getInstance(), R.color.notification_error);

        map.put(NotificationArgs.Args_NotificationTitle, title);
        map.put(NotificationArgs.Args_NotificationContent, content);
        map.put(NotificationArgs.Args_NotificationFirstActionTitle, first_action_title);
        map.put(NotificationArgs.Args_NotificationColor, colorID);
        map.put(NotificationArgs.Args_NotificationIsBlocking, true);
        map.put(NotificationArgs.Args_NotificationIsDismissibleByBackgroundClick, false);
        // The start value is the int literal 5, so it is stored boxed as an Integer.
        map.put(NotificationArgs.Args_NotificationFirstActionTimerStartValueSeconds, 5);

        return map;
    }

    /**
     * Fills title and message from the caller unchanged. The OK action runs actionListener, with
     * both a timeout of 5000L and a first action timer.
     */
    public HashMap<NotificationArgs, Object> genericPromptArgs(String title, String msg, Runnable actionListener) {
        HashMap<NotificationArgs, Object> map = new HashMap<>();

        // Generic prompt
        map.put(NotificationArgs.Args_NotificationTitle, title);
        map.put(NotificationArgs.Args_NotificationContent, msg);
        map.put(NotificationArgs.Args_NotificationFirstActionTitle, MyApplication.getInstance().getString(R.string.ok));
        map.put(NotificationArgs.Args_NotificationFirstActionListener, actionListener);
        map.put(NotificationArgs.Args_NotificationTimeout, 5000L);
        map.put(NotificationArgs.Args_NotificationFirstActionTimerStartValueSeconds, 5L);

        return map;
    }

    /**
     * Registration error for a wrong email. BindToInput true links it to the input field, unlike
     * wrongPasswordArgs.
     */
    public HashMap<NotificationArgs, Object> wrongEmailArgs() {
        int color = ContextCompat.getColor(MyApplication.getInstance(), R.color.notification_error);

        HashMap<NotificationArgs, Object> map = new HashMap<>();

        map.put(NotificationArgs.Args_NotificationTitle, MyApplication.getInstance().getString(R.string.error));
        map.put(NotificationArgs.Args_NotificationContent, MyApplication.getInstance().getString(R.string.regflow_finish_registration_wrong_email_notif_text));
        map.put(NotificationArgs.Args_NotificationColor, color);
        map.put(NotificationArgs.Args_NotificationFirstActionTitle, MyApplication.getInstance().getString(R.string.ok));
        map.put(NotificationArgs.Args_NotificationBindToInput, true);

        return map;
    }

    /**
     * Same layout as wrongEmailArgs, but with the existing-email text.
     */
    public HashMap<NotificationArgs, Object> existingEmailArgs() {
        int color = ContextCompat.getColor(MyApplication.getInstance(), R.color.notification_error);

        HashMap<NotificationArgs, Object> map = new HashMap<>();

        map.put(NotificationArgs.Args_NotificationTitle, MyApplication.getInstance().getString(R.string.error));
        map.put(NotificationArgs.Args_NotificationContent, MyApplication.getInstance().getString(R.string.regflow_finish_registration_existing_email_notif_text));
        map.put(NotificationArgs.Args_NotificationColor, color);
        map.put(NotificationArgs.Args_NotificationFirstActionTitle, MyApplication.getInstance().getString(R.string.ok));
        map.put(NotificationArgs.Args_NotificationBindToInput, true);

        return map;
    }

    /**
     * Wrong-password error. It has no BindToInput key, unlike the email and username errors.
     */
    public HashMap<NotificationArgs, Object> wrongPasswordArgs() {
        int color = ContextCompat.getColor(MyApplication.getInstance(), R.color.notification_error);

        HashMap<NotificationArgs, Object> map = new HashMap<>();

        map.put(NotificationArgs.Args_NotificationTitle, MyApplication.getInstance().getString(R.string.error));
        map.put(NotificationArgs.Args_NotificationContent, MyApplication.getInstance().getString(R.string.regflow_finish_registration_wrong_password_notif_text));
        map.put(NotificationArgs.Args_NotificationColor, color);
        map.put(NotificationArgs.Args_NotificationFirstActionTitle, MyApplication.getInstance().getString(R.string.ok));

        return map;
    }

    /**
     * Login failure shown in error color with an OK action and no listener.
     */
    public HashMap<NotificationArgs, Object> loginFailedArgs() {
        String title = MyApplication.getInstance().getString(R.string.regflow_login_failed_notif_header);
        String text = MyApplication.getInstance().getString(R.string.regflow_password_input_login_failed_notif_text);
        int bgColor = ContextCompat.getColor(MyApplication.getInstance(), R.color.notification_error);

        HashMap<NotificationArgs, Object> map = new HashMap<>();

        map.put(NotificationArgs.Args_NotificationTitle, title);
        map.put(NotificationArgs.Args_NotificationContent, text);
        map.put(NotificationArgs.Args_NotificationColor, bgColor);
        map.put(NotificationArgs.Args_NotificationFirstActionTitle, MyApplication.getInstance().getString(R.string.ok));

        return map;
    }

    /**
     * datestring and age are formatted into the text in that order, so the resource's placeholders
     * must match a string and then an int. Save runs changeListener, and the prompt is blocking.
     */
    public HashMap<NotificationArgs, Object> changeBirthdayPromptArgs(String datestring, int age, Runnable changeListener) {
        HashMap<NotificationArgs, Object> map = new HashMap<>();

        // Prompt
        String title = MyApplication.getInstance().getString(R.string.settings_change_birthday_prompt_header);
        String email_text = MyApplication.getInstance().getString(R.string.settings_change_birthday_prompt_text, datestring, age);

        map.put(NotificationArgs.Args_NotificationTitle, title);
        map.put(NotificationArgs.Args_NotificationContent, email_text);
        map.put(NotificationArgs.Args_NotificationFirstActionTitle, MyApplication.getInstance().getString(R.string.cancel));
        map.put(NotificationArgs.Args_NotificationSecondActionTitle, MyApplication.getInstance().getString(R.string.save));
        map.put(NotificationArgs.Args_NotificationSecondActionListener, changeListener);
        map.put(NotificationArgs.Args_NotificationIsBlocking, true);

        return map;
    }

    /**
     * The first action runs changeMailAction, reusing the change-mail label from noMailPromptArgs.
     * The second, OK, has no listener.
     */
    public HashMap<NotificationArgs, Object> changeMailPromptArgs(Runnable changeMailAction) {
        HashMap<NotificationArgs, Object> map = new HashMap<>();

        // Prompt
        String title = MyApplication.getInstance().getString(R.string.verification_change_mail_prompt_header);
        String email_text = MyApplication.getInstance().getString(R.string.verification_change_mail_prompt_text);

        map.put(NotificationArgs.Args_NotificationTitle, title);
        map.put(NotificationArgs.Args_NotificationContent, email_text);
        map.put(NotificationArgs.Args_NotificationFirstActionTitle, MyApplication.getInstance().getString(R.string.verification_no_mail_prompt_change_option));
        map.put(NotificationArgs.Args_NotificationFirstActionListener, changeMailAction);
        map.put(NotificationArgs.Args_NotificationSecondActionTitle, MyApplication.getInstance().getString(R.string.ok));

        return map;
    }

    /**
     * Error-colored info with a single OK action and no listener.
     */
    public HashMap<NotificationArgs, Object> registrationNotAllowedArgs() {
        HashMap<NotificationArgs, Object> map = new HashMap<>();

        // Prompt
        String title =  MyApplication.getInstance().getString(R.string.registration_not_allowed_prompt_header);
        String email_text = MyApplication.getInstance().getString(R.string.registration_not_allowed_prompt_text);

        int bgColor = ContextCompat.getColor(MyApplication.getInstance(), R.color.notification_error);

        map.put(NotificationArgs.Args_NotificationTitle, title);
        map.put(NotificationArgs.Args_NotificationContent, email_text);
        map.put(NotificationArgs.Args_NotificationColor, bgColor);
        map.put(NotificationArgs.Args_NotificationFirstActionTitle, MyApplication.getInstance().getString(R.string.ok));

        return map;
    }

    /**
     * Default error banner. Its header is shared with connectionLostArgs and
     * randomErrorWithDrawableArgs.
     */
    public HashMap<NotificationArgs, Object> genericErrorArgs() {
        HashMap<NotificationArgs, Object> map = new HashMap<>();

        // Default server error
        String title = MyApplication.getInstance().getString(R.string.random_error_notif_header);
        String text = MyApplication.getInstance().getString(R.string.random_error_notif_text);
        int bgColor = ContextCompat.getColor(MyApplication.getInstance(), R.color.notification_error);

        map.put(NotificationArgs.Args_NotificationTitle, title);
        map.put(NotificationArgs.Args_NotificationContent, text);
        map.put(NotificationArgs.Args_NotificationColor, bgColor);
        map.put(NotificationArgs.Args_NotificationFirstActionTitle, MyApplication.getInstance().getString(R.string.ok));

        return map;
    }

    /**
     * Same structure as genericErrorArgs, with the connection-lost text as body.
     */
    public HashMap<NotificationArgs, Object> connectionLostArgs() {
        HashMap<NotificationArgs, Object> map = new HashMap<>();

        // Connection lost error
        String title = MyApplication.getInstance().getString(R.string.random_error_notif_header);
        String text = MyApplication.getInstance().getString(R.string.connection_lost_minigame_main_text);
        int bgColor = ContextCompat.getColor(MyApplication.getInstance(), R.color.notification_error);

        map.put(NotificationArgs.Args_NotificationTitle, title);
        map.put(NotificationArgs.Args_NotificationContent, text);
        map.put(NotificationArgs.Args_NotificationColor, bgColor);
        map.put(NotificationArgs.Args_NotificationFirstActionTitle, MyApplication.getInstance().getString(R.string.ok));

        return map;
    }

    /**
     * Gallery permission prompt. credits is formatted into the redeem action title. Later, redeem
     * and always map to the three Runnables in that order.
     */
    public HashMap<NotificationArgs, Object> galleryPermissionPromptArgs(UserProfile user, int credits,
                                                                                Runnable laterListener,
                                                                                Runnable redeemListener,
                                                                                Runnable alwaysListener) {
        HashMap<NotificationArgs, Object> map = new HashMap<>();

        // Prompt
        String title = MyApplication.getInstance().getString(R.string.request_gallery_prompt_header);
        String msg = MyApplication.getInstance().getString(R.string.request_gallery_prompt_text, user.getUsername());

        map.put(NotificationArgs.Args_NotificationTitle, title);
        map.put(NotificationArgs.Args_NotificationContent, msg);
        map.put(NotificationArgs.Args_ImageUrl, user.getAvatarImageUrl(true));
        map.put(NotificationArgs.Args_NotificationFirstActionTitle, MyApplication.getInstance().getString(R.string.later));
        map.put(NotificationArgs.Args_NotificationFirstActionListener, laterListener);
        map.put(NotificationArgs.Args_NotificationSecondActionTitle, MyApplication.getInstance().getString(R.string.request_gallery_prompt_redeem_credits_option, credits));
        map.put(NotificationArgs.Args_NotificationSecondActionListener, redeemListener);
        map.put(NotificationArgs.Args_NotificationThirdActionTitle, MyApplication.getInstance().getString(R.string.settings_tabview_app_setting_redeem_allow_label) );
        map.put(NotificationArgs.Args_NotificationThirdActionListener, alwaysListener);

        return map;
    }

    /**
     * Chat message banner with chats icon and avatar. The first action runs chatListener, and the
     * timeout is 5000L.
     */
    public HashMap<NotificationArgs, Object> chatMessagePromptArgs(UserProfile user, Runnable chatListener, Runnable profileListener) {
        HashMap<NotificationArgs, Object> map = new HashMap<>();

        // New message dialog
        String title = MyApplication.getInstance().getString(R.string.chat_message_prompt_header);
        // The text resource is filled by String.format with the username, as in visitorPromptArgs.
        String msg = String.format(MyApplication.getInstance().getString(R.string.chat_message_prompt_text), user.getUsername());
        // This icon is stored without mutate, unlike the match and follower icons.
        Drawable msgIcon = ContextCompat.getDrawable(MyApplication.getInstance(), R.drawable.ic_chats);

        map.put(NotificationArgs.Args_NotificationTitle, title);
        map.put(NotificationArgs.Args_NotificationContent, msg);
        map.put(NotificationArgs.Args_ImageUrl, user.getAvatarImageUrl(true));
        map.put(NotificationArgs.Args_NotificationDrawable, msgIcon);
        map.put(NotificationArgs.Args_NotificationFirstActionTitle, MyApplication.getInstance().getString(R.string.chat_message_prompt_to_chat_option));
        map.put(NotificationArgs.Args_NotificationFirstActionListener, chatListener);
        map.put(NotificationArgs.Args_NotificationTimeout, 5000L);

        return map;
    }

    /**
     * Offline notice. It is the only builder here that sets DismissibleByBackPress, which it sets
     * true.
     */
    public HashMap<NotificationArgs, Object> appOfflineArgs() {
        HashMap<NotificationArgs, Object> map = new HashMap<>();

        // App offline prompt
        String title = MyApplication.getInstance().getString(R.string.app_user_offline);
        String text = MyApplication.getInstance().getString(R.string.app_launcher_loader_offline_text);
        int bgColor = ContextCompat.getColor(MyApplication.getInstance(), R.color.notification_error);

        map.put(NotificationArgs.Args_NotificationTitle, title);
        map.put(NotificationArgs.Args_NotificationContent, text);
        map.put(NotificationArgs.Args_NotificationColor, bgColor);
        map.put(NotificationArgs.Args_NotificationFirstActionTitle, MyApplication.getInstance().getString(R.string.ok));
        map.put(NotificationArgs.Args_NotificationIsDismissibleByBackPress, true);

        return map;
    }

    /**
     * Sets a fixed identifier and only a second action running allowListener. No first action keys
     * are added.
     */
    public HashMap<NotificationArgs, Object> locationServicesPromptArgs(Runnable allowListener) {
        HashMap<NotificationArgs, Object> map = new HashMap<>();

        // Location prompt
        map.put(NotificationArgs.Args_NotificationIdentifier, "allow_location_services");

        String title = MyApplication.getInstance().getString(R.string.allow_location_services_prompt_header);
        String content = MyApplication.getInstance().getString(R.string.allow_location_services_prompt_text);

        map.put(NotificationArgs.Args_NotificationTitle, title);
        map.put(NotificationArgs.Args_NotificationContent, content);
        map.put(NotificationArgs.Args_NotificationSecondActionTitle, MyApplication.getInstance().getString(R.string.next));
        map.put(NotificationArgs.Args_NotificationSecondActionListener, allowListener);

        return map;
    }

    /**
     * The app name resource is formatted into the text. It has no actions, only a timeout of
     * 5000L.
     */
    public HashMap<NotificationArgs, Object> updateCompleteArgs() {
        HashMap<NotificationArgs, Object> map = new HashMap<>();

        // Update complete info
        String title = MyApplication.getInstance().getString(R.string.update_complete_notif_header);
        String content_text = MyApplication.getInstance().getString(R.string.update_complete_notif_text,
                MyApplication.getInstance().getString(R.string.my_app_name));

        map.put(NotificationArgs.Args_NotificationTitle, title);
        map.put(NotificationArgs.Args_NotificationContent, content_text);
        map.put(NotificationArgs.Args_NotificationTimeout, 5000L);

        return map;
    }

    /**
     * Format arguments go in the order username, credits, minCredits. credits also fills the
     * redeem action title. The actions are later with laterListener, redeem with redeemListener
     * and auto-redeem with autoRedeemListener. The prompt is blocking.
     */
    public HashMap<NotificationArgs, Object> redeemCreditsPromptArgs(String username, int credits, int minCredits, Runnable autoRedeemListener,
                                                                       Runnable disableRedeemListener,
                                                                       Runnable redeemListener,
                                                                       Runnable laterListener) {
        HashMap<NotificationArgs, Object> map = new HashMap<>();

        // Prompt
        String title = MyApplication.getInstance().getString(R.string.redeem_credits_prompt_header);
        String msg = MyApplication.getInstance().getString(R.string.redeem_credits_prompt_text, username, credits, minCredits);

        map.put(NotificationArgs.Args_NotificationTitle, title);
        map.put(NotificationArgs.Args_NotificationContent, msg);
        map.put(NotificationArgs.Args_NotificationFirstActionTitle, MyApplication.getInstance().getString(R.string.later));
        map.put(NotificationArgs.Args_NotificationFirstActionListener, laterListener);
        map.put(NotificationArgs.Args_NotificationSecondActionTitle, MyApplication.getInstance().getString(R.string.redeem_credits_prompt_redeem_credits_option, credits));
        map.put(NotificationArgs.Args_NotificationSecondActionListener, redeemListener);
        map.put(NotificationArgs.Args_NotificationThirdActionTitle, MyApplication.getInstance().getString(R.string.redeem_credits_prompt_autoredeem_checkmark));
        map.put(NotificationArgs.Args_NotificationThirdActionListener, autoRedeemListener);
        map.put(NotificationArgs.Args_NotificationIsBlocking, true);

        return map;
    }

    /**
     * The chat action is added only when allowsChat is true. Otherwise the banner has no action
     * keys and closes only by its 5000L timeout.
     */
    public HashMap<NotificationArgs, Object> galleryRequestSentArgs(UserProfile user, Runnable continueChatListener, boolean allowsChat) {
        HashMap<NotificationArgs, Object> map = new HashMap<>();

        // Info
        String title = MyApplication.getInstance().getString(R.string.gallery_request_send_notif_header);
        String body = MyApplication.getInstance().getString(R.string.gallery_request_send_notif_text, user.getUsername());

        map.put(NotificationArgs.Args_NotificationTitle, title);
        map.put(NotificationArgs.Args_NotificationContent, body);
        map.put(NotificationArgs.Args_ImageUrl, user.getAvatarImageUrl(true));
        if (allowsChat) {
            map.put(NotificationArgs.Args_NotificationFirstActionTitle, MyApplication.getInstance().getString(R.string.chat_message_prompt_to_chat_option));
            map.put(NotificationArgs.Args_NotificationFirstActionListener, continueChatListener);
        }
        map.put(NotificationArgs.Args_NotificationTimeout, 5000L);

        return map;
    }

    /**
     * Change-password prompt. Cancel has no listener, and save runs changePwAction.
     */
    public HashMap<NotificationArgs, Object> changePasswordPromptArgs(Runnable changePwAction) {
        HashMap<NotificationArgs, Object> map = new HashMap<>();

        // Prompt
        String title = MyApplication.getInstance().getString(R.string.change_password_prompt_header);
        String text = MyApplication.getInstance().getString(R.string.change_password_prompt_text);

        map.put(NotificationArgs.Args_NotificationTitle, title);
        map.put(NotificationArgs.Args_NotificationContent, text);
        map.put(NotificationArgs.Args_NotificationFirstActionTitle, MyApplication.getInstance().getString(R.string.cancel));
        map.put(NotificationArgs.Args_NotificationSecondActionTitle, MyApplication.getInstance().getString(R.string.save));
        map.put(NotificationArgs.Args_NotificationSecondActionListener, changePwAction);

        return map;
    }

    /**
     * The first of two delete prompts. Here the delete action is first, running deleteAction, and
     * cancel is second with no listener.
     */
    public HashMap<NotificationArgs, Object> deleteAccountPromptArgs(Runnable deleteAction) {
        HashMap<NotificationArgs, Object> map = new HashMap<>();

        // Delete account first prompt
        String title = MyApplication.getInstance().getString(R.string.settings_delete_account_prompt_header);
        String msg = MyApplication.getInstance().getString(R.string.settings_delete_account_prompt_text);
        int bgColor = ContextCompat.getColor(MyApplication.getInstance(), R.color.notification_error);

        map.put(NotificationArgs.Args_NotificationTitle, title);
        map.put(NotificationArgs.Args_NotificationContent, msg);
        map.put(NotificationArgs.Args_NotificationColor, bgColor);
        map.put(NotificationArgs.Args_NotificationFirstActionTitle, MyApplication.getInstance().getString(R.string.settings_tabview_app_delete_account_label));
        map.put(NotificationArgs.Args_NotificationFirstActionListener, deleteAction);
        map.put(NotificationArgs.Args_NotificationSecondActionTitle, MyApplication.getInstance().getString(R.string.cancel));

        return map;
    }

    /**
     * The second delete prompt swaps the slots, with cancel first and delete second running
     * deleteAction. It also sets ReversedBoldOrder true.
     */
    public HashMap<NotificationArgs, Object> deleteAccountConfirmArgs(Runnable deleteAction) {
        HashMap<NotificationArgs, Object> map = new HashMap<>();

        // Delete account second prompt
        String title = MyApplication.getInstance().getString(R.string.settings_delete_account_prompt_header);
        String msg = MyApplication.getInstance().getString(R.string.settings_delete_account_prompt2_text);
        int bgColor = ContextCompat.getColor(MyApplication.getInstance(), R.color.notification_error);

        map.put(NotificationArgs.Args_NotificationTitle, title);
        map.put(NotificationArgs.Args_NotificationContent, msg);
        map.put(NotificationArgs.Args_NotificationColor, bgColor);
        map.put(NotificationArgs.Args_NotificationFirstActionTitle, MyApplication.getInstance().getString(R.string.cancel));
        map.put(NotificationArgs.Args_NotificationSecondActionTitle, MyApplication.getInstance().getString(R.string.settings_tabview_app_delete_account_label));
        map.put(NotificationArgs.Args_NotificationSecondActionListener,deleteAction);
        map.put(NotificationArgs.Args_ReversedBoldOrder,true);

        return map;
    }

    /**
     * Consent failure error with one OK action and no listener. The color key is put first, which
     * has no effect on a HashMap.
     */
    public HashMap<NotificationArgs, Object> consentFailedArgs() {
        String title = MyApplication.getInstance().getString(R.string.regflow_consent_failed_notif_header);
        String text = MyApplication.getInstance().getString(R.string.regflow_consent_failed_notif_text);
        int bgColor = ContextCompat.getColor(MyApplication.getInstance(), R.color.notification_error);

        HashMap<NotificationArgs, Object> map = new HashMap<>();

        map.put(NotificationArgs.Args_NotificationColor, bgColor);
        map.put(NotificationArgs.Args_NotificationTitle, title);
        map.put(NotificationArgs.Args_NotificationContent, text);
        map.put(NotificationArgs.Args_NotificationFirstActionTitle, MyApplication.getInstance().getString(R.string.ok));

        return map;
    }

    /**
     * Location failure banner. The OK action runs okListener.
     */
    public HashMap<NotificationArgs, Object> locationFailedArgs(Runnable okListener) {
        HashMap<NotificationArgs, Object> map = new HashMap<>();

        // Location failed banner
        String title = MyApplication.getInstance().getString(R.string.regflow_location_failed_notif_header);
        String info = MyApplication.getInstance().getString(R.string.regflow_location_failed_notif_text);
        int infoBgColor = ContextCompat.getColor(MyApplication.getInstance(), R.color.notification_error);

        map.put(NotificationArgs.Args_NotificationTitle, title);
        map.put(NotificationArgs.Args_NotificationContent, info);
        map.put(NotificationArgs.Args_NotificationColor, infoBgColor);
        map.put(NotificationArgs.Args_NotificationFirstActionTitle, MyApplication.getInstance().getString(R.string.ok));
        map.put(NotificationArgs.Args_NotificationFirstActionListener, okListener);

        return map;
    }

    /**
     * Shares its title with invalidVoucherArgs and voucherAlreadyUsedArgs, and uses the expired
     * text as body.
     */
    public HashMap<NotificationArgs, Object> voucherExpiredArgs() {
        HashMap<NotificationArgs, Object> map = new HashMap<>();

        // Expired credits voucher info
        String title = MyApplication.getInstance().getString(R.string.checkout_voucher_tile_invalid_voucher_notif_title);
        String msg = MyApplication.getInstance().getString(R.string.checkout_voucher_tile_voucher_expired_notif_text);
        int bgColor = ContextCompat.getColor(MyApplication.getInstance(), R.color.notification_error);

        map.put(NotificationArgs.Args_NotificationTitle, title);
        map.put(NotificationArgs.Args_NotificationContent, msg);
        map.put(NotificationArgs.Args_NotificationColor, bgColor);
        map.put(NotificationArgs.Args_NotificationFirstActionTitle, MyApplication.getInstance().getString(R.string.ok));

        return map;
    }

    /**
     * Reset failure. The first action runs reloadHomeIfVisible, and the second, OK, has no
     * listener.
     */
    public HashMap<NotificationArgs, Object> resetFailedArgs() {
        HashMap<NotificationArgs, Object> map = new HashMap<>();

        // Reset failed notif
        String title = MyApplication.getInstance().getString(R.string.regflow_reset_failed_notif_header);
        String text = MyApplication.getInstance().getString(R.string.regflow_reset_failed_notif_text);

        map.put(NotificationArgs.Args_NotificationTitle, title);
        map.put(NotificationArgs.Args_NotificationContent, text);
        map.put(NotificationArgs.Args_NotificationFirstActionTitle, MyApplication.getInstance().getString(R.string.regflow_reset_notif_convenience_dismiss_option));
        Runnable listener = () -> {
            reloadHomeIfVisible();
        };
        map.put(NotificationArgs.Args_NotificationFirstActionListener, listener);
        map.put(NotificationArgs.Args_NotificationSecondActionTitle, MyApplication.getInstance().getString(R.string.ok));

        return map;
    }

    /**
     * Generic error like genericErrorArgs, plus an alert icon that is mutated when it is non-null.
     */
    public HashMap<NotificationArgs, Object> randomErrorWithDrawableArgs() {
        HashMap<NotificationArgs, Object> map = new HashMap<>();

        // Generic server error notif with icon
        String title = MyApplication.getInstance().getString(R.string.random_error_notif_header);
        String text = MyApplication.getInstance().getString(R.string.random_error_notif_text);
        Drawable errorDrawable = ContextCompat.getDrawable(MyApplication.getInstance(), R.drawable.ic_dialog_alert);
        if (errorDrawable != null) {
            errorDrawable.mutate();
        }
        int bgColor = ContextCompat.getColor(MyApplication.getInstance(), R.color.notification_error);

        map.put(NotificationArgs.Args_NotificationTitle, title);
        map.put(NotificationArgs.Args_NotificationContent, text);
        map.put(NotificationArgs.Args_NotificationColor, bgColor);
        map.put(NotificationArgs.Args_NotificationDrawable, errorDrawable);
        map.put(NotificationArgs.Args_NotificationFirstActionTitle, MyApplication.getInstance().getString(R.string.ok));

        return map;
    }

    /**
     * packName and packPrice are formatted into the text, and imageUrl becomes the image. Later
     * has no listener, and buy now runs buyAction.
     */
    public HashMap<NotificationArgs, Object> stickerPackPurchasePromptArgs(Runnable buyAction, String packName, int packPrice, String imageUrl) {
        HashMap<NotificationArgs, Object> map = new HashMap<>();

        // Prompt
        String title = MyApplication.getInstance().getString(R.string.chat_chatview_purchase_stickerpack_prompt_header);
        String msg = MyApplication.getInstance().getString(R.string.chat_chatview_purchase_stickerpack_prompt_text, packName, packPrice);

        map.put(NotificationArgs.Args_ImageUrl, imageUrl);
        map.put(NotificationArgs.Args_NotificationTitle, title);
        map.put(NotificationArgs.Args_NotificationContent, msg);
        map.put(NotificationArgs.Args_NotificationFirstActionTitle, MyApplication.getInstance().getString(R.string.later));
        map.put(NotificationArgs.Args_NotificationSecondActionTitle, MyApplication.getInstance().getString(R.string.buy_now));
        map.put(NotificationArgs.Args_NotificationSecondActionListener, buyAction);

        return map;
    }

    /**
     * Purchase cancel notice. It has both an OK action and a 5000L timeout.
     */
    public HashMap<NotificationArgs, Object> purchaseCanceledArgs() {
        HashMap<NotificationArgs, Object> map = new HashMap<>();

        // Purchase canceled
        String title = MyApplication.getInstance().getString(R.string.checkout_purchase_canceled_notif_header);
        String msg = MyApplication.getInstance().getString(R.string.checkout_purchase_canceled_notif_text);
        int bgColor = ContextCompat.getColor(MyApplication.getInstance(), R.color.notification_error);

        map.put(NotificationArgs.Args_NotificationTitle, title);
        map.put(NotificationArgs.Args_NotificationContent, msg);
        map.put(NotificationArgs.Args_NotificationColor, bgColor);
        map.put(NotificationArgs.Args_NotificationFirstActionTitle, MyApplication.getInstance().getString(R.string.ok));
        map.put(NotificationArgs.Args_NotificationTimeout, 5000L);

        return map;
    }

    /**
     * Same shape as purchaseCanceledArgs, with the purchase error texts.
     */
    public HashMap<NotificationArgs, Object> purchaseErrorArgs() {
        HashMap<NotificationArgs, Object> map = new HashMap<>();

        // Purchase error
        String title = MyApplication.getInstance().getString(R.string.checkout_purchase_error_notif_header);
        String msg = MyApplication.getInstance().getString(R.string.checkout_purchase_error_notif_text);
        int bgColor = ContextCompat.getColor(MyApplication.getInstance(), R.color.notification_error);

        map.put(NotificationArgs.Args_NotificationTitle, title);
        map.put(NotificationArgs.Args_NotificationContent, msg);
        map.put(NotificationArgs.Args_NotificationColor, bgColor);
        map.put(NotificationArgs.Args_NotificationFirstActionTitle, MyApplication.getInstance().getString(R.string.ok));
        map.put(NotificationArgs.Args_NotificationTimeout, 5000L);

        return map;
    }

    /**
     * Error shown when this payment provider is unavailable. It has an OK action and no listener.
     */
    public HashMap<NotificationArgs, Object> googlePaymentNotAvailableArgs() {
        int color = ContextCompat.getColor(MyApplication.getInstance(), R.color.notification_error);
        HashMap<NotificationArgs, Object> map = new HashMap<>();

        // Payment provider not available
        map.put(NotificationArgs.Args_NotificationTitle, MyApplication.getInstance().getString(R.string.error));
        map.put(NotificationArgs.Args_NotificationContent, MyApplication.getInstance().getString(R.string.checkout_paymentoptions_provider_google_not_available_notif_text));
        map.put(NotificationArgs.Args_NotificationFirstActionTitle, MyApplication.getInstance().getString(R.string.ok));
        map.put(NotificationArgs.Args_NotificationColor, color);

        return map;
    }

    /**
     * creds decides the branch: above zero shows the win texts with creds formatted in, and zero
     * or below shows the loss texts. For example, creds 0 takes the loss branch. Both close by
     * timeout.
     */
    public HashMap<NotificationArgs, Object> freeCreditsResultArgs(int creds) {
        HashMap<NotificationArgs, Object> map = new HashMap<>();

        // Freecredits info
        String infoTitle;
        String infoText;
        if (creds > 0) {
            infoTitle = MyApplication.getInstance().getString(R.string.freecredits_win_notif_header);
            infoText = MyApplication.getInstance().getString(R.string.freecredits_win_notif_text, creds);
        } else {
            infoTitle = MyApplication.getInstance().getString(R.string.freecredits_loss_notif_header);
            infoText = MyApplication.getInstance().getString(R.string.freecredits_loss_notif_text);
        }

        map.put(NotificationArgs.Args_NotificationTitle, infoTitle);
        map.put(NotificationArgs.Args_NotificationContent, infoText);
        map.put(NotificationArgs.Args_NotificationTimeout, 5000L);

        return map;
    }

    /**
     * creds is formatted into the confirmation text, which closes by timeout.
     */
    public HashMap<NotificationArgs, Object> purchaseConfirmArgs(int creds) {
        HashMap<NotificationArgs, Object> map = new HashMap<>();

        // Purchase confirm
        String title = MyApplication.getInstance().getString(R.string.checkout_purchase_conf_notif_header);
        String msg = MyApplication.getInstance().getString(R.string.checkout_purchase_conf_notif_text, creds);

        map.put(NotificationArgs.Args_NotificationTitle, title);
        map.put(NotificationArgs.Args_NotificationContent, msg);
        map.put(NotificationArgs.Args_NotificationTimeout, 5000L);

        return map;
    }

    /**
     * Purchase-in-progress notice with an OK action and no timeout.
     */
    public HashMap<NotificationArgs, Object> purchaseInitArgs() {
        HashMap<NotificationArgs, Object> map = new HashMap<>();

        // Purchase in process
        String title = MyApplication.getInstance().getString(R.string.checkout_purchase_init_notif_header);
        String msg = MyApplication.getInstance().getString(R.string.checkout_purchase_init_notif_text);

        map.put(NotificationArgs.Args_NotificationTitle, title);
        map.put(NotificationArgs.Args_NotificationContent, msg);
        map.put(NotificationArgs.Args_NotificationFirstActionTitle, MyApplication.getInstance().getString(R.string.ok));

        return map;
    }

    /**
     * okListener may be null. HashMap keeps the key with a null value, so containsKey is true
     * while get returns null.
     */
    public HashMap<NotificationArgs, Object> unsupportedCountryArgs(Runnable okListener) {
        HashMap<NotificationArgs, Object> map = new HashMap<>();

        // Unsupported country banner
        String title = MyApplication.getInstance().getString(R.string.location_error);
        String info = MyApplication.getInstance().getString(R.string.location_invalid_country_not_supported_notif);
        int infoBgColor = ContextCompat.getColor(MyApplication.getInstance(), R.color.notification_error);

        map.put(NotificationArgs.Args_NotificationTitle, title);
        map.put(NotificationArgs.Args_NotificationContent, info);
        map.put(NotificationArgs.Args_NotificationColor, infoBgColor);
        map.put(NotificationArgs.Args_NotificationFirstActionTitle, MyApplication.getInstance().getString(R.string.ok));
        map.put(NotificationArgs.Args_NotificationFirstActionListener, okListener);

        return map;
    }

    /**
     * Delegates with a null listener, so its OK action has no Runnable.
     */
    public HashMap<NotificationArgs, Object> defaultUnsupportedCountryArgs() {
        return unsupportedCountryArgs(null);
    }

    /**
     * Invalid voucher error in error color with an OK action.
     */
    public HashMap<NotificationArgs, Object> invalidVoucherArgs() {
        HashMap<NotificationArgs, Object> map = new HashMap<>();

        // Invalid credits voucher info
        String title = MyApplication.getInstance().getString(R.string.checkout_voucher_tile_invalid_voucher_notif_title);
        String msg = MyApplication.getInstance().getString(R.string.checkout_voucher_tile_invalid_voucher_notif_text);
        int bgColor = ContextCompat.getColor(MyApplication.getInstance(), R.color.notification_error);

        map.put(NotificationArgs.Args_NotificationTitle, title);
        map.put(NotificationArgs.Args_NotificationContent, msg);
        map.put(NotificationArgs.Args_NotificationColor, bgColor);
        map.put(NotificationArgs.Args_NotificationFirstActionTitle, MyApplication.getInstance().getString(R.string.ok));

        return map;
    }

    /**
     * creds is formatted into the valid-voucher text. The banner has no error color and closes by
     * timeout.
     */
    public HashMap<NotificationArgs, Object> validVoucherArgs(int creds) {
        HashMap<NotificationArgs, Object> map = new HashMap<>();

        // Valid credits voucher info
        String title = MyApplication.getInstance().getString(R.string.checkout_voucher_tile_valid_voucher_notif_title);
        String msg = MyApplication.getInstance().getString(R.string.checkout_voucher_tile_valid_voucher_notif_text, creds);

        map.put(NotificationArgs.Args_NotificationTitle, title);
        map.put(NotificationArgs.Args_NotificationContent, msg);
        map.put(NotificationArgs.Args_NotificationTimeout, 5000L);

        return map;
    }

    /**
     * Shares the invalid-voucher title, with the already-used text as body.
     */
    public HashMap<NotificationArgs, Object> voucherAlreadyUsedArgs() {
        HashMap<NotificationArgs, Object> map = new HashMap<>();

        // Already used credits voucher info
        String title = MyApplication.getInstance().getString(R.string.checkout_voucher_tile_invalid_voucher_notif_title);
        String msg = MyApplication.getInstance().getString(R.string.checkout_voucher_tile_voucher_already_used_notif_text);
        int bgColor = ContextCompat.getColor(MyApplication.getInstance(), R.color.notification_error);

        map.put(NotificationArgs.Args_NotificationTitle, title);
        map.put(NotificationArgs.Args_NotificationContent, msg);
        map.put(NotificationArgs.Args_NotificationColor, bgColor);
        map.put(NotificationArgs.Args_NotificationFirstActionTitle, MyApplication.getInstance().getString(R.string.ok));

        return map;
    }

    /**
     * Password change failure with error color, the mutated password icon when it loads, and an OK
     * action with no Runnable in the map.
     */
    public HashMap<NotificationArgs, Object> passwordChangeFailArgs(Runnable okListener) {
        Drawable passwordIcon = ContextCompat.getDrawable(MyApplication.getInstance(), R.drawable.ic_menu_password);
        if (passwordIcon != null) {
            passwordIcon.mutate();
        }

        String title = MyApplication.getInstance().getString(R.string.settings_change_password_fail_notif_header);
        String text = MyApplication.getInstance().getString(R.string.settings_change_password_fail_notif_text);
        int bgColor = ContextCompat.getColor(MyApplication.getInstance(), R.color.notification_error);

        HashMap<NotificationArgs, Object> map = new HashMap<>();

        map.put(NotificationArgs.Args_NotificationColor, bgColor);
        map.put(NotificationArgs.Args_NotificationTitle, title);
        map.put(NotificationArgs.Args_NotificationContent, text);
        map.put(NotificationArgs.Args_NotificationDrawable, passwordIcon);
        map.put(NotificationArgs.Args_NotificationFirstActionTitle, MyApplication.getInstance().getString(R.string.ok));

        return map;
    }

    /**
     * Error shown when the entered birthday is not a date.
     */
    public HashMap<NotificationArgs, Object> birthdayInvalidArgs() {
        HashMap<NotificationArgs, Object> map = new HashMap<>();

        // Birthday invalid banner
        String title = MyApplication.getInstance().getString(R.string.error);
        String info = MyApplication.getInstance().getString(R.string.settings_change_birthday_notadate_notif_text);
        int infoBgColor = ContextCompat.getColor(MyApplication.getInstance(), R.color.notification_error);

        map.put(NotificationArgs.Args_NotificationTitle, title);
        map.put(NotificationArgs.Args_NotificationContent, info);
        map.put(NotificationArgs.Args_NotificationColor, infoBgColor);
        map.put(NotificationArgs.Args_NotificationFirstActionTitle, MyApplication.getInstance().getString(R.string.ok));

        return map;
    }

    /**
     * remainder is formatted into the cooldown text as an int.
     */
    public HashMap<NotificationArgs, Object> birthdayCooldownArgs(int remainder) {
        HashMap<NotificationArgs, Object> map = new HashMap<>();

        // Birthday cooldown banner
        String title = MyApplication.getInstance().getString(R.string.error);
        String info = MyApplication.getInstance().getString(R.string.settings_change_birthday_cooldown_notif_text, remainder);
        int infoBgColor = ContextCompat.getColor(MyApplication.getInstance(), R.color.notification_error);

        map.put(NotificationArgs.Args_NotificationTitle, title);
        map.put(NotificationArgs.Args_NotificationContent, info);
        map.put(NotificationArgs.Args_NotificationColor, infoBgColor);
        map.put(NotificationArgs.Args_NotificationFirstActionTitle, MyApplication.getInstance().getString(R.string.ok));

        return map;
    }

    /**
     * Delegates with a null listener, storing a null value under the first action listener key.
     */
    public HashMap<NotificationArgs, Object> locationErrorArgs() {
        return locationErrorArgs(null);
    }

    /**
     * The location error banner. okListener, which may be null, becomes the OK action's Runnable.
     */
    public HashMap<NotificationArgs, Object> locationErrorArgs(Runnable okListener) {
        HashMap<NotificationArgs, Object> map = new HashMap<>();

        // Location error banner
        String title = MyApplication.getInstance().getString(R.string.location_error);
        String info = MyApplication.getInstance().getString(R.string.location_invalid_notif_text);
        int infoBgColor = ContextCompat.getColor(MyApplication.getInstance(), R.color.notification_error);

        map.put(NotificationArgs.Args_NotificationTitle, title);
        map.put(NotificationArgs.Args_NotificationContent, info);
        map.put(NotificationArgs.Args_NotificationColor, infoBgColor);
        map.put(NotificationArgs.Args_NotificationFirstActionTitle, MyApplication.getInstance().getString(R.string.ok));
        map.put(NotificationArgs.Args_NotificationFirstActionListener, okListener);

        return map;
    }

    /**
     * Username error with input binding. errorArgsForNotificationId also returns it as its
     * fallback.
     */
    public HashMap<NotificationArgs, Object> usernameInvalidArgs() {
        int color = ContextCompat.getColor(MyApplication.getInstance(), R.color.notification_error);

        HashMap<NotificationArgs, Object> map = new HashMap<>();

        map.put(NotificationArgs.Args_NotificationTitle, MyApplication.getInstance().getString(R.string.error));
        map.put(NotificationArgs.Args_NotificationContent, MyApplication.getInstance().getString(R.string.regflow_username_input_username_invalid_default_notif_text));
        map.put(NotificationArgs.Args_NotificationColor, color);
        map.put(NotificationArgs.Args_NotificationFirstActionTitle, MyApplication.getInstance().getString(R.string.ok));
        map.put(NotificationArgs.Args_NotificationBindToInput, true);

        return map;
    }

    /**
     * Connect error in error color with an OK action and no listener.
     */
    public HashMap<NotificationArgs, Object> facebookConnectErrorArgs() {
        int color = ContextCompat.getColor(MyApplication.getInstance(), R.color.notification_error);
        HashMap<NotificationArgs, Object> map = new HashMap<>();
        map.put(NotificationArgs.Args_NotificationTitle, MyApplication.getInstance().getString(R.string.facebook_connect_notif_header));
        map.put(NotificationArgs.Args_NotificationContent, MyApplication.getInstance().getString(R.string.facebook_connect_notif_error_text));
        map.put(NotificationArgs.Args_NotificationColor, color);
        map.put(NotificationArgs.Args_NotificationFirstActionTitle, MyApplication.getInstance().getString(R.string.ok));
        return map;
    }

    /**
     * Existing-username error, bound to input. Its text resource is the same one case 9 of
     * errorArgsForNotificationId uses.
     */
    public HashMap<NotificationArgs, Object> existingUsernameArgs() {
        int color = ContextCompat.getColor(MyApplication.getInstance(), R.color.notification_error);

        HashMap<NotificationArgs, Object> map = new HashMap<>();

        map.put(NotificationArgs.Args_NotificationTitle, MyApplication.getInstance().getString(R.string.error));
        map.put(NotificationArgs.Args_NotificationContent, MyApplication.getInstance().getString(R.string.regflow_username_tile_username_input_error_existing_username_text));
        map.put(NotificationArgs.Args_NotificationColor, color);
        map.put(NotificationArgs.Args_NotificationFirstActionTitle, MyApplication.getInstance().getString(R.string.ok));
        map.put(NotificationArgs.Args_NotificationBindToInput, true);

        return map;
    }

    /**
     * Maps a numeric id to an error banner. It returns null for 0, a generic error map for each id
     * with a text resource, and usernameInvalidArgs for 21 and unknown ids. For example, 3 yields
     * the unallowed-characters text, while 21 or 99 both yield the default username-invalid
     * banner.
     */
    public HashMap<NotificationArgs, Object> errorArgsForNotificationId(int notificationID) {
        HashMap<NotificationArgs, Object> map = null;
        // Get error string corresponding to passed notification ID
        int errorBannerStringID = 0;
        switch (notificationID) {
            case 0:
                // This is the only path in the method that returns null, so callers must handle a
                // null map for id 0.
                return null;

            case 1:
                errorBannerStringID = R.string.regflow_username_input_username_too_short_notif_text;
                break;

            case 2:
                errorBannerStringID = R.string.regflow_username_input_username_invalid_default_notif_text;
                break;

            case 3:
                errorBannerStringID = R.string.regflow_username_input_username_invalid_unallowed_chars_notif_text;
                break;

            case 4:
                errorBannerStringID = R.string.regflow_username_input_username_invalid_unallowed_first_char_notif_text;
                break;

            case 5:
                errorBannerStringID = R.string.regflow_username_input_username_invalid_doubled_special_chars_notif_text;
                break;

            case 6:
                errorBannerStringID = R.string.regflow_username_input_username_invalid_special_chars_end_notif_text;
                break;

            case 7:
                errorBannerStringID = R.string.regflow_username_input_username_invalid_too_many_special_chars_notif_text;
                break;

            case 8:
                errorBannerStringID = R.string.regflow_username_input_username_invalid_too_many_digits_notif_text;
                break;

            case 9:
                errorBannerStringID = R.string.regflow_username_tile_username_input_error_existing_username_text;
                break;

            case 10:
                errorBannerStringID = R.string.regflow_finish_registration_wrong_email_notif_text;
                break;

            case 11:
                errorBannerStringID = R.string.regflow_finish_registration_existing_email_notif_text;
                break;

            case 20:
                errorBannerStringID = R.string.settings_change_password_fail_notif_text;
                break;

            case 21:
                // No own banner text, falls back to the default below
                break;

            default:
                // Unknown ids are logged, leave the string id at 0, and then reach the same
                // fallback as case 21.
                Logger2.compatDebugLog("NotificationFactory", "getErrorArgsForNotifID not found");
                break;
        }

        // A string id of 0 means no case chose a text. Android never assigns 0 to a resource, so
        // it works as the "none" marker.
        if (errorBannerStringID != 0) {
            // Create action
            int bgColor = ContextCompat.getColor(MyApplication.getInstance(), R.color.notification_error);

            map = new HashMap<>();

            map.put(NotificationArgs.Args_NotificationTitle, MyApplication.getInstance().getString(R.string.error));
            map.put(NotificationArgs.Args_NotificationContent, MyApplication.getInstance().getString(errorBannerStringID));
            map.put(NotificationArgs.Args_NotificationColor, bgColor);
            map.put(NotificationArgs.Args_NotificationFirstActionTitle, MyApplication.getInstance().getString(R.string.ok));
            // Every map built from the id table binds to input, as the dedicated username and
            // email builders do.
            map.put(NotificationArgs.Args_NotificationBindToInput, true);
        }

        // map is non-null only when a text was chosen above. Otherwise the username-invalid banner
        // is returned.
        if (map != null) return map;
        else return usernameInvalidArgs();
    }

}
