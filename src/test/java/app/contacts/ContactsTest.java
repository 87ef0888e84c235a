package app.contacts;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.example.myapp.ViewManager;
import com.example.myapp.constants.Identifiers;

import org.junit.Test;

import dating.tindoo.app.R;
import testsupport.AppTestBase;

import static org.junit.Assert.assertEquals;

public class ContactsTest extends AppTestBase {

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void contactTabsListTheirUsersAndOpenTheProfile() {
        loginAs("anna");
        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_CONTACTS_CONTAINER, null);
        waitFor("visitors", 10000, () -> current() instanceof ContactsContainerFragment && shows(current().getView(), "max"));
        Bundle b = new Bundle();
        b.putBoolean("IGNORE_LAST_STATE", true);
        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_MATCHES_LIST, b);
        waitFor("matches", 10000, () -> shows(current().getView(), "tom"));
        idle(1500);
        RecyclerView list = findList(current().getView(), "tom");
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) if (shows(list.getChildAt(i), "tom")) row = list.getChildAt(i);
        row.performClick();
        // the row opens the profile after a short delay on low-memory devices
        org.robolectric.shadows.ShadowLooper.shadowMainLooper().idleFor(java.time.Duration.ofMillis(200));
        waitFor("profile", 10000, () -> ViewManager.getInstance().getCurrentPage2() == Identifiers.PageIdentifier.Page_Profile);
        assertEquals(Identifiers.PageIdentifier.Page_Profile, ViewManager.getInstance().getCurrentPage2());
    }

    private static RecyclerView findList(View v, String text) {
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                RecyclerView r = findList(g.getChildAt(i), text);
                if (r != null) return r;
            }
        }
        return v instanceof RecyclerView && v.isShown() && shows(v, text) ? (RecyclerView) v : null;
    }
}
