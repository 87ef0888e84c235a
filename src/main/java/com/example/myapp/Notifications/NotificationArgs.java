package com.example.myapp.Notifications;

/**
 * Keys of the argument map (HashMap&lt;NotificationArgs, Object&gt;) that describes an in-app
 * notification: its identifier, texts, look, how it is dismissed and up to three actions.
 */
public enum NotificationArgs {
    Args_NotificationIdentifier,
    Args_NotificationTitle,
    Args_NotificationContent,
    Args_NotificationMarketingMessageContent,
    Args_NotificationColor,
    Args_NotificationDrawable,
    Args_ImageUrl,
    Args_NotificationIsBlocking,
    Args_NotificationBoundToFragmentTag,
    Args_NotificationBindToInput,
    Args_NotificationTimeout,
    Args_NotificationIsDismissibleByBackPress,
    Args_NotificationIsDismissibleByBackgroundClick,
    Args_ReversedBoldOrder,
    Args_NotificationFirstActionTitle,
    Args_NotificationFirstActionListener,
    Args_NotificationFirstActionTimerStartValueSeconds,
    Args_NotificationSecondActionTitle,
    Args_NotificationSecondActionListener,
    Args_NotificationThirdActionTitle,
    Args_NotificationThirdActionListener,
    Args_NotificationInteractiveActionListener
}
