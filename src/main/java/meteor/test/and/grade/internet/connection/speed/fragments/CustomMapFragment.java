/*
 * Wraps the Google Maps support fragment so that touches on the map are reported and the host is
 * told when the map view is destroyed. onCreateView lays a transparent TouchFrameLayout over the
 * map, and it calls the registered TouchListener on press and on release. setHost casts the host
 * fragment to ProgressListener, which receives onMapDestroyed after the view is torn down.
 */
package meteor.test.and.grade.internet.connection.speed.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

import meteor.test.and.grade.internet.connection.speed.listeners.ProgressListener;
import meteor.test.and.grade.internet.connection.speed.utils.Logger;

public class CustomMapFragment extends SupportMapFragment {

	private static final String TAG = CustomMapFragment.class.getSimpleName();

	private ProgressListener progressListener;
	private TouchListener touchListener;
	
	public void setHost(Fragment host) {
		// A host that does not implement ProgressListener throws ClassCastException here.
		this.progressListener = (ProgressListener)host;
	}
	
	@Override
	public void onActivityCreated(Bundle bundle) {
		super.onActivityCreated(bundle);
	}

	@Override
		public View onCreateView(LayoutInflater inflater,
				ViewGroup container,
				Bundle savedInstanceState) {
		Logger.log(TAG, "[map] CustomMapFragment");

		// The overlay is added last, so it sits above the map and sees touches first.
		View layout = super.onCreateView(inflater, container, savedInstanceState);
		
		// Transparent overlay that reports touches on the map
		TouchFrameLayout invisibleLayout = new TouchFrameLayout(getActivity());
		invisibleLayout.setBackgroundColor(ContextCompat.getColor(getContext(), android.R.color.transparent));
		
		((ViewGroup)layout).addView(invisibleLayout, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
		
		return layout;
	}
	
	public class TouchFrameLayout extends FrameLayout {

		public TouchFrameLayout(Context context) {
			super(context);
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent ev) {
			switch(ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Runs on both press and release, so one tap calls onTouch twice, while moves call
				// it not at all.
				if(touchListener != null) touchListener.onTouch();
				break;
			case MotionEvent.ACTION_UP:
				if(touchListener != null) touchListener.onTouch();
				break;
			}
			
			// Handing the event on after notifying lets the map underneath still pan and zoom.
			return super.dispatchTouchEvent(ev);
		}
	}
	
	
	@Override
		public void onDestroyView() {
		super.onDestroyView();
		
		// Without a setHost call the listener is null and no callback is sent.
		if(progressListener != null)
			progressListener.onMapDestroyed();
	    
	} 

	public void setTouchListener(TouchListener touchListener) {
		this.touchListener = touchListener;
	}

	public interface TouchListener {
		public void onTouch();
	}
	
}
