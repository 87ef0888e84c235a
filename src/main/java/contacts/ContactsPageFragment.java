package contacts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.UserInterface.Shared.BaseFragment;
import com.example.myapp.ViewManager;
import com.example.myapp.constants.Identifiers;

import dating.tindoo.app.R;

import app.contacts.ContactsContainerFragment;
import app.likeme.LikeMeListFragment;
import app.ui.likes.LikeListFragment;
import app.util.Logger2;

/**
 * The likes page (tab 1) of ContactsContainerFragment, page name FavoritesContainerFragment. It
 * shows the like list (sub-tab 0) or the like-me list (sub-tab 1) as a child fragment; param1
 * gives the sub-tab at creation, later the container's sub-tab buttons switch it through
 * ContactsContainerFragment.subTabClickCallback.
 */
public class ContactsPageFragment extends BaseFragment {

    private int shownSubTab = 0;

    private final ContactsContainerFragment.SubTabClickListener subTabClickListener = new ContactsContainerFragment.SubTabClickListener() {
        @Override
        public void onSubTabClicked(View clickedButton) {
            // A disabled button leaves the shown list unchanged, as in the container.
            if (clickedButton.getId() == R.id.contacts_container_fragment_sub_tab_button_left && clickedButton.isEnabled()) {
                showSubTab(0);
            } else if (clickedButton.getId() == R.id.contacts_container_fragment_sub_tab_button_right && clickedButton.isEnabled()) {
                showSubTab(1);
            }
        }
    };

    private void showSubTab(int subTab) {
        Logger2.log("ContactsPageFragment", "favoritesDebug:     showSubTab(" + subTab + ")");
        shownSubTab = subTab;

        if (!isAdded() || isRemoving() || getView() == null || getChildFragmentManager().isStateSaved()) {
            // onViewCreated shows shownSubTab once the view exists.
            return;
        }

        Fragment current = getChildFragmentManager().findFragmentById(R.id.contacts_page_fragment_container);
        if ((subTab == 0 && current instanceof LikeListFragment) || (subTab == 1 && current instanceof LikeMeListFragment)) {
            return;
        }

        Fragment fragment = (subTab == 1)
                ? ViewManager.getInstance().createLikeMeListFragment(null)
                : ViewManager.getInstance().createLikeListFragment(null);
        try {
            getChildFragmentManager().beginTransaction().replace(R.id.contacts_page_fragment_container, fragment).commit();
        } catch (Throwable t) {
            ErrorReporter.report(t);
        }
    }

    @Override
    public String getPageName() {
        return "FavoritesContainerFragment";
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contacts_page, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The slot is static: the last page set wins, and only this page's listener is cleared.
        ContactsContainerFragment.subTabClickCallback = subTabClickListener;
        showSubTab(shownSubTab);
    }

    @Override
    public void onDestroyView() {
        if (ContactsContainerFragment.subTabClickCallback == subTabClickListener) {
            ContactsContainerFragment.subTabClickCallback = null;
        }
        super.onDestroyView();
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Only sub-tab 0 and 1 exist; other values keep the like list.
        if (args != null && args.containsKey(Identifiers.ParameterKeysIdentifiers.param1.name())) {
            int desiredSubTab = args.getInt(Identifiers.ParameterKeysIdentifiers.param1.name());
            if (desiredSubTab == 0 || desiredSubTab == 1) {
                shownSubTab = desiredSubTab;
            }
        }
    }
}
