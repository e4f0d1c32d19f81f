package com.alderia.android;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Fragment that inflates a given layout and sets the activity title; create must be called before
 * the view is built.
 */
public class ViewFragment extends Fragment {
    
    int viewID;
    String title;
    
    public ViewFragment create(int viewID, String title) {
        this.viewID = viewID;
        this.title = title;
        // Kept as arguments too, which a recreated fragment gets back.
        Bundle args = new Bundle();
        args.putInt("viewID", viewID);
        args.putString("title", title);
        setArguments(args);
        return this;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Read from the arguments, so a system-recreated instance has them too.
        viewID = getArguments().getInt("viewID");
        title = getArguments().getString("title");
        View rootView = inflater.inflate(viewID, container, false);
        getActivity().setTitle(title);
        return rootView;
    }
}
