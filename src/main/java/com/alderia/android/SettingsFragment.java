/*
 * Builds the settings screen. It inflates the layout, shows the app version, sets the activity
 * title and wires each button to one action. About, Terms and Privacy open SettingsWebView with
 * "url" and "title" extras, where each url is built from AppSettings.country2 and ends in
 * mobile=1. Share opens a text chooser, Feedback starts a mail intent, and Logout clears the
 * session through AppSettings before returning to WelcomeActivity. The admin box shows only when
 * the "ad" preferences file holds an "ad" entry.
 */
package com.alderia.android;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class SettingsFragment extends Fragment {
    
    /**
     * Kept as a field, so the count is not reset when onCreateView runs again for the same
     * instance.
     */
    int logoTaps; 
    WebView webView;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Sends empty message 502 to MainActivity's static handler every time the view is created;
        // what it does is up to that handler.
        MainActivity.handler.sendEmptyMessage(502);
        View rootView = inflater.inflate(R.layout.frame_settings, container, false);
        TextView version = (TextView) rootView.findViewById(R.id.version);
        // The same AppSettings.version string also goes into the feedback mail's subject.
        version.setText(AppSettings.version);
        getActivity().setTitle(getActivity().getResources().getString(R.string.settings_text));
        
        webView = (WebView) rootView.findViewById(R.id.webView);
        
        ImageView logo = ((ImageView)rootView.findViewById(R.id.logo)); 
        logo.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                logoTaps++;
                // Taps after the fifth each show the toast.
                if(logoTaps > 5)
                    Toast.makeText(getActivity(), "Stop it D:", Toast.LENGTH_SHORT).show();
            }
        });
        
        Button btn = (Button) rootView.findViewById(R.id.about);
        btn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	// The "url" and "title" keys are the extras SettingsWebView receives for this
            	// page.
            	Intent i = new Intent(getActivity(), SettingsWebView.class);
            	Bundle b = new Bundle();
            	b.putString("url", "https://www.app.example/"+
            						AppSettings.country2+"/about-alderia?mobile=1");
            	b.putString("title", "About Us");
            	i.putExtras(b);
        		startActivity(i);            	
            }
        });
        
        Button btn1 = (Button) rootView.findViewById(R.id.share);
        btn1.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                // When the task is reset, for example relaunched from the launcher, the activity
                // that handles the intent is cleared from this task.
                sharingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Join me in AldeRia!");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, 
                        "AldeRia Singapore is a beauty community. Share and discover beauty with us! http://www.app.example/");
                // The chooser lets the user pick a share target each time rather than using a
                // default app.
                startActivity(Intent.createChooser(sharingIntent, getActivity().getResources().getString(R.string.share_vt_text)));
            }
        });
        
        Button btn2 = (Button) rootView.findViewById(R.id.feedback);
        btn2.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                // message/rfc822 limits handlers to mail apps; no chooser is used, so a
                // missing mail app is caught below.
                sharingIntent.setType("message/rfc822");
                sharingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                // EXTRA_EMAIL expects an array of recipient strings, even for a single address.
                sharingIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"Jane Doe <jane@app.example>"});
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, 
                        "Feedback on AldeRia Android " + AppSettings.version);
                // Prefills the mail body with a greeting line followed by blank lines.
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Dear Jane,\n\r\n\r");                
                try {
                    startActivity(sharingIntent);
                } catch (ActivityNotFoundException e) {
                    // startActivity throws ActivityNotFoundException when no app handles the
                    // intent; the catch turns that into a short toast instead of a crash.
                    Toast.makeText(getActivity(), "No mail app is installed.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        
        Button btn3 = (Button) rootView.findViewById(R.id.terms);
        btn3.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	Intent i = new Intent(getActivity(), SettingsWebView.class);
            	Bundle b = new Bundle();
            	// Built in the same way as the About page, with only the path and title differing.
            	b.putString("url", "https://www.app.example/"+AppSettings.country2+"/terms-of-use?mobile=1");
            	b.putString("title", "Terms of Use");
            	i.putExtras(b);
        		startActivity(i);            }
        });
        
        Button btn4 = (Button) rootView.findViewById(R.id.privacy);
        btn4.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	Intent i = new Intent(getActivity(), SettingsWebView.class);
            	Bundle b = new Bundle();
            	b.putString("url", "https://www.app.example/"+AppSettings.country2+"/privacy-policy?mobile=1");
            	b.putString("title", "Privacy Policy");
            	i.putExtras(b);
        		startActivity(i);      	
        		}
        });
        
        Button btn5 = (Button) rootView.findViewById(R.id.logout);
        btn5.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Logs out before the redirect, so WelcomeActivity starts with no session.
                AppSettings.logout(getActivity());

                // Redirect to First page
                Intent i = new Intent(getActivity(), 
                        WelcomeActivity.class);
                startActivity(i);
                // Finishes the host activity, so Back does not return to the settings screen of
                // the logged-out account.
                getActivity().finish();
            }
        });
        
        // Administrator
        String ad = getActivity().getSharedPreferences("ad", 
                Context.MODE_PRIVATE).
                getString("ad", null);
        // Only whether the entry exists matters; its value is not used further.
        if (ad!=null) {
            rootView.findViewById(R.id.adminBox).setVisibility(View.VISIBLE);
            Button btn6 = (Button) rootView.findViewById(R.id.admin);
            btn6.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // A plain ACTION_VIEW intent, so whatever app handles the link (usually a
                    // browser) opens the admin page rather than SettingsWebView.
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse("https://www.app.example/admin"));
                    startActivity(i);
                }
            });
        }
        else {
            // Hidden explicitly, whatever default visibility the layout gives the box.
            rootView.findViewById(R.id.adminBox).setVisibility(View.GONE);
        }
        
        return rootView;
    }
    
    
}
