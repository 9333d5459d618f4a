/*
 * Shows the About tab by inflating sobre_section, with no state or logic of its own; the container
 * supplies layout parameters without the view being attached to it.
 */
package com.pelsavik.coisasdediva;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * About screen: a short text about the blog.
 */
public class SobreSectionFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.sobre_section, container, false);
	}
}
