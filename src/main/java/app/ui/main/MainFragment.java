package app.ui.main;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.example.myapp.MainActivity;
import com.example.myapp.UserInterface.Shared.BaseFragment;

import app.search.SearchUsersListFragment;
import app.util.Logger2;

/**
 * Main page (PAGE_MAIN). It hosts the search list as its child fragment.
 */
public class MainFragment extends BaseFragment {

    private FrameLayout contentContainer;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        contentContainer = new FrameLayout(inflater.getContext());
        contentContainer.setId(View.generateViewId());
        return contentContainer;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(contentContainer.getId(), new SearchUsersListFragment(), "SearchUsersListFragment")
                    .commit();
        }
    }

    /**
     * Shows or hides the hearts count in the toolbar; when shown, animated replays its count
     * animation.
     */
    public void toggleHeartsPreview(boolean show, boolean animated) {
        Logger2.log("MainFragment", "toggleHeartsPreview - show: " + show + " animated: " + animated);
        MainActivity activity = MainActivity.getInstance();
        if (activity == null || activity.toolbar == null || activity.toolbar.getHeartsCount() == null) {
            return;
        }
        if (show) {
            activity.toolbar.getHeartsCount().setVisibility(View.VISIBLE);
            activity.toolbar.updateHeartsCount(animated);
        } else {
            activity.toolbar.getHeartsCount().setVisibility(View.GONE);
        }
    }
}
