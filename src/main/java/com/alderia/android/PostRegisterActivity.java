/*
 * Runs a four-page onboarding pager shown after registration, with a title label, a row of dot
 * indicators and a search box. The pager's adapter serves the shared fragments array by position,
 * and the page-change listener keeps the title, dots and currentPage in step with the visible
 * page. The search watcher reads currentPage, replaces that page's list fragment in the array and
 * calls notifyDataSetChanged. Because getItemPosition always answers POSITION_NONE, the pager then
 * rebuilds its pages from the array. Skip, and Next on the last page, open MainActivity and finish
 * this activity.
 */
package com.alderia.android;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PostRegisterActivity extends FragmentActivity {
    /**
     * The number of pages (wizard steps).
     */
    private static final int NUM_PAGES = 4;

    /**
     * The pager widget, which handles animation and allows swiping horizontally to access previous
     * and next wizard steps.
     */
    private ViewPager mPager;

    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    private PagerAdapter mPagerAdapter;
    private Button skipBtn;
    private Button nextBtn;
    private TextView titleTxt;
    private LinearLayout mDotsLayout;
    /**
     * One dot per page; onCreate fills the array.
     */
    private TextView[] mDotsText;
    /**
     * Indexed by page position. getItem returns the slot as it stands, so the pager shows whatever
     * a slot holds at its next rebuild.
     */
    private Fragment[] fragments; // replaced when searching

    /**
     * The last position reported by onPageSelected. It starts at 0 to match the first page.
     */
    private int currentPage = 0;
    private String[] title;
    private EditText search;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView; Android throws if content has
        // already been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_post_register);
        
        mDotsLayout = (LinearLayout) findViewById(R.id.image_count);
        mDotsText = new TextView[NUM_PAGES];
        // Dots are added in page order, so dot i stands for page i. Each dot is a bold "." at text
        // size 60 that starts grey.
        for (int i = 0; i < mDotsText.length; i++) {
            mDotsText[i] = new TextView(this);
            mDotsText[i].setText(".");
            mDotsText[i].setTextSize(60);
            mDotsText[i].setTypeface(null, Typeface.BOLD);
            mDotsText[i].setTextColor(Color.GRAY);
            mDotsLayout.addView(mDotsText[i]);
        }
        
        // Page 0 is shown first, so its dot starts lit; onPageSelected handles every later change.
        mDotsText[0].setTextColor(Color.WHITE);

        titleTxt = (TextView) findViewById(R.id.title);
        // Instantiate a ViewPager and a PagerAdapter.
        mPager = (ViewPager) findViewById(R.id.pager);
        skipBtn = (Button) findViewById(R.id.skip_btn);
        nextBtn = (Button) findViewById(R.id.next_btn);
        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            
            @Override
            public void onPageSelected(int position) {
                titleTxt.setText(title[position]);
                // The platform fade-in is loaded and its duration is set to 2000 ms, so the new
                // title appears slowly.
                Animation fadeIn = AnimationUtils.loadAnimation(getBaseContext(), android.R.anim.fade_in);
                fadeIn.setDuration(2000);
                titleTxt.startAnimation(fadeIn);

                // Every dot is greyed before the selected one is lit, so exactly one dot is white,
                // e.g. moving from page 1 to 2 greys dot 1 and whitens dot 2.
                for(int i = 0; i < NUM_PAGES; i++) {
                    mDotsText[i].setTextColor(Color.GRAY);
                }

                mDotsText[position].setTextColor(Color.WHITE);

                // Stored so the search watcher knows which page's fragment to swap.
                currentPage = position;
            }
            
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                
            }
            
            @Override
            public void onPageScrollStateChanged(int arg0) {
                
            }
        });
        
        skipBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent i = new Intent(PostRegisterActivity.this, MainActivity.class);
                startActivity(i);
                // Finishing removes onboarding from the back stack, so Back from MainActivity does
                // not return here.
                finish();
            }
        });
        
        nextBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Index 3 is the last page (NUM_PAGES - 1). For example, on page 1 Next moves to
                // page 2, while on page 3 it leaves for MainActivity.
                if (mPager.getCurrentItem()!=3) {
                    mPager.setCurrentItem(mPager.getCurrentItem()+1);
                }
                else {
                    Intent i = new Intent(PostRegisterActivity.this, MainActivity.class);
                    startActivity(i);
                    finish();
                }
            }
        });
            // One title and one fragment per page.
            title = new String[NUM_PAGES];
            title[0] = "Welcome to AldeRia";
            title[1] = "Like Your Favourite Brands";
            title[2] = "Follow Beauty Influencers";
            title[3] = "Start using now!";
            
            fragments = new Fragment[NUM_PAGES];
            // The first page hides its begin button (hide = true). The last page below keeps it,
            // and tapping it opens MainActivity.
            fragments[0] = WelcomeFragment.blank(R.layout.frame_begin, true);
            // Pages 1 and 2 list profiles of the current account with LIST_BRANDS and LIST_PEOPLE and
            // filters 2 and 1.
            fragments[1] = new ProfileFragment().create("", AppSettings.account_id, 
                                ProfileFragment.LIST_BRANDS, true).setFollowOnly().setFilter(2);
            fragments[2] = new ProfileFragment().create("", AppSettings.account_id, 
                                ProfileFragment.LIST_PEOPLE, true).setFollowOnly().setFilter(1);
            fragments[3] = WelcomeFragment.blank(R.layout.frame_begin, false);
        
        // Sets the first page's title here so a title shows before any page change.
        titleTxt.setText(title[0]);
        
        search = (EditText) findViewById(R.id.search);
        search.addTextChangedListener(new TextWatcher() {
            
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The first and last pages are welcome pages with no list, so they are kept.
                if(currentPage == 0 || currentPage == 3)
                    return;
                // The people page (2) searches and restores LIST_PEOPLE with filter 1; the other
                // pages use LIST_BRANDS with filter 2.
                int type = ProfileFragment.LIST_BRANDS;
                // For example, page 1 keeps LIST_BRANDS with filter 2, and page 2 switches to
                // LIST_PEOPLE with filter 1.
                if(currentPage == 2)
                    type = ProfileFragment.LIST_PEOPLE;
                // Any non-empty text builds a SEARCH list keyed by the typed string; every
                // keystroke creates a new fragment.
                if(s.length() != 0)
                    fragments[currentPage] = new ProfileFragment().create("", s.toString(), 
                            ProfileFragment.SEARCH, true).setFollowOnly().setFilter(type == ProfileFragment.LIST_PEOPLE ? 1 : 2);
                else
                    fragments[currentPage] = new ProfileFragment().create("", AppSettings.account_id, 
                            type, true).setFollowOnly().setFilter(type == ProfileFragment.LIST_PEOPLE ? 1 : 2);
                // The pager calls getItemPosition, gets POSITION_NONE for each page, and refetches
                // the pages through getItem, which picks up the replaced fragment.
                mPagerAdapter.notifyDataSetChanged();
            }
            
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                
            }
            
            public void afterTextChanged(Editable s) {
                
            }
        });
    }


    /**
     * A simple pager adapter that serves the fragments array in sequence.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // After a search swap this returns the new fragment, not the one the pager first
            // received.
            return fragments[position];
        }

        @Override
        public int getCount() {
            // Fixed at four regardless of the array's contents.
            return NUM_PAGES;
        }
        
        @Override
        public int getItemPosition(Object object){   
            // Marking every page as stale makes notifyDataSetChanged destroy and recreate the
            // pages. Without this, a replaced fragment in the array would not be shown.
            return POSITION_NONE;
        }  
    }
}
