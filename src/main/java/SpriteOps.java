import javax.microedition.lcdui.Graphics;

/**
 * Static operations on match entities. An entity is an Object[4]:
 * [0] its BitmapFont (null for character cards), [1] short[40] data, [2] long[2] times
 * ([0] = start of the current animation frame in GameCanvas.currentTime units),
 * [3] null, or for players {short[40] info, null, byte[] base ratings}.
 *
 * Data slots: 0 own index, 1 animation, 2 frame count of [1], 3 frame, 5..7 world x, y (depth,
 * grows toward the viewer), z (height), 8..10 velocity, 11 index-map variant (-1 none),
 * 14,15 projected reference point (-1 none), 16 space (0 and 2 world, else screen),
 * 17 type (0 player, 1 ball, 2 hoop, 3 message/marker, 4 HUD), 18 state, 19 state entered last
 * frame, 20 state set since the last preUpdate (-1 none), 21 flags (HIDDEN, FACE_LEFT, PAUSED,
 * INACTIVE), 22 highlight mask, 23,24 projected map position (screen position for screen space),
 * 25 depth rank, 26,27 step total/counter, 28,29 links, 30..32 saved position, 33..37 match play
 * (see "match play"), 38,39 lower layer.
 *
 * The match itself (per frame: preUpdate for every entity, updateAI for the players in play,
 * update for every entity) is a small 2-on-2 game: the controlled player follows the keys, every
 * other player an AI; the ball is held, passed, shot, dunked, stolen and rebounded; a basket scores
 * and starts GameCanvas's goal sequence.
 */
public final class SpriteOps
{
    public static final int HIDDEN = 1;
    public static final int FACE_LEFT = 2;
    public static final int PAUSED = 4;
    public static final int INACTIVE = 0x10;

    /** Length of one animation tick in ms; a frame lasts max(1, duration) ticks (frames are >= 110 ms apart). */
    public static final int TICK_MS = 80;

    /** Map row of the ground at depth 0, and the defaults of the view constants. */
    public static final int GROUND_Y = 156;
    public static final int DEFAULT_HORIZON_Y = 60;
    public static final int DEFAULT_DEPTH_FACTOR = 2;
    public static final int DEFAULT_FOCAL_LENGTH = 100;

    /**
     * Rounds of phase A since the last reset: advanced by the ball's preUpdate (the ball is in
     * every round). Reset at the MIDlet's start and per match by init/resetState.
     */
    public static int tick;

    /** World distance from the attacked hoop of the training zones 1..3. */
    private static final int[] ZONE_DISTANCE = { 0, 30, 70, 110 };

    private SpriteOps()
    {
    }

    public static Object[] createObject(int idx, int type, BitmapFont spr, Object extra, int space)
    {
        // The 40 data slots described on the class; every slot not set below starts at 0.
        short[] d = new short[40];
        Object[] e = new Object[] { spr, d, new long[2], extra };
        d[0] = (short) idx;
        d[16] = (short) space;
        d[17] = (short) type;
        // -1 means no index-map variant; paint remaps only when [11] is 0 or more.
        d[11] = -1;
        d[14] = d[15] = -1;
        // State -1 is never a real state, so the first setAnimation, even to state 0, is not taken
        // as a repeat and actually runs.
        d[18] = d[19] = d[20] = -1;
        d[28] = d[29] = -1;
        // Sets [2] from the sprite before the first draw; a null sprite gives 0 frames, and
        // nothing is drawn.
        setAnimationFrame(e, 0, 0);
        project(d);
        return e;
    }

    /**
     * Builds a player (or, with cardOnly, a character card) from a /d2 player record 13..28.
     * Record format (defined here, no resource exists): u8 n, then n base bytes ([0..5] ratings,
     * [9] camera offset, [10] tie-break; at least 11 are kept), then little-endian s16 values
     * copied to info[13], info[14], ... (text ids 13..15, height 16, weight 17, ..., 31, 32 text
     * ids, 33 body type 1 = short, 34 banner message). info[18..23] start as base[0..5].
     * A null or short record leaves zeros.
     */
    public static Object[] createActor(int slot, byte[] rec, int base, boolean cardOnly, int palette)
    {
        short[] info = new short[40];
        byte[] ratings = new byte[16];
        int pos = 0;
        if (rec != null && rec.length > 0) {
            // Read as unsigned, so n is 0..255. Only the first 16 base bytes are kept, but all n
            // are skipped.
            int n = rec[pos++] & 0xFF;
            for (int i = 0; i < n && pos < rec.length; i++, pos++) {
                if (i < ratings.length) ratings[i] = rec[pos];
            }
            // Stops once fewer than 2 bytes are left or info[39] is filled, so at most 27 shorts
            // are copied.
            for (int k = 13; k < info.length && pos + 1 < rec.length; k++, pos += 2) {
                info[k] = BitmapFont.readShort(rec, pos);
            }
        }
        for (int i = 0; i < 6; i++) {
            // The bytes are signed here, so a rating above 127 comes out negative.
            info[18 + i] = ratings[i];
        }
        // -1 means no AI state.
        info[9] = -1;
        BitmapFont spr = null;
        if (!cardOnly) {
            // The first playerCount slots (entities 8, 9: the human's picks) form the human team
            // altSlot, the others the CPU team activePlayer (the end scene, arrangeUnits and
            // positionJumpers' jumpers[altSlot] all take entities 8, 9 as team altSlot).
            int team = GameCanvas.playerCount > 0 && slot >= GameCanvas.playerCount ? GameCanvas.activePlayer : GameCanvas.altSlot;
            info[0] = (short) team;
            // Team 0 attacks hoop 7, team 1 hoop 6 (as set again after every score).
            info[1] = (short) (team == 0 ? 7 : 6);
            spr = info[33] == 1 ? GameCanvas.playerShortSprite : GameCanvas.playerMediumSprite;
        }
        Object[] e = createObject(base + slot, 0, spr, new Object[] { info, null, ratings }, 0);
        ((short[]) e[1])[11] = (short) palette;
        return e;
    }

    /**
     * Match load step 19: resets the round counter, sets the view constants nothing else writes and
     * reprojects every entity. The selection is left alone (initMatch may have set it).
     */
    public static void init()
    {
        // Zero means unset; values that were already set are kept.
        if (GameCanvas.depthFactor == 0) GameCanvas.depthFactor = DEFAULT_DEPTH_FACTOR;
        if (GameCanvas.focalLength == 0) GameCanvas.focalLength = DEFAULT_FOCAL_LENGTH;
        if (GameCanvas.horizonY == 0) GameCanvas.horizonY = DEFAULT_HORIZON_Y;
        tick = 0;
        introWait = 0;
        GameCanvas.goalSequenceOver = false;
        for (int i = 0; GameCanvas.entities != null && i < GameCanvas.spriteCount; i++) {
            Object[] e = (Object[]) GameCanvas.entities[i];
            if (e != null) project((short[]) e[1]);
        }
    }

    /** Screen 7 entry: clears the round counter, the selected player and the ball owner. */
    public static void resetState()
    {
        tick = 0;
        select(null);
        setSecondary(null);
    }

    /**
     * Sets the logical state [18] and marks it as entered ([20]). Except for the message sprite
     * (type 3, whose [1] is its message animation), the animation [1] becomes the state and
     * restarts at frame 0. Setting the current state again changes nothing (so startTransition's
     * setAnimation(e4, 0) does not re-enter idle, which would hide the gauge marker). A player
     * given a state is back on court (hidden bit cleared; the training set-ups reuse players hidden before).
     */
    public static void setAnimation(Object[] e, int state)
    {
        short[] d = (short[]) e[1];
        // Done before the repeat check, so setting the same state again still puts a player back
        // on court.
        if (d[17] == 0) d[21] &= ~HIDDEN;
        if (d[18] == state) return;
        d[18] = (short) state;
        d[20] = (short) state;
        // The message sprite keeps its message animation and timestamp; only its state changes.
        if (d[17] != 3) {
            setAnimationFrame(e, state, 0);
            ((long[]) e[2])[0] = GameCanvas.currentTime;
        }
    }

    /** Shows frame `frame` of animation `anim`; the timestamp is left alone. */
    public static void setAnimationFrame(Object[] e, int anim, int frame)
    {
        short[] d = (short[]) e[1];
        d[1] = (short) anim;
        d[3] = (short) frame;
        d[2] = (short) frameCount((BitmapFont) e[0], anim);
    }

    public static int getState(Object[] e)
    {
        return ((short[]) e[1])[1];
    }

    /** dir 2 = facing left (drawn mirrored), 0 = facing right. */
    public static void setFacing(Object[] e, int dir)
    {
        short[] d = (short[]) e[1];
        // Only the FACE_LEFT bit of dir is used; any other bits are ignored.
        d[21] = (short) ((d[21] & ~FACE_LEFT) | (dir & FACE_LEFT));
    }

    private static int frameCount(BitmapFont spr, int anim)
    {
        if (spr == null || spr.animFrameCounts == null || anim < 0 || anim >= spr.animFrameCounts.length) return 0;
        return spr.getFrameCount(anim);
    }

    /**
     * Makes [2] the frame count of [1] (the replay writes [1] and [3] directly) and puts an
     * out-of-range frame back to 0. Returns the count (0: nothing to draw).
     */
    private static int sync(Object[] e)
    {
        short[] d = (short[]) e[1];
        d[2] = (short) frameCount((BitmapFont) e[0], d[1]);
        // The replay may write any frame; one past the end is shown as frame 0, not skipped.
        if (d[3] < 0 || d[3] >= d[2]) d[3] = 0;
        return d[2];
    }

    /**
     * Steps to the next frame once the current one has lasted its duration (from times[0]);
     * at most one frame per call, so every frame is shown and seen by the per-frame logic
     * (e.g. the celebration's "ends at [2]-1"), and a second call in the same frame does
     * nothing. Animations loop.
     */
    private static void animate(Object[] e)
    {
        short[] d = (short[]) e[1];
        long[] t = (long[]) e[2];
        long now = GameCanvas.currentTime;
        if (sync(e) <= 0) return;
        // A timestamp of 0 (never started) or one ahead of now restarts the frame timer from now.
        if (t[0] == 0 || now < t[0]) t[0] = now;
        int dur = ((BitmapFont) e[0]).getFrameField(d[1], d[3]);
        // A frame of duration 3 lasts 240 ms; durations 0 and 1 both last one tick (80 ms).
        if (now - t[0] < (dur < 1 ? 1 : dur) * TICK_MS) return;
        t[0] = now;
        d[3]++;
        if (d[3] >= d[2]) d[3] = 0;
    }

    /** mode 0 absolute, 1 relative; save also stores the position in [30..32]; proj recomputes [23],[24]. */
    public static void setPosition(Object[] e, int x, int y, int z, int mode, boolean save, boolean proj)
    {
        short[] d = (short[]) e[1];
        if (mode == 1) {
            x += d[5];
            y += d[6];
            z += d[7];
        }
        d[5] = (short) x;
        d[6] = (short) y;
        d[7] = (short) z;
        if (save) {
            d[30] = d[5];
            d[31] = d[6];
            d[32] = d[7];
        }
        if (proj) project(d);
    }

    public static void setPosition(Object[] e, int x, int y, int z, int mode)
    {
        setPosition(e, x, y, z, mode, false, true);
    }

    public static int getPosition(Object[] e, int axis)
    {
        return ((short[]) e[1])[5 + axis];
    }

    /** Recomputes the projected position [23],[24] (hoops after a reset). */
    public static void refreshBounds(Object[] e)
    {
        project((short[]) e[1]);
    }

    /** Scale of depth y in 1/1024: 1024 + y * 1024 / (depthFactor * focalLength) (cf. arrangeUnits). */
    private static int depthScale(int y)
    {
        int f = GameCanvas.depthFactor * GameCanvas.focalLength;
        // Guards the division below against a zero or negative product.
        if (f <= 0) f = DEFAULT_DEPTH_FACTOR * DEFAULT_FOCAL_LENGTH;
        // With the defaults f = 200; depth y = 100 gives 1024 + 512 = 1536 (1.5 times), and y =
        // -100 gives 512.
        return 1024 + (y << 10) / f;
    }

    private static int mapCentreX()
    {
        short[] cam = GameCanvas.cameraPos;
        // Without a usable camera array the centre is map column 220.
        return cam != null && cam.length > 10 ? (cam[8] + cam[10] + 176) >> 1 : 220;
    }

    private static int groundX(short[] d)
    {
        return mapCentreX() + (d[5] * depthScale(d[6]) >> 10);
    }

    private static int groundY(short[] d)
    {
        int horizon = GameCanvas.horizonY != 0 ? GameCanvas.horizonY : DEFAULT_HORIZON_Y;
        // With horizon 60, depth 0 gives 60 + 96 = 156 (GROUND_Y), and depth 100 gives 60 + 96 *
        // 1.5 = 204.
        return horizon + ((GROUND_Y - horizon) * depthScale(d[6]) >> 10);
    }

    /** World [5..7] to map pixels [23],[24]; screen-space entities use x and y - z directly. */
    private static void project(short[] d)
    {
        // Screen space has no perspective: height only raises the point.
        if (d[16] != 0 && d[16] != 2) {
            d[23] = d[5];
            d[24] = (short) (d[6] - d[7]);
            return;
        }
        d[23] = (short) groundX(d);
        // Height shrinks or grows with depth, like the x offset.
        d[24] = (short) (groundY(d) - (d[7] * depthScale(d[6]) >> 10));
    }

    /**
     * Projected position of reference point pt (0 or 1) of the current frame into [14],[15],
     * offset by dx,dy: the sprite's 4 partData bytes hold two signed (x, y) points, moved by the
     * frame offsets and mirrored with the facing. -1,-1 when the frame has none. reproject first
     * recomputes [23],[24].
     */
    public static void refreshPosition(Object[] e, int pt, short dx, short dy, boolean reproject)
    {
        if (e == null) return;
        short[] d = (short[]) e[1];
        BitmapFont spr = (BitmapFont) e[0];
        if (reproject) project(d);
        d[14] = d[15] = -1;
        if (sync(e) <= 0 || spr.partData == null || pt < 0 || pt > 1) return;
        // Each animation frame entry is 5 bytes.
        int idx = (spr.animStart[d[1]] + d[3]) * 5;
        // The sprite index takes 8 bits from byte 0 and two more from the top bits of byte 4, so
        // it ranges 0..1023.
        int sprite = (spr.animFrames[idx] & 0xFF) | (spr.animFrames[idx + 4] & 0xC0) << 2;
        // 4 partData bytes per sprite; pt 1 takes the second (x, y) pair.
        int p = (sprite << 2) + (pt << 1);
        if (p + 1 >= spr.partData.length) return;
        int rx = spr.partData[p] + spr.animFrames[idx + 2];
        int ry = spr.partData[p + 1] + spr.animFrames[idx + 3];
        // The frame offset is mirrored together with the point, since both were added before the
        // sign flip.
        if ((d[21] & FACE_LEFT) != 0) rx = -rx;
        d[14] = (short) (d[23] + rx + dx);
        d[15] = (short) (d[24] + ry + dy);
    }

    public static void refreshPosition(Object[] e, int pt, boolean reproject)
    {
        refreshPosition(e, pt, (short) 0, (short) 0, reproject);
    }

    /** For the replay: recomputes [23],[24] (reproject) and [14],[15]. */
    public static void refresh(Object[] e, boolean reproject)
    {
        refreshPosition(e, 0, (short) 0, (short) 0, reproject);
    }

    /** Zeroes the velocity and restarts the current animation now. */
    public static void stopMotion(Object[] e)
    {
        short[] d = (short[]) e[1];
        d[8] = d[9] = d[10] = 0;
        // The frame restarts at 0 and its timer at now, so the next step comes a full duration
        // later.
        d[3] = 0;
        ((long[]) e[2])[0] = GameCanvas.currentTime;
    }

    /** Inactive entities are not stepped (training) and get no edge arrow; they are still drawn. */
    public static void setActive(Object[] e, boolean on)
    {
        short[] d = (short[]) e[1];
        if (on) d[21] &= ~INACTIVE;
        else d[21] |= INACTIVE;
    }

    public static void setHidden(Object[] e, boolean hidden)
    {
        short[] d = (short[]) e[1];
        if (hidden) d[21] |= HIDDEN;
        else d[21] &= ~HIDDEN;
    }

    /** Takes an unused player off court: hidden, inactive, not moving. */
    public static void hideEntity(Object[] e)
    {
        short[] d = (short[]) e[1];
        // The state is left as it is; setAnimation or resetStatus brings the player back.
        d[21] |= HIDDEN | INACTIVE;
        d[8] = d[9] = d[10] = 0;
    }

    /** While paused, paint draws the frame without stepping it. */
    public static void setPaused(Object[] e, boolean p)
    {
        short[] d = (short[]) e[1];
        if (p) d[21] |= PAUSED;
        else d[21] &= ~PAUSED;
    }

    public static boolean isHighlighted(Object[] e)
    {
        return (((short[]) e[1])[22] & 2) != 0;
    }

    public static void setHighlight(Object[] e, int mask, boolean on)
    {
        short[] d = (short[]) e[1];
        if (on) d[22] |= mask;
        else d[22] &= ~mask;
    }

    /** Clears velocity, step counters, links and the highlight; players also lose their AI state. */
    public static void resetEntity(Object[] e)
    {
        short[] d = (short[]) e[1];
        d[8] = d[9] = d[10] = 0;
        d[22] = 0;
        d[26] = d[27] = 0;
        d[28] = d[29] = -1;
        short[] info = info(e);
        if (info != null) info[9] = -1;
    }

    /** Back on court: visible, active, not paused, no highlight. */
    public static void resetStatus(Object[] e)
    {
        short[] d = (short[]) e[1];
        d[21] &= ~(HIDDEN | INACTIVE | PAUSED);
        d[22] = 0;
    }

    /** Drops a player's pending move order (info[8] 0x40, target info[2],[3]) and AI state. */
    public static void clearOrders(Object[] e)
    {
        short[] info = info(e);
        if (info == null) return;
        short[] d = (short[]) e[1];
        // The target becomes the current position, so a leftover target does not pull the player
        // anywhere.
        info[8] &= ~0x40;
        info[2] = d[5];
        info[3] = d[6];
        info[9] = -1;
    }

    private static short[] info(Object[] e)
    {
        // Only players carry the info array; non-players and null give null.
        return e != null && e[3] instanceof Object[] ? (short[]) ((Object[]) e[3])[0] : null;
    }

    /** The human-controlled player (null: none): activeEntity, attackerSprite, listShorts, laneOwner. */
    public static void select(Object[] e)
    {
        GameCanvas.activeEntity = e;
        GameCanvas.attackerSprite = e;
        GameCanvas.listShorts = e == null ? null : (short[]) e[1];
        GameCanvas.laneOwner = info(e);
    }

    /** The ball owner (null: none): cacheObject, cameraData, activeInfo. */
    public static void setSecondary(Object[] e)
    {
        GameCanvas.cacheObject = e;
        GameCanvas.cameraData = e == null ? null : (short[]) e[1];
        GameCanvas.activeInfo = info(e);
    }

    /** The first other player of the same team, or null. */
    public static Object[] getPartner(Object[] e)
    {
        short[] own = info(e);
        if (own == null || GameCanvas.entities == null) return null;
        // Players start at entity 8.
        for (int i = 8; i < GameCanvas.spriteCount; i++) {
            Object[] o = (Object[]) GameCanvas.entities[i];
            short[] oi = info(o);
            // The first match in index order; with two players per team that is the only one.
            if (o != e && oi != null && oi[0] == own[0]) return o;
        }
        return null;
    }

    /** The player the switch key gives control to: the controlled player's partner. */
    public static Object[] findSwitchTarget(Object[] controlled)
    {
        return controlled == null ? null : getPartner(controlled);
    }

    /**
     * Phase A: ages the state-entry markers, counts the frames in the current state ([33]),
     * runs the message sprite, steps the animation; then the state changes that follow from
     * time and motion alone (they also run while GameCanvas plays a celebration or a cut-scene,
     * where no AI runs): the ball's set-ups and the match director, hoop swish, and for players
     * the kick-off, jump and dunk sequences, steals, the end of a celebration and the dribble.
     */
    public static void preUpdate(Object[] e)
    {
        if (e == null) return;
        short[] d = (short[]) e[1];
        // [19] keeps the state set during the last round for exactly one round; [20] then collects
        // the next one.
        d[19] = d[20];
        d[20] = -1;
        // Capped at 30000 so the short never wraps.
        if (d[19] >= 0) d[33] = 0;
        else if (d[33] < 30000) d[33]++;
        // One ball means one increment per round, so tick counts rounds.
        if (d[17] == 1) tick++;
        if (d[17] == 3) GameCanvas.updateSpriteState(e);
        // The frame is stepped before the state logic, so checks like [3] >= [2] - 1 see this
        // round's frame.
        if ((d[21] & PAUSED) == 0) animate(e);
        if (d[17] == 0 && info(e) != null) playerPhase(e, d);
        else if (d[17] == 1) ballPhase(e, d);
        else if (d[17] == 2 && d[18] == SWISH) {
            d[21] &= ~HIDDEN;
            // The swish shows for 6 rounds, then the hoop goes to state 1.
            if (d[33] >= 6) setAnimation(e, 1);
        }
    }

    /**
     * Phase B (match sub-state 1 and training, players only): the controlled player follows the
     * keys, every other player the AI; while the match opens (aborted) players walk to the
     * places GameCanvas ordered (info[8] 0x40, target info[2],[3]) and report arrival (info[9] 7).
     */
    public static void updateAI(Object[] e)
    {
        short[] info = info(e);
        if (info == null) return;
        short[] d = (short[]) e[1];
        if ((d[21] & (HIDDEN | INACTIVE)) != 0) return;
        if (GameCanvas.screenState == 8 && GameCanvas.aborted) {
            walkToOrder(e, d, info);
            return;
        }
        // A dizzy player ([37]) takes neither keys nor AI decisions.
        if (d[37] > 0) return;
        int s = d[18];
        if (s == REACH) {
            Object[] o = owner();
            // For the first two rounds a player reaching for an opposing holder lunges at him at
            // speed 8; after that the steal is decided.
            if (d[33] >= 2) resolveReach(e, d, info);
            else if (o != null && info(o)[0] != info[0]) steer(d, dat(o)[5], dat(o)[6], 8); // the lunge
            return;
        }
        if (e == GameCanvas.activeEntity) human(e, d, info);
        else ai(e, d, info);
        // After the keys or the AI set the velocity, a free player's animation follows from moving
        // and holding the ball.
        if (free(d[18])) {
            boolean has = GameCanvas.cacheObject == e;
            boolean moving = d[8] != 0 || d[9] != 0;
            setAnimation(e, moving ? (has ? DRIBBLE : RUN) : (has ? HOLD : STAND));
            // Moving only in depth keeps the current facing.
            if (d[8] != 0) setFacing(e, d[8] < 0 ? FACE_LEFT : 0);
        }
    }

    /**
     * Phase C: the ball flies (shot, pass, toss, net, bounce); players fall, stay on court and
     * carry the ball; then position += velocity (the ground stops a fall), projection and
     * reference point.
     */
    public static void update(Object[] e)
    {
        if (e == null) return;
        short[] d = (short[]) e[1];
        boolean world = d[16] == 0 || d[16] == 2;
        if (d[17] == 1 && world) flyBall(e, d);
        else if (d[17] == 0 && world && d[18] != DUNK_UP && d[18] != DUNK_HANG && (d[7] > 0 || d[10] > 0)) {
            d[10] -= GRAVITY;
        }
        d[5] += d[8];
        d[6] += d[9];
        d[7] += d[10];
        // The ground stops a fall of anything in world space and kills its vertical speed.
        if (d[7] < 0 && world) {
            d[7] = 0;
            d[10] = 0;
        }
        if (d[17] == 0 && world && info(e) != null) {
            // The inbounder may stand outside; everyone else is kept within 20 past the hoops and
            // within COURT_Y in depth.
            if (d[18] != INBOUND && GameCanvas.entities[7] != null) {
                int hx = court() + 20;
                d[5] = (short) clamp(d[5], -hx, hx);
                d[6] = (short) clamp(d[6], -COURT_Y, COURT_Y);
            }
            // Carrying after the move puts the ball at the holder's new position in the same
            // round.
            if (GameCanvas.cacheObject == e && GameCanvas.ballObject != null) carry(e, d);
        }
        project(d);
        refreshPosition(e, 0, false);
    }

    /*
     * Player states ([18]; the animation is the state). 6, 68, 69, 73 are set by GameCanvas
     * around a basket, 58 by the jump-ball set-up, 70 (the inbounder) by arrangeUnits, 11 and 12
     * (a ball move of training lessons 5 and 4: it plays once with the ball, the keys break out of it) by
     * the training loop.
     * Ball states: 0 held by cacheObject (a player, or a hoop while the ball drops through the
     * net), 1 shot, 2 pass, 5 loose, 7 dead, 9 jump-ball toss, 12 with the referee. Hoop: 0 idle
     * (the kick-off hides it), 1 shown, 9 swish.
     * Slots used here: players [33] frames in state, [34] AI/inbound countdown, [35] shot
     * (-1 meter to start, -2 meter running, 1 good stop, 2 bad stop, 0 no meter), [37] dizzy
     * frames after losing the ball; ball [12] target (hoop of a shot, receiver of a pass),
     * [13] points if the shot goes in (pass: 1 when it starts the clock), [28] shooter/passer,
     * [29] passer of this possession (assist), [34] flight frames, [35..37] flight start.
     */
    static final int RUN = 1, DRIBBLE = 2, PASS = 3, LANDED = 6, CATCH_MOVE = 11, STEAL_MOVE = 12, SHOT_SET = 14, SHOT_UP = 15, SHOT_DOWN = 16,
            DUNK_UP = 24, DUNK_HANG = 25, DUNK_DOWN = 26, REACH = 32, HOLD = 33, STAND = 34, STOLE = 46,
            JUMP_BALL = 58, CHEER = 68, AFTER_SCORE = 69, INBOUND = 70, CHEER_DUNK = 73;
    /**
     * SWISH and TOSS share the value 9; they are states of different entity types.
     */
    static final int HELD = 0, SHOT = 1, THROWN = 2, LOOSE = 5, DEAD = 7, TOSS = 9, REFEREE = 12, SWISH = 9;

    /** Hoop height, court half-depth, dunk range, 2-point line, longest shot, steal reach, meter frames. */
    static final int HOOP_Z = 70, COURT_Y = 52, DUNK_RANGE = 40, ARC = 100, MAX_RANGE = 190, REACH_DIST = 24,
            METER = 24, GRAVITY = 2;

    /** Key bits (GameCanvas.mapKeyCode): arrows or 2/8/4/6, FIRE or 5, 0 or # (pass), * (game breaker). */
    static final int K_UP = 0x1000 | 4, K_DOWN = 0x2000 | 0x100, K_LEFT = 0x4000 | 0x10, K_RIGHT = 0x8000 | 0x40,
            K_SHOOT = 0x10020, K_PASS = 1 | 0x800, K_BREAKER = 0x400, K_MOVE = K_UP | K_DOWN | K_LEFT | K_RIGHT;

    /** Frames the introduced player of the opening has been on. */
    private static int introWait;

    private static Object[] ent(int i)
    {
        return (Object[]) GameCanvas.entities[i];
    }

    private static short[] dat(Object[] e)
    {
        return (short[]) e[1];
    }

    private static int rnd(int n)
    {
        // Masking the sign bit keeps the remainder in 0..n-1; n must be positive.
        return (GloftAND1.random.nextInt() & 0x7FFFFFFF) % n;
    }

    private static int abs(int v)
    {
        return v < 0 ? -v : v;
    }

    private static int clamp(int v, int lo, int hi)
    {
        return v < lo ? lo : v > hi ? hi : v;
    }

    /** Ground distance (octagonal approximation). */
    private static int dist(short[] a, short[] b)
    {
        int dx = abs(a[5] - b[5]);
        int dy = abs(a[6] - b[6]);
        // dx 30, dy 10 gives 35, against an exact 31.6.
        return dx > dy ? dx + (dy >> 1) : dy + (dx >> 1);
    }

    /** Half length of the court: the hoops stand at -court() and +court(). */
    private static int court()
    {
        return abs(dat(ent(7))[5]);
    }

    /**
     * Value k of the AI table of the chosen level (GameCanvas.setAiLevel; 64 = normal, 0..255).
     * Used here: 0 shot selection, 1 reaction, 2 steal tries (30, 31: steal success, rollSteals).
     */
    private static int table(int k)
    {
        short[] t = GameCanvas.aiTable;
        // Without a table, or past its end, every value is 64 (normal).
        return t != null && k < t.length ? t[k] : 64;
    }

    /** AI level 0..2 (options menu, menuValues[0]). */
    private static int level()
    {
        return GameCanvas.menuValues == null ? 1 : clamp(GameCanvas.menuValues[0], 0, 2);
    }

    private static boolean free(int s)
    {
        return s == RUN || s == DRIBBLE || s == HOLD || s == STAND || s == LANDED || s == AFTER_SCORE;
    }

    private static boolean onCourt(Object[] p)
    {
        return p != null && (dat(p)[21] & HIDDEN) == 0;
    }

    /** The player holding the ball, or null. */
    private static Object[] owner()
    {
        Object o = GameCanvas.cacheObject;
        return o instanceof Object[] && info((Object[]) o) != null ? (Object[]) o : null;
    }

    /** Team with the ball: the holder's, or the thrower's while a pass or shot flies; -1 loose. */
    private static int possession()
    {
        Object[] o = owner();
        if (o != null) return info(o)[0];
        short[] b = dat(GameCanvas.ballObject);
        // Only a thrower of index 8 or more (a player) gives possession.
        if ((b[18] == SHOT || b[18] == THROWN) && b[28] >= 8) return info(ent(b[28]))[0];
        return -1;
    }

    private static byte[] stats(Object[] p)
    {
        // Statistics are kept in a match only (screen state 8).
        return GameCanvas.screenState == 8 && GameCanvas.playerStats != null ? GameCanvas.getFrameData(p) : null;
    }

    private static int speed(short[] info)
    {
        // info[19] of 50 gives speed 8.
        return 6 + info[19] / 25;
    }

    /** Nearest opponent of p on court, or null. */
    private static Object[] nearestOpponent(Object[] p)
    {
        Object[] best = null;
        int bd = 0;
        for (int i = 8; i < GameCanvas.spriteCount; i++) {
            Object[] o = ent(i);
            // Relies on every entity from 8 up to spriteCount having player info.
            if (info(o)[0] == info(p)[0] || !onCourt(o)) continue;
            int di = dist(dat(p), dat(o));
            if (best == null || di < bd) {
                best = o;
                bd = di;
            }
        }
        return best;
    }

    private static int openness(Object[] p)
    {
        Object[] o = nearestOpponent(p);
        // With no opponent on court a player counts as wide open (999).
        return o == null ? 999 : dist(dat(p), dat(o));
    }

    /** Sets a velocity toward (tx, ty), at most sp (in depth 2/3 of it); true when it gets there this frame. */
    private static boolean steer(short[] d, int tx, int ty, int sp)
    {
        int dx = tx - d[5];
        int dy = ty - d[6];
        // Depth speed is two thirds of sp: sp 8 allows 5.
        int sy = sp * 2 / 3;
        d[8] = (short) clamp(dx, -sp, sp);
        d[9] = (short) clamp(dy, -sy, sy);
        // True only when neither axis had to be clamped, i.e. the target is reached this round.
        return d[8] == dx && d[9] == dy;
    }

    /** The ball goes to p (a player or, dropping through the net, a hoop); the player's team has possession. */
    private static void give(Object[] p)
    {
        Object[] ball = GameCanvas.ballObject;
        short[] b = dat(ball);
        setSecondary(p);
        setAnimation(ball, HELD);
        b[8] = b[9] = b[10] = 0;
        // The assist passer is cleared on every change of holder; catchBall restores it after
        // calling give.
        b[29] = -1;
        short[] info = info(p);
        if (info == null) return;
        // A player in a set-up or move state keeps it, and gets the ball without HOLD.
        if (free(dat(p)[18])) setAnimation(p, HOLD);
        if (GameCanvas.screenState == 8) {
            GameCanvas.justSwitchCameraIndex = info[0];
            // When the human team gets the ball, its holder becomes the controlled player.
            if (GameCanvas.isHumanTeam(info[0])) select(p);
        }
    }

    /** The ball at the holder's hands (bouncing while he dribbles), moving with him. */
    private static void carry(Object[] p, short[] d)
    {
        short[] b = dat(GameCanvas.ballObject);
        int dir = (d[21] & FACE_LEFT) != 0 ? -1 : 1;
        b[5] = (short) (d[5] + dir * 6);
        b[6] = (short) (d[6] + 1);
        // A dribble bounces with tick: (tick & 3) 0..3 gives heights +16, +9, +2, +9 above the
        // feet.
        b[7] = (short) (d[18] == DRIBBLE ? d[7] + 2 + abs((tick & 3) - 2) * 7 : d[7] + 16);
        b[8] = d[8];
        b[9] = d[9];
        b[10] = 0;
        project(b);
    }

    private static void launch(short[] b, int target, int frames)
    {
        b[12] = (short) target;
        // At least 2 frames, which also keeps flyBall's division by [34] away from zero.
        b[34] = (short) (frames < 2 ? 2 : frames);
        b[35] = b[5];
        b[36] = b[6];
        b[37] = b[7];
    }

    /** A pass from p (or the jump-ball tip) to mate; clockStart: the catch starts the clocks. */
    private static void throwBall(Object[] p, Object[] mate, boolean clockStart)
    {
        Object[] ball = GameCanvas.ballObject;
        short[] b = dat(ball);
        short[] d = dat(p);
        setSecondary(null);
        setAnimation(ball, THROWN);
        // Flight frames grow with distance: 90 apart gives 3 + 3 = 6.
        launch(b, dat(mate)[0], 3 + dist(b, dat(mate)) / 30);
        b[13] = (short) (clockStart ? 1 : 0);
        b[28] = d[0];
        if (free(d[18]) || d[18] == INBOUND) {
            setAnimation(p, PASS);
            d[8] = d[9] = 0;
        }
        setFacing(p, dat(mate)[5] < d[5] ? FACE_LEFT : 0);
        byte[] st = stats(p);
        if (st != null) st[6]++;
    }

    private static void catchBall(Object[] p, short[] b)
    {
        boolean clockStart = b[13] == 1;
        // Read before give, which clears [29]; it is then stored as the assist passer.
        int passer = b[28];
        give(p);
        b[29] = (short) passer;
        if (clockStart && GameCanvas.screenState == 8) {
            GameCanvas.isClockStopped = false;
            GameCanvas.goalSequenceOver = false;
        }
    }

    /** Phase A of the ball: set-ups GameCanvas starts (referee, toss), the holder of a set-up, the director once a frame (training: a camera target if none). */
    private static void ballPhase(Object[] ball, short[] b)
    {
        // [19] holds a state for one round only, so this set-up runs once per entry.
        if (b[19] == REFEREE) {
            setSecondary(null);
            setPosition(ball, 0, 0, 0, 0, false, true);
            b[8] = b[9] = b[10] = 0;
        }
        if (b[19] == TOSS) jumpBall(ball, b);
        Object[] o = owner();
        // Also covers a holder left standing by a set-up while another player was put in HOLD or
        // INBOUND.
        if (b[18] == HELD && (GameCanvas.cacheObject == null || o != null && dat(o)[18] == STAND)) {
            // a set-up (training, kick-off) put a player in the holding state: he gets the ball
            for (int i = 8; i < GameCanvas.spriteCount; i++) {
                Object[] p = ent(i);
                if (p != o && onCourt(p) && (dat(p)[18] == HOLD || dat(p)[18] == INBOUND)) {
                    give(p);
                    break;
                }
            }
        }
        if (GameCanvas.screenState == 8 && (GameCanvas.gameState == 1 || GameCanvas.gameState == 4)) direct(ball, b);
        else if (GameCanvas.screenState == 10 && GameCanvas.cameraFocus == null) GameCanvas.cameraFocus = ball;
    }

    /** Ball state 9: everybody on court, the jumpers (jumpers) face each other at the centre circle. */
    private static void jumpBall(Object[] ball, short[] b)
    {
        setSecondary(null);
        setPosition(ball, 0, 0, 0, 0, false, true);
        b[8] = b[9] = b[10] = 0;
        for (int i = 8; i < GameCanvas.spriteCount; i++) {
            Object[] p = ent(i);
            short[] d = dat(p);
            setActive(p, true);
            setHidden(p, false);
            d[8] = d[9] = d[10] = d[7] = 0;
            d[37] = 0;
            info(p)[8] &= ~0x40;
            boolean jumper = p == GameCanvas.jumpers[0] || p == GameCanvas.jumpers[1];
            if (jumper) {
                int sx = p == GameCanvas.jumpers[0] ? -1 : 1;
                setPosition(p, sx * 14, 0, 0, 0, false, true);
                setFacing(p, sx > 0 ? FACE_LEFT : 0);
            } else {
                setAnimation(p, STAND);
            }
        }
    }

    /** Once a frame in play or celebration: the opening, the camera target and the pass-target arrow. */
    private static void direct(Object[] ball, short[] b)
    {
        if (GameCanvas.aborted) {
            intro();
            return;
        }
        Object act = GameCanvas.activeEntity;
        boolean flying = b[18] == SHOT || b[18] == LOOSE || b[18] == TOSS;
        GameCanvas.cameraFocus = flying || act == null ? ball : act;
        GameCanvas.targetActor = act == null ? null : getPartner((Object[]) act);
        if (GameCanvas.gameState == 1) breaker(GameCanvas.activePlayer);
    }

    /**
     * The opening (aborted, before positionJumpers): the players come on one by one
     * (cursorIndex), each with its name banner (updateSide), to a line-up spot of its half;
     * after the last, positionJumpers(false) orders them to the jump-ball places.
     */
    private static void intro()
    {
        if (GameCanvas.goalSequenceOver) return;
        // Two players per side: entities 8 .. 8 + 2 * playerCount - 1.
        int last = 8 + (GameCanvas.playerCount << 1);
        int c = GameCanvas.cursorIndex;
        if (c < 8) c = GameCanvas.cursorIndex = 8;
        if (c >= last) {
            GameCanvas.positionJumpers(false);
            for (int i = 8; i < last; i++) {
                short[] info = info(ent(i));
                int hx = court() + 20;
                info[2] = (short) clamp(info[2], -hx, hx);
                info[3] = (short) clamp(info[3], -COURT_Y, COURT_Y);
                info[9] = -1;
            }
            GameCanvas.cameraFocus = GameCanvas.ballObject;
            return;
        }
        Object[] p = ent(c);
        short[] info = info(p);
        if (introWait == 0) {
            // Players not yet introduced stay hidden while this one walks on.
            for (int i = c + 1; i < last; i++) setHidden(ent(i), true);
            setActive(p, true);
            setHidden(p, false);
            int sx = info[0] == 0 ? -1 : 1;
            setPosition(p, sx * 20, -COURT_Y, 0, 0, false, true);
            // The line-up spot spreads the players of a side: with playerCount 2, the second one
            // (c = 9) stops at sx * 65.
            info[2] = (short) (sx * (30 + 35 * ((c - 8) % GameCanvas.playerCount)));
            info[3] = 10;
            info[8] |= 0x40;
            info[9] = -1;
            GameCanvas.cameraFocus = p;
            GameCanvas.updateSide();
        }
        introWait++;
        // The next player starts once this one has arrived and at least 12 rounds have passed, or
        // after 40 rounds regardless.
        if (info[9] == 7 && introWait > 12 || introWait > 40) {
            GameCanvas.cursorIndex = c + 1;
            introWait = 0;
        }
    }

    /** Phase C of the ball: flights follow their paths, a free ball falls and bounces. */
    private static void flyBall(Object[] ball, short[] b)
    {
        // t is 0 while the state is still marked as just set ([20]), then counts 1, 2, ... from
        // [33].
        int t = b[20] >= 0 ? 0 : b[33] + 1;
        Object o = GameCanvas.cacheObject;
        switch (b[18]) {
            case HELD:
                if (o == GameCanvas.entities[6] || o == GameCanvas.entities[7]) {
                    short[] h = dat((Object[]) o);
                    b[5] = h[5];
                    b[6] = h[6];
                    // The ball drops 9 per round from 64 below the rim; after 3 rounds it comes
                    // free.
                    b[7] = (short) (HOOP_Z - 6 - 9 * t);
                    if (t >= 3) {
                        setSecondary(null);
                        setAnimation(ball, LOOSE);
                    }
                }
                b[8] = b[9] = b[10] = 0;
                return;
            case SHOT:
            case THROWN: {
                if (t == 0) return;
                int tt = b[34];
                short[] to = dat(ent(b[12]));
                // A pass aims at the receiver's hands, 16 above his feet (as in carry).
                int tz = b[18] == SHOT ? HOOP_Z : to[7] + 16;
                int arc = b[18] == SHOT ? 24 + tt * 4 : 10;
                b[5] = (short) (b[35] + (to[5] - b[35]) * t / tt);
                b[6] = (short) (b[36] + (to[6] - b[36]) * t / tt);
                // A straight line plus a parabola peaking at mid-flight with height arc: tt 8 and
                // t 4 give 4 * arc * 16 / 64 = arc.
                b[7] = (short) (b[37] + (tz - b[37]) * t / tt + 4 * arc * t * (tt - t) / (tt * tt));
                b[8] = b[9] = b[10] = 0;
                // The flight reaches its end only when t equals tt, so the catch, basket or
                // rebound happens in that round.
                if (t < tt) return;
                if (b[18] == THROWN) catchBall(ent(b[12]), b);
                else if (b[13] > 0) basket(ent(b[28]), b[12], b[13], false);
                else {
                    // off the rim, back toward the court
                    setAnimation(ball, LOOSE);
                    // The rebound heads back toward the middle of the court, 2..4 per round.
                    b[8] = (short) ((to[5] < 0 ? 1 : -1) * (2 + rnd(3)));
                    b[9] = (short) (rnd(7) - 3);
                    b[10] = 6;
                }
                return;
            }
            case TOSS:
                if (t == 0) return;
                // The toss rises 14 per round to 70 at t = 5, then falls 6 per round.
                b[7] = (short) (t <= 5 ? t * 14 : 70 - (t - 5) * 6);
                if (t == 5) {
                    // Both jumpers leap at the top of the toss.
                    for (int i = 0; i < 2; i++) dat((Object[]) GameCanvas.jumpers[i])[10] = 10;
                } else if (t == 7) {
                    Object[] a = (Object[]) GameCanvas.jumpers[0];
                    Object[] z = (Object[]) GameCanvas.jumpers[1];
                    // Each point of height difference adds 3 percent to the first jumper's chance;
                    // a difference of 20 in info[22] adds 5.
                    int edge = 50 + 3 * (info(a)[16] - info(z)[16]) + (info(a)[22] - info(z)[22]) / 4;
                    Object[] w = rnd(100) < edge ? a : z;
                    setAnimation(a, STAND);
                    setAnimation(z, STAND);
                    Object[] mate = getPartner(w);
                    throwBall(w, mate != null ? mate : w, true);
                }
                return;
            case LOOSE:
            case DEAD:
                if (b[7] > 0 || b[10] > 0) b[10] -= GRAVITY;
                // The bounce is checked one step ahead, so the ball never sinks below the ground.
                if (b[7] + b[10] < 0) {
                    b[7] = 0;
                    // Only a fall faster than 4 bounces, at two thirds of its speed; the ground
                    // also slows the ball to three quarters.
                    b[10] = (short) (b[10] < -4 ? -b[10] * 2 / 3 : 0);
                    b[8] = (short) (b[8] * 3 / 4);
                    b[9] = (short) (b[9] * 3 / 4);
                }
                if (GameCanvas.entities[7] != null) {
                    int hx = court() + 20;
                    // Checked one step ahead: the ball turns back before it leaves the court.
                    if (abs(b[5] + b[8]) > hx) b[8] = (short) -b[8];
                    if (abs(b[6] + b[9]) > COURT_Y) b[9] = (short) -b[9];
                }
                if (b[18] == LOOSE && (GameCanvas.screenState == 10 || GameCanvas.gameState == 1)) pickUp(b);
                return;
            default:
                b[8] = b[9] = b[10] = 0;
        }
    }

    /** A loose ball below 30 is taken by the nearest player on the ground within 14 (a rebound). */
    private static void pickUp(short[] b)
    {
        if (b[7] >= 30) return;
        Object[] best = null;
        // Starting at 15 means a player must be closer than 15.
        int bd = 15;
        for (int i = 8; i < GameCanvas.spriteCount; i++) {
            Object[] p = ent(i);
            short[] d = dat(p);
            // Players more than 10 off the ground or in a set move cannot pick it up.
            if (!onCourt(p) || d[7] > 10 || !(free(d[18]) || d[18] == REACH)) continue;
            int di = dist(d, b);
            if (di < bd) {
                bd = di;
                best = p;
            }
        }
        if (best == null) return;
        if (dat(best)[18] == REACH) setAnimation(best, STAND);
        give(best);
        byte[] st = stats(best);
        if (st != null) st[9]++;
    }

    private static void playerPhase(Object[] e, short[] d)
    {
        // Free players stop here; phase B sets their velocity again.
        if (free(d[18])) d[8] = d[9] = 0;
        switch (d[18]) {
            case INBOUND:
                // The kick-off runs the round after entry; later, once the ball has left, the
                // inbounder stands.
                if (d[19] == INBOUND) kickOff(e, d);
                else if (GameCanvas.cacheObject != e) setAnimation(e, STAND);
                break;
            case SHOT_UP:
                // The ball leaves at the top of the jump: jump's upward 8 runs out after four
                // rounds of gravity.
                if (GameCanvas.cacheObject == e && d[10] <= 0 && d[33] > 0) releaseShot(e, d);
                if (GameCanvas.cacheObject != e && d[7] == 0 && d[10] == 0) setAnimation(e, SHOT_DOWN);
                break;
            case SHOT_DOWN:
            case PASS:
                if (d[33] >= 2) setAnimation(e, GameCanvas.cacheObject == e ? HOLD : STAND);
                break;
            case DUNK_UP: {
                short[] h = dat(ent(info(e)[1]));
                // The dunk ends 8 inside the hoop, toward the court.
                int rx = h[5] + (h[5] < 0 ? 8 : -8);
                int left = 3 - d[33];
                if (left <= 0) {
                    setAnimation(e, DUNK_HANG);
                    setPosition(e, rx, 0, HOOP_Z - 15, 0, false, true);
                    d[8] = d[9] = d[10] = 0;
                    byte[] st = stats(e);
                    if (st != null) st[2]++;
                    basket(e, info(e)[1], 1, true);
                } else {
                    // Each round covers the remaining distance divided by the rounds left;
                    // rounding is taken up by the exact placement on arrival.
                    d[8] = (short) ((rx - d[5]) / left);
                    d[9] = (short) (-d[6] / left);
                    d[10] = (short) ((HOOP_Z - 15 - d[7]) / left);
                }
                break;
            }
            case DUNK_HANG:
                d[8] = d[9] = d[10] = 0;
                if (d[33] >= 2) setAnimation(e, DUNK_DOWN);
                break;
            case DUNK_DOWN:
                if (d[7] == 0 && d[33] > 0) setAnimation(e, STAND);
                break;
            case STOLE:
                if (GameCanvas.cacheObject != e) setAnimation(e, STAND);
                else if (d[33] >= 2) setAnimation(e, HOLD);
                break;
            case CHEER:
            case CHEER_DUNK:
                // A cheer lasts at least 6 rounds and ends on its last frame.
                if (d[33] >= 6 && d[3] >= d[2] - 1) setAnimation(e, AFTER_SCORE);
                break;
            case CATCH_MOVE:
            case STEAL_MOVE:
                if (d[33] >= 2 && d[3] >= d[2] - 1) setAnimation(e, GameCanvas.cacheObject == e ? HOLD : STAND);
                break;
            default:
                break;
        }
        if (d[37] > 0) {
            d[37]--;
            d[8] = d[9] = 0;
            setHighlight(e, 2, true);
        }
        if (d[18] == DRIBBLE && GameCanvas.ballData != null) {
            // two layers (paintScene): legs [38]/[39] under the upper body with the ball
            BitmapFont spr = (BitmapFont) e[0];
            int n = frameCount(spr, RUN);
            d[38] = RUN;
            // The legs step one frame per round, independent of the upper body's timer.
            d[39] = (short) (n > 0 ? (d[39] + 1) % n : 0);
            int icon = GameCanvas.getStatusIcon(e, false);
            if (icon != d[1]) setAnimationFrame(e, icon, 0);
        }
    }

    /** arrangeUnits made p the inbounder: it takes the ball; the goal sequence is over. */
    private static void kickOff(Object[] p, short[] d)
    {
        GameCanvas.cooldown = -1;
        // The inbounder may stand 10 past the hoops and 10 outside the court in depth.
        int hx = court() + 30;
        setPosition(p, clamp(d[5], -hx, hx), clamp(d[6], -COURT_Y - 10, COURT_Y + 10), 0, 0, false, true);
        for (int i = 8; i < GameCanvas.spriteCount; i++) {
            short[] o = dat(ent(i));
            o[8] = o[9] = o[10] = 0;
            o[37] = 0;
            info(ent(i))[8] &= ~0x40;
        }
        give(p);
        // Without a pass key the inbounder passes on his own after 12 rounds.
        d[34] = 12;
    }

    private static void inbound(Object[] p)
    {
        Object[] mate = getPartner(p);
        if (mate != null) throwBall(p, mate, true);
    }

    /** Shoots at the attacked hoop: a dunk from close, else a jump shot (human: with the meter). */
    private static void shoot(Object[] p, short[] d, short[] info, boolean human)
    {
        short[] h = dat(ent(info[1]));
        setFacing(p, h[5] < d[5] ? FACE_LEFT : 0);
        d[8] = d[9] = 0;
        // Players with a higher info[22] dunk from farther.
        if (dist(d, h) < DUNK_RANGE + info[22] / 8) {
            setAnimation(p, DUNK_UP);
            return;
        }
        setAnimation(p, SHOT_SET);
        d[35] = (short) (human ? -1 : 0);
        // The AI shooter waits 5 - level rounds in the set: 3 to 5.
        d[34] = (short) (5 - level());
    }

    /** Leaves the set: the gauge goes, the shooter jumps (the ball leaves at the top). */
    private static void jump(Object[] p, short[] d)
    {
        if (GameCanvas.cachedData == p) {
            GameCanvas.resetTransition();
            setHidden(ent(4), true);
        }
        setAnimation(p, SHOT_UP);
        d[8] = d[9] = 0;
        // Upward speed 8; update takes GRAVITY from it every round.
        d[10] = 8;
    }

    /** The shot leaves the shooter's hands; whether it goes in is decided now. */
    private static void releaseShot(Object[] p, short[] d)
    {
        short[] info = info(p);
        Object[] ball = GameCanvas.ballObject;
        short[] b = dat(ball);
        short[] h = dat(ent(info[1]));
        int far = dist(d, h);
        // ARC and farther gives 2 points.
        int pts = far >= ARC ? 2 : 1;
        boolean in;
        if (d[35] > 0) {
            in = d[35] == 1 && (pts == 1 || rnd(100) < 55 + info[20] / 4);
        } else {
            int chance = far < ARC ? 75 - far / 4 : 55 - (far - ARC) / 3;
            // At 60 from the hoop: 75 - 15 = 60, at table 64 still 60, + 5 at level 1, + 10 for
            // info[20] 40, - 15 with a defender within 20, giving 60 percent.
            chance = chance * table(0) / 64 + 5 * level() + info[20] / 4 - (openness(p) < 20 ? 15 : 0);
            in = rnd(100) < chance;
        }
        byte[] st = stats(p);
        if (st != null) {
            st[2]++;
            if (pts == 2) st[4]++;
        }
        setSecondary(null);
        setAnimation(ball, SHOT);
        launch(b, info[1], 5 + far / 25);
        // The result is fixed here; the flight only shows it. 0 points sends the ball off the rim.
        b[13] = (short) (in ? pts : 0);
        b[28] = d[0];
        d[35] = 0;
        if (GameCanvas.screenState == 8) GameCanvas.elapsedMillis = GameCanvas.menuValues[4];
    }

    /**
     * A basket: the ball drops through the hoop's net; in a match the phone vibrates, the points
     * go to the scorer's side and statistics, and GameCanvas's goal sequence starts (celebration
     * sub-state 4, elementsPool = scorer, cooldown until the replay or the end of the match).
     */
    private static void basket(Object[] scorer, int hoop, int pts, boolean dunk)
    {
        Object[] h = ent(hoop);
        short[] b = dat(GameCanvas.ballObject);
        // Read before give clears it.
        int passer = b[29];
        give(h);
        setPosition(GameCanvas.ballObject, dat(h)[5], 0, HOOP_Z - 6, 0, false, true);
        setHidden(h, false);
        setAnimation(h, SWISH);
        if (GameCanvas.screenState != 8) return;
        GameCanvas.vibrate(200);
        short[] info = info(scorer);
        GameCanvas.scoreValues[info[0]] += pts;
        byte[] st = stats(scorer);
        if (st != null) {
            st[0] += pts;
            st[1]++;
            if (pts == 2) st[3]++;
            if (dunk) st[5]++;
            st[13]++;
        }
        // An assist needs a passer on the scorer's team other than the scorer.
        if (passer >= 8 && passer != dat(scorer)[0] && info(ent(passer))[0] == info[0]) {
            byte[] ps = stats(ent(passer));
            if (ps != null) ps[7]++;
        }
        // A dunk counts 1 point, so it adds 2 + 2 + 2 = 6, as much as a 2-point jump shot; a
        // 1-point jump shot adds 4.
        meterUp(info[0], 2 + 2 * pts + (dunk ? 2 : 0));
        GameCanvas.elementsPool = scorer;
        GameCanvas.cooldown = 25;
        GameCanvas.humanInPlay = scorer == GameCanvas.activeEntity;
        GameCanvas.altCelebration = GameCanvas.humanInPlay && dunk;
        GameCanvas.gameState = 4;
    }

    /** A steal try (state 32): reach for the ball. */
    private static void reach(Object[] p, short[] d)
    {
        setAnimation(p, REACH);
        d[8] = d[9] = 0;
        Object[] o = owner();
        if (o != null) setFacing(p, dat(o)[5] < d[5] ? FACE_LEFT : 0);
    }

    /** Two frames into a reach (a lunge at the holder): within reach of the opposing holder, rollSteals decides (46 = stolen). */
    private static void resolveReach(Object[] p, short[] d, short[] info)
    {
        Object[] o = owner();
        if (o != null && info(o)[0] != info[0] && dat(o)[7] == 0 && dat(o)[18] != INBOUND && dist(d, dat(o)) < REACH_DIST) {
            GameCanvas.rollSteals(o);
            // The steal counts only when rollSteals has put this player in STOLE.
            if (d[18] == STOLE) {
                byte[] mine = stats(p);
                byte[] theirs = stats(o);
                if (mine != null && theirs != null) {
                    GameCanvas.switchPossession(mine, theirs, info[0]);
                    theirs[10]++;
                }
                if (GameCanvas.cachedData == o) {
                    GameCanvas.resetTransition();
                    setHidden(ent(4), true);
                }
                give(p);
                setAnimation(o, STAND);
                // The robbed player is dizzy for 12 rounds.
                dat(o)[37] = 12;
                if (GameCanvas.screenState == 8) meterUp(info[0], 3);
            }
        } else {
            setAnimation(p, STAND);
        }
    }

    /** Fills team's Game Breaker meter (timers[team]: [0] meter, [4] its size, [2] ms left, [3] duration). */
    private static void meterUp(int team, int n)
    {
        int[] t = (int[]) GameCanvas.timers[team];
        // The meter fills only while no Game Breaker runs, and is capped at its size.
        if (t[2] <= 0) t[0] = t[0] + n > t[4] ? t[4] : t[0] + n;
    }

    /**
     * With a full meter the team's Game Breaker runs for timers[team][3] ms: speed and shooting
     * (info[19], [20]) up by the level's strength [4]; GameCanvas restores them when it runs out.
     */
    private static void breaker(int team)
    {
        int[] t = (int[]) GameCanvas.timers[team];
        // Runs only in a match, with none already running, a meter of positive size and a full
        // meter.
        if (GameCanvas.screenState != 8 || t[2] > 0 || t[4] <= 0 || t[0] < t[4]) return;
        t[0] = 0;
        t[2] = t[3];
        Object[] by = null;
        for (int i = 8; i < GameCanvas.spriteCount; i++) {
            short[] info = info(ent(i));
            if (info[0] != team) continue;
            // Credited to the team's ball holder if it has one, else to its first player.
            if (by == null || GameCanvas.cacheObject == ent(i)) by = ent(i);
            info[8] |= 0x400;
            // Ratings are raised by the strength but capped at 127.
            for (int k = 19; k <= 20; k++) info[k] = (short) (info[k] + t[4] > 127 ? 127 : info[k] + t[4]);
        }
        byte[] st = by == null ? null : stats(by);
        if (st != null) st[12]++;
    }

    /** The opening: walk to the ordered place; arrival is exact and reported as info[9] = 7. */
    private static void walkToOrder(Object[] p, short[] d, short[] info)
    {
        boolean ordered = (info[8] & 0x40) != 0;
        if (ordered) {
            info[9] = -1;
            if (steer(d, info[2], info[3], 8)) {
                info[9] = 7;
                info[8] &= ~0x40;
            }
        } else {
            d[8] = d[9] = 0;
        }
        if (free(d[18]) || d[18] == JUMP_BALL) {
            setAnimation(p, d[8] != 0 || d[9] != 0 ? RUN : STAND);
            if (d[8] != 0) setFacing(p, d[8] < 0 ? FACE_LEFT : 0);
            else if (!ordered) setFacing(p, d[5] > 0 ? FACE_LEFT : 0);
        }
    }

    /** The controlled player: held keys move, FIRE/5 shoots (stops the meter) or steals, 0/# passes, * Game Breaker. */
    private static void human(Object[] p, short[] d, short[] info)
    {
        int held = GameCanvas.keysHeld;
        int hit = GameCanvas.inputFlags;
        boolean has = GameCanvas.cacheObject == p;
        if ((hit & K_BREAKER) != 0) breaker(info[0]);
        if (d[18] == INBOUND) {
            // Holding the ball, the inbounder passes on a key or when the countdown runs out.
            if (has && ((hit & (K_PASS | K_SHOOT)) != 0 || --d[34] <= 0)) inbound(p);
            return;
        }
        if (d[18] == SHOT_SET) {
            meter(p, d, hit);
            return;
        }
        if (d[18] == CATCH_MOVE || d[18] == STEAL_MOVE) {
            // A move started by the training loop keeps running until a move, shoot or pass key
            // breaks out of it.
            if ((held & K_MOVE) == 0 && (hit & (K_SHOOT | K_PASS)) == 0) return;
            setAnimation(p, HOLD);
        }
        if (!free(d[18])) return;
        int sp = speed(info);
        int vx = ((held & K_RIGHT) != 0 ? sp : 0) - ((held & K_LEFT) != 0 ? sp : 0);
        int vy = ((held & K_DOWN) != 0 ? sp : 0) - ((held & K_UP) != 0 ? sp : 0);
        d[8] = (short) vx;
        // Depth moves at two thirds, as in steer.
        d[9] = (short) (vy * 2 / 3);
        if (has && (hit & K_SHOOT) != 0) shoot(p, d, info, true);
        else if (has && (hit & K_PASS) != 0) {
            Object[] mate = getPartner(p);
            if (onCourt(mate)) throwBall(p, mate, false);
        } else if (!has && (hit & K_SHOOT) != 0) {
            reach(p, d);
        }
    }

    /**
     * The shot meter (GameCanvas gauge mode 2, started the frame after the shot key so that key
     * does not stop it): FIRE/5 stops the needle; inside the gauge's sparkle window (needle
     * 8..21 of 30 with itemWidth 64) the stop is good. The shooter jumps once the stopped needle
     * has blinked and the gauge is gone, or when it ran out (a bad stop).
     */
    private static void meter(Object[] p, short[] d, int hit)
    {
        if (d[35] == -1) {
            GameCanvas.startTransition(p, 2, METER);
            d[35] = -2;
            return;
        }
        if (d[35] == -2) {
            if ((hit & K_SHOOT) != 0 && GameCanvas.gaugeMode == 2 && GameCanvas.gaugeMax > 1) {
                // Maps the gauge value 0..gaugeMax-1 onto 0..30.
                int needle = 30 * GameCanvas.gaugeValue / (GameCanvas.gaugeMax - 1);
                int zone = GameCanvas.itemWidth * 30 >> 7;
                // With itemWidth 64, zone = 15, so the window is above 7 and below 22: needle
                // 8..21.
                d[35] = (short) (needle > 30 - zone >> 1 && needle < 30 + zone >> 1 ? 1 : 2);
            } else if (GameCanvas.gaugeMode == 0 || d[33] > METER + 10) {
                d[35] = 2;
                jump(p, d);
            }
            return;
        }
        // After a stop the jump waits for the gauge to go or to leave this player, at most METER +
        // 20 rounds.
        if (GameCanvas.gaugeMode == 0 || GameCanvas.cachedData != p || d[33] > METER + 20) jump(p, d);
    }

    /** Every player but the controlled one (the CPU side and your teammate); passive in training. */
    private static void ai(Object[] p, short[] d, short[] info)
    {
        if (d[18] == INBOUND) {
            if (GameCanvas.cacheObject == p && --d[34] <= 0) inbound(p);
            return;
        }
        if (d[18] == SHOT_SET) {
            if (--d[34] <= 0) jump(p, d);
            return;
        }
        if (!free(d[18])) return;
        boolean decide = --d[34] <= 0;
        // Rounds between decisions: at table 64 and level 1, 2 + 4 + 2 = 8; always 2..12.
        if (decide) d[34] = (short) clamp(2 + (128 - table(1)) / 16 + 2 * (2 - level()), 2, 12);
        Object[] o = owner();
        if (GameCanvas.screenState != 8) {
            // training: a teammate passes to the pupil, everybody else waits
            Object act = GameCanvas.activeEntity;
            if (o == p && decide && act != null && act != p && info((Object[]) act)[0] == info[0]) throwBall(p, (Object[]) act, false);
            return;
        }
        short[] b = dat(GameCanvas.ballObject);
        short[] h = dat(ent(info[1]));
        // 13 - info[1] swaps hoops 6 and 7, giving the hoop this team defends.
        short[] own = dat(ent(13 - info[1]));
        int side = h[5] < 0 ? -1 : 1;
        int tx = d[5];
        int ty = d[6];
        Object[] mate = getPartner(p);
        boolean mateIn = onCourt(mate);
        int team = possession();
        if (o == p) {
            int far = dist(d, h);
            int open = openness(p);
            // An order from GameCanvas or less than 3000 ms on the clock makes the holder act at
            // once.
            boolean hurry = (info[8] & 0x40) != 0 || GameCanvas.elapsedMillis < 3000;
            info[8] &= ~0x40;
            if (decide || hurry) {
                if (far < DUNK_RANGE) {
                    shoot(p, d, info, false);
                    return;
                }
                int want = far < ARC ? 45 : far < MAX_RANGE ? 15 : 0;
                if (open > 30) want += 25;
                // In a hurry every shot within MAX_RANGE is taken, scaled only by the table.
                if (hurry && far < MAX_RANGE) want = 100;
                if (rnd(100) < want * table(0) / 64) {
                    shoot(p, d, info, false);
                    return;
                }
                if (mateIn && rnd(100) < 25 && openness(mate) > open) {
                    throwBall(p, mate, false);
                    return;
                }
            }
            tx = h[5] - side * 24;
            ty = d[6] / 2;
        } else if (b[18] == LOOSE) {
            // The nearer teammate (or a lone player) chases the loose ball; the other falls back
            // 70 in front of his own hoop.
            if (!mateIn || dist(d, b) <= dist(dat(mate), b)) {
                tx = b[5];
                ty = b[6];
            } else {
                tx = own[5] - (own[5] < 0 ? -70 : 70);
                ty = 0;
            }
        } else if (team == info[0]) {
            if (b[18] == THROWN && b[12] == d[0]) {
                tx = d[5];
                ty = d[6];
            } else if (b[18] == SHOT) {
                tx = h[5] - side * 30;
                // Index parity sends the two players to opposite sides of the lane.
                ty = (d[0] & 1) == 0 ? -20 : 20;
            } else {
                short[] c = o != null ? dat(o) : b;
                tx = h[5] - side * (65 + 35 * (d[0] & 1));
                ty = c[6] > 0 ? -30 : 30;
            }
        } else if (team >= 0) {
            // defence: the nearer defender takes the ball (or the pass receiver), the other his man
            Object[] c = o != null ? o : b[18] == THROWN ? ent(b[12]) : null;
            if (c == null) {
                tx = own[5] - (own[5] < 0 ? -30 : 30);
                ty = (d[0] & 1) == 0 ? -20 : 20;
            } else {
                boolean onBall = !mateIn || dist(d, dat(c)) < dist(dat(mate), dat(c))
                        || dist(d, dat(c)) == dist(dat(mate), dat(c)) && d[0] < dat(mate)[0];
                Object[] man = onBall ? c : getPartner(c);
                if (man == null) man = c;
                short[] m = dat(man);
                // The defender stands 16 toward his own hoop from his man and a quarter nearer the
                // centre line in depth.
                tx = m[5] + (own[5] < m[5] ? -16 : 16);
                ty = m[6] - m[6] / 4;
                // Per decision, at table 64 and level 1, the steal try chance is 64 / 256 = 25
                // percent.
                if (onBall && o == c && decide && dist(d, m) < REACH_DIST - 4 && rnd(256) < table(2) * (2 + level()) / 3) {
                    reach(p, d);
                    return;
                }
            }
        }
        // Near the target the last small step is dropped, so players do not jitter on the spot.
        if (steer(d, tx, ty, speed(info) - (o == p ? 1 : 0)) && abs(d[8]) < 4 && abs(d[9]) < 4) d[8] = d[9] = 0;
    }

    /**
     * Training set-up: puts a player at zone 1..3 (distance from the hoop it attacks, or with
     * offense false the hoop it defends), facing that hoop (a defender faces away from it),
     * back on court in state 33 with the ball (which it then owns) or 34 without.
     * p2 (always -3), p5 (always false) and p6 (always 0) have no known meaning and are ignored.
     */
    public static void placeEntity(Object[] e, int zone, int p2, boolean offense, boolean withBall, boolean p5, int p6)
    {
        short[] info = info(e);
        if (info == null) return;
        int hoop = offense ? info[1] : 13 - info[1];
        int hoopX = 0;
        if (hoop >= 6 && hoop <= 7 && GameCanvas.entities[hoop] != null) {
            hoopX = ((short[]) ((Object[]) GameCanvas.entities[hoop])[1])[5];
        }
        int side = hoopX < 0 ? -1 : 1;
        // Out-of-range zones are clamped to 0..3.
        int dist = ZONE_DISTANCE[zone < 0 ? 0 : zone > 3 ? 3 : zone];
        resetEntity(e);
        resetStatus(e);
        setAnimation(e, withBall ? 33 : 34);
        setPosition(e, hoopX - side * dist, 0, 0, 0, false, true);
        boolean hoopLeft = side < 0;
        setFacing(e, hoopLeft == offense ? FACE_LEFT : 0);
        if (withBall && GameCanvas.ballObject != null) {
            give(e);
            // The ball is placed at once, before the next update.
            carry(e, (short[]) e[1]);
        }
    }

    /**
     * Draws the current frame at [23],[24] (minus the camera for world space), mirrored when
     * facing left, players with their index-map variant; then, with advance and not paused,
     * steps the frame by elapsed time. Hidden entities are not drawn but keep animating.
     */
    public static void paint(Graphics g, Object[] e, boolean advance)
    {
        if (e == null) return;
        short[] d = (short[]) e[1];
        BitmapFont spr = (BitmapFont) e[0];
        if ((d[21] & HIDDEN) == 0 && sync(e) > 0) {
            int x = d[23];
            int y = d[24];
            short[] cam = GameCanvas.cameraPos;
            if (cam != null && (d[16] == 0 || d[16] == 2)) {
                x -= cam[0];
                y -= cam[1];
            }
            int v = d[11];
            // Only players are remapped, and only with a variant their sprite defines.
            boolean remap = d[17] == 0 && v >= 0 && spr.indexMaps != null && v < spr.indexMaps.length
                    && spr.indexMaps[v] != null;
            if (remap) spr.setRemapIndex(v);
            spr.drawAnimFrame(g, d[1], d[3], x, y, 0x20 | ((d[21] & FACE_LEFT) != 0 ? 1 : 0), 0, 0);
            // Resets the remap so other entities sharing this sprite draw with their own colours.
            if (remap) spr.setRemapIndex(-1);
        }
        // Drawn first, then stepped, so the frame drawn is the one the logic saw.
        if (advance && (d[21] & PAUSED) == 0) animate(e);
    }

    /** The frame advance of paint without drawing (off-screen units). */
    public static void updateActor(Object[] e)
    {
        if (e != null && (((short[]) e[1])[21] & PAUSED) == 0) animate(e);
    }

    /**
     * Markers drawn under the actors: kind 2 is the ground shadow of every unit, kinds 0 (selected
     * player holds the ball) and 1 (selected, without the ball) the selection marker at the feet
     * (arrowMarkerSprite, palette = kind, its third frame when it has one).
     */
    public static void drawMarker(Graphics g, Object[] e, int kind)
    {
        if (e == null) return;
        short[] d = (short[]) e[1];
        if ((d[21] & HIDDEN) != 0 || (d[16] != 0 && d[16] != 2)) return;
        short[] cam = GameCanvas.cameraPos;
        int x = groundX(d) - (cam != null ? cam[0] : 0);
        int y = groundY(d) - (cam != null ? cam[1] : 0);
        if (kind == 2) {
            // The shadow is 16 wide at depth 0, scaled with depth, and a quarter as high.
            int w = 16 * depthScale(d[6]) >> 10;
            g.setColor(0x202020);
            g.fillArc(x - (w >> 1), y - (w >> 3), w, w >> 2, 0, 360);
            return;
        }
        BitmapFont spr = GameCanvas.arrowMarkerSprite;
        if (spr == null || spr.partCounts == null) return;
        spr.setPaletteIndex(kind);
        // Uses frame 2 only when the marker sprite has more than two.
        spr.drawSpriteFrame(g, spr.partCounts.length > 2 ? 2 : 0, x, y, 0, 0, 0);
    }
}
