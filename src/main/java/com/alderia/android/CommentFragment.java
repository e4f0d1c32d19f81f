package com.alderia.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class CommentFragment extends DialogFragment {
	// To know if we are loading more messages
	boolean isLoading = false;

	// To know if this is the end of this chat (to disable visible loading)
	boolean thisIsTheEnd = false;

	// To know if the chat is empty
	boolean isEmpty = false;

	// ID of the post being commented on
	String postID;

	// Title of the chat
	String title;

	// Global feed item list
	List<FeedItem> mItems;
	FeedItem feedItem;

	// Liked?
	boolean liked = false;
	int likes = 0;
	boolean showLike = false;

	boolean openKeyboard = false;

	// Global profile post list
	List<FeedItem> posts;

	// Global object for adding posts and current context
	CommentArrayAdapter adapter;
	static FragmentActivity activity;
	ProfileArrayAdapter mentionAdapter;
	ProfileArrayAdapter likedAdapter;

	ArrayList<FeedItem> peopleLiked;

	// Reference to pull refresh list and head and bottom loading bars
	PullToRefreshListView rListView;
	PullToRefreshListView likedListView;
	View progress;
	View loadMore;

	// Load more text
	TextView top;
	TextView errorBox;

	// Maintain last scroll position
	int indexPos = 0;
	int topPos = 0;
	boolean setPos = false;

	// Compose layout
	static EditText comment;
	Button post;

	ProfileArrayAdapter pAdapter;

	// References to like button and text under it
	ImageView likeBtn;
	TextView likeTxt;

	// Reference to mentions grid
	static ExpandableHeightGridView contentFrame;

	// Shows or hides the mentions grid, or inserts the chosen mention
	@SuppressLint("HandlerLeak")
	public static Handler handler = new Handler() {
		public void handleMessage(Message inputMessage) {
			// Clicked a person so now we need to format it out to something
			// clean
			if (inputMessage.what == 101) {
				contentFrame.setVisibility(View.GONE);
			} else if (inputMessage.what == 102) {
				contentFrame.setVisibility(View.VISIBLE);
			} else {
				// This works on a copy of the text, so the span offsets below are read from the
				// copy. setText then swaps the whole text at once.
				SpannableStringBuilder s = new SpannableStringBuilder(
						comment.getText());

				int start = s.getSpanStart(currentSpan);
				int end = s.getSpanEnd(currentSpan);

				// The "@word" range under currentSpan is replaced by the item's username plus one
				// space. Only the name itself is covered by a FeedSpan, so typing after the space
				// does not extend the mention.
				s.removeSpan(currentSpan);
				s.delete(start, end);
				FeedItem item = (FeedItem) inputMessage.obj;
				String newName = item.username;
				s.insert(start, newName);
				s.insert(start + newName.length(), " ");
				s.setSpan(new FeedSpan(activity, item.itemType, item.userID,
						item.username), start, start + newName.length(),
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

				comment.setText(s);
				// This puts the cursor after the trailing space. For example, a start of 3 and the
				// name "Ann Lee" (7 characters) put it at 11.
				comment.setSelection(start + newName.length() + 1);
				currentSpan = null;
				contentFrame.setVisibility(View.GONE);
			}
		}
	};

	// Reference to the current mention word
	static BackgroundColorSpan currentSpan;
	/**
	 * This goes up on every text change. A search response is used only if the counter has not
	 * moved since that search was sent, so results from older keystrokes are dropped.
	 */
	static int mentionTick = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The no-title feature has to be requested here, before the dialog's content view is
		// installed.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setSoftInputMode(
				android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		View rootView = inflater.inflate(R.layout.frame_comment, container,
				false);

		LinearLayout headerView = (LinearLayout) rootView
				.findViewById(R.id.comment_info);

		contentFrame = (ExpandableHeightGridView) rootView
				.findViewById(R.id.content_frame);

		posts = new ArrayList<FeedItem>();
		mentionAdapter = new ProfileArrayAdapter(getActivity(), getActivity(),
				posts, ProfileFragment.AT_MENTION, AppSettings.account_id, null, handler, false);

		contentFrame.setAdapter(mentionAdapter);

		// This keeps the list passed to create(), so likedAdapter shares it with the caller.
		if (peopleLiked == null) {
			peopleLiked = new ArrayList<FeedItem>();
		}
		likedAdapter = new ProfileArrayAdapter(getActivity(), getActivity(),
				peopleLiked, ProfileFragment.LIST_PEOPLE, AppSettings.account_id, getDialog(), null,
				false);

		likedListView = (PullToRefreshListView) rootView
				.findViewById(R.id.people_list);

		TextView likedHeader = (TextView) inflater.inflate(
				R.layout.list_likes_header, null, false);
		likedListView.getRefreshableView().addHeaderView(likedHeader);

		likedListView.setAdapter(likedAdapter);
		likedAdapter.notifyDataSetChanged();
		likedListView.setVisibility(View.GONE);

		loadMore = inflater.inflate(R.layout.comment_loadmore, null, false);

		likeBtn = (ImageView) headerView.findViewById(R.id.like_btn);
		likeTxt = (TextView) headerView.findViewById(R.id.like_txt);

		// Toggle the list of people who liked this
		likeTxt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (showLike) {
					likedListView.setVisibility(View.GONE);
					likedAdapter.notifyDataSetChanged();
				} else {
					likedListView.setVisibility(View.VISIBLE);
					likedAdapter.notifyDataSetChanged();
				}
				// This flips showLike. The list's visibility is set from the old value.
				showLike = !showLike ? true : false;
			}
		});

		// Any exception while drawing the initial like state closes the dialog. It returns before
		// the comment list and its listeners are set up.
		try {
			setupLikes();
		} catch (Exception e) {
			getDialog().dismiss();
			return rootView;
		}
		likeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Update the UI
				if (liked) {
					likes--;
				} else {
					likes++;
				}
				liked = !liked;
				setupLikes();

				// Post one instance of it
				RequestParams params = new RequestParams();
				if (liked) {
					// The server receives "1" to like and "0" to unlike.
					params.add("status", "1");
				} else {
					params.add("status", "0");
				}
				AppSettings.apostURL("api/posts/" + postID + "/like", true,
						true, params, new AsyncHttpResponseHandler() {
							public void onSuccess(int statusCode,
									Header[] headers, byte[] responseBody) {
							}

							public void onFailure(int statusCode,
									Header[] headers, byte[] responseBody,
									Throwable error) {
								error.printStackTrace();
								// On failure, the liked state is flipped back and the count moves
								// the opposite way, which restores the values from before the
								// click.
								liked = !liked;
								if (!liked) {
									likes--;
								} else {
									likes++;
								}
								setupLikes();
							}
						});
			}
		});

		errorBox = (TextView) rootView.findViewById(R.id.error_box);
		top = (TextView) rootView.findViewById(R.id.top);
		comment = (EditText) rootView.findViewById(R.id.chat_txt);
		post = (Button) rootView.findViewById(R.id.chat_btn);

		// Init the Array Adapter
		mItems = new ArrayList<FeedItem>();
		// The activity and context come from create(), or from onCreate when the system recreated
		// the fragment, so one of them must run before the view is built.
		adapter = new CommentArrayAdapter(activity, context, mItems,
				comment, getDialog());

		rListView = (PullToRefreshListView) rootView.findViewById(R.id.feed);

		// Get ListView to add loading view at top
		ListView lv = rListView.getRefreshableView();
		lv.addHeaderView(loadMore);

		// Set the ListView adapter
		rListView.setAdapter(adapter);
		// Pulling from the bottom reloads the newest comments. Scrolling near the top loads older
		// ones.
		rListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);

		// Set a listener to be invoked when the list should be refreshed.
		rListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {

				if (!isLoading) {
					errorBox.setVisibility(View.GONE);
					top.setVisibility(View.GONE);

					thisIsTheEnd = false;
					progress.setVisibility(View.VISIBLE);

					isLoading = true;

					// progress is assigned further down. This listener only runs after that
					// assignment, once setRefreshing() is called below.
					progress.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));

					// Load the comments
					loadProcess(true);
				}
			}
		});

		// Load the progress animation
		progress = loadMore.findViewById(R.id.progress);
		progress.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));

		// Attach scroll listener that is used to load more posts
		rListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// Load more
				if (firstVisibleItem < 5 && (!isLoading && !thisIsTheEnd)) {

					errorBox.setVisibility(View.GONE);
					top.setVisibility(View.GONE);
					isLoading = true;

					progress.setLayoutParams(new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));

					// Load older comments
					loadProcess(false);
				}
			}
		});

		rListView.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {
					@Override
					public boolean onPreDraw() {

						return true;
					}
				});

		rListView.setOnLastItemVisibleListener(new PullToRefreshBase.OnLastItemVisibleListener() {
			@Override
			public void onLastItemVisible() {
				if (!isLoading) {
				}
			}
		});

		/**
		 * Send the data when the post button is clicked
		 */
		post.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String msg = comment.getText().toString().trim();
				if (msg.length() > 0) {
					SendDataTask();
				}
			}
		});

		((Button) rootView.findViewById(R.id.closeBtn))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						getDialog().dismiss();
					}
				});

		// Load the chat; setRefreshing() only shows the header, so the first load starts here
		rListView.setRefreshing();
		isLoading = true;
		loadProcess(true);

		/**
		 * Mention lookup
		 */
		comment.addTextChangedListener(new TextWatcher() {

			boolean highlight = false;
			int hStart = 0;
			int hEnd = 0;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				mentionTick++;

				// This finds the last "@" before the end of the inserted text. For example, with
				// "hi @ann" and an "n" typed at index 6 (start 6, count 1), hStart is 3 and hEnd
				// is 7, which gives "@ann". If there is no "@", nothing is highlighted.
				if (s.toString().lastIndexOf("@", start + count) != -1) {
					hStart = s.toString().lastIndexOf("@", start + count);
					hEnd = start + count;
					highlight = true;
				} else {
					hStart = 0;
					hEnd = 0;
					highlight = false;
					return;
				}

				CharSequence get = s.subSequence(hStart, hEnd);
				// A lone "@", or one followed only by spaces, does not start a search and hides
				// the grid.
				if (get.toString().trim().length() > 1) {
					String term = "";
					try {
						term = URLEncoder.encode(
								get.toString().substring(1).trim(), "UTF-8");
					} catch (Exception e) {
					}
					final int currTick = mentionTick;
					final String check = get.toString().substring(1).trim();
					AppSettings.agetURL(
							CommentFragment.this.getActivity(),
							"api/search",
							true,
							true,
							"&obj=1,2,3&term=" + term + "&results=15",
							null,
							new AsyncHttpResponseHandler() {
								public void onSuccess(int statusCode,
										Header[] headers, byte[] responseBody) {
									List<FeedItem> newList = new ArrayList<FeedItem>();

									Log.v("RESPONSE", "S: " + mentionTick
											+ " / " + currTick);

									// Ignore responses to outdated searches
									if (mentionTick == currTick) {
										// Convert bytes to string
										String response = new String(
												responseBody);
										JSONObject jObj;
										try {
											jObj = new JSONObject(response);
											if (jObj.getInt("status_code") == 200) {
												JSONArray results = jObj
														.getJSONArray("results");

												for (int i = 0; i < results
														.length(); i++) {
													FeedItem newObj = new FeedItem();
													JSONObject get = results
															.getJSONObject(i);
													newObj.itemType = get
															.getInt("obj");
													// An obj type other than 1 to 4 still adds an item,
													// but without a name or image.
													switch (get.getInt("obj")) {
													case 1:
														JSONObject user = get
																.getJSONObject("user");

														newObj.username = user
																.getString("full_name");
														newObj.image = user
																.getString("profile");
														break;
													case 2:
														JSONObject brand = get
																.getJSONObject("brand");

														newObj.username = brand
																.getString("name");
														newObj.image = brand
																.getString("logo_url");
														break;
													case 3:
														JSONObject product = get
																.getJSONObject("product");

														newObj.username = product
																.getString("fullname");
														newObj.image = product
																.getString("image_url");
														break;
													case 4:
														JSONObject tag = get
																.getJSONObject("hashtag");

														newObj.username = tag
																.getString("tagword");
														newObj.image = tag
																.getString("image_url");
														break;
													}

													newObj.userID = get
															.getString("obj_id");
													newList.add(newObj);
												}
											}

										} catch (Exception e) {
											e.printStackTrace();
										}

										Log.v("RESPONSE", "S: " + posts.size());

										if (newList.size() == 0) {
											contentFrame.setVisibility(View.GONE);
										} else {
											contentFrame
													.setVisibility(View.VISIBLE);
										}

										Log.v("RESPONSE", "V: "
												+ newList.size() + " / "
												+ contentFrame.getVisibility()
												+ " / " + check);

										// The list is changed in place because mentionAdapter
										// holds this same list instance.
										posts.removeAll(posts);
										posts.addAll(newList);
										mentionAdapter.notifyDataSetChanged();
									}
								}

								public void onFailure(int statusCode,
										Header[] headers, byte[] responseBody,
										Throwable error) {
								}
							});
				} else {
					contentFrame.setVisibility(View.GONE);
				}
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				Log.v("Changed", "2");
				if (highlight) {
					Log.v("Highlight", "@");
					Spannable span = arg0;
					if (currentSpan != null) {
						span.removeSpan(currentSpan);
						currentSpan = null;
					}

					// The span colour is fully transparent, so the span only marks where the
					// current mention word is. It is inclusive on both ends so that it grows as
					// the word is typed.
					currentSpan = new BackgroundColorSpan(Color.argb(0, 255,
							255, 255));
					span.setSpan(currentSpan, hStart, hEnd,
							Spannable.SPAN_INCLUSIVE_INCLUSIVE);
				}

				/**
				 * Clear old highlights
				 */
				SpannableStringBuilder s = (SpannableStringBuilder) arg0;

				// Remove all highlighted but not the current one
				for (BackgroundColorSpan span : s.getSpans(0, s.length(),
						BackgroundColorSpan.class)) {
					if (span != currentSpan) {
						s.removeSpan(span);
					}
				}

				// Drop mentions whose text was edited
				for (FeedSpan span : s.getSpans(0, s.length(), FeedSpan.class)) {
					int start = s.getSpanStart(span);
					int end = s.getSpanEnd(span);
					int length = end - start;

					if (length != span.name.length()) {
						s.removeSpan(span);
						s.delete(start, end);
					}
				}
			}
		});

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.v("KEYBOARD", "OP: " + openKeyboard);
		if (openKeyboard) {
			comment.requestFocus();
			getDialog().getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A fragment recreated by the system did not go through create(): the post and its likes
		// come back from the saved state, the activity is the new one, and the row's adapter is
		// gone.
		if (savedInstanceState != null) {
			postID = savedInstanceState.getString("postID");
			liked = savedInstanceState.getBoolean("liked");
			likes = savedInstanceState.getInt("likes");
			activity = getActivity();
			context = activity.getApplicationContext();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("postID", postID);
		outState.putBoolean("liked", liked);
		outState.putInt("likes", likes);
	}

	public CommentFragment create(FragmentActivity activity, String postID,
			String title, FeedItem feedItem, ProfileArrayAdapter pAdapter,
			boolean liked, int likes, ArrayList<FeedItem> peopleLiked,
			boolean openKeyboard) {
		// activity is static, so the most recent create() or restore sets it for every instance.
		CommentFragment.activity = activity;
		this.title = title;
		this.postID = postID;
		this.feedItem = feedItem;
		this.pAdapter = pAdapter;
		this.likes = likes;
		this.liked = liked;
		this.peopleLiked = peopleLiked;
		this.openKeyboard = openKeyboard;

		context = activity.getApplicationContext();
		return this;
	}

	Context context;

	/**
	 * Sends the comment to the server
	 */
	private void SendDataTask() {
		errorBox.setVisibility(View.GONE);
		top.setVisibility(View.GONE);

		// Replace mentions with their @[type:id] form
		SpannableStringBuilder spans = new SpannableStringBuilder(
				comment.getText());
		// Each mention becomes "@[type:id]", for example "@[1:42]". Offsets are read again for
		// each span after the previous replacements, so shifted positions are handled.
		for (FeedSpan span : spans.getSpans(0, spans.length(), FeedSpan.class)) {
			int start = spans.getSpanStart(span);
			int end = spans.getSpanEnd(span);
			spans.replace(start, end, "@[" + span.type + ":" + span.userId + "]");
		}

		// Straight forward text send, proceed
		final String toSend = spans.toString();
		// The typed text with its mentions, to put back if sending fails
		final SpannableStringBuilder typed = new SpannableStringBuilder(
				comment.getText());

		comment.setText("");

		// Create a placeholder post shown while sending
		final FeedItem newPost = new FeedItem();
		newPost.created_when = "Sending...";
		newPost.updated_when = "Sending...";
		newPost.content = toSend;
		newPost.username = AppSettings.name;
		newPost.userID = AppSettings.account_id;
		newPost.postID = null;
		newPost.likes = 0;
		mItems.add(newPost);
		adapter.notifyDataSetChanged();
		// The scroll to the last row is posted so that it runs after the list has re-laid out with
		// the placeholder.
		rListView.post(new Runnable() {
			@Override
			public void run() {
				rListView.getRefreshableView().setSelection(
						adapter.getCount() - 1);
			}
		});

		// Init the request params
		RequestParams params = new RequestParams();
		params.add("comment", "" + toSend);

		// Send it
		AppSettings.apostURL("api/posts/" + postID + "/comment", true, true,
				params, new AsyncHttpResponseHandler() {

					boolean success = false;

					public void onSuccess(int httpStatus, Header[] headers,
							byte[] body) {
						// Convert the body to JSON object
						JSONObject jObj = null;
						try {
							jObj = new JSONObject(new String(body));
							if (jObj.getLong("status_code") == 200) {
								success = true;

								// Reload messages
								loadProcess(true);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						// Post was a success
						if (success) {
							adapter.notifyDataSetChanged();
						} else {
							Toast.makeText(context,
									"Unstable connection. Please try again later.",
									Toast.LENGTH_LONG).show();
							mItems.remove(newPost);
							adapter.notifyDataSetChanged();
							comment.setText(typed);
						}
					}

					public void onFailure(int errCode, Header[] headers,
							byte[] body, Throwable error) {
						Toast.makeText(context,
								"Unstable connection. Please try again later.",
								Toast.LENGTH_LONG).show();
						mItems.remove(newPost);
						adapter.notifyDataSetChanged();
						comment.setText(typed);
					}
				});
	}

	/**
	 * Loads the comments for the current post
	 */
	private void loadProcess(final boolean appendTop) {
		String findPos = "";
		// Load comments older than the first one shown
		if (!appendTop && mItems.size() != 0)
			findPos = "&id=" + mItems.get(0).commentID + "&prev=1";

		AppSettings.agetURL(getActivity(), "api/posts/" + postID
				+ "/comments", true, true, findPos, null,
				new AsyncHttpResponseHandler() {

					// Success flag
					boolean success = false;

					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						// Convert bytes to string
						String response = new String(responseBody);
						JSONObject jObj;
						try {
							jObj = new JSONObject(response);
							ArrayList<FeedItem> newItems = new ArrayList<FeedItem>();
							if (jObj.getInt("status_code") == 200) {
								int results = jObj.getInt("result_count");
								if (results > 0) {
									JSONArray comments = jObj
											.getJSONArray("results");

									for (int i = 0; i < comments.length(); i++) {
										JSONObject getComment = comments
												.getJSONObject(i);
										JSONObject getAccount = getComment
												.getJSONObject("account");

										FeedItem item = new FeedItem();
										item.postID = getComment
												.getString("post_id");
										item.commentID = getComment
												.getString("id");
										item.userID = getAccount
												.getString("id");
										item.username = getAccount
												.getString("full_name");
										item.image = getAccount
												.getString("profile");
										item.created_when = getComment
												.getString("created_when");
										item.updated_when = getComment
												.getString("created_when");
										item.likes = getComment
												.getInt("likes_count");

										item.rawContent = getComment.getString(
												"comment_html").replaceAll(
												"\n", "<br>");

										// "liked" counts as true when it is present and not null,
										// and is still non-empty after its square brackets are
										// removed, so "[]" means not liked.
										if (!getComment.isNull("liked")
												&& getComment
														.getString("liked")
														.replace("[", "")
														.replace("]", "").trim()
														.length() != 0)
											item.liked = true;

										item.content = getComment.getString(
												"comment_html").replaceAll(
												"\n", "<br>");

										// Prepending each item reverses the server order.
										newItems.add(0, item);
									}

									if (newItems.size() != 0) {
										// Add the new messages
										if (appendTop) {
											mItems.removeAll(mItems);
											mItems.addAll(0, newItems);
										} else {
											mItems.addAll(0, newItems);
										}

										// Set a flag so we don't load again
										if (newItems.size() < 10) {
											thisIsTheEnd = true;
										}
									} else {
										thisIsTheEnd = true;
									}
								} else {
									thisIsTheEnd = true;
									isEmpty = true;
								}
							}

							// Success only when the server reports status 200
							success = jObj.getInt("status_code") == 200;
						} catch (Exception e) {
							e.printStackTrace();
						}

						// Reset the loading more variable and show what you
						// need
						if (success) {
							if (mItems.size() == 0) {
								top.setVisibility(View.VISIBLE);
								if (isAdded()) {
									top.setText(CommentFragment.this
											.getActivity()
											.getResources()
											.getString(R.string.no_comments_text));
								}
							} else {
								top.setVisibility(View.GONE);
							}
						} else {
							// If the response cannot be parsed or reports a failure, loading stops
							// and the error box is shown.
							thisIsTheEnd = true;
							errorBox.setVisibility(View.VISIBLE);
						}

						// A height of 0 collapses the loading row until the next load sets
						// WRAP_CONTENT again.
						progress.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT, 0));

						if (thisIsTheEnd)
							progress.setVisibility(View.INVISIBLE);

						// Notify the list view we are done refreshing and we
						// tell the adapter of this
						adapter.notifyDataSetChanged();
						likedAdapter.notifyDataSetChanged();
						rListView.onRefreshComplete();
						isLoading = false;

						// Update position maintainer
						indexPos = rListView.getRefreshableView()
								.getFirstVisiblePosition();
						View v = rListView.getRefreshableView().getChildAt(0);
						topPos = (v == null) ? 0 : v.getTop();

						// This shifts the scroll position by the number of rows added. A full page
						// adds 10. On the last page, the remainder of the count is used instead,
						// for example 3 when there are 23 rows.
						int toAdd = 10;
						if (thisIsTheEnd) {
							toAdd = adapter.getCount() % 10;
						}

						rListView.getRefreshableView().setSelectionFromTop(
								indexPos + 2 + toAdd, topPos);
					}

					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						thisIsTheEnd = true;
						errorBox.setVisibility(View.VISIBLE);

						progress.setLayoutParams(new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT, 0));

						if (thisIsTheEnd) {
							progress.setVisibility(View.INVISIBLE);
						}

						// Notify the list view we are done refreshing
						adapter.notifyDataSetChanged();
						rListView.onRefreshComplete();
						isLoading = false;
					}
				});
	}

	/**
	 * Use this to update the like button and text
	 */
	private void setupLikes() {
		// Get the text
		if (likes == 0) {
			likeTxt.setText(likeTxt.getResources().getString(
					R.string.first_to_like_text));
		} else {
			likeTxt.setText(likes
					+ " "
					+ likeTxt.getResources().getString(
							R.string.people_likes_this_text));
		}

		if (liked) {
			likeBtn.setImageResource(R.drawable.ic_check_pink);
			likeTxt.setText(likeTxt.getText()
					+ "\n"
					+ likeTxt.getResources().getString(
							R.string.you_like_this_text));
		} else {
			likeBtn.setImageResource(R.drawable.ic_heart_pink);
		}

		// Update the adapter
		if (feedItem != null) {
			feedItem.liked = liked;
			feedItem.likes = likes;
		}
		if (pAdapter != null) {
			pAdapter.notifyDataSetChanged();
		}
	}
}
