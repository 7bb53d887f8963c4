/*
 * Shows one wizard step with no input of its own: onCreateView inflates a fixed layout and returns
 * it after painting its root with the user's background color.
 */
package wizard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.zenrelix.vault.AppPreferences;
import com.zenrelix.vault.Marker;
import com.zenrelix.vault.R;

import vault.wifi.WifiListAdapter;

/**
 * The ListView, adapter and ready fields are declared but never assigned by the shown code beyond
 * their initial values.
 */
public class AlwaysOffLockFragment extends Fragment implements Marker {

    ListView listView = null;
    WifiListAdapter helper = null;
    boolean ready = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View rootView = inflater.inflate(R.layout.always_off_lock_wizard_step1_new, container, false);

        RelativeLayout myLayout = (RelativeLayout) rootView.findViewById(R.id.al);
        // The color is read from AppPreferences each time the view is created, so a changed
        // preference shows the next time this step is built.
        myLayout.setBackgroundColor(AppPreferences.getInstance(getActivity()).getBackgroundColor());

        return rootView;
    }
}
