/*
 * Fragment base whose canNavigateBack returns false unless a subclass overrides it.
 */
package com.example.myapp.UserInterface.Shared;

import androidx.fragment.app.Fragment;

public class SharedBaseFragment extends Fragment {

    public boolean canNavigateBack() {
        return false;
    }
}
