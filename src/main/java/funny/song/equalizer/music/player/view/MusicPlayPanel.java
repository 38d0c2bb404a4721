/*
 * Compact now-playing bar that inflates a layout holding album art, a title, a summary and
 * play/next buttons. It fills them either from the track id stored under the preference key
 * cur_music_id, looked up in the MediaStore song and album tables, or from the playback service
 * through IMediaPlaybackService. loadCurrentTrack tries the stored id first and falls back to
 * updateBottomPanel when no song row is read; both paths end in setTitleAndSummary. Clicks on the
 * four child views go through onClick to this class's own MusicPanelClickListener methods, which
 * forward to the listener given to setBottomListener and log analytics events. The play/pause
 * bitmaps and the image resizer are created on first use and given up by release.
 */
package funny.song.equalizer.music.player.view;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import funny.song.equalizer.music.player.AppContext;
import funny.song.equalizer.music.player.IMediaPlaybackService;
import funny.song.equalizer.music.player.R;
import funny.song.equalizer.music.player.cardview.CardView;
import funny.song.equalizer.music.player.model.AlbumInfo;
import funny.song.equalizer.music.player.analytics.MusicAnalytics;
import funny.song.equalizer.music.player.utils.ImageCache;
import funny.song.equalizer.music.player.utils.ImageResizer;
import funny.song.equalizer.music.player.utils.Logger;
import funny.song.equalizer.music.player.utils.MediaQuery;
import funny.song.equalizer.music.player.utils.MusicPanelClickListener;
import funny.song.equalizer.music.player.utils.MusicUtils;

public class MusicPlayPanel extends FrameLayout implements View.OnClickListener, MusicPanelClickListener {


    public ImageView albumImg;
    public ImageView nextBtn;
    public ImageView playBtn;
    public TextView titleText;
    public TextView summaryText;

    public CardView albumImgCard;
    /**
     * Created on first use by getSmallPanelImageResizer; release flushes and clears its cache but
     * keeps the instance.
     */
    ImageResizer smallPanelImageResizer;

    private MusicPanelClickListener bottomListener;
    /**
     * pauseBitmap and playBitmap are loaded from raw resources on first use and recycled by
     * release, after which the getters load them again.
     */
    private Bitmap pauseBitmap;
    private Bitmap playBitmap;
    private View bottomShadow;

    /**
     * Cached after the first non-null getDefaultArtwork result and never cleared by release.
     */
    private Bitmap defaultBitmap;

    public MusicPlayPanel(Context context) {
        this(context, null);
    }

    public MusicPlayPanel(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MusicPlayPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * Every shorter constructor chains here, so the panel is always built through the
     * four-argument super constructor.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public MusicPlayPanel(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // The transparent background is set only on API 23 and above, where the getColor overload
        // that takes a theme exists.
        if (Build.VERSION.SDK_INT >= 23) {
            setBackgroundColor(getResources().getColor(android.R.color.transparent, null));
        }
        initViews(context);
    }

    private void initViews(Context context) {
        // inflate attaches the layout to this FrameLayout, so the findViewById lookups below
        // search its children and must run after it.
        inflate(context, R.layout.music_play_panel, this);
        albumImg = (ImageView) findViewById(R.id.album_img);
        albumImgCard = (CardView) findViewById(R.id.album_img_card);
        nextBtn = (ImageView) findViewById(R.id.next_btn);
        playBtn = (ImageView) findViewById(R.id.play_btn);
        View bottomView = findViewById(R.id.bottom_panel);
        titleText = (TextView) findViewById(R.id.music_title);
        summaryText = (TextView) findViewById(R.id.music_summary);
        bottomShadow = findViewById(R.id.bottom_shadow);

        // All four views share onClick, which tells them apart by view id.
        nextBtn.setOnClickListener(this);
        playBtn.setOnClickListener(this);
        bottomView.setOnClickListener(this);
        albumImg.setOnClickListener(this);
    }

    /**
     * GONE and INVISIBLE both fade the shadow to transparent over 200 ms, and any other value
     * fades it back in. The shadow's own visibility never changes, so it keeps its layout space.
     */
    public void setVisibilityBottomShadow(int visibility) {
        if(visibility==View.GONE || visibility==View.INVISIBLE) {
            bottomShadow.animate().alpha(0).setDuration(200).start();
        } else {
            bottomShadow.animate().alpha(1).setDuration(200).start();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * The resizer targets the notification album image size, and its cache builder is given a
     * memory cache size of 100. Later calls return the same instance.
     */
    public ImageResizer getSmallPanelImageResizer() {
        if (smallPanelImageResizer == null) {
            ImageCache.Builder builder = new ImageCache.Builder();
            builder.setMemCacheSize( 100 );
            smallPanelImageResizer = new ImageResizer( getContext(), getContext().getResources().getDimensionPixelSize( R.dimen.music_notification_album_img_size ) );
            smallPanelImageResizer.setCacheBuilder( builder );
        }
        return smallPanelImageResizer;
    }

    /**
     * Cache flush and clear are asynchronous, so this returns before they finish. Both bitmaps are
     * nulled after recycling so the lazy getters load fresh ones instead of handing a recycled
     * bitmap to playBtn.
     */
    public void release() {
        if (smallPanelImageResizer != null) {
            smallPanelImageResizer.flushCacheAsync();
            smallPanelImageResizer.clearCacheAsync();
        }
        if (pauseBitmap != null && !pauseBitmap.isRecycled()) {
            pauseBitmap.recycle();
            pauseBitmap = null;
        }
        if (playBitmap != null && !playBitmap.isRecycled()) {
            playBitmap.recycle();
            playBitmap = null;
        }
    }

    private Bitmap getPauseBitmap() {
        if(pauseBitmap == null) {
            pauseBitmap = AppContext.getInstance().loadRawResourceBitmap(R.drawable.music_panel_pause);
        }
        return pauseBitmap;
    }

    private Bitmap getPlayBitmap() {
        if(playBitmap==null) {
            playBitmap = AppContext.getInstance().loadRawResourceBitmap(R.drawable.music_panel_play);
        }
        return playBitmap;
    }

    /**
     * Shows the pause image while the service reports playing, and the play image otherwise,
     * including when service is null. A RemoteException leaves the current image unchanged.
     */
    public void setPauseBtnImg(IMediaPlaybackService service) {
        try {
            if (service != null) {
                boolean playing = service.isPlaying();
                playBtn.setImageBitmap( playing ? getPauseBitmap() : getPlayBitmap() );
            } else {
                playBtn.setImageBitmap(getPlayBitmap());
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each TextView is updated only if it was found in the inflated layout.
     */
    private void setTitleAndSummary(String title, String summary) {
        if (titleText != null) {
            titleText.setText( title );
        }
        if (summaryText != null) {
            summaryText.setText( summary );
        }
    }

    /**
     * Does nothing when service is null. The literal "<unknown>" for artist or album is replaced
     * with a localized string before the empty check, so it counts as non-empty. For example,
     * artist "<unknown>" with an empty album formats track_summary_title with the empty album and
     * the localized unknown-artist text. Only when both are empty is main_artist_enter used, and
     * default art is shown if the title is also empty. An empty title is displayed as the app
     * name.
     */
    public void updateBottomPanel(IMediaPlaybackService service) {
        if (service != null) {
            try {
                String artist = service.getArtistName();
                String album = service.getAlbumName();
                String title = service.getTrackName();
                if ("<unknown>".equals( artist )) {
                    artist = getResources().getString( R.string.unknow_artist );
                }
                if ("<unknown>".equals( album )) {
                    album = getResources().getString( R.string.unknow_album );
                }
                String summary;
                if (TextUtils.isEmpty( artist ) && TextUtils.isEmpty( album )) {
                    summary = getResources().getString( R.string.main_artist_enter );
                    if (TextUtils.isEmpty( title )) {
                        showDefaultAlbumArt();
                    }
                } else {
                    summary = getResources().getString( R.string.track_summary_title, album, artist );
                }
                setTitleAndSummary( TextUtils.isEmpty( title ) ? getResources().getString( R.string.app_name ) : title, summary );
            } catch (RemoteException e) {
                Logger.error("MusicPlayPanel", "update bottom panel fail");
                e.printStackTrace();
            }
        }
    }


    /**
     * Synchronized on the panel, so two calls never run the body at once. It reads the stored id
     * (-1 when absent), queries that song row, and builds an AlbumInfo whose artist field holds
     * the title column, coverUrl holds the formatted album/artist text and name holds the
     * album_art path. Any exception is printed and swallowed.
     */
    synchronized public void loadCurrentTrack(IMediaPlaybackService service) {
        Cursor trackCursor = null;
        AlbumInfo mAlbumInfo = null;
        Bitmap bg = null;
        Context mContext = AppContext.getInstance().getContext();
        long prefId = AppContext.getInstance().getPreferences().getLong( "cur_music_id", -1);
        Cursor c = null;
        try {
            ContentResolver contentResolver = mContext.getContentResolver();
            // With no stored id, c stays null and control goes straight to the service fallback.
            if (prefId != -1) {
                c = contentResolver
                        .query( MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaQuery.songSizeProjection, "_id=" + prefId, null, null );
            }
            Log.d("MusicPlayPanel", "cursor query: " + (c != null ? c.getCount(): null) );
            // A cursor with zero rows also leaves mAlbumInfo null, so the service fallback runs.
            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    // trackCursor aliases c, so closing trackCursor below also closes c; the outer
                    // finally then skips it through the isClosed check.
                    trackCursor = c;
                    AlbumInfo albumInfo = new AlbumInfo();
                    albumInfo.artist = trackCursor
                            .getString( trackCursor.getColumnIndex( "title" ) );
                    String mArtist = trackCursor
                            .getString( trackCursor.getColumnIndex( "artist" ) );
                    if ("<unknown>".equals( mArtist )) {
                        mArtist = mContext.getResources().getString( R.string.unknow_artist );
                    }
                    String mAlbum = trackCursor
                            .getString( trackCursor.getColumnIndex( "album" ) );
                    if ("<unknown>".equals( mAlbum )) {
                        mAlbum = mContext.getResources().getString( R.string.unknow_album );
                    }
                    // coverUrl holds display text, not a URL: album X and artist Y are formatted
                    // through track_summary_title.
                    albumInfo.coverUrl = getResources().getString( R.string.track_summary_title, mAlbum, mArtist );
                    long mAlbumId = trackCursor
                            .getLong( trackCursor.getColumnIndex( "album_id" ) );
                    // The song cursor is closed and the variable nulled before the album query
                    // reuses it, so the inner finally only closes the album cursor.
                    trackCursor.close();
                    trackCursor = null;

                    // Album ids of zero or below skip the album-art lookup, which leaves
                    // albumInfo.name null and sends control to the artwork fallback.
                    if (mAlbumId > 0) {
                        try {
                            trackCursor = contentResolver.query( MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, MediaQuery.albumArtProjection, "_id=" + mAlbumId, null, null );
                            if (trackCursor != null) {

                                if (trackCursor.getCount() > 0) {
                                    trackCursor.moveToFirst();
                                    albumInfo.name = trackCursor.getString( trackCursor.getColumnIndex( "album_art" ) );
                                }
                            }
                        } finally {
                            if (trackCursor != null && !trackCursor.isClosed())
                                trackCursor.close();
                            trackCursor = null;
                        }
                    }
                    // With an album_art path, the file is decoded at the resizer's size. If
                    // decoding returns null, MusicUtils.getArtwork is tried with the artist and
                    // the title instead.
                    if (!TextUtils.isEmpty( albumInfo.name )) {
                        if (bg == null) {
                            bg = getSmallPanelImageResizer().decodeFile( albumInfo.name, false );
                            mAlbumInfo = albumInfo;
                        }
                        if (bg != null) {
                            albumImg.setImageBitmap( bg );
                            setCardBackground( bg );
                        } else {
                            bg = MusicUtils.getArtwork( getSmallPanelImageResizer(), mArtist, albumInfo.artist, -1, false );
                            albumImg.setImageBitmap( bg );
                            setCardBackground( bg );
                            mAlbumInfo = albumInfo;
                        }
                    } else {
                        // Without an album_art path, artwork is looked up from the artist and
                        // title alone, with -1 passed in the album id position.
                        if (bg == null) {
                            bg = MusicUtils.getArtwork( getSmallPanelImageResizer(), mArtist, albumInfo.artist, -1, false );
                            mAlbumInfo = albumInfo;
                        }
                        albumImg.setImageBitmap( bg );
                        setCardBackground( bg );
                    }
                }
            }
            // mAlbumInfo is null only when no song row was read. The service text is used instead,
            // and default art is shown when the service reports a duration of zero or less.
            if (mAlbumInfo == null) {
                if (service != null) {
                    updateBottomPanel( service );
                    if (service.duration() <= 0) {
                       showDefaultAlbumArt();
                    }
                }
            } else {
                // For the stored track, the title goes on the first line and the formatted
                // album/artist text below it.
                setTitleAndSummary( mAlbumInfo.artist, ( mAlbumInfo.coverUrl ) );
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null && !c.isClosed())
                c.close();
        }
    }

    /**
     * Sets the card background to the bitmap's dominant colour and its shadow to that colour
     * passed through adjustAlpha with 0.2.
     */
    private void setCardBackground(@NonNull Bitmap bitmap) {
        if(albumImgCard!=null) {
            int albumColor = MusicUtils.getDominantColor(bitmap);
            albumImgCard.setBackgroundShadowColor(MusicUtils.adjustAlpha(0.2f, albumColor));
            albumImgCard.setCardBackgroundColor(albumColor);


        }
    }

    /**
     * When no default artwork is available, the current image stays in place.
     */
    private void showDefaultAlbumArt() {
        if (defaultBitmap == null) {
            defaultBitmap = MusicUtils.getDefaultArtwork();
        }
        if (defaultBitmap != null) {
            albumImg.setImageBitmap(defaultBitmap);
        }
    }

    public void setBottomListener(MusicPanelClickListener listener) {
        this.bottomListener = listener;
    }

    @Override
    public void onPlayClick() {
        // The button is disabled only while the listener callback runs on this thread, and it is
        // re-enabled as soon as the callback returns.
        playBtn.setEnabled( false );
        if (bottomListener != null) {
            bottomListener.onPlayClick();
        }
        playBtn.setEnabled( true );
    }

    @Override
    public void onNextClick() {
        nextBtn.setEnabled( false );
        if (bottomListener != null) {
            bottomListener.onNextClick();
        }
        nextBtn.setEnabled( true );
    }


    @Override
    public void onBottomClick(View view) {
        // Forwards only when a listener is set; otherwise the click is dropped, as in
        // onImageClick.
        if (bottomListener != null) {
            bottomListener.onBottomClick(view);
        }
    }

    @Override
    public void onImageClick(View view) {
        if (bottomListener != null) {
            bottomListener.onImageClick(view);
        }
    }

    @Override
    public void onClick(View view) {
        // Image and panel clicks both log MU_014 and pass albumImg as the view, even for the
        // panel. The play button logs no event.
        switch (view.getId()) {
            case R.id.album_img:
                onImageClick( albumImg );
                MusicAnalytics.logEventName( "MU_014" );
                break;
            case R.id.bottom_panel:
                onBottomClick( albumImg );
                MusicAnalytics.logEventName( "MU_014" );
                break;
            case R.id.play_btn:
                onPlayClick();
                break;
            case R.id.next_btn:
                onNextClick();
                MusicAnalytics.logEventName( "MU_002" );
                break;
        }
    }
}
