/*
 * A Toolbar subclass that creates and positions its own title and subtitle TextViews, and shows or
 * hides a leading icon, an avatar with badge and a credits counter according to the page
 * ViewManager reports as current. bindViews injects the externally inflated icon views;
 * toggleIconsAndTitle, updateLeftIcon and onLayout may dereference them, so it has to run first.
 * setTitleInternal and setSubtitleInternal create their TextViews on the first non-empty text and
 * add or remove them as children, and onLayout places them only while attached and not GONE.
 * Visibility changes go through showIcon2 and hideView, which fade views out and then set their
 * visibility after a delay.
 */
package com.example.myapp.Shared;

import android.animation.Animator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.annotation.StyleRes;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.example.myapp.DataServices.DataModel.UserProfile;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.MainActivity;
import com.example.myapp.ViewManager;
import com.example.myapp.UserInterface.Shared.MyCircularFrameLayout;
import com.example.myapp.constants.Identifiers;

import app.util.ImageHelper;
import app.util.Logger2;
import app.util.Utils;

import dating.tindoo.app.R;

import java.util.concurrent.atomic.AtomicBoolean;

import static com.example.myapp.constants.Identifiers.PageIdentifier.*;

/**
 * Extends the AppCompat Toolbar, overriding the title and subtitle setters so the base class's own
 * title views are not used.
 */
public class CenteredTitleToolbar extends Toolbar {
//region View
    public static String TAG = "CenteredTitleToolbar";

    /**
     * Only the vertical bits are read, in onLayout; CENTER_VERTICAL matches neither TOP nor
     * BOTTOM, so the default centering branch is the one taken.
     */
    private static int titleGravity = Gravity.START | Gravity.CENTER_VERTICAL;


    /**
     * Display width in pixels, read once in initDimensions and not refreshed later. Both centered
     * layout and the title max width are measured against it rather than against this view's own
     * width.
     */
    private float screenWidth;
    /**
     * Screen width minus two toolbar heights, applied by updateTitleWidth when the long-username
     * case does not hold; e.g. 1080 px screen and 168 px toolbar height give 744.
     */
    private float titleMaxWidth;
    private float subtitleMaxWidth;

    /**
     * Style resource ids set in initDimensions; the title and subtitle ones are replaced by
     * non-zero ids passed to the text-appearance setters, so a TextView created later still
     * receives the chosen style.
     */
    private int titleAppearance;
    private int titleAltAppearance;
    private int subtitleAppearance;
    private int titleWithSubtitleAppearance;
    private int creditsAppearance;
    private int creditsAltAppearance;

    /**
     * Kept so a title or subtitle TextView created lazily after the colour was set still gets it.
     */
    private ColorStateList titleColor;
    private ColorStateList subtitleColor;

    /**
     * Last text passed to the setters, returned by getTitle and getSubtitle in place of the base
     * Toolbar's values.
     */
    private CharSequence title;
    private CharSequence subtitle;
    /**
     * Last subtitle of two or more characters; a single-space subtitle clears it.
     * setSubtitleInternal compares against it to decide whether to fade the subtitle in.
     */
    private CharSequence lastValidSubtitle;
    private TextView titleView;
    private TextView subtitleView;

    private View leftIconsWrapper;
    private MyCircularFrameLayout leftIconFrame;
    private MyCircularFrameLayout innerLeftIconFrame;
    private ImageView leftIcon;
    private LottieAnimationView innerLeftAvatar;
    private ImageView avatarView;
    private ImageView innerLeftBadge;
    /**
     * Drawable from setAndCacheLeftIcon, shown by updateLeftIcon on main pages instead of the
     * circular frame.
     */
    private Drawable cachedLeftIcon;
    private LottieAnimationView heartsAnimation;

    private ViewGroup leftIconButton;
    private TextView heartsCountView;
    private ImageView creditsIcon;

    private View.OnClickListener titleClickListener;
    private View.OnClickListener leftClickListener;
    private View.OnClickListener containerClickListener;

    private AtomicBoolean isBusy = new AtomicBoolean(false);

    /**
     * Two-slot scratch array reused by every onLayout call: slot 0 holds leftover left margin for
     * LTR and slot 1 leftover right margin for RTL. Both are reset to zero at the start of each
     * pass.
     */
    private int[] childOffsets = new int[2];

    /**
     * 4dp converted to pixels for the leading icon padding in setLeftIcon, e.g. 12 px at density
     * 3. Field initialisers run after the super constructor, so getResources is available here.
     */
    private final int iconPadding = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics()));
    /**
     * 64dp floor for the left edge of title and subtitle in every horizontal layout branch, e.g.
     * 192 px at density 3, so text never starts under the leading icon.
     */
    private final int minTitleLeft = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, getResources().getDisplayMetrics()));
//endregion

//region Constructors
    public CenteredTitleToolbar(Context context, @Nullable AttributeSet attrs) {
        // initDimensions runs after super so the context and resources are ready; both
        // constructors need it because onLayout and updateTitleWidth read the widths it sets.
        super(context, attrs);
        initDimensions();
    }
    public CenteredTitleToolbar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDimensions();
    }
//endregion

//region Variables & etc
    private boolean centerTitles = false;

    /**
     * Dereferences titleView, so a non-empty title must have been set before this runs. For the
     * own-profile page with a username of 25 or more characters, the title is narrowed to the
     * screen minus three toolbar heights and shifted left by 0.3 of a toolbar height. For example,
     * 1080 px and 168 px give a max width of 576 and a shift of -50 (the float -50.4 is cast to
     * int).
     */
    private void updateTitleWidth(){
        if (ViewManager.getInstance().getCurrentPage2() == Page_Profile_Own
                && DataCachingManager.getInstance().getCurrentUser()!=null
                && DataCachingManager.getInstance().getCurrentUser().getUsername()!=null
                && DataCachingManager.getInstance().getCurrentUser().getUsername().length()>=25){
            titleView.setMaxWidth((int)(screenWidth - (getResources().getDimension(R.dimen.lov_dimens_toolbar_height) * 3) ));
            titleView.setTranslationX((int)(-(getResources().getDimension(R.dimen.lov_dimens_toolbar_height) * 0.3f)));
        }
        else{
            // The restore only happens when the width differs, and the translation is reset to 0
            // only in the same case.
            if (titleView.getMaxWidth() != titleMaxWidth){
                titleView.setMaxWidth((int)titleMaxWidth);
                titleView.setTranslationX(0);
            }
        }
    }

    private Point getScreenSize(){
        // Uses the default display's size in pixels; this is the whole screen, not the toolbar's
        // measured width.
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    private void initDimensions(){
        screenWidth = getScreenSize().x;
        // Toolbar height is used as the width reserved for one side icon, so two of them are
        // subtracted for the left and right slots.
        titleMaxWidth = screenWidth - getResources().getDimensionPixelSize(R.dimen.lov_dimens_toolbar_height) *2;
        subtitleMaxWidth = screenWidth - getResources().getDimensionPixelSize(R.dimen.lov_dimens_toolbar_height) *2;

        titleAppearance = R.style.lov_toolbar_title;
        titleAltAppearance = R.style.lov_toolbar_title_alt;
        titleWithSubtitleAppearance = R.style.lov_toolbar_title_with_subtitle_present;
        subtitleAppearance = R.style.lov_toolbar_subtitle;
        creditsAppearance = R.style.lov_toolbar_credits;
        creditsAltAppearance = R.style.lov_toolbar_credits_alt;
    }

    private boolean isChildView(View view) {
        // True only when this toolbar is the direct parent; the title and subtitle setters use it
        // to avoid adding a view twice or removing one that is not attached.
        return view.getParent() == this;
    }

    /**
     * Pages where the leading icon shows the user's cached avatar drawable (see updateLeftIcon)
     * and where a back tap opens the user's own profile instead of going back.
     */
    private static boolean isMainPage(){
        Identifiers.PageIdentifier page = ViewManager.getInstance().getCurrentPage2();
        return page == PAGE_MAIN
                || page == Page_MatchGame
                || page == PAGE_SEARCH
                || page == PAGE_RADAR_CIRCULAR
                || page == PAGE_RADAR_LIST
                || page == PAGE_CONTACTS_CONTAINER
                || page == PAGE_LIKE_LIST
                || page == PAGE_LIKE_ME_LIST
                || page == PAGE_VISITORS_LIST
                || page == PAGE_FAVORITES_LIST
                || page == PAGE_MATCHES_LIST
                || page == PAGE_CHATS_AND_MATCHES_CONTAINER
                || page == PAGE_CONVERSATIONS_LIST;
    }

    /**
     * Pages on which toggleIconsAndTitle hides all leading icons and the credits container.
     */
    private boolean isAuthPage(){
        Identifiers.PageIdentifier page = ViewManager.getInstance().getCurrentPage2();
        return page == Page_PasswordReset
                || page == PAGE_FORGOT_PASSWORD
                || page == PAGE_INITIAL_APP_START
                || page == PAGE_LOGIN
                || page == PAGE_REGISTRATION_AGE
                || page == PAGE_REGISTRATION_GENDER
                || page == PAGE_REGISTRATION_LOCATION
                || page == PAGE_REGISTRATION_USERNAME
                || page == PAGE_REGISTRATION_LEGAL_CONSENT
                || page == PAGE_REGISTRATION_EMAIL_VERIFICATION
                || page == PAGE_REGISTRATION_FACEBOOK_OVERVIEW
                || page == Page_BonusCredits
                || page == PAGE_PROMO_TILE_FULLSCREEN;
    }

    /**
     * Passing true to setViewsClickable blocks taps on the bound views and re-enables them 250 ms
     * later, so a double tap cannot trigger two back requests. Feedback and navigation only happen
     * while the activity is alive.
     */
    private void onLeadingClick(View v) {
        setViewsClickable(true);
        if (MainActivity.getInstance().isActivityAlive()) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            onBackRequested();
        }
    }
    /**
     * Same tap debounce as the leading click, then opens the buy-credits page with its flag set to
     * false.
     */
    private void onTrailingClick(View v) {
        setViewsClickable(true);
        if (MainActivity.getInstance().isActivityAlive()) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            Utils.openBuyCreditsPageWithFlag(false);
        }
    }
//endregion

//region GUI
    public void toggleIconsAndTitle(Menu menu){
        Logger2.i(TAG, "toolbarIconsDebugLayout:      - toogleIconsAndTitleText()");
        if (isAuthPage()) {
            Logger2.i(TAG, "toolbarIconsDebugLayout:      - toogleIconsAndTitleText() - toolbar is hidden");
            hideIcon2(leftIconButton);
            hideIcon2(leftIcon);
            hideIcon2(leftIconFrame);
            // The inner frame is made INVISIBLE rather than GONE so it keeps its layout slot;
            // onLayout subtracts that slot's width from the title's left offset when the frame is
            // invisible.
            hideView(innerLeftIconFrame, false);
            hideIcon2(innerLeftAvatar);
            hideIcon2(innerLeftBadge);
        } else {
            Identifiers.PageIdentifier  currentPage = ViewManager.getInstance().getCurrentPage2();
            boolean shouldShowCreditsCount = shouldShowCredits();
            if (shouldShowCreditsCount) {
                showIcon2(leftIconButton, menu);
            } else {
                hideIcon2(leftIconButton);
            }
            Logger2.i(TAG, "toolbarIconsDebugLayout:      - toogleIconsAndTitleText() - toolbar is not hidden  | shouldShowCreditsCount = "+shouldShowCreditsCount);
            if (isMainPage()) {
                updateLeftIcon();
            } else if (currentPage == PAGE_WEB_LOGIN) {
                // setLeftIcon applies any non-zero colour int as a tint, so -1 tints the icon,
                // while 0 on the profile branch clears the tint.
                setLeftIcon(R.drawable.ic_close_black_24dp, -1);
            } else if (currentPage == PAGE_LUCKY_SPIN
                        || currentPage == Page_BlockedUserList
                        || currentPage == Page_Legal_GeneralTerms
                        || currentPage == Page_Legal_DataPrivacy
                        || currentPage == Page_Legal_Imprint
            ) {
                setLeftIcon(R.drawable.ic_back, getResources().getColor(R.color.lov_color_redesign_accent_one));
            } else if (currentPage== Page_BuyCredits
                    || currentPage == Page_CreditDetailsHistory
                    || currentPage == Page_ReportUser
            ) {
                if (MainActivity.getInstance().isActivityAlive() && leftIconFrame != null && leftIcon != null) {
                    // Set directly to INVISIBLE with no fade, keeping the icon's space so the
                    // title does not shift on these pages.
                    leftIconFrame.setVisibility(View.INVISIBLE);
                    leftIcon.setVisibility(View.INVISIBLE);
                }
            } else if (currentPage== Page_Profile || currentPage== Page_Profile_Own || currentPage== Page_UserGallery) {
                setLeftIcon(R.drawable.ic_back_accent_background, 0);
            } else {
                setLeftIcon(R.drawable.ic_back, -1);
            }

            // The credits counter uses the alternate style only on chat, marketing messages and
            // settings.
            int textAppearance = creditsAppearance;

            if (currentPage != null)
            {
                switch (currentPage) {
                    case Page_Chat:
                    case PAGE_MARKETING_MESSAGES:
                    case Page_Settings:
                        textAppearance = creditsAltAppearance;
                        break;
                    default:
                        heartsCountView.setTextAppearance(textAppearance);
                        break;
                }
            }

            heartsCountView.setTextAppearance(textAppearance);
            // The credits icon is tinted with the counter's resulting text colours, so icon and
            // number always match whichever style was applied.
            creditsIcon.setImageTintList(heartsCountView.getTextColors());

            // Because the first clause excludes Page_Profile, this branch is taken only on
            // Page_Chat; every other page hides the avatar, badge and inner frame.
            if (currentPage != Page_Profile
                    && (currentPage == Page_Chat || currentPage == Page_Profile)
            ) {
                showIcon2(innerLeftIconFrame, null);
                showIcon2(innerLeftAvatar, null);
                showIcon2(innerLeftBadge, null);
            } else {
                Logger2.i(TAG, "toolbarIconsDebug:      - toogleIconsAndTitleText() - hiding inner left icon");
                hideView(innerLeftIconFrame, false);
                hideIcon2(innerLeftAvatar);
                hideIcon2(innerLeftBadge);
            }

            // The credits container is disabled on the buy-credits page so tapping it there does
            // not reopen the same page.
            leftIconButton.setEnabled(currentPage != Page_BuyCredits);
        }

        updateTitleWidth();
    }

    /**
     * The argument is inverted relative to the result: true makes the bound views unclickable and
     * schedules enableClicks after 250 ms, while false makes them clickable. Null checks let it
     * run before bindViews or before the title views exist.
     */
    public void setViewsClickable(boolean clickable){
        if (clickable){
            if(leftIcon != null){
                leftIcon.setClickable(false);
            }
            if(leftIconButton != null){
                leftIconButton.setClickable(false);
            }
            if(titleView != null){
                titleView.setClickable(false);
            }
            if(subtitleView != null){
                subtitleView.setClickable(false);
            }
            if(avatarView != null){
                avatarView.setClickable(false);
            }
            postDelayed(this::enableClicks, 250);
            return;
        }
        if(leftIcon != null){
            leftIcon.setClickable(true);
        }
        if(leftIconButton != null){
            leftIconButton.setClickable(true);
        }
        if(titleView != null){
            titleView.setClickable(true);
        }
        if(subtitleView != null){
            subtitleView.setClickable(true);
        }
        if(avatarView != null){
            avatarView.setClickable(true);
        }
    }
    /**
     * Posted by setViewsClickable(true) to restore clickability; it is a separate method so it can
     * be a method reference for postDelayed.
     */
    private void enableClicks(){
        setViewsClickable(false);
    }

    /**
     * Static so other classes can ask it without a toolbar instance. Returns true only for the
     * listed pages and false for a null or unlisted page; the cases fall through to one
     * assignment.
     */
    public static boolean shouldShowCredits() {
        boolean result = false;
        Identifiers.PageIdentifier identifier = ViewManager.getInstance().getCurrentPage2();
        if (identifier != null) {
            switch (identifier) {
                case Page_Chat:
                case Page_CreditDetailsHistory:

                case PAGE_RADAR_CONTAINER:
                case PAGE_RADAR_CIRCULAR:
                case PAGE_RADAR_LIST:

                case Page_MatchGame:

                case PAGE_CONTACTS_CONTAINER:
                case PAGE_LIKE_LIST:
                case PAGE_LIKE_ME_LIST:
                case PAGE_VISITORS_LIST:
                case PAGE_FAVORITES_LIST:
                case PAGE_MATCHES_LIST:
                case PAGE_CHATS_AND_MATCHES_CONTAINER:
                case PAGE_CONVERSATIONS_LIST:

                case Page_BuyCredits:
                case Page_Micropayments_Browser:
                case PAGE_LUCKY_SPIN:
                    result = true;
            }
        }
        return result;
    }

    public void updateHeartsCount(boolean executeAnim) {
        // The pending index is read twice; the text only changes when the index is zero or more,
        // the activity is alive, the counter is bound and the text differs. Going from "5" to 5
        // therefore does nothing, and the animation plays only on a real change when requested.
        String heartsCountStr = String.valueOf(DataService.getInstance().getPendingIndex());
        if(DataService.getInstance().getPendingIndex() >=0 && MainActivity.getInstance().isActivityAlive() && heartsCountView != null && !heartsCountView.getText().equals(heartsCountStr)) {
            heartsCountView.setText(heartsCountStr);

            if (executeAnim && heartsAnimation != null) {
                heartsAnimation.playAnimation();
            }
        }
    }

    /**
     * Hides a view with GONE as the final state, so it also gives up its layout space.
     */
    public void hideIcon2(final View targetView) {
        hideView(targetView, true);
    }

    public void hideView(final View targetView, final boolean setGoneAfterFadeOut) {
        // A view that is not fully opaque or not VISIBLE is left alone, so a view already fading
        // out or already hidden is never animated twice.
        if(!MainActivity.getInstance().isActivityAlive() || targetView == null || targetView.getAlpha() != 1.0f || targetView.getVisibility() != View.VISIBLE){return;}
        final Identifiers.PageIdentifier currentPageIdentifier = ViewManager.getInstance().getCurrentPage2();
        // On the bonus-credits and fullscreen promo pages, and always for the credits container
        // id, the view is hidden at once with no fade.
        if (currentPageIdentifier == Identifiers.PageIdentifier.Page_BonusCredits
                || currentPageIdentifier == Identifiers.PageIdentifier.PAGE_PROMO_TILE_FULLSCREEN
                || R.id.rlToolbarHeartsCount == targetView.getId())
        {
            targetView.setAlpha(0);
            if(setGoneAfterFadeOut){
                targetView.setVisibility(View.GONE);
            }
            else{
                targetView.setVisibility(View.INVISIBLE);
            }
            return;
        }

        // A 50 ms fade to transparent; the final visibility is applied 50 ms after the fade ends.
        // The listener stays on the view's animator until showIcon2 clears it.
        targetView.animate().alpha(0).setDuration(50).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(@NonNull Animator animation) {
            }
            @Override
            public void onAnimationEnd(@NonNull Animator animation) {
                if (!MainActivity.getInstance().isActivityAlive()) {
                    return;
                }
                targetView.postDelayed(() -> applyVisibility(setGoneAfterFadeOut, targetView), 50);
            }
            @Override
            public void onAnimationCancel(@NonNull Animator animation) {
                // A cancel is handled like an end. showIcon2 removes this listener before
                // cancelling, so a fade it interrupts does not reach this path.
                onAnimationEnd(animation);
            }
            @Override
            public void onAnimationRepeat(@NonNull Animator animation) {
            }

        });
    }

    /**
     * Runs from the delayed callback posted at the end of a fade, so it checks the activity again
     * because it may have gone away during the delay.
     */
    private static void applyVisibility(boolean setGoneAfterFadeOut, View targetView) {
        if (!MainActivity.getInstance().isActivityAlive()) {
            return;
        }
        // showIcon2 restores alpha 1, so a view shown again in the meantime keeps its visibility.
        if (targetView.getAlpha() == 1f) {
            return;
        }
        // GONE removes the view from layout, while INVISIBLE keeps its space. This matters for the
        // inner frame, whose width onLayout subtracts only when it is INVISIBLE.
        if(setGoneAfterFadeOut){
            targetView.setVisibility(View.GONE);
        }
        else{
            targetView.setVisibility(View.INVISIBLE);
        }
        Logger2.i(TAG, "toolbarIconsDebug:      - hideIcon() - setting icon GONE");
    }
//endregion

//region Setters
    public TextView getHeartsCount(){
        // Exposes the bound counter view; it is null until bindViews runs.
        return heartsCountView;
    }

    @Nullable
    @Override
    public CharSequence getSubtitle() {
        // Returns the field set by setSubtitleInternal rather than the base Toolbar's value,
        // because the overridden setters never call super.
        return subtitle;
    }

    @Nullable
    @Override
    public CharSequence getTitle() {
        return title;
    }

    /**
     * Takes views inflated elsewhere and wires the click handlers. avatarView, leftIcon and
     * leftContainer are dereferenced immediately, so they must not be null. avatarView receives
     * whatever title listener is set at this moment, and a later setTitleAreaOnClickListener call
     * updates it.
     */
    public void bindViews(
            View leftIconsWrapper,
            MyCircularFrameLayout leftIconFrame,
            ImageView leftIcon,
            MyCircularFrameLayout innerLeftIconFrame,
            LottieAnimationView innerLeftAvatar,
            ImageView avatarView,
            ImageView leftBadgeIndicatorView,
            ViewGroup leftContainer,
            TextView txtvContainerHeartsCount,
            ImageView imgvContainerHeartIcon
    ){

        this.leftIconsWrapper = leftIconsWrapper;
        this.leftIconFrame = leftIconFrame;
        this.leftIcon = leftIcon;
        this.innerLeftIconFrame = innerLeftIconFrame;
        this.innerLeftAvatar = innerLeftAvatar;
        this.avatarView = avatarView;
        this.avatarView.setOnClickListener(titleClickListener);
        this.innerLeftBadge = leftBadgeIndicatorView;

        this.leftIconButton = leftContainer;
        this.heartsCountView = txtvContainerHeartsCount;
        this.creditsIcon = imgvContainerHeartIcon;

        // Method references stored in fields so the same listener instances stay attached to the
        // views.
        leftClickListener = this::onLeadingClick;
        this.leftIcon.setOnClickListener(leftClickListener);

        containerClickListener = this::onTrailingClick;
        this.leftIconButton.setOnClickListener(containerClickListener);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // super positions every other child first; this override then moves only this class's own
        // title and subtitle views, overriding the base placement.
        super.onLayout(changed, l, t, r, b);

        Logger2.i(TAG, "toolbarIconsDebugLayout:      onLayout()");
        boolean isRtl = ViewCompat.getLayoutDirection(this) == ViewCompat.LAYOUT_DIRECTION_RTL;
        final int width = getWidth();
        final int height = getHeight();
        final int paddingLeft = getPaddingLeft();
        final int paddingRight = getPaddingRight();
        final int paddingTop = getPaddingTop();
        final int paddingBottom = getPaddingBottom();
        int left = paddingLeft;
        int right = width - paddingRight;

        // Both slots are zeroed here, so within one pass ld equals the title start margin, and a
        // slot stays zero unless that margin is negative.
        final int[] collapsingMargins = childOffsets;
        collapsingMargins[1] = 0;
        collapsingMargins[0] = 0;
        int titleLeft = 0, titleRight = 0;
        int titleTop = 0, titleBottom = 0;
        int subtitleLeft = 0, subtitleRight = 0;
        int subtitleTop = 0, subtitleBottom = 0;

        boolean layoutTitle = shouldLayout(titleView);
        boolean layoutSubtitle = shouldLayout(subtitleView);

        Logger2.i(TAG, "toolbarIconsDebugLayout:      onLayout() - layoutTitle = "+layoutTitle+" | layoutSubtitle = "+layoutSubtitle);

        Toolbar.LayoutParams titleLp = layoutTitle ? (Toolbar.LayoutParams) titleView.getLayoutParams() : null;
        Toolbar.LayoutParams subtitleLp = layoutSubtitle ? (Toolbar.LayoutParams) subtitleView.getLayoutParams() : null;
        int titleHeight = 0;
        if (layoutTitle && titleLp != null) {
            // Heights include both margins, so the centering maths treats each text block with its
            // margins as one unit.
            titleHeight = titleLp.topMargin + titleView.getMeasuredHeight() + titleLp.bottomMargin;
        }
        int subtitleHeight = 0;
        if (layoutSubtitle && subtitleLp != null) {
            subtitleHeight = subtitleLp.topMargin + subtitleView.getMeasuredHeight() + subtitleLp.bottomMargin;
        }
        int titleSubtitleVerticalOffset = titleHeight + subtitleHeight;
        if (layoutTitle || layoutSubtitle) {
            // The start margin is applied only when at least one visible text view has a non-zero
            // measured width.
            boolean available = (layoutTitle && titleView.getMeasuredWidth() > 0) || (layoutSubtitle && subtitleView.getMeasuredWidth() > 0);
            // Layout title and subtitle vertically as a group centered within  remaining height
            switch (titleGravity & Gravity.VERTICAL_GRAVITY_MASK) {
                case Gravity.TOP: {
                    if (layoutTitle && titleLp != null) {
                        titleTop = paddingTop + titleLp.topMargin + getTitleMarginTop();
                        titleBottom = titleTop + titleHeight;
                    }
                    if (layoutSubtitle && subtitleLp != null) {
                        if (layoutTitle) {
                            subtitleTop = titleBottom + subtitleLp.topMargin;
                        } else {
                            subtitleTop = paddingTop + subtitleLp.topMargin + getTitleMarginTop();
                        }
                        subtitleBottom = subtitleTop + subtitleHeight;
                    }
                    break;
                }
                case Gravity.BOTTOM: {
                    if (layoutSubtitle && subtitleLp != null) {
                        subtitleBottom = height - paddingBottom - subtitleLp.bottomMargin - getTitleMarginBottom();
                        subtitleTop = subtitleBottom - subtitleHeight;
                    }
                    if (layoutTitle && titleLp != null) {
                        if (layoutSubtitle) {
                            titleBottom = subtitleTop - titleLp.bottomMargin;
                        } else {
                            titleBottom = height - paddingBottom - titleLp.bottomMargin - getTitleMarginBottom();
                        }
                        titleTop = titleBottom - titleHeight;
                    }
                    break;
                }
                default: {
                    // Default branch. If the block fits, the title is centered using the combined
                    // height. When both views show, the subtitle is placed from the bottom using
                    // the font's ascent-to-descent height instead of its measured height. Example:
                    // height 168, no padding or margins, title 60, subtitle 40, font height 36.
                    // The title offset is (168-100)/2 = 34, so the title spans 34..94. The
                    // subtitle offset is (168-60-36)/2 = 36, so the subtitle spans 92..132.
                    final int vr = height - paddingTop - paddingBottom;
                    int titleToCenterOffset = (vr - titleSubtitleVerticalOffset) / 2;
                    int subtitleToCenterOffset;
                    if (layoutTitle && layoutSubtitle) {
                        int offset = subtitleView.getPaint().getFontMetricsInt().descent - subtitleView.getPaint().getFontMetricsInt().ascent;
                        subtitleToCenterOffset = (vr - titleHeight - offset) / 2;
                    } else {
                        subtitleToCenterOffset = titleToCenterOffset;
                    }

                    // When the texts are taller than the space available, the title is pinned to
                    // the top and the subtitle to the bottom, each with its title margin, instead
                    // of being centered.
                    if (vr < titleSubtitleVerticalOffset) {
                        if (layoutSubtitle || titleLp == null) {
                            if (!layoutTitle && subtitleLp != null) {
                                subtitleTop = paddingTop + subtitleLp.topMargin + getTitleMarginTop();
                                subtitleBottom = subtitleTop + subtitleHeight;
                            } else {
                                if (titleLp != null) {
                                    titleTop = paddingTop + titleLp.topMargin + getTitleMarginTop();
                                    titleBottom = titleTop + titleHeight;
                                }

                                if (subtitleLp != null) {
                                    subtitleBottom = height - paddingBottom - subtitleLp.bottomMargin - getTitleMarginBottom();
                                    subtitleTop = subtitleBottom - subtitleHeight;
                                }
                            }
                        } else {
                            titleTop =  paddingTop + titleLp.topMargin + getTitleMarginTop();
                            titleBottom = titleTop + titleHeight;
                        }
                    } else {
                        if (layoutTitle && titleLp != null) {
                            titleTop = paddingTop + titleToCenterOffset + titleLp.topMargin;
                            titleBottom = titleTop + titleHeight;
                        }

                        if (layoutSubtitle && subtitleLp != null) {
                            subtitleBottom = height - paddingBottom - subtitleToCenterOffset - subtitleLp.bottomMargin;
                            subtitleTop = subtitleBottom - subtitleHeight;
                        }
                    }
                    break;
                }
            }

            // Centered mode uses the screen width, not this view's width. A 400 px title on a 1080
            // px screen starts at 340; a 1000 px title would start at 40 and is clamped to
            // minTitleLeft instead.
            if(centerTitles){
                Logger2.i(TAG, "toolbarIconsDebugLayout:      onLayout() - _centerTitles == true");
                if (layoutTitle) {
                    titleLeft = Math.max((minTitleLeft), (int) ((screenWidth - titleView.getMeasuredWidth()) / 2f));
                    titleRight = titleLeft + titleView.getMeasuredWidth();
                }
                if (layoutSubtitle) {
                    subtitleLeft = Math.max((minTitleLeft), (int) ((screenWidth - subtitleView.getMeasuredWidth()) / 2f));

                    subtitleRight = subtitleLeft + subtitleView.getMeasuredWidth();
                }
            }
            else{
                // RTL moves the right edge inward by the start margin and the icon wrapper width,
                // then right-aligns the text, keeping its left edge at or beyond minTitleLeft.
                // Unlike the LTR branch, it does not discount an invisible inner frame.
                if (isRtl) {
                    Logger2.i(TAG, "toolbarIconsDebugLayout:      onLayout() - isRtl == true");
                    int titleAndMarginsStart = available ? getTitleMarginStart() : 0;
                    int ld = titleAndMarginsStart - collapsingMargins[1];
                    right -= Math.max(0, ld);
                    final int leftIconsWrapperWidth = leftIconsWrapper.getWidth();
                    if(leftIconsWrapperWidth >= 0){
                        right -= Math.max(0, leftIconsWrapperWidth);
                    }
                    collapsingMargins[1] = Math.max(0, -ld);
                    titleRight = right;
                    if (layoutTitle) {
                        //noinspection ConstantConditions
                        titleLp = (Toolbar.LayoutParams) titleView.getLayoutParams();
                        titleLeft = Math.max((minTitleLeft), right - titleView.getMeasuredWidth());
                    }

                    subtitleRight = right;
                    if (layoutSubtitle) {
                        //noinspection ConstantConditions
                        subtitleLp = (Toolbar.LayoutParams) subtitleView.getLayoutParams();
                        subtitleLeft = Math.max((minTitleLeft), right - subtitleView.getMeasuredWidth());
                    }
                }
                else
                {
                    // LTR start: left padding plus start margin plus the icon wrapper width, less
                    // the inner frame width when that frame is INVISIBLE. Example: padding 0,
                    // margin 48, wrapper 300, invisible frame 120 gives 48 + 180 = 228, then the
                    // clamp against minTitleLeft. The title and subtitle share the same left edge.
                    int titleAndMarginsStart = available ? getTitleMarginStart() : 0;
                    int ld = titleAndMarginsStart - collapsingMargins[0];
                    left += Math.max(0, ld);

                    final int leftIconsWrapperWidth = leftIconsWrapper.getWidth();
                    if (leftIconsWrapperWidth >= 0) {
                        int k = innerLeftIconFrame.getVisibility() == View.INVISIBLE ? innerLeftIconFrame.getWidth() : 0;
                        left += Math.max(0, leftIconsWrapperWidth - k);
                    }
                    Logger2.i(TAG, "toolbarIconsDebugLayout:      onLayout() - left bound | leftIconsWrapperWidth = "+leftIconsWrapperWidth+" | ld = "+ld+" | left = "+left);

                    collapsingMargins[0] = Math.max(0, -ld);
                    titleLeft = Math.max((minTitleLeft), left);
                    subtitleLeft = Math.max((minTitleLeft), left);
                    if (layoutTitle) {
                        //noinspection ConstantConditions
                        titleLp = (Toolbar.LayoutParams) titleView.getLayoutParams();
                        titleRight = titleLeft + titleView.getMeasuredWidth();
                    }

                    if (layoutSubtitle) {
                        //noinspection ConstantConditions
                        subtitleLp = (Toolbar.LayoutParams) subtitleView.getLayoutParams();
                        subtitleRight = subtitleLeft + subtitleView.getMeasuredWidth();
                    }
                }
            }

            if (layoutTitle) {
                Logger2.i(TAG, "toolbarIconsDebugLayout:      onLayout() - layoutTitle: titleViewLeft = "+titleLeft);

                titleView.layout(titleLeft, titleTop, titleRight, titleBottom);
            }
            if (layoutSubtitle) {
                Logger2.i(TAG, "toolbarIconsDebugLayout:      onLayout() - layoutSubtitle: subtitleViewLeft = "+subtitleLeft);
                subtitleView.layout(subtitleLeft, subtitleTop, subtitleRight, subtitleBottom);
            }
            // Posted after each pass that lays out text, to log the wrapper width 500 ms later
            // once it has settled.
            postDelayed(this::logLeftIconsWidth, 500);
        }
    }

    private void logLeftIconsWidth(){
        final int leftIconsWrapperWidth = leftIconsWrapper.getWidth();
        Logger2.i(TAG, "toolbarIconsDebugLayout:      onLayout() - delayed: leftIconsWrapperWidth = "+leftIconsWrapperWidth);
    }

    private boolean shouldLayout(View view) {
        // Layout skips a view that is absent, attached elsewhere or GONE; INVISIBLE views are
        // still positioned.
        return view != null
                && view.getParent() == this
                && view.getVisibility() != View.GONE;
    }

    /**
     * The keyboard is hidden first and navigation waits 100 ms, so the back action runs after the
     * keyboard has started to close.
     */
    public void onBackRequested() {
        ViewManager.getInstance().hideKeyboard();
        postDelayed(CenteredTitleToolbar::handleBackPress, 100);
    }

    /**
     * On main pages the leading icon opens the current user's own profile, and nothing happens if
     * no user is cached. Elsewhere it does nothing while the current fragment blocks; chat uses
     * ViewManager's single-step back, and other pages use the activity's back handling.
     */
    private static void handleBackPress(){
        if(isMainPage()) {
            UserProfile currentUser = DataCachingManager.getInstance().getCurrentUser();
            if (currentUser != null) {
                Utils.showUserProfile(currentUser.getSlug(), currentUser.getUsername(), true);
            }
        }
        else if(MainActivity.getInstance().isActivityAlive() && !ViewManager.getInstance().isCurrentFragmentBlocking() && MainActivity.getInstance().isActivityAlive()){
            if(ViewManager.getInstance().getCurrentPage2()==Page_Chat){
                ViewManager.getInstance().goBackOnce();
            }
            else{
                MainActivity.getInstance().onBackPressed();
            }
        }
    }

    /**
     * Clears the avatar and badge images and makes the inner frame and badge INVISIBLE without a
     * fade. onLayout then shifts the title left by the frame's width.
     */
    public void resetInnerLeftIcon2(){
        Logger2.i(TAG, "toolbarIconsDebugLayout:      - resetInnerLeftIcon()");
        if (innerLeftIconFrame != null) {
            innerLeftIconFrame.setVisibility(View.INVISIBLE);
        }
        if (avatarView != null) {
            avatarView.setImageDrawable(null);
        }
        if (innerLeftBadge != null) {
            innerLeftBadge.setImageDrawable(null);
            innerLeftBadge.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The drawable is always cached but applied immediately only on main pages; other pages pick
     * it up on the next updateLeftIcon call there.
     */
    public void setAndCacheLeftIcon(Drawable drawable){
        cachedLeftIcon = drawable;
        if(isMainPage()){
            updateLeftIcon();
        }
    }

    @Override
    public void setSubtitle(@StringRes int resId) {
        Logger2.i(TAG, "toolbarSubtitlesDebug:      - setSubtitle(resId)");
        // Resolves the resource, then sets the text with no fade and no indicator; index 2 selects
        // the offline drawable only when an indicator is requested.
        setSubtitleInternal(getContext().getText(resId), false, false, 2);
    }

    @Override
    public void setSubtitleTextAppearance(Context context, @StyleRes int resId) {
        // A zero id is ignored. A non-zero one is stored so a subtitle view created later also
        // receives it.
        if (resId != 0) {
            subtitleAppearance = resId;
            if (subtitleView != null) {
                subtitleView.setTextAppearance(resId);
            }
        }
    }

    @Override
    public void setSubtitleTextColor(@ColorInt int color) {
        setSubtitleTextColor(ColorStateList.valueOf(color));
    }

    @Override
    public void setTitle(@StringRes int resId) {
        setTitle(getContext().getText(resId));
    }

    public void setTitleAreaOnClickListener(View.OnClickListener listener) {
        // Stored so title and subtitle views created later by the setters get the same listener.
        titleClickListener = listener;
        if (titleView != null) {
            titleView.setOnClickListener(listener);
        }
        if (subtitleView != null) {
            subtitleView.setOnClickListener(titleClickListener);
        }
        if (avatarView != null) {
            avatarView.setOnClickListener(titleClickListener);
        }
    }

    @Override
    public void setTitleTextAppearance(Context context, @StyleRes int resId) {
        if (resId != 0) {
            titleAppearance = resId;
            if (titleView != null) {
                titleView.setTextAppearance(resId);
            }
        }
    }

    @Override
    public void setTitleTextColor(@NonNull ColorStateList titleColor) {
        this.titleColor = titleColor;
        if (titleView != null) {
            titleView.setTextColor(titleColor);
        }
    }

    public void setTitlesCentered(boolean centered){
        // requestLayout makes onLayout run again and choose between the centered and the
        // side-aligned placement.
        centerTitles = centered;
        requestLayout();
    }
//endregion

//region Text & Images
    public void setSubtitleInternal(CharSequence subTitle, boolean updateSubMenu, boolean addIndicatorDrawable, int indicatorImageIndex) {
        Logger2.i(TAG, "toolbarSubtitlesDebug:      - setSubtitle() - subTitle = "+subTitle);

        if (!TextUtils.isEmpty(subTitle)) {
            Logger2.i(TAG, "toolbarSubtitlesDebug:      - setSubtitle() - !subTitle.isEmpty()");
            if (subtitleView == null) {
                Logger2.i(TAG, "toolbarSubtitlesDebug:      - setSubtitle() - txtvSubtitle == null");
                Context context = getContext();
                subtitleView = new AppCompatTextView(context);
                subtitleView.setOnClickListener(titleClickListener);
                subtitleView.setSingleLine();
                subtitleView.setEllipsize(TextUtils.TruncateAt.END);
                if (subtitleAppearance != 0) {
                    subtitleView.setTextAppearance(subtitleAppearance);
                }
                if (subtitleColor!= null) {
                    subtitleView.setTextColor(subtitleColor);
                }
            }

            if (!isChildView(subtitleView)) {
                Logger2.i(TAG, "toolbarSubtitlesDebug:     setSubtitle() - !isChild(txtvSubtitle)");
                addView(subtitleView);
            }
        } else {
            if (subtitleView != null && isChildView(subtitleView)) {
                Logger2.i(TAG, "toolbarSubtitlesDebug:     setSubtitle() - subTitle.isEmpty()");
                removeView(subtitleView);
            }
        }

        if (subtitleView != null && !TextUtils.equals(subtitleView.getText(), subTitle)) {
            Logger2.i(TAG, "toolbarSubtitlesDebug:     setSubtitle() - txtvSubtitle != null --> setting text to: " + subTitle);
            if (subTitle != null && subTitle.length() >= 2) {
                // Fades in only when requested, the new text is not the last valid one, and the
                // view currently shows at most one character. "" to "Online" fades; "Online" to
                // "Away" does not.
                if (updateSubMenu && !TextUtils.equals(lastValidSubtitle, subTitle)
                        && (subtitleView != null && (subtitleView.getText() == null || subtitleView.getText().length() <= 1))) {
                    subtitleView.setAlpha(0f);
                    subtitleView.animate().alpha(1f).setDuration(250);
                }
                lastValidSubtitle = subTitle;
            }
            subtitleView.setText(subTitle);
            // A single space is used as blank text that still keeps the view attached; resetting
            // lastValidSubtitle lets the next real subtitle fade in.
            if (" ".equals(subTitle)) {
                lastValidSubtitle = null;
            }

            if (addIndicatorDrawable) {
                int drawableResId;
                // 0 and 1 pick their own indicators; any other index, including 2, falls back to
                // the offline drawable, placed at the subtitle's start.
                switch (indicatorImageIndex) {
                    case 0: {
                        drawableResId = R.drawable.icon_indicator_online_appbar;
                        break;
                    }
                    case 1: {
                        drawableResId = R.drawable.icon_indicator_just_left_appbar;
                        break;
                    }
                    case 2:
                    default: {
                        drawableResId = R.drawable.icon_indicator_offline_appbar;
                        break;
                    }
                }
                subtitleView.setCompoundDrawablesWithIntrinsicBounds(drawableResId, 0, 0, 0);
            } else {
                subtitleView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
        }

        subtitle = subTitle;
    }
    @Override
    public void setSubtitle(CharSequence subtitle) {
        setSubtitleInternal(subtitle, false, false, 2);
    }

    @Override
    public void setSubtitleTextColor(@NonNull ColorStateList color) {
        subtitleColor = color;
        if (subtitleView != null) {
            subtitleView.setTextColor(color);
        }
    }

    @Override
    public void setTitle(CharSequence newTitle) {
        setTitleInternal(newTitle, false, 2);
    }

    /**
     * Creates the title view on first non-empty text and reapplies a style on every non-empty
     * call: profile and chat use the title-with-subtitle style, a null page uses the default, and
     * other pages are chosen by ordinal. The indicator goes at the end of the title, not at the
     * start as for the subtitle.
     */
    public void setTitleInternal(CharSequence newTitle, boolean showIndicator, int imageIndex) {
        Identifiers.PageIdentifier pageIdentifier = ViewManager.getInstance().getCurrentPage2();
        boolean isChatPage = pageIdentifier == Identifiers.PageIdentifier.Page_Profile || pageIdentifier == Identifiers.PageIdentifier.Page_Chat;

        if (!TextUtils.isEmpty(newTitle)) {
            if (titleView == null) {
                Context context = getContext();
                titleView = new AppCompatTextView(context);
                titleView.setOnClickListener(titleClickListener);
                titleView.setSingleLine();
                titleView.setEllipsize(TextUtils.TruncateAt.END);
                if (titleColor != null) {
                    titleView.setTextColor(titleColor);
                }
            }

            if (isChatPage) {
                titleView.setTextAppearance(titleWithSubtitleAppearance);
            } else if (pageIdentifier == null) {
                titleView.setTextAppearance(titleAppearance);
            } else {
                // pages using the default title style are matched by their enum position
                switch (pageIdentifier.ordinal()) {
                    case 35:
                    case 36:
                    case 37:
                    case 38:
                    case 41:
                        titleView.setTextAppearance(titleAppearance);
                        break;
                    default:
                        titleView.setTextAppearance(titleAltAppearance);
                        break;
                }
            }

            if (!isChildView(titleView)) {
                addView(titleView);
            }
        } else {
            if (titleView != null && isChildView(titleView)) {
                removeView(titleView);
            }
        }

        // The view can still exist after an empty title detached it, so it has its text and
        // drawables updated while unattached.
        if (titleView != null) {
            if (!TextUtils.equals(newTitle, titleView.getText())) {
                titleView.setText(newTitle);
            }
            int i;
            if (showIndicator) {
                switch (imageIndex) {
                    case 0: {
                        i = R.drawable.icon_indicator_online_appbar;
                        break;
                    }
                    case 1: {
                        i = R.drawable.icon_indicator_just_left_appbar;
                        break;
                    }
                    case 2:
                    default: {
                        i = R.drawable.icon_indicator_offline_appbar;
                        break;
                    }
                }
                titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, i, 0);
            } else {
                titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
        }

        title = newTitle;
    }

    /**
     * With a cached drawable the icon is shown unpadded and the circular frame fades out to GONE;
     * without one the icon is cleared and the frame is shown. In both cases the tint is cleared so
     * the image keeps its own colours.
     */
    public void updateLeftIcon() {
        if (MainActivity.getInstance().isActivityAlive() && innerLeftIconFrame != null && leftIcon != null) {
            if (cachedLeftIcon != null) {
                leftIcon.setPadding(0, 0, 0, 0);

                leftIcon.setImageDrawable(cachedLeftIcon);

                hideView(leftIconFrame, true);
            } else {
                leftIcon.setImageDrawable(null);
                showIcon2(leftIconFrame, null);
            }

            leftIcon.setImageTintList(null);
            showIcon2(leftIcon, null);
        }
    }

    /**
     * Cancels any running fade and drops its listener first, so the pending hide does not finish.
     * applyVisibility also skips a view whose alpha is back at 1. The menu argument is not read.
     */
    public void showIcon2(final View viewToFadeIn, Menu menu) {
        Logger2.i(TAG, "toolbarIconsDebug:      - showIcon()");

        if (!MainActivity.getInstance().isActivityAlive() || viewToFadeIn == null) {
            return;
        }
        Logger2.i(TAG, "toolbarIconsDebug:      - showIcon() - should be visible now");
        viewToFadeIn.animate().setListener(null).cancel();
        viewToFadeIn.setAlpha(1f);
        viewToFadeIn.setVisibility(View.VISIBLE);
    }

    /**
     * Returns without changes if the user or avatar URL is missing. The image size is an eighth of
     * the display width. The avatar and frame are made visible only when innerLeftAvatar is bound.
     * The badge is updated only when an indicator is requested; otherwise it keeps its previous
     * state.
     */
    public void showInnerLeftIcon2(UserProfile displayedUser, boolean addIndicatorDrawable, int indicatorImageIndex) {
        Logger2.i(TAG, "toolbarIconsDebugLayout:      - showInnerLeftIcon()");
        if (!MainActivity.getInstance().isActivityAlive() || innerLeftIconFrame == null || avatarView == null
                || displayedUser == null || displayedUser.getAvatarImageUrl() == null) {
            return;
        }
        int avatarSize = ImageHelper.getInstance().getDisplayWidth(Identifiers.ImageWidthIdentifier.EIGHTH_DISPLAY_WIDTH);

        if(innerLeftAvatar!=null) {
            showIcon2(innerLeftAvatar, null);
            showIcon2(innerLeftIconFrame, null);
        }

        ImageHelper.getInstance().displayImageInImageView2(
                displayedUser.getAvatarImageUrl(),
                avatarSize,
                true,
                false,
                false,
                0,
                avatarView,
                0,
                null ,
                innerLeftAvatar,
                null,
                displayedUser.getGenderIdentifier()
        );

        if (addIndicatorDrawable) {
            int badgeResId;
            switch (indicatorImageIndex) {
                case 0: {
                    badgeResId = R.drawable.icon_indicator_online_appbar;
                    break;
                }
                case 1: {
                    badgeResId = R.drawable.icon_indicator_just_left_appbar;
                    break;
                }
                case 2:
                default: {
                    badgeResId = R.drawable.icon_indicator_offline_appbar;
                    break;
                }
            }
            innerLeftBadge.setImageResource(badgeResId);
            showIcon2(innerLeftBadge, null);
        }
    }

    /**
     * The frame is set GONE immediately with no fade, unlike updateLeftIcon, and the icon gets
     * uniform iconPadding. A tint of 0 clears the tint list; any other value is applied as a
     * single-colour tint.
     */
    public void setLeftIcon(int resIdNavIcon, int iconTintColor) {
        if (MainActivity.getInstance().isActivityAlive() && leftIconFrame != null && innerLeftIconFrame != null && leftIcon != null) {
            leftIconFrame.setVisibility(View.GONE);
            leftIcon.setImageResource(resIdNavIcon);
            leftIcon.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);

            if (iconTintColor == 0) {
                leftIcon.setImageTintList(null);
            } else {
                leftIcon.setImageTintList(ColorStateList.valueOf(iconTintColor));
            }
            showIcon2(leftIcon, null);
        }
    }
//endregion
}
