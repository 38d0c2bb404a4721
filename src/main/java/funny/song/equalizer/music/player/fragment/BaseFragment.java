/*
 * An empty subclass of the platform Fragment that adds no behavior.
 */
package funny.song.equalizer.music.player.fragment;

import android.app.Fragment;

public class BaseFragment extends Fragment {
}
