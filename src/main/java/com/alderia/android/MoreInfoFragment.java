/*
 * Builds a profile header for a user, product, brand or hashtag from a JSON object handed over
 * through create(), then shows its counts as value-and-label cells in two grids. onCreateView
 * first copies type-specific keys into string fields, then sets the title, name, description and
 * picture, then fills a world grid from info and a local grid from info2, labelled with
 * AppSettings.country. For user profiles, taps on the world grid return a result Intent to the
 * calling activity and finish it. create() must be called before the view is built, since allInfo
 * is set only there.
 */
package com.alderia.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.image.SmartImageTask;
import com.loopj.android.image.SmartImageView;

import org.json.JSONObject;

public class MoreInfoFragment extends Fragment {

    /**
     * Set only by create(). It is not saved in arguments, so the data lasts only as long as this
     * instance.
     */
    JSONObject allInfo;

    int profileType;
    /**
     * Counts are kept as the strings read from the JSON and shown as they are in the grid cells.
     */
    String reviews, wishlist, product_likes, product, brand_likes, desc, beautytable, currently_using,
    followers, following, posts;
    String name, picture;
    String userID;
    
    
    /**
     * Second set of counts, read from keys ending in "2", which feed the local grid.
     */
    String reviews2, wishlist2, product_likes2, product2, brand_likes2, beautytable2, currently_using2;
    
    /**
     * info fills the world grid and info2 the local one. The click handler indexes info by grid
     * position, so array order must match the cells.
     */
    PairInfo[] info, info2;
    SmartImageView profileImage;
    PullToRefreshListView rListView;
    View profileView;


    public MoreInfoFragment create(JSONObject allInfo, String userID, int profileType){
        this.allInfo=allInfo;
        this.profileType=profileType;
        this.userID=userID;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.frame_moreinfo, container, false);

        
        // The header is inflated on its own and appended into the profile container at the end of
        // onCreateView.
        RelativeLayout profileView= (RelativeLayout)View.inflate(getActivity().getApplicationContext(), R.layout.profile_user_info, null);

        profileImage=(SmartImageView) profileView.findViewById(R.id.profile_image);
        
        
        // Any missing or mistyped key throws and ends the reads at that point. Fields read before
        // it keep their values, later ones stay null, and the empty catch lets the view still
        // build from what was read.
        try{
            JSONObject result;
            result = allInfo;
            // User profiles (1, 2, 3) and follower/following lists (8, 9)
            if(profileType==ProfileFragment.MY_FEED || profileType==ProfileFragment.MY_PROFILE || profileType==ProfileFragment.USER_PROFILE || profileType == ProfileFragment.FOLLOWERS || profileType == ProfileFragment.FOLLOWING ){
                name = result.getString("full_name");
                // The isNull check leaves picture null for a missing key or JSON null, which later
                // selects a bundled placeholder icon.
                if(!result.isNull("profile"))
                picture=result.getString("profile");
                desc=result.getString("profile_status");
                if(desc==null){
                    desc="[No description]";
                }else{
                    // A JSON null comes back from getString as the text "null", so this comparison
                    // maps it to the placeholder description.
                    if(desc.equals("null")){
                        desc="[No description]";
                    }
                }
                followers = result.getString("followers_count");
                following = result.getString("following_count");
                posts = result.getString("posts_count");

                brand_likes = result.getString("brand_likes_count");
                reviews = result.getString("product_reviews_count");
                product_likes = result.getString("product_likes_count");
                wishlist = result.getString("wish_list_count");
                beautytable = result.getString("beauty_table_used_count");
                currently_using = result.getString("beauty_table_using_count");
            }else if(profileType==ProfileFragment.PRODUCT_PROFILE){
                
                name = result.getString("fullname");
                if(!result.isNull("image_url"))
                picture=result.getString("image_url");
                desc=result.getString("description");
                if(desc==null){
                    desc="[No description]";
                }else{
                    if(desc.equals("null")){
                        desc="[No description]";
                    }
                }
                product_likes = result.getString("likes_count");
                reviews = result.getString("review_count");
                wishlist = result.getString("wish_list_count");
                beautytable = result.getString("beauty_table_used_count");
                currently_using= result.getString("beauty_table_using_count");
                
                // Products read a second set of counts from keys with a "2" suffix for the local
                // grid.
                product_likes2=result.getString("likes_count2");
                reviews2= result.getString("review_count2");
                wishlist2= result.getString("wish_list_count2");
                beautytable2=result.getString("beauty_table_used_count2");
                currently_using2=result.getString("beauty_table_using_count2");
                
            }else if(profileType==ProfileFragment.BRAND_PROFILE){
                name = result.getString("name");
                if(!result.isNull("logo_url"))
                picture=result.getString("logo_url");
                desc="";
                product= result.getString("products_count");
                brand_likes= result.getString("likes_count");
                product_likes = result.getString("product_likes_count");
                reviews= result.getString("product_reviews_count");
                wishlist = result.getString("product_wish_list_count");
                beautytable= result.getString("product_beauty_table_used_count");
                currently_using= result.getString("product_beauty_table_using_count");
                
                // Reads the same "products_count" key as product, so both grids show the same
                // product count.
                product2= result.getString("products_count");
                brand_likes2= result.getString("likes_count2");
                product_likes2 = result.getString("product_likes_count2");
                reviews2= result.getString("product_reviews_count2");
                wishlist2 = result.getString("product_wish_list_count2");
                beautytable2= result.getString("product_beauty_table_used_count2");
                currently_using2= result.getString("product_beauty_table_using_count2");
                
            }else if(profileType==ProfileFragment.HASHTAG){
                // Hashtags read no counts, so they later fall into the branch that builds empty
                // grids.
                name="#"+result.getString("tagword");
                if(!result.isNull("image_url"))
                picture=result.getString("image_url");
                desc="YOLOSWAGHASHTAG";
            }

        }catch(Exception e){
            
        }

        // desc is still null when the type matched no branch or the reads failed before it was
        // set, and Html.fromHtml below needs a string.
        if(desc==null){
            desc="";
        }

        getActivity().setTitle(name);
        ((TextView)profileView.findViewById(R.id.name_txt)).setText(name);
        ((TextView)profileView.findViewById(R.id.desc_txt)).setText(Html.fromHtml(desc));



        // With a URL the spinner is hidden at once. The view is first made square from its width
        // param, then resized to the bitmap's proportions when loading completes.
        if(picture != null){
            ((ProgressBar) profileView.findViewById(R.id.progressBar1)).setVisibility(View.GONE);

            profileImage.getLayoutParams().height= profileImage.getLayoutParams().width;
            
            profileImage.setImageUrl(picture, R.drawable.ic_loading, R.drawable.ic_loading, new SmartImageTask.OnCompleteListener() {

                @Override
                public void onComplete() {
                    // Posted to the view so it runs after layout, when getWidth() returns the
                    // measured width.
                    profileImage.post(new Runnable() {

                        @Override
                        public void run() {
                            // The target box is a square of the view's width. If the view is 300px
                            // wide, a 600x400 bitmap (landscape, wRatio .5, hRatio .75) takes the
                            // smaller ratio and becomes 300x200, fitting inside the square. A
                            // 400x600 bitmap (portrait, .75 and .5) takes the larger ratio and
                            // becomes 300x450, matching the width and growing taller.
                            float width = profileImage.getWidth();
                            float height= width;
                            // The cast requires the loaded drawable to be a BitmapDrawable.
                            BitmapDrawable bmap = (BitmapDrawable) profileImage.getDrawable();
                            float bmapWidth= bmap.getBitmap().getWidth();
                            float bmapHeight= bmap.getBitmap().getHeight();
                            float wRatio=(width/bmapWidth);
                            float hRatio=(height/bmapHeight);
                            float ratioMultiplier=Math.max(wRatio, hRatio);
                            if(bmapWidth>=bmapHeight){
                                ratioMultiplier=Math.min(wRatio, hRatio);
                            }
                            profileImage.getLayoutParams().width=(int) (bmapWidth*ratioMultiplier);

                            profileImage.getLayoutParams().height=(int) (bmapHeight*ratioMultiplier);
                            profileImage.requestLayout();
                        }

                    });
                }

            });

        }else{
            // With no picture, the icon is chosen by profile type. User, follower and following
            // types all get the launcher icon.
            profileImage.setBackgroundColor(Color.TRANSPARENT);
            ((ProgressBar) profileView.findViewById(R.id.progressBar1)).setVisibility(View.GONE);
            if(profileType==ProfileFragment.BRAND_PROFILE){
                profileImage.setImageResource(R.drawable.ic_brands);
            }else if(profileType==ProfileFragment.PRODUCT_PROFILE){
                profileImage.setImageResource(R.drawable.ic_products);
            }else if(profileType==ProfileFragment.HASHTAG){
                profileImage.setImageResource(R.drawable.ic_tags_black);
            }else{
                profileImage.setImageResource(R.drawable.ic_vt_launcher);
            }
                    
        }
        
        ExpandableHeightGridView grid = (ExpandableHeightGridView) profileView.findViewById(R.id.world_info_grid);
        grid.setExpanded(true);
        ExpandableHeightGridView grid2 = (ExpandableHeightGridView) profileView.findViewById(R.id.local_info_grid);
        grid2.setExpanded(true);
        
        // One index fills each array in order, and it is reset to 0 before the second array is
        // filled.
        int i=0;
        
        ((TextView)profileView.findViewById(R.id.local_info)).setText(AppSettings.country);
        // User profiles show one world grid and hide the local one. FOLLOWERS and FOLLOWING get no stats,
        // since they fall to the final else.
        if(profileType == ProfileFragment.USER_PROFILE || profileType==ProfileFragment.MY_PROFILE || profileType == ProfileFragment.MY_FEED){
            // The order here sets each cell's grid position, which the click handler below reads
            // back through info[position].
            info=new PairInfo[4];
            info[i]=new PairInfo(posts, "Posts");   i++;
            info[i]=new PairInfo(followers, "Followers");   i++;
            info[i]=new PairInfo(following, "Following");   i++;
            info[i]=new PairInfo(currently_using, "Currently Using");   i++;

            info2=new PairInfo[0];
            
            profileView.findViewById(R.id.local_info).setVisibility(View.GONE);
            profileView.findViewById(R.id.local_info_grid).setVisibility(View.GONE);
            
            // Taps are dispatched on the label text, so changing a label string here also changes
            // which action its cell runs. "Posts" just closes this screen with no result. The
            // other labels hand a title, the userID and a list type back to the caller with
            // RESULT_OK before finishing.
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                        if(info[position].bottom.equals("Posts")){
                            getActivity().finish();
                        }else if(info[position].bottom.equals("Followers")){
                            Log.v("Grid", "Followers: "+position);
                            Intent i = new Intent();
                            i.putExtra("title", "Followers");
                            i.putExtra("userID", userID);
                            // FOLLOWERS is handed back to the caller with RESULT_OK to open a
                            // followers list. FOLLOWING below opens following.
                            i.putExtra("profileType", ProfileFragment.FOLLOWERS);
                            getActivity().setResult(Activity.RESULT_OK, i);
                            getActivity().finish();
                        }else if(info[position].bottom.equals("Following")){
                            Log.v("Grid", "Following: "+position);
                            Intent i = new Intent();
                            i.putExtra("title", "Following");
                            i.putExtra("userID", userID);
                            i.putExtra("profileType", ProfileFragment.FOLLOWING);
                            getActivity().setResult(Activity.RESULT_OK, i);
                            getActivity().finish();
                        }else if(info[position].bottom.equals("Currently Using")){
                            Log.v("Grid", "Following: "+position);
                            Intent i = new Intent();
                            i.putExtra("title", "Currently Using");
                            i.putExtra("userID", userID);
                            // Currently Using returns the USER_PRODUCTS type, so the caller opens
                            // that user's product list.
                            i.putExtra("profileType", ProfileFragment.USER_PRODUCTS);
                            getActivity().setResult(Activity.RESULT_OK, i);
                            getActivity().finish();
                        }
                    }
            });
            
        }else if(profileType==ProfileFragment.BRAND_PROFILE){
            // Brands fill both grids with the same seven labels. No click listener is set, so
            // these cells only display.
            info=new PairInfo[7];
            info[i]=new PairInfo(product, "Products");  i++;
            info[i]=new PairInfo(brand_likes, "Brand Likes");   i++;
            info[i]=new PairInfo(product_likes, "Product Likes");   i++;
            info[i]=new PairInfo(reviews, "Reviews");   i++;
            info[i]=new PairInfo(wishlist, "Wishlist"); i++;
            info[i]=new PairInfo(beautytable, "Beauty Table"); i++;
            info[i]=new PairInfo(currently_using, "Currently Using");   i++;
            
            i=0;
            info2=new PairInfo[7];
            info2[i]=new PairInfo(product2, "Products");  i++;
            info2[i]=new PairInfo(brand_likes2, "Brand Likes");   i++;
            info2[i]=new PairInfo(product_likes2, "Product Likes");   i++;
            info2[i]=new PairInfo(reviews2, "Reviews");   i++;
            info2[i]=new PairInfo(wishlist2, "Wishlist"); i++;
            info2[i]=new PairInfo(beautytable2, "Beauty Table"); i++;
            info2[i]=new PairInfo(currently_using2, "Currently Using");   i++;
        }else if(profileType==ProfileFragment.PRODUCT_PROFILE){
            info=new PairInfo[5];
            info[i]=new PairInfo(product_likes, "Likes");   i++;
            info[i]=new PairInfo(reviews, "Reviews");   i++;
            info[i]=new PairInfo(wishlist, "Wishlists");   i++;
            info[i]=new PairInfo(beautytable, "Beauty Table");  i++;
            // The product grids use their own labels ("Likes", "Wishlists", "Current Using").
            // Nothing matches on them, since only user profiles get a click listener.
            info[i]=new PairInfo(currently_using, "Current Using"); i++;
            
            info2=new PairInfo[5];
            i=0;
            info2[i]=new PairInfo(product_likes2, "Likes");   i++;
            info2[i]=new PairInfo(reviews2, "Reviews");   i++;
            info2[i]=new PairInfo(wishlist2, "Wishlists");   i++;
            info2[i]=new PairInfo(beautytable2, "Beauty Table");  i++;
            info2[i]=new PairInfo(currently_using2, "Current Using"); i++;
        }else{
            // Follower and following lists, hashtags and any other type get empty arrays, so both
            // grids get adapters with no cells.
            info=new PairInfo[0];
            info2=new PairInfo[0];
        }

        if(info!=null){
            grid.setAdapter(new GridAdapter(info));
            grid2.setAdapter(new GridAdapter(info2));
        }
       ((LinearLayout)rootView.findViewById(R.id.profile)).addView(profileView);
       return rootView;
    }

    /**
     * top is the count drawn large in a cell; bottom is its label, which the user-profile click
     * handler also matches on.
     */
    private class PairInfo{
        String top, bottom;
        public PairInfo(String top, String bottom){
            this.top=top;
            this.bottom=bottom;
        }
    }

    /**
     * Feeds one grid from a fixed PairInfo array; item id is simply the position.
     */
    private class GridAdapter extends BaseAdapter{

        PairInfo[] info;

        public GridAdapter(PairInfo[] info) {
            this.info=info;
        }

        @Override
        public int getCount() {
            return info.length;
        }

        @Override
        public Object getItem(int position) {
            return info[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new cell is built on every call and convertView is not reused. Each cell is a
            // vertical pair: the 30sp value sits at the bottom of its area over the 13sp label at
            // the top of its own.
            LinearLayout v = new LinearLayout(getActivity());
            v.setOrientation(LinearLayout.VERTICAL);
            
            
            int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    20,
                    getResources().getDisplayMetrics()
            );
            int px2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    10,
                    getResources().getDisplayMetrics()
            );
            
            
            TextView top= new TextView(getActivity());
            top.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30);
            top.setText(info[position].top);
            top.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            
            TextView bottom= new TextView(getActivity());
            bottom.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            bottom.setText(info[position].bottom);
            bottom.setGravity(Gravity.TOP| Gravity.CENTER_HORIZONTAL);
            
            
            v.addView(top);
            v.addView(bottom);
            
            return v;
        }



    }

}
