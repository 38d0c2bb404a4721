/*
 * Fills a grid of playlist tiles, each with a cover image and the entry's artist text, from a list
 * set with setPlaylists. Covers are requested from the shared GridImageLoader singleton. When that
 * loader reports no art for an id, the tile shows either the bitmap it returned or a default
 * drawable chosen from the id.
 */
package funny.song.equalizer.music.player.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import funny.song.equalizer.music.player.AppContext;
import funny.song.equalizer.music.player.R;
import funny.song.equalizer.music.player.model.AlbumInfo;
import funny.song.equalizer.music.player.model.MediaEntry;
import funny.song.equalizer.music.player.utils.GridImageLoader;
import funny.song.equalizer.music.player.utils.MusicUtils;

import java.util.List;

public class PlaylistGridAdapter extends BaseAdapter{
	
	private Context context;
    private List<MediaEntry> playlists;
    private GridImageLoader imageLoader;

	public PlaylistGridAdapter(Context context) {
        this.context = context;
        // The field is always null during construction, so the singleton is always fetched here.
        if (imageLoader == null) {
        	imageLoader = GridImageLoader.getInstance();
		}
    }
	
	public void setPlaylists(List<MediaEntry> playlists) {
		this.playlists = playlists;
	}
	
	@Override
	public int getCount() {
		return playlists != null ? playlists.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Only the upper bound is checked; an index at or past the size yields null.
		return playlists != null && position < playlists.size() ? playlists.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        GridViewHolder holder = null;
        if (null == convertView) {
            holder = new GridViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.playlist_grid_item, null);
            holder.coverImage = (ImageView) convertView.findViewById(R.id.playlist_album);
            holder.titleText = (TextView) convertView.findViewById(R.id.playlist_title);
            convertView.setTag(holder);
        } else {
            holder = (GridViewHolder) convertView.getTag();
        }
        AlbumInfo item = (AlbumInfo) getItem(position);
    	if (null != item) {
    		// Tags the image with the entry id before the loader is asked for art for that same
    		// id.
    		holder.coverImage.setTag(item.id);
    		Bitmap bitmap = imageLoader.displayAlbumArt(holder.coverImage, item.id, item.id);
    		// When the loader has art for this id, the image is left as the displayAlbumArt call
    		// set it. Otherwise the returned bitmap is shown if there is one, or else a default
    		// picked from the id.
    		if (!imageLoader.hasAlbumArt(item.id)) {
    			if (bitmap == null) {
        			// The long id is cast to int before it picks the default resource.
        			holder.coverImage.setImageDrawable(AppContext
        					.getInstance().getContext().getResources().getDrawable(MusicUtils.getDefaultAlbumResId((int)item.id, false)));
			   	} else {
			        holder.coverImage.setImageBitmap(bitmap);
    		    }
		    }
            holder.titleText.setText(item.artist);
        }
		return convertView;
	}

	class GridViewHolder {
        ImageView coverImage;
        TextView titleText;
    }
}
