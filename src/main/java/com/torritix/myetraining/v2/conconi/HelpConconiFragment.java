/*
 * Shows the Conconi help screen; a tap on its main layout or its scroll content sends
 * HELP_DISMISSED to the host activity through ConconiController.
 */
package com.torritix.myetraining.v2.conconi;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.torritix.myetraining.R;

public class HelpConconiFragment extends Fragment {

	private ConconiController container;

	public static HelpConconiFragment newInstance() {
		return new HelpConconiFragment();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The host must implement ConconiController; otherwise this cast throws
		// ClassCastException.
		container = (ConconiController) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.v2_fragment_help_conconi, container, false);
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The onCreateView parameter named container hides this field, so the listener
				// reaches it through HelpConconiFragment.this.
				if (HelpConconiFragment.this.container != null) {
					Bundle event = ConconiController.Events.make(ConconiController.Events.HELP_DISMISSED);
					HelpConconiFragment.this.container.handleEvent(event);
				}
			}
		};
		// The same listener is set on both the outer layout and the scroll view's child, so a tap
		// on either dismisses the help.
		root.findViewById(R.id.help_main_layout).setOnClickListener(listener);
		root.findViewById(R.id.help_scrollview_child).setOnClickListener(listener);
		return root;
	}
}
