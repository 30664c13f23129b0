import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A game object in GameCanvas.objectPool, spawned from a level's object record.
 *
 * Record layout (shorts, from objectStateOffset[i]; 10 + n words, loaded from /s):
 * 0 type id, 1 flags, 2 x, 3 y (pixels), 4 depth, 5 default action, 6-9 spawn rect left, top,
 * right, bottom (pixels), 10 on: extra words (a trigger's block kind).
 *
 * Flags: 0x01 gone (a spawn that is not forced is refused), 0x02 used, 0x04 spawned whatever the
 * view, 0x08 drawn, 0x10 loses 0x02 on leaving the view, 0x100 effect, 0x02000000 safe from
 * harm, 0x40000000 restart the animation, 0x80000000 in view (set every frame). Type flags (from
 * /c): 0x10 pushed out of walls, 0x20 solid, 0x40 pushed out of solid objects.
 *
 * values: 0 timer, 1 heading (256 a turn), 3-4 scripted target, 5 scripted speed, 7 safe ticks,
 * 24-27 hit box and 28-31 collision box, relative to the position.
 */
public class Sprite2
{
	static final int[] loadingIcons = { 1, 2, 3, 4 };
	static int continueFlag;
	static short[] spawnRect = new short[4];
	static short[] tempRect = new short[4];
	static int chainCount;
	static int chainBest;
	static int pushX;
	static int pushY;

	int poolIndex;
	int spawnIndex;
	int typeId;
	// 8.8 fixed point
	int posX;
	int posY;
	int flags;
	int depth;
	int state;
	int defaultAction;
	int scriptIndex = -1;
	int scriptStep;
	short[] values = new short[32];
	int action;
	int frame = -1;
	int frameTicks;
	int pose;
	boolean flip;

	/**
	 * A pooled object has no record; the HUD is not pooled.
	 */
	static final Sprite2 create(int type, int action, int flags, int depth, boolean pooled)
	{
		final Sprite2 s = pooled ? GameCanvas.spawnObject(-1, true) : new Sprite2();
		if (s != null)
		{
			s.typeId = type;
			s.flags = flags;
			s.depth = depth;
			s.defaultAction = action;
			s.activate();
		}
		return s;
	}

	static final void drawIcon(Graphics g, int icon, int x, int y)
	{
		GameCanvas.animations[GameCanvas.typeResources[20]].drawParts(icon, x, y, false);
	}

	/**
	 * Tile of the collision layer; outside the map is wall (10).
	 */
	static final int tileAt(int col, int row)
	{
		if (col < 0 || row < 0 || col >= GameCanvas.layerCols[2] || row >= GameCanvas.layerRows[2])
			return 10;
		return GameCanvas.layerTiles[2][row * GameCanvas.layerCols[2] + col];
	}

	static final void resetStatics()
	{
		PlayerState.carried = null;
		PlayerState.effect = null;
	}

	/**
	 * Leaves in pushX, pushY (8.8) the push that moves rect out of other's collision box and, with
	 * walls, out of every wall tile. Returns true if there is one.
	 */
	static final boolean collide(Sprite2 other, short[] rect, boolean walls)
	{
		pushX = 0;
		pushY = 0;
		if (other != null)
		{
			other.getBounds(1, spawnRect);
			pushOut(rect, 15);
		}
		for (int row = rect[1] / 28; walls && row <= (rect[3] - 1) / 28; row++)
		{
			for (int col = rect[0] / 28; col <= (rect[2] - 1) / 28; col++)
			{
				if (tileAt(col, row) == 10)
				{
					spawnRect[0] = (short) (col * 28);
					spawnRect[1] = (short) (row * 28);
					spawnRect[2] = (short) (col * 28 + 28);
					spawnRect[3] = (short) (row * 28 + 28);
					// A wall tile pushes only towards its open sides.
					pushOut(rect, (tileAt(col - 1, row) != 10 ? 1 : 0) | (tileAt(col + 1, row) != 10 ? 2 : 0)
							| (tileAt(col, row - 1) != 10 ? 4 : 0) | (tileAt(col, row + 1) != 10 ? 8 : 0));
				}
			}
		}
		return pushX != 0 || pushY != 0;
	}

	/**
	 * Takes the shortest way out of spawnRect through a side open in mask (1 left, 2 right, 4 up,
	 * 8 down), keeping the largest push on each axis.
	 */
	private static void pushOut(short[] rect, int open)
	{
		if (!GameCanvas.rectsIntersect(rect, spawnRect))
			return;
		final int[] push = { spawnRect[0] - rect[2], spawnRect[2] - rect[0], spawnRect[1] - rect[3], spawnRect[3] - rect[1] };
		int best = -1;
		for (int i = 0; i < 4; i++)
		{
			if ((open & 1 << i) != 0 && (best < 0 || Math.abs(push[i]) < Math.abs(push[best])))
				best = i;
		}
		if (best < 0)
			return;
		if (best < 2)
		{
			if (Math.abs(push[best]) << 8 > Math.abs(pushX))
				pushX = push[best] << 8;
		}
		else if (Math.abs(push[best]) << 8 > Math.abs(pushY))
			pushY = push[best] << 8;
	}

	/**
	 * Pushes GameCanvas.currentSprite out of the live objects whose type flags share a bit with
	 * mask, leaving out slot skip and the carried object.
	 */
	static final void resolveOverlap(short[] rect, int mask, int skip)
	{
		final Sprite2 cur = GameCanvas.currentSprite;
		for (int i = GameCanvas.firstActive; i >= 0; i = GameCanvas.nextActive[i])
		{
			final Sprite2 o = GameCanvas.objectPool[i];
			if (o != cur && i != skip && o != PlayerState.carried && (GameCanvas.objectTypeFlags[o.typeId] & mask) != 0
					&& collide(o, rect, false))
			{
				cur.posX += pushX;
				cur.posY += pushY;
				GameCanvas.rectTranslate(rect, pushX >> 8, pushY >> 8);
			}
		}
	}

	/**
	 * Steps the animation of every live effect once.
	 */
	static final void advanceEffects()
	{
		for (int i = GameCanvas.firstActive; i >= 0; i = GameCanvas.nextActive[i])
		{
			if (GameCanvas.objectPool[i].hasFlags(0x100))
				GameCanvas.objectPool[i].animate();
		}
	}

	/**
	 * Takes pool slot id for record index (or none when negative). An unforced spawn of a gone
	 * record is refused.
	 */
	boolean spawn(int id, int index, boolean force)
	{
		if (index >= 0)
		{
			final short[] d = GameCanvas.objectData;
			final int o = GameCanvas.objectStateOffset[index];
			if (!force && (d[o + 1] & 1) != 0)
				return false;
			typeId = d[o];
			flags = d[o + 1] & 0xff;
			posX = d[o + 2] << 8;
			posY = d[o + 3] << 8;
			depth = d[o + 4];
			defaultAction = d[o + 5];
		}
		poolIndex = id;
		spawnIndex = index;
		state = 1;
		scriptIndex = -1;
		scriptStep = 0;
		pose = 0;
		flip = false;
		for (int i = 0; i < values.length; i++)
			values[i] = 0;
		return true;
	}

	/**
	 * Refused for the carried object and for objects of a running block.
	 */
	boolean release()
	{
		return this != PlayerState.carried && (GameCanvas.activeBlock < 0 || scriptIndex < 0);
	}

	void activate()
	{
		setAction(defaultAction);
		applyPose();
	}

	/**
	 * Keeps the object's flags in its record for its next spawn.
	 */
	void deactivate()
	{
		setValue((short) 0x4001, flags & 0xff);
	}

	void preUpdate()
	{
		if (hasFlags(0x40000000))
		{
			clearFlags(0x40000000);
			setAction(action);
		}
		animate();
		final short[] v = GameCanvas.viewRect;
		final int x = posX >> 8;
		final int y = posY >> 8;
		if (x > v[0] - 64 && x < v[2] + 64 && y > v[1] - 64 && y < v[3] + 64)
			setFlags(0x80000000);
		else
			clearFlags(0x80000000);
	}

	void update()
	{
		switch (typeId)
		{
		case 1: // coin
		case 2: // gem
			if (touchesHero())
			{
				if (typeId == 2)
					GameCanvas.roundScores[3]++;
				else
				{
					PlayerState.coins += GameCanvas.objectTypeParams[typeId];
					if (GameCanvas.versusMode)
						GameCanvas.versusCoins++;
				}
				GameCanvas.needsRedraw = true;
				GameCanvas.sendMusicCommand(3 + typeId);
				remove();
			}
			break;
		case 3: // power
			if (touchesHero() && GameCanvas.activeBlock < 0)
			{
				PlayerState.startPower(GameCanvas.objectTypeParams[typeId] * 10);
				GameCanvas.hero.introTicks = 10;
				GameCanvas.setRoundTransition(true);
				GameCanvas.setFeedback(62);
				GameCanvas.sendMusicCommand(6);
				GameCanvas.changeScreen(15);
				remove();
			}
			break;
		case 5: // crate
			if (this == PlayerState.carried)
			{
				posX = GameCanvas.hero.posX;
				posY = GameCanvas.hero.posY - (26 << 8);
			}
			else
				GameCanvas.resolveCollisions(0);
			break;
		case 6: // trigger: starts the block that holds its record
			if (!hasFlags(1) && GameCanvas.activeBlock < 0 && touchesHero()
					&& (GameCanvas.activeBlock = GameCanvas.findBlockWithObject(spawnIndex)) >= 0)
			{
				GameCanvas.blockTrigger = spawnIndex;
				GameCanvas.goalSprite = this;
				state = getValue((short) 0x400a);
			}
			break;
		case 7: // exit
			if (touchesHero() && GameCanvas.activeBlock < 0)
				GameCanvas.pendingAdvance = true;
			break;
		case 8: // the power effect around the hero
			posX = GameCanvas.hero.posX;
			posY = GameCanvas.hero.posY;
			if (PlayerState.powerTicks == 0)
			{
				PlayerState.effect = null;
				remove();
			}
			break;
		case 11: // enemy
			updateEnemy();
			break;
		case 35: // checkpoint
			if (!hasFlags(2) && touchesHero())
			{
				GameCanvas.hero.setValue((short) 0x4002, GameCanvas.hero.posX >> 8);
				GameCanvas.hero.setValue((short) 0x4003, GameCanvas.hero.posY >> 8);
				GameCanvas.saveCheckpoint();
				setFlags(2);
				GameCanvas.setFeedback(63);
				GameCanvas.sendMusicCommand(8);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Wanders, chases the hero it sees within 160 px, flees him while he has the power, and is
	 * beaten by touching him then.
	 */
	private void updateEnemy()
	{
		final PlayerState hero = GameCanvas.hero;
		final int dx = (hero.posX - posX) >> 8;
		final int dy = (hero.posY - posY) >> 8;
		if (--values[0] <= 0)
		{
			values[0] = (short) GameCanvas.randomRange(8, 24);
			if (GameCanvas.approxHypot(dx, dy) < 160
					&& GameCanvas.lineOfSightClear(posX >> 8, posY >> 8, hero.posX >> 8, hero.posY >> 8))
			{
				state = 2;
				values[1] = (short) (GameCanvas.atan2Approx(dx, dy) + (PlayerState.powerTicks > 0 ? 128 : 0));
			}
			else
			{
				state = 1;
				values[1] = (short) GameCanvas.randomRange(0, 255);
			}
		}
		final int speed = GameCanvas.objectTypeParams[typeId] << (state == 2 ? 8 : 7);
		posX += GameCanvas.cosScaled(speed, values[1] & 0xff);
		posY += GameCanvas.sinScaled(speed, values[1] & 0xff);
		flip = dx < 0;
		GameCanvas.resolveCollisions(0);
		if (pushX != 0 || pushY != 0)
			values[0] = 0;
		if (!touchesHero() || GameCanvas.activeBlock >= 0)
			return;
		if (PlayerState.powerTicks > 0)
		{
			if (GameCanvas.versusMode)
			{
				GameCanvas.versusBeaten++;
				// Beaten within 40 ticks of the last one extends the chain.
				chainCount = GameCanvas.versusBonus < 40 ? chainCount + 1 : 1;
				GameCanvas.versusBonus = 0;
				if (chainCount > chainBest)
					chainBest = chainCount;
				GameCanvas.versusChains += chainCount - 1;
			}
			else
				GameCanvas.roundScores[2]++;
			GameCanvas.shakeActive = true;
			GameCanvas.shakeTicks = 2;
			GameCanvas.sendMusicCommand(9);
			remove();
		}
		else if (!hero.hasFlags(0x02000000))
			hero.hurt(GameCanvas.objectTypeParams[typeId] * 5);
	}

	/**
	 * Plays this object's entries of the running block up to blockStep. Entry: short step, byte
	 * op, byte a, short b, short c. Ops: 0 walk to (b, c) at a px a tick, 1 action b, 2 pose b,
	 * 3 message levelStrings[b] (a: overlay), 4 clear the message, 5 letterbox direction a, title b.
	 */
	void scriptUpdate()
	{
		final byte[] d = GameCanvas.blockData[GameCanvas.activeBlock][scriptIndex];
		for (int e; (e = scriptStep * 8) < d.length && GameCanvas.makeShort(d[e], d[e + 1]) <= GameCanvas.blockStep; scriptStep++)
		{
			final short b = GameCanvas.makeShort(d[e + 4], d[e + 5]);
			switch (d[e + 2])
			{
			case 0:
				values[3] = b;
				values[4] = GameCanvas.makeShort(d[e + 6], d[e + 7]);
				values[5] = d[e + 3];
				break;
			case 1:
				setAction(b);
				break;
			case 2:
				setPose(b);
				applyPose();
				break;
			case 3:
				GameCanvas.messageText = GameCanvas.levelStrings[b];
				GameCanvas.textStartIndex = 0;
				GameCanvas.messageOverlay = d[e + 3] != 0;
				break;
			case 4:
				GameCanvas.messageText = null;
				break;
			case 5:
				GameCanvas.letterboxDir = d[e + 3];
				GameCanvas.showTitle = b != 0;
				break;
			default:
				break;
			}
		}
		if (values[5] > 0)
		{
			final int dx = values[3] - (posX >> 8);
			final int dy = values[4] - (posY >> 8);
			final int step = values[5];
			posX += (dx > step ? step : dx < -step ? -step : dx) << 8;
			posY += (dy > step ? step : dy < -step ? -step : dy) << 8;
			if (dx != 0)
				flip = dx < 0;
			if (dx == 0 && dy == 0)
				values[5] = 0;
		}
		if (this == GameCanvas.hero && GameCanvas.cameraFollow)
			GameCanvas.setCameraTarget(posX >> 8, posY >> 8);
	}

	void draw(Graphics g)
	{
		final Sprite a = animation();
		if (a == null || frame < 0)
			return;
		// Palette 1: the hero and enemies during the power, a used checkpoint.
		final int p = typeId == 35 ? (flags & 2) >> 1 : PlayerState.powerTicks > 0 ? 1 : 0;
		final Image[] images = GameCanvas.frameImages[GameCanvas.typeResources[typeId]];
		a.image = images[p < images.length ? p : 0];
		a.drawParts(frame, (posX >> 8) - GameCanvas.cameraX, (posY >> 8) - GameCanvas.cameraY, flip);
	}

	/**
	 * Keys with bit 0x4000 read word (key & 0xff) of the stored record, others values[key & 0xff].
	 */
	short getValue(short key)
	{
		if ((key & 0x4000) != 0)
			return GameCanvas.objectData[GameCanvas.objectStateOffset[spawnIndex] + (key & 0xff)];
		return values[key & 0xff];
	}

	void setValue(short key, int value)
	{
		if ((key & 0x4000) == 0)
			values[key & 0xff] = (short) value;
		else if (spawnIndex >= 0)
			GameCanvas.setObjectValue(spawnIndex, key, value);
	}

	final boolean hasFlags(int mask)
	{
		return (flags & mask) == mask;
	}

	final void setFlags(int mask)
	{
		flags |= mask;
	}

	final void clearFlags(int mask)
	{
		flags &= ~mask;
	}

	/**
	 * Starts the animation at frame a; -1 shows nothing.
	 */
	final void setAction(int a)
	{
		action = a;
		frame = a;
		frameTicks = 0;
	}

	final void setPose(int p)
	{
		pose = p;
	}

	/**
	 * Takes the hit and collision boxes of the pose from the animation.
	 */
	final void applyPose()
	{
		final Sprite a = animation();
		if (a != null && pose * 4 < a.rects.length)
		{
			System.arraycopy(a.boxes, pose * 4, values, 24, 4);
			System.arraycopy(a.rects, pose * 4, values, 28, 4);
		}
	}

	/**
	 * Disabling marks the record gone, so it does not start again.
	 */
	final void setEnabled(boolean enabled)
	{
		if (enabled)
			clearFlags(1);
		else
			setFlags(1);
		deactivate();
	}

	/**
	 * Kind 0 is the hit box, 1 the collision box, in level pixels.
	 */
	final void getBounds(int kind, short[] rect)
	{
		final int b = kind == 1 ? 28 : 24;
		rect[0] = (short) ((posX >> 8) + values[b]);
		rect[1] = (short) ((posY >> 8) + values[b + 1]);
		rect[2] = (short) ((posX >> 8) + values[b + 2]);
		rect[3] = (short) ((posY >> 8) + values[b + 3]);
	}

	final int getCollisionMask()
	{
		return (GameCanvas.objectTypeFlags[typeId] & 0x40) != 0 ? 0x20 : 0;
	}

	final Sprite animation()
	{
		return GameCanvas.animations[GameCanvas.typeResources[typeId]];
	}

	// Frame layout bytes: ticks to show the frame, then the frame that follows.
	final void animate()
	{
		final Sprite a = animation();
		if (a != null && frame >= 0 && ++frameTicks >= a.frameLayout[frame * 2])
		{
			frameTicks = 0;
			frame = a.frameLayout[frame * 2 + 1];
		}
	}

	final boolean touchesHero()
	{
		getBounds(0, tempRect);
		GameCanvas.hero.getBounds(0, spawnRect);
		return GameCanvas.rectsIntersect(tempRect, spawnRect);
	}

	/**
	 * Marks the object gone and gives its slot back.
	 */
	final void remove()
	{
		setFlags(1);
		if (GameCanvas.releaseObject(poolIndex) != null)
			deactivate();
	}
}
