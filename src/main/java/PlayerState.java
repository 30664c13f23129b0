/**
 * The hero, pool slot 0: moved by the arrow keys (a double tap runs), carries a crate with fire.
 * States: 1 standing, 2 walking, 3 running.
 */
public final class PlayerState extends Sprite2
{
	static Sprite2 effect;
	static int coins;
	static final int maxHealth = 60;
	static int powerTicks;
	static Sprite2 carried;

	int health;
	// Ticks the hero stands still after taking the power
	int introTicks;

	boolean spawn(int id, int index, boolean force)
	{
		health = maxHealth;
		introTicks = 0;
		return super.spawn(id, index, force);
	}

	/**
	 * The camera follows the hero; after a continue he is safe for a while, and a power that the
	 * checkpoint kept starts again with its effect.
	 */
	void activate()
	{
		super.activate();
		GameCanvas.setCameraFollow(true);
		GameCanvas.setCameraTarget(posX >> 8, posY >> 8);
		if (powerTicks > 0 && effect == null)
			startPower(powerTicks);
		if (continueFlag != 0)
		{
			continueFlag = 0;
			setFlags(0x02000000);
			values[7] = 40;
		}
	}

	/**
	 * Gives the hero the power for ticks, with its effect around him.
	 */
	static void startPower(int ticks)
	{
		powerTicks = GameCanvas.flashCountdown = ticks;
		if (effect == null)
			effect = create(8, 5, 8, 9, true);
	}

	void update()
	{
		if (health <= 0)
			return;
		if (hasFlags(0x02000000) && --values[7] <= 0)
			clearFlags(0x02000000);
		if (introTicks > 0)
		{
			introTicks--;
			return;
		}
		final int dx = (GameCanvas.isHeld(8) ? 1 : 0) - (GameCanvas.isHeld(4) ? 1 : 0);
		final int dy = (GameCanvas.isHeld(2) ? 1 : 0) - (GameCanvas.isHeld(1) ? 1 : 0);
		if (dx == 0 && dy == 0)
		{
			if (state != 1)
			{
				state = 1;
				setAction(0);
			}
		}
		else
		{
			if (state == 1)
				setAction(1);
			if (GameCanvas.isDoubleTapped(15))
				state = 3;
			else if (state == 1)
				state = 2;
			final int speed = GameCanvas.objectTypeParams[typeId] << (state == 3 ? 9 : 8);
			posX += dx * speed;
			posY += dy * speed;
			if (dx != 0)
				flip = dx < 0;
			GameCanvas.resolveCollisions(0);
		}
		if (GameCanvas.isPressed(16384))
			carry();
		if (GameCanvas.cameraFollow)
			GameCanvas.setCameraTarget(posX >> 8, posY >> 8);
	}

	/**
	 * Puts the carried crate down in front of the hero, or picks up a crate he touches.
	 */
	private void carry()
	{
		if (carried != null)
		{
			carried.posX = posX + ((flip ? -30 : 30) << 8);
			carried.posY = posY;
			carried = null;
		}
		else
		{
			for (int i = GameCanvas.firstActive; i >= 0; i = GameCanvas.nextActive[i])
			{
				if (GameCanvas.objectPool[i].typeId == 5 && GameCanvas.objectPool[i].touchesHero())
					carried = GameCanvas.objectPool[i];
			}
		}
		GameCanvas.sendMusicCommand(10);
	}

	/**
	 * Blinks the HUD, shakes the screen and keeps the hero safe for 30 ticks. At no health the
	 * continue screen opens.
	 */
	void hurt(int damage)
	{
		health -= damage;
		setFlags(0x02000000);
		values[7] = 30;
		GameCanvas.hud.setFlags(0x40004000);
		GameCanvas.needsRedraw = true;
		GameCanvas.shakeActive = true;
		GameCanvas.shakeTicks = 4;
		GameCanvas.setFeedback(64);
		GameCanvas.sendMusicCommand(7);
		if (GameCanvas.versusMode)
		{
			// Each hit costs more of the versus clock.
			GameCanvas.versusPenalty++;
			GameCanvas.versusTimeLeft -= 10 * GameCanvas.versusPenalty;
		}
		if (health <= 0)
		{
			GameCanvas.setCameraFollow(false);
			GameCanvas.changeScreen(24);
		}
	}

	/**
	 * Ends the stand-still that the power starts.
	 */
	void skipIntro()
	{
		introTicks = 0;
	}
}
