package funny.song.equalizer.music.player;

interface IMediaPlaybackService {
}
