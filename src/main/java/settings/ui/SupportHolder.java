/*
 * Binds the support section of the settings list: an avatar and greeting for the selected profile,
 * the app version, and buttons for support, blocked profiles, logout and account deletion. onBind
 * refreshes the blocked-profiles button, marks the holder bound and fills in the image and text.
 * setClickListeners hands all five views to one outer listener.
 */
package settings.ui;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.example.myapp.DataServices.DataModel.UserProfile;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.MyApplication;
import com.example.myapp.Shared.CustomBackgroundButton;
import com.example.myapp.constants.Identifiers;

import dating.tindoo.app.R;

import de.hdodenhof.circleimageview.CircleImageView;

import app.util.ImageHelper;
import app.util.Utils;
import app.settings.AppSettingsContract;

public class SupportHolder extends BaseHolder
{

    private final AppSettingsContract presenter;

    private final CircleImageView supportImage;

    private final TextView supportText;
    private final CustomBackgroundButton contactSupportButton;
    private final CustomBackgroundButton blockedProfilesButton;
    private final CustomBackgroundButton logoutButton;
    private final CustomBackgroundButton deleteAccountButton;
    private final TextView versionText;

    public SupportHolder(View itemView, AppSettingsContract presenter)
    {
        super(itemView);
        this.presenter = presenter;

        supportImage = itemView.findViewById(R.id.settings_support_image);
        supportText = itemView.findViewById(R.id.settings_support_text);
        contactSupportButton = itemView.findViewById(R.id.settings_contact_support_button);
        blockedProfilesButton = itemView.findViewById(R.id.settings_blocked_profiles_button);
        logoutButton = itemView.findViewById(R.id.settings_logout_button);
        deleteAccountButton = itemView.findViewById(R.id.settings_delete_account_button);
        versionText = itemView.findViewById(R.id.settings_version_text);
    }

    @Override
    @SuppressLint({"StringFormatInvalid", "SetTextI18n"})
    public void onBind(@Nullable Bundle ignoredArgs)
    {
        // The blocked-profiles button is set from cached data before the holder is marked bound.
        refreshBlockedButton(null);

        isBound = true;

        UserProfile selectedProfile = DataCachingManager.getInstance().getSelectedProfile();

        // The image load only needs a selected profile. Its avatar URL may still be null here.
        if (supportImage.getVisibility() != View.GONE && selectedProfile != null)
        {
            int imageWidth = ImageHelper.getInstance().getDisplayWidth(Identifiers.ImageWidthIdentifier.QUARTER_DISPLAY_WIDTH);
            ImageHelper.getInstance().displayImageWithSize(selectedProfile.getAvatarImageUrl(), imageWidth, true, false, supportImage, R.drawable.help_avatar);
        }

        // Unlike SettingsHolder, the greeting here needs only a username, not an avatar URL;
        // without a username it falls back to the generic name.
        if (selectedProfile != null && selectedProfile.getUsername() != null)
        {
            supportText.setText(MyApplication.getInstance().getString(R.string.settings_support_text, selectedProfile.getUsername()));
        }
        else
        {
            supportText.setText(MyApplication.getInstance().getString(R.string.settings_support_text, "exampleapp - help"));
        }
        versionText.setText(Utils.getAppVersionString());
    }

    /**
     * There are no null checks here, so the layout must contain all five views, or a
     * NullPointerException is thrown.
     */
    public void setClickListeners(View.OnClickListener listener)
    {
        contactSupportButton.setOnClickListener(listener);
        blockedProfilesButton.setOnClickListener(listener);
        logoutButton.setOnClickListener(listener);
        deleteAccountButton.setOnClickListener(listener);
        versionText.setOnClickListener(listener);
    }

    /**
     * args is ignored. With blocked profiles the button shows the active label and is enabled;
     * otherwise it shows the inactive label and is disabled.
     */
    public void refreshBlockedButton(@Nullable Bundle args)
    {
        if (DataCachingManager.getInstance().hasBlockedProfiles())
        {
            blockedProfilesButton.setText(MyApplication.getInstance().getString(R.string.settings_tabview_app_setting_blocked_button));
            blockedProfilesButton.setEnabled(true);
        }
        else
        {
            blockedProfilesButton.setText(MyApplication.getInstance().getString(R.string.settings_tabview_app_setting_blocked_button_inactive));
            blockedProfilesButton.setEnabled(false);
        }
    }
}
