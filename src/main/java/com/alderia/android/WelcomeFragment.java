/*
 * A welcome page fragment configured entirely through its arguments Bundle. The static factories
 * store "image" and "text", or "blank", "layout" and "hide"; onCreate reads them back, and
 * onCreateView picks the layout from them. With frame_begin, the begin button is either hidden or
 * opens MainActivity and finishes the host. Any other layout inflates welcome_item and fills its
 * text and image only for non-blank pages. Because setup comes from the arguments, an instance
 * rebuilt by the system gets the same page.
 */
package com.alderia.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class WelcomeFragment extends Fragment {
    
    int image;
    String text = "";
    int blank = 0;
    int layout;
    boolean hide = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // getArguments must be non-null, so the fragment has to come from one of the factories.
        // Missing keys read as 0 or false: create() stores no "blank", so blank is 0 and text and
        // image are read.
        blank = getArguments().getInt("blank");
        layout = getArguments().getInt("layout");
        hide = getArguments().getBoolean("hide");
        
        if(blank == 0) {
            text = getArguments().getString("text");
            image = getArguments().getInt("image");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        ViewGroup rootView;
        // Pages from create() or from blank() without a layout have layout 0, which fails this
        // check and falls to welcome_item.
        if(layout == R.layout.frame_begin) {
            rootView = (ViewGroup) inflater.inflate(layout, container, false);
            if(hide) {
                rootView.findViewById(R.id.begin).setVisibility(View.GONE);
            } else {
                rootView.findViewById(R.id.begin).setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(getActivity(), MainActivity.class);
                        startActivity(i);
                        // Finishing the host keeps Back in MainActivity from returning to the
                        // welcome pages.
                        getActivity().finish();
                    }
                });
            }
        } else {
            rootView = (ViewGroup) inflater.inflate(R.layout.welcome_item, container, false);
            // A blank page inflates welcome_item but leaves its text and image untouched.
            if(blank == 0) {
                ((TextView)rootView.findViewById(R.id.welcome_text)).setText(text);
                ((ImageView)rootView.findViewById(R.id.welcome_image)).setImageResource(image);
            }
        }
        return rootView;
    }
    
    /**
     * Stores no "blank" key, so the page reads as non-blank and shows this image and text in
     * welcome_item.
     */
    public static WelcomeFragment create(int image, String text) {
        WelcomeFragment fragment = new WelcomeFragment();
        Bundle args = new Bundle();
        args.putInt("image", image);
        args.putString("text", text);
        fragment.setArguments(args);
        
        return fragment;
    }
    
    /**
     * Stores no layout, so the page inflates an unfilled welcome_item.
     */
    public static WelcomeFragment blank() {
        WelcomeFragment fragment = new WelcomeFragment();
        Bundle args = new Bundle();
        args.putInt("blank", 1);
        fragment.setArguments(args);
        
        return fragment;
    }
    
    /**
     * Marks the page blank and stores the layout and hide flag; passing frame_begin gives the
     * begin-button page.
     */
    public static WelcomeFragment blank(int layout, boolean hide) {
        WelcomeFragment fragment = new WelcomeFragment();
        Bundle args = new Bundle();
        args.putInt("blank", 1);
        args.putInt("layout", layout);
        args.putBoolean("hide", hide);
        fragment.setArguments(args);
        
        return fragment;
    }
}
