/*
 * A background thread drains a bounded queue of sound handles and plays each through one shared
 * Player. enqueue adds handles under the queue's lock; run sleeps 100 ms while the queue is empty,
 * otherwise plays and removes the head while holding that lock. playSound checks the GameCanvas
 * on/off flags, per-handle priority and the current track, then switches or restarts the shared
 * player at the handle's start time and records currentTrack. stopPlayer halts it and clears
 * currentTrack. Nothing queued plays until startThread has been called.
 */
import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer implements Runnable
{
	private boolean running;
	private int maxQueued;
	private Vector queue;
	private static GameCanvas game;
	public static Player player = null;
	
	public MusicPlayer(GameCanvas gc)
	{
		running = false;
		maxQueued = 5;
		queue = new Vector(maxQueued);
		game = gc;
	}
	
	public final void startThread()
	{
		if ( !running )
		{
			running = true;
			Thread t = new Thread( this );
			t.start();
		}
	}
	

	public final void run()
	{
		while(running)
		{
			// has anything been queued?
			if(queue.size() == 0)
			{
				// No. Take a nap, without the lock, so enqueue never waits on it
				try { Thread.sleep( 100 ); } catch (Exception e) { }
				continue;
			}
			synchronized(queue)
			{
				try
				{						
					// Yes. Get the next queued sound to play
					int index = ((Integer)queue.firstElement()).intValue();
					// The head is removed only after the play call, so it stays queued until it
					// has been handled.
					playSound( index );
					// Done with that sound - take it off the queue
					queue.removeElementAt( 0 );
				}
				catch (Exception e) { }
			}
		}
		try { queue.removeAllElements(); } catch(Exception e) { }
		queue = null;
		game = null;
	}



	static final void playSound(int handle)
	{

		if (handle == -1)
		{
			return;
		}

		// Handles 0–2 depend on musicOn, and all others on soundOn.
		if
		( 
			!
			( 
				(handle == 2) 
				|| (handle == 1)
				|| (handle == 0)
			)
		)
		{
			if (!GameCanvas.soundOn)
			{
				return;
			}
		}
		else if (!GameCanvas.musicOn)
        {
			return;
		}

		if (GameCanvas.currentTrack != -1)
		{
			// A playing track whose priority is at least the new one's blocks it. For example,
			// current priority 3 against new priority 2 drops the new sound while the player is
			// STARTED.
			if ( Sounds.priority[GameCanvas.currentTrack] >= Sounds.priority[handle] )
			{
				if (player.getState () == Player.STARTED)
				{
					return;
				}
			}

		}
		// Don't restart this track if it is already playing.
		if (GameCanvas.currentTrack  != -1 && handle  != -1)
		{
			if (GameCanvas.currentTrack == 2 && GameCanvas.currentTrack == handle  )
			{
				if (player.getState () == Player.STARTED)
				{
					return;
				}
			}
		}

		try
		{
			// A different track stops the player and applies that handle's volume. The same track
			// only seeks back to trackTimes[handle][0].
			if (GameCanvas.currentTrack != handle)
			{
				if (player.getState () == Player.STARTED)
				{
					player.stop ();
				}
				
				final VolumeControl vc = (VolumeControl)player.getControl( "VolumeControl" );
				vc.setLevel ( GameCanvas.trackVolumes[handle]);
				
				player.setMediaTime (GameCanvas.trackTimes[handle][0]);
			}
			else
			{
				player.setMediaTime (GameCanvas.trackTimes[handle][0]);
			}
			GameCanvas.currentTrack  = handle;
			GameCanvas.trackStartMillis = System.currentTimeMillis ();
			player.start ();
		}
		catch (Exception exception)
		{

		}


	}
	
	public final void enqueue(int index)
	{
		synchronized(queue)
		{
			// Once five handles are waiting, new ones are discarded instead of blocking the
			// caller.
			if(queue.size() < maxQueued)
				queue.addElement(new Integer(index));
		}
	}
	
	static final void stopPlayer(int handle)
	{
		if (handle == -1)
			return;
		try
		{
			if (MusicPlayer.player == null)
				return;
	
			if (MusicPlayer.player.getState() == Player.STARTED)
				MusicPlayer.player.stop();
			System.gc();
			// A currentTrack of -1 makes the next playSound skip both priority checks.
			GameCanvas.currentTrack  = -1;
	
		}
		catch (Exception _ex) {}

	}
	
}
