/*
 * Plays one MIDI resource at a time, chosen by index into tracks; Play first stops and closes any
 * current player, and a failure to create or start is only traced.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundManager {

	// track 0 plays in the menus, track 1 in the games
	public String[] tracks = { "/menu.mid", "/game.mid" };
	public Player player;

	public void Play(int track, int loopCount)
	{
		Stop();
		try {
			player = Manager.createPlayer(getClass().getResourceAsStream(tracks[track]), "audio/midi");
			player.setLoopCount(loopCount);
			player.start();
		} catch (Exception e) {
			MainCanvas.trace("Error Play " + track + " :" + e);
		}
	}

	public void Stop()
	{
		if(player != null)
		{
			try {
				player.stop();
			} catch (Exception e) {
				MainCanvas.trace("Error Stop " + e);
			}
			// Closed and cleared even when stop fails.
			player.close();
			player = null;
		}
	}
}
