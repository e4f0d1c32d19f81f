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
        return this;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // viewID is 0 unless create ran; fields are not saved in arguments, so a system-recreated
        // instance loses them.
        View rootView = inflater.inflate(viewID, container, false);
        getActivity().setTitle(title);
        return rootView;
    }
}
