/*
 * Binds the rows of a three-column photo grid, where each list element is an array holding up to
 * three FeedItems and null marks an empty cell. getView reuses recycled row views through a
 * ViewHolder stored in the view tag. For each cell it either shows the item's cached displayImage
 * or loads its first photo from its URL behind a spinner, and the completion callback caches the
 * loaded drawable back on the item. Tapping a cell replaces content_frame with a single-post
 * ProfileFragment on the back stack. A row with no items shows its empty label instead.
 */
package com.alderia.android;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.image.SmartImageTask;

import java.util.ArrayList;
import java.util.List;

public class ProfileGridArrayAdapter extends ArrayAdapter<FeedItem[]> {
    Context context;
    List<FeedItem[]> posts;
    String userID;
    FragmentActivity activity;
    ProfileGridArrayAdapter adapter;

    /**
     * The same list is given to ArrayAdapter, which takes the row count from its size, and is also
     * kept in posts, from which getView reads the cells.
     */
    public ProfileGridArrayAdapter(FragmentActivity activity, Context context, List<FeedItem[]> posts, int profileType, String userID) {
        super(context, R.layout.feed_grid_item, posts);
        this.context = context;
        this.activity = activity;
        this.posts = posts;
        this.userID = userID;
        
        adapter = this;
    }
    
    /**
     * Holds each row's view lookups, so findViewById runs only when a row is first inflated. The
     * three slots match the three columns.
     */
    class ViewHolder {
        SquareImageView[] image = new SquareImageView[3];
        ProgressBar[] progress = new ProgressBar[3];
        TextView empty;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        final ViewHolder viewHolder;
        // A fresh row is inflated only when there is no recycled view. Otherwise the holder comes
        // back from the tag set below.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            viewHolder = new ViewHolder();
            rowView = inflater.inflate(R.layout.feed_grid_item, null);
            
            // configure view holder
            viewHolder.image[0] = (SquareImageView) rowView.findViewById(R.id.imageView1);
            viewHolder.progress[0] = (ProgressBar) rowView.findViewById(R.id.progressBar1);
            viewHolder.image[1] = (SquareImageView) rowView.findViewById(R.id.imageView2);
            viewHolder.progress[1] = (ProgressBar) rowView.findViewById(R.id.progressBar2);
            viewHolder.image[2] = (SquareImageView) rowView.findViewById(R.id.imageView3);
            viewHolder.progress[2] = (ProgressBar) rowView.findViewById(R.id.progressBar3);
            viewHolder.empty = (TextView) rowView.findViewById(R.id.empty);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rowView.getTag();
        }

        boolean isEmpty = true;
        // Each element array must hold at least three entries, with null for empty cells, or
        // indexing here throws ArrayIndexOutOfBoundsException.
        for(int i = 0; i < 3; i++) {
            if(posts.get(position)[i] != null) {
                isEmpty = false;
                // Clears the image first, so a recycled view does not show the previous row's
                // photo while this one loads.
                viewHolder.image[i].setImageDrawable(null);
                
                // Final copies for the callbacks below, which run after getView returns.
                final ImageView v = viewHolder.image[i];
                final FeedItem f = posts.get(position)[i];
                // A cached drawable skips both the download and the spinner.
                if(f.displayImage != null) {
                    viewHolder.progress[i].setVisibility(View.GONE);
                    v.setImageDrawable(f.displayImage);
                } else {
                    viewHolder.progress[i].setVisibility(View.VISIBLE);
                    final ProgressBar p = viewHolder.progress[i];
                    // Loads the item's first photo, so photos must be non-empty. ic_loading is
                    // passed both as the loading image and as the failure image.
                    viewHolder.image[i].setImageUrl(f.photos.get(0), 
                            R.drawable.ic_loading, R.drawable.ic_loading, new SmartImageTask.OnCompleteListener() {
                        
                        @Override
                        public void onComplete() {
                            // Runs on success and on failure alike, so the spinner is always
                            // hidden once the load ends.
                            p.setVisibility(View.GONE);
                            // Caches the loaded drawable on the item; if this view has been
                            // recycled for another row by then, the cached drawable may belong to
                            // that row. A failed download shows the fallback, which is not cached,
                            // so the next bind fetches the photo again.
                            if(v.getDrawable().getConstantState() != context.getResources().getDrawable(R.drawable.ic_loading).getConstantState())
                                f.displayImage = v.getDrawable();
                        }
                    });
                }
                
                // Set again on every bind, so a recycled view opens the item of its current row,
                // not of the row it showed before.
                viewHolder.image[i].setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {                       
                        FragmentManager fragmentManager = activity.getSupportFragmentManager();
                        ArrayList<FeedItem> mItems = new ArrayList<FeedItem>();
                        mItems.add(f);
                                            
                        // Opens a SINGLE_POST list holding just the tapped item,
                        // pushed on the back stack as "next".
                        Fragment fragment = 
                                new ProfileFragment().create(
                                        context.getResources().getString(R.string.post_details_text), 
                                        f.postID, ProfileFragment.SINGLE_POST, false).set("Post Details", mItems);
                        // Keeps the fragment instance across activity recreation, such as a
                        // rotation.
                        fragment.setRetainInstance(true);
                        // The added back-stack entry lets Back return from the post to the grid.
                        fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).addToBackStack("next").commit();
                    }
                });

            } else { // disable view holder event
                // Clears the listener, spinner and image, so a recycled view leaves no tappable or
                // visible trace of an earlier row in an empty cell.
                viewHolder.image[i].setOnClickListener(null);
                viewHolder.progress[i].setVisibility(View.GONE);
                viewHolder.image[i].setImageDrawable(null);
            }
        }
        // The label shows only when all three cells are null, because any non-null cell sets
        // isEmpty to false.
        if (isEmpty) {
            viewHolder.empty.setVisibility(View.VISIBLE);
        } else {
            viewHolder.empty.setVisibility(View.GONE);
        }

        return rowView;
    }
}
