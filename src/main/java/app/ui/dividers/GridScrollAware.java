package app.ui.dividers;

import com.example.myapp.UserInterface.Shared.BaseFragment;

/**
 * The conversations list page (ViewManager shows it under the tag "ChatConversationsFragment").
 * BaseFragment's scroll-to-top treats it as a grid: rows up to 7 scroll back by a third of a screen
 * height each.
 */
public class GridScrollAware extends BaseFragment {
}
