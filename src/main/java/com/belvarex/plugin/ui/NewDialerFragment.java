package com.belvarex.plugin.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvarex.plugin.R;
import com.belvarex.plugin.ui.calllog.Fragment_calllogList;
import com.belvarex.plugin.ui.dialpad.DialerFragment;

/**
 * SipHome's dial tab: the dial pad (DialerFragment) over the call log (Fragment_calllogList);
 * showing one slides the other away.
 */
public class NewDialerFragment extends Fragment {
	private final DialerFragment dialerFragment = new DialerFragment();
	private Fragment_calllogList callLogFragment;

	public NewDialerFragment() {
	}

	public NewDialerFragment(SipHome sipHome) {
		callLogFragment = new Fragment_calllogList(sipHome, 0);
	}

	public DialerFragment getDialerFragment() {
		return dialerFragment;
	}

	public Fragment_calllogList getCallLogFragment() {
		return callLogFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (callLogFragment == null) {
			callLogFragment = new Fragment_calllogList((SipHome) getActivity(), 0);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_new_dialer, container, false);
		// the "tel" argument that SipHome sets is read by the dial pad
		dialerFragment.setArguments(getArguments());
		getChildFragmentManager().beginTransaction()
				.add(R.id.new_dialer_pager, callLogFragment)
				.add(R.id.dialPadContainer, dialerFragment).commit();
		return view;
	}

	public void showDialerFragment() {
		if (callLogFragment.getView() != null && dialerFragment.getView() != null) {
			dialerFragment.showAnimator();
			callLogFragment.hideAnimator(dialerFragment.getDailerViewHeight());
		}
	}

	public void showCallLogFragment() {
		if (callLogFragment.getView() != null && dialerFragment.getView() != null) {
			dialerFragment.hideAnimator();
			callLogFragment.showAnimator(dialerFragment.getDailerViewHeight());
		}
	}
}
