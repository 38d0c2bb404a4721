package funny.song.equalizer.music.player;

interface IMediaPlaybackService {
    /** Replaces the queue with the list, plays the track at the position; the list's id is kept. */
    void open(in long[] list, int position, long sourceListId);
    /** Mode 2 plays the tracks now, right after the current one; any other mode appends them. */
    void enqueue(in long[] list, int action);
    long[] getQueue();
    int getQueueSize();
    int getQueuePosition();
    void setQueuePosition(int index);
    void removeQueueItem(int index);
    /** Removes the tracks from the queue wherever they stand. */
    void removeTracks(in long[] ids);
    /** 0 for the current track, which stays; else removes the track and returns how many went. */
    int removeTrack(long id);
    /** Builds a queue from the library when the queue is empty, and plays it. */
    void reload();
    /** The id of the list the queue was played from. */
    long getSourceListId();
    boolean isPlaying();
    /** Whether the current queue item is a file that can be played. */
    boolean isCurrentTrackPlayable();
    void play();
    void pause();
    void next();
    void prev();
    long getPosition();
    long seek(long position);
    long duration();
    long getAudioId();
    long getAlbumId();
    long getArtistId();
    String getTrackName();
    String getArtistName();
    String getAlbumName();
    String getPath();
    int getShuffleMode();
    void setShuffleMode(int mode);
    int getRepeatMode();
    void setRepeatMode(int mode);
}
