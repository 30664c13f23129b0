/**
 * Track priorities for MusicPlayer.playSound: a request is dropped while a track of equal or
 * higher priority plays. Tracks 0-2 are music, the others sound effects.
 */
final class Sounds
{
	static final int[] priority = { 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2 };
}
