/*
 * Binds Tweet objects to RecyclerView rows: the name, the @screen name, the text with mentions,
 * hashtags and URLs in the accent colour, a relative date, and a thumbnail served by the shared
 * ImageLoader. A tap on a row opens the tweet, and a long press builds a context menu of share and
 * follow items whose group id is the row position. openTweet tries the Twitter app by package,
 * then ContactIntents in-app, then the browser, and shows a toast when all three fail. The list is
 * the caller's ArrayList, kept by reference.
 */
package com.mivorio.dev24957.app175583;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;

import twitter4j.HashtagEntity;
import twitter4j.URLEntity;
import twitter4j.UserMentionEntity;

public final class TweetListAdapter extends RecyclerView.Adapter {

    /**
     * Indexed by Integer tweet index, object is a Tweet.
     */
    ArrayList<Tweet> tweets;

    private final LayoutInflater inflater;

    private Context context;

    private Bitmap defaultImage = null;
    private boolean imageLoaded = false;

    /**
     * Resolved once in the constructor and used by every highlight span.
     */
    private int accentColor;
    /**
     * These layout and view ids are set in the constructor and read by each TweetViewHolder when
     * it is created.
     */
    private int rowLayoutId;
    private int descriptionId;
    private int dateId;
    private int thumbnailId;
    private int nameId;
    private int screenNameId;

    /**
     * One loader shared across adapters, whose cache, queue and thread onBindViewHolder uses
     * directly.
     */
    private ImageLoader imageLoader = ImageLoader.getInstance();

    static String buildTweetUrl(Tweet tweet, int menuOption, boolean appUrl) {
        String tweetUrl = null;
        if (tweet != null) {
            switch (menuOption) {
                case 1:
                    tweetUrl = "";
                    // Link to the user's timeline
                    String screenName = tweet.getScreenName();
                    if (tweet.hasStatus()) {
                        if (appUrl) {
                            tweetUrl = "twitter://user?screen_name=" + screenName;
                        } else {
                            tweetUrl = "https://mobile.twitter.com/" + screenName;
                        }
                    }
                    break;
                default:
                    tweetUrl = "";
                    // Link to the tweet itself
                    if (tweet.hasStatus()) {
                        String userScreenName = tweet.getScreenName();
                        long tweetId = tweet.getId();
                        if (appUrl) {
                            // The app link needs only the tweet id, while the web link also needs
                            // the screen name.
                            tweetUrl = "twitter://tweet?status_id="+tweetId;
                        } else {
                            tweetUrl = "https://mobile.twitter.com/" + userScreenName +"/status/"+tweetId;
                        }
                    }
                    break;
            }
        }
        return tweetUrl;
    }

// Represent a single row.

    public final class TweetViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
                                                                            View.OnCreateContextMenuListener {
        /**
         * Any of these is null when the row layout lacks the matching id, and binding checks each
         * one.
         */
        TextView nameView = null;
        TextView screenNameView = null;
        TextView textView = null;
        TextView dateView = null;
        ImageView thumbnailView = null;
        int flags = 0;

        /**
         * Entity offsets can run past the text length, so the span is shifted back by the
         * overshoot: with text length 100 and entity 95..104, the offset is 4 and the span covers
         * 91..100. A span that still falls out of range throws an exception that is caught,
         * leaving that entity plain.
         */
        private void applyEntitySpan(Spannable s, int start, int end, int textLength) {
            if ((s != null) && (start >= 0) && (end >= 0)) {
                int offset = 0;
                if (end > textLength) {
                    offset = end-textLength;
                }
                try {
                    s.setSpan(new ForegroundColorSpan(accentColor), start - offset, end - offset,
                                                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                catch (IndexOutOfBoundsException e){}
            }
        }

        public TweetViewHolder(View rowView) {
            super(rowView);
            rowView.setOnClickListener(this);
            rowView.setOnCreateContextMenuListener(this);

            nameView = (TextView)rowView.findViewById(nameId);
            screenNameView = (TextView)rowView.findViewById(screenNameId);
            textView = (TextView)rowView.findViewById(descriptionId);
            dateView = (TextView)rowView.findViewById(dateId);
            thumbnailView = (ImageView)rowView.findViewById(thumbnailId);
        }

        @Override
        public void onClick(View view) {
            Context context = view.getContext();
            // The position can be -1 while the layout is changing, and openTweet ignores negative
            // positions.
            int position = getAdapterPosition();
            openTweet(context, position, 0);
        }

        @Override
        public final void onCreateContextMenu (ContextMenu menu, View rowView, ContextMenu.ContextMenuInfo
                menuInfo) {
            int selectedTweetIndex = this.getAdapterPosition();
            // Skips the menu when the row has no adapter position, for example -1 during layout
            // changes.
            if ((menu != null) && (selectedTweetIndex >= 0)) {
                Tweet tweet = getTweet(selectedTweetIndex);
                if (tweet != null) {

                    String userName = tweet.getUserName();
                    String screenName = tweet.getScreenName();

                    // The header falls back from the user name to the screen name, and then to
                    // "Twitter".
                    if ((userName == null) || userName.equals("")) {
                        userName = screenName;
                    }
                    if ((userName == null) || userName.equals("")) {
                        userName = "Twitter";
                    }

                    if ((screenName == null) || screenName.equals("")) {
                        menu.setHeaderTitle(userName);
                        // The group id is the row index, so a selected menu item carries the
                        // position of its tweet.
                        menu.add(selectedTweetIndex, R.id.share, Menu.NONE, R.string.twitter_menu_share);
                        menu.add(selectedTweetIndex, R.id.follow_user, Menu.NONE, R.string.twitter_menu_follow_user);

                    } else {
                        menu.setHeaderTitle(userName);
                        menu.add(selectedTweetIndex, R.id.share, Menu.NONE, R.string.twitter_menu_share);
                        // With a known screen name, the follow label includes it as "@name".
                        menu.add(selectedTweetIndex, R.id.follow_user, Menu.NONE, rowView.getContext()
                                .getString(R.string.twitter_menu_follow_username, "@"+screenName));
                    }
                }
            }
        }
    }

    public TweetListAdapter(Context context, ArrayList<Tweet> tweetList) {
        super();
        this.context = context;
        inflater = LayoutInflater.from(context);

        this.rowLayoutId = R.layout.twitter_list_row;
        this.descriptionId = R.id.twitter_description;
        this.dateId = R.id.twitter_date;
        this.thumbnailId = R.id.thumbnail;
        this.nameId = R.id.twitter_name;
        this.screenNameId = R.id.twitter_screenname;

        this.tweets = tweetList;

        accentColor = ThemeUtils.resolveColor(context, R.attr.colorAccent);
    }

    /**
     * Get the tweet at the given position.
     * @param tweetIdx int.
     */
    public Tweet getTweet(int tweetIdx) {
        // Throws IndexOutOfBoundsException for a position outside the list; openTweet catches
        // that.
        return tweets.get(tweetIdx);
    }

    /**
     * Open a tweet in the default Twitter app.
     * @param context the Activity's context used to start the Intent.
     * @param position The Adapter position to open.
     * @param menuOption 1 for the user's timeline, anything else for the tweet.
     */
    public void openTweet(Context context, int position, int menuOption) {
        if ((position >= 0) && (getItemCount() != 0)) {

            Tweet tweet = null;
            try {
                tweet = getTweet(position);
            }
            catch (IndexOutOfBoundsException e) {}

            if (tweet != null) {
                // The app URL is tried first; the web URL is built only if the Twitter app can't
                // handle it.
                String tweetUrl = buildTweetUrl(tweet, menuOption, true);

                if ((tweetUrl != null) && (!tweetUrl.equals(""))) {
                    try {
                        Intent goToApp = new Intent(Intent.ACTION_VIEW);
                        goToApp.setData(Uri.parse(tweetUrl));
                        goToApp.addCategory(Intent.CATEGORY_BROWSABLE);
                        // The intent is limited to the Twitter app's package, so when that app is
                        // missing the launch throws ActivityNotFoundException and the fallbacks
                        // run.
                        goToApp.setPackage("com.twitter.android");
                        context.startActivity(goToApp);
                    } catch (ActivityNotFoundException e) {
                        tweetUrl = buildTweetUrl(tweet, menuOption, false);
// Try to open in the default app instead.
                        try {
                            ContactIntents.openInApp(context, tweetUrl);
                        } catch (ActivityNotFoundException ex) {
// Open in browser instead.
                            try {
                                ContactIntents.openInBrowser(context, tweetUrl);
                            } catch (ActivityNotFoundException anf) {
                                Toast.makeText(context, R.string.error_loading_twitter_url, Toast.LENGTH_SHORT)
                                        .show();
                            }
                        }
                    }
                }
            }
        }
    }

    /************* start of adapter overrides ******************************/

    /**
     * Get the total number of rows.
     */
    @Override
    public int getItemCount() {
        // tweets must be non-null, because the count is read straight from it.
        return tweets.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        TweetViewHolder holder = (TweetViewHolder)viewHolder;
        if (holder != null) {
            Tweet tweet = tweets.get(position);

            if ((tweet != null) && (tweet.hasStatus())) {
                if (holder.thumbnailView != null) {
// Image URL.
                    String imageURL = (tweet.imageUrl != null) ? tweet.imageUrl : "";
                    ImageRequest request = new ImageRequest(holder.thumbnailView, imageURL);
                    // The tag records the URL this view is waiting for, and it is cleared below
                    // once a cached image is set.
                    holder.thumbnailView.setTag(imageURL);

                    ImageLoader loader = imageLoader;
                    Bitmap bitmap;
                    BitmapDrawable image;
                    if (loader.cache.contains(imageURL) && (bitmap = loader.cache.get(imageURL)) != null) {
                        image = new BitmapDrawable(bitmap);
                    } else {
                        // Queue the download and make sure the loader thread is running.
                        ImageLoader.QueuedImage queued = loader.new QueuedImage();
                        queued.url = imageURL;
                        queued.request = request;
                        loader.queue.add(queued);
                        // A Thread can be started only once, so a new thread starts in the NEW
                        // state and a TERMINATED one is replaced by a fresh thread on the same
                        // worker; a running thread is left as it is.
                        if (loader.thread.getState() == Thread.State.NEW) {
                            loader.thread.start();
                        } else if (loader.thread.getState() == Thread.State.TERMINATED) {
                            loader.thread = new Thread(loader.worker);
                            loader.thread.start();
                        }
                        // The placeholder shows until the picture arrives, not the recycled row's.
                        holder.thumbnailView.setImageResource(R.drawable.twitter_thumbnail_placeholder);
                        image = null;
                    }

                    if (image != null) {
                        holder.thumbnailView.setImageDrawable(image);
                        holder.thumbnailView.setTag(null);
                    }
                }
                String name = tweet.getUserName();
                String screenName = tweet.getScreenName();

                // When the name is empty, the screen name moves into the name slot: name "" with
                // screen name "abc" shows "@abc" and an empty screen-name field.
                if (!screenName.equals("")) {
                    screenName = "@" + screenName;
                }
                if (name.equals("")) {
                    name = screenName;
                    screenName = "";
                }

                if (holder.nameView != null) {
                    holder.nameView.setText(name);
                }
                if (holder.screenNameView != null) {
                    holder.screenNameView.setText(screenName);
                }
                if (holder.textView != null) {

                    // The length is of the raw text, and applyEntitySpan clamps entity offsets to
                    // it.
                    int len = tweet.getText().length();
                    // BufferType.SPANNABLE makes getText return a Spannable, which the casts below
                    // need.
                    holder.textView.setText(tweet.getText(), TextView.BufferType.SPANNABLE);
// Highlight users.
                    UserMentionEntity[] entities = (tweet.status != null)
                                ? tweet.status.getUserMentionEntities()
                                : null;

                    if (entities != null) {
                        Spannable s = (Spannable) holder.textView.getText();

                        for (UserMentionEntity entity : entities) {

                            holder.applyEntitySpan(s, entity.getStart(), entity.getEnd(), len);
                        }
                    }
// Highlight the hash tags.
                    HashtagEntity[] hashTags = (tweet.status != null) ? tweet.status.getHashtagEntities()
                                                                      : null;

                    if (hashTags != null) {
                        Spannable s = (Spannable) holder.textView.getText();

                        for (HashtagEntity hashTag : hashTags) {
                            holder.applyEntitySpan(s, hashTag.getStart(), hashTag.getEnd(), len);
                        }
                    }
// Highlight the URLs.
                    URLEntity[] urlEntities = (tweet.status != null) ? tweet.status.getURLEntities()
                            : null;

                    if (urlEntities != null) {
                        Spannable s = (Spannable) holder.textView.getText();

                        for (URLEntity urlEntity : urlEntities) {
                            holder.applyEntitySpan(s, urlEntity.getStart(), urlEntity.getEnd(), len);
                        }
                    }
                }
                if (holder.dateView != null) {
                    Date createdAt = (tweet.status != null) ? tweet.status.getCreatedAt() : null;
                    Date currentDate = new Date();
                    if (createdAt != null) {
                        holder.dateView.setText(RelativeTime.format(createdAt, currentDate));
                    } else {
                        holder.dateView.setText("");
                    }
                }
            }
        }
    }

    /**
     * Make a view to hold each row.
     * @param parent Parent ViewGroup.
     * @param viewType View type - not used.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent supplies layout params, but attachToRoot is false because RecyclerView
        // attaches rows itself.
        View rowView = LayoutInflater.from(parent.getContext())
                .inflate(rowLayoutId, parent, false);
        return new TweetViewHolder(rowView);
    }

    /**
     * Return a unique id for the position of an item in the data set.
     * @param position The position of an item in the data set.
     * @return Unique id for the item.
     */
    @Override
    public long getItemId(int position) {
        // The tweet id serves as the stable id, or NO_ID for a tweet with no status.
        Tweet tweet = tweets.get(position);
        long tweetId = RecyclerView.NO_ID;
        if ((tweet != null) && tweet.hasStatus()) {
            tweetId = tweet.getId();
        }
        return tweetId;
    }
}
