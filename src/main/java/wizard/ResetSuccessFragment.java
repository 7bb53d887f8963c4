/*
 * Shows a success card with the wizard success text as its subtitle, and a help button that opens
 * HelpActivity.
 */
package wizard;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenrelix.vault.HelpActivity;
import com.zenrelix.vault.Marker;
import com.zenrelix.vault.R;

public class ResetSuccessFragment extends Fragment implements Marker {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // Inflates the pattern_wizard_step3_new layout; its subtitle is then replaced in code with
        // the success description.
        View view = inflater.inflate(R.layout.pattern_wizard_step3_new, container, false);

        TextView successSub = (TextView) view.findViewById(R.id.card_subtitle);
        successSub.setText(R.string.wizard_success_desc);
        final ImageButton helpBtn = (ImageButton) view.findViewById(R.id.card_help);
        helpBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent helpIntent = new Intent(getActivity(), HelpActivity.class);
                // help_id carries a layout resource id, which tells HelpActivity which help page
                // to show.
                helpIntent.putExtra("help_id", R.layout.help_unlock_mode1);
                startActivity(helpIntent);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
