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
 * 25 depth rank, 26,27 step total/counter, 28,29 links, 30..32 saved position, 38,39 lower layer.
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
     * every round). The MIDlet's start-up reset (first commit `c.a = 0`) is `SpriteOps.tick = 0`;
     * init/resetState reset it per match.
     */
    public static int tick;

    /** World distance from the attacked hoop of the training zones 1..3. */
    private static final int[] ZONE_DISTANCE = { 0, 30, 70, 110 };

    private SpriteOps()
    {
    }

    // ---------------------------------------------------------------- creation

    public static Object[] createObject(int idx, int type, BitmapFont spr, Object extra, int space)
    {
        short[] d = new short[40];
        Object[] e = new Object[] { spr, d, new long[2], extra };
        d[0] = (short) idx;
        d[16] = (short) space;
        d[17] = (short) type;
        d[11] = -1;
        d[14] = d[15] = -1;
        d[18] = d[19] = d[20] = -1;
        d[28] = d[29] = -1;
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
            int n = rec[pos++] & 0xFF;
            for (int i = 0; i < n && pos < rec.length; i++, pos++) {
                if (i < ratings.length) ratings[i] = rec[pos];
            }
            for (int k = 13; k < info.length && pos + 1 < rec.length; k++, pos += 2) {
                info[k] = BitmapFont.readShort(rec, pos);
            }
        }
        for (int i = 0; i < 6; i++) {
            info[18 + i] = ratings[i];
        }
        info[9] = -1;
        BitmapFont spr = null;
        if (!cardOnly) {
            int team = GameCanvas.playerCount > 0 ? slot / GameCanvas.playerCount : 0;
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
     * Match load step 19: resets the round counter, sets the view constants no piece writes and
     * reprojects every entity. The selection is left alone (initMatch may have set it).
     */
    public static void init()
    {
        if (GameCanvas.depthFactor == 0) GameCanvas.depthFactor = DEFAULT_DEPTH_FACTOR;
        if (GameCanvas.focalLength == 0) GameCanvas.focalLength = DEFAULT_FOCAL_LENGTH;
        if (GameCanvas.horizonY == 0) GameCanvas.horizonY = DEFAULT_HORIZON_Y;
        tick = 0;
        for (int i = 0; GameCanvas.entities != null && i < GameCanvas.spriteCount; i++) {
            Object[] e = (Object[]) GameCanvas.entities[i];
            if (e != null) project((short[]) e[1]);
        }
    }

    /** Screen 7 entry (first commit GameLogic.resetState): clears the round counter, the selected player and the ball owner. */
    public static void resetState()
    {
        tick = 0;
        select(null);
        setSecondary(null);
    }

    // ---------------------------------------------------------------- state and animation

    /**
     * Sets the logical state [18] and marks it as entered ([20]). Except for the message sprite
     * (type 3, whose [1] is its message animation), the animation [1] becomes the state and
     * restarts at frame 0. Setting the current state again changes nothing (so GC.8 startTransition's
     * setAnimation(e4, 0) does not re-enter idle, which would hide the gauge marker). A player
     * given a state is back on court (hidden bit cleared; GC.5 reuses players hidden before).
     */
    public static void setAnimation(Object[] e, int state)
    {
        short[] d = (short[]) e[1];
        if (d[17] == 0) d[21] &= ~HIDDEN;
        if (d[18] == state) return;
        d[18] = (short) state;
        d[20] = (short) state;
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
        if (d[3] < 0 || d[3] >= d[2]) d[3] = 0;
        return d[2];
    }

    /**
     * Steps to the next frame once the current one has lasted its duration (from times[0]);
     * at most one frame per call, so every frame is shown and seen by the per-frame logic
     * (e.g. GC.3's "celebration ends at [2]-1"), and a second call in the same frame does
     * nothing. Animations loop.
     */
    private static void animate(Object[] e)
    {
        short[] d = (short[]) e[1];
        long[] t = (long[]) e[2];
        long now = GameCanvas.currentTime;
        if (sync(e) <= 0) return;
        if (t[0] == 0 || now < t[0]) t[0] = now;
        int dur = ((BitmapFont) e[0]).getFrameField(d[1], d[3]);
        if (now - t[0] < (dur < 1 ? 1 : dur) * TICK_MS) return;
        t[0] = now;
        d[3]++;
        if (d[3] >= d[2]) d[3] = 0;
    }

    // ---------------------------------------------------------------- position and projection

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
        if (f <= 0) f = DEFAULT_DEPTH_FACTOR * DEFAULT_FOCAL_LENGTH;
        return 1024 + (y << 10) / f;
    }

    private static int mapCentreX()
    {
        short[] cam = GameCanvas.cameraPos;
        return cam != null && cam.length > 10 ? (cam[8] + cam[10] + 176) >> 1 : 220;
    }

    private static int groundX(short[] d)
    {
        return mapCentreX() + (d[5] * depthScale(d[6]) >> 10);
    }

    private static int groundY(short[] d)
    {
        int horizon = GameCanvas.horizonY != 0 ? GameCanvas.horizonY : DEFAULT_HORIZON_Y;
        return horizon + ((GROUND_Y - horizon) * depthScale(d[6]) >> 10);
    }

    /** World [5..7] to map pixels [23],[24]; screen-space entities use x and y - z directly. */
    private static void project(short[] d)
    {
        if (d[16] != 0 && d[16] != 2) {
            d[23] = d[5];
            d[24] = (short) (d[6] - d[7]);
            return;
        }
        d[23] = (short) groundX(d);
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
        int idx = (spr.animStart[d[1]] + d[3]) * 5;
        int sprite = (spr.animFrames[idx] & 0xFF) | (spr.animFrames[idx + 4] & 0xC0) << 2;
        int p = (sprite << 2) + (pt << 1);
        if (p + 1 >= spr.partData.length) return;
        int rx = spr.partData[p] + spr.animFrames[idx + 2];
        int ry = spr.partData[p + 1] + spr.animFrames[idx + 3];
        if ((d[21] & FACE_LEFT) != 0) rx = -rx;
        d[14] = (short) (d[23] + rx + dx);
        d[15] = (short) (d[24] + ry + dy);
    }

    public static void refreshPosition(Object[] e, int pt, boolean reproject)
    {
        refreshPosition(e, pt, (short) 0, (short) 0, reproject);
    }

    /** Actor.refresh (GC.3 replay, helper C): recomputes [23],[24] (reproject) and [14],[15]. */
    public static void refresh(Object[] e, boolean reproject)
    {
        refreshPosition(e, 0, (short) 0, (short) 0, reproject);
    }

    /** Zeroes the velocity and restarts the current animation now. */
    public static void stopMotion(Object[] e)
    {
        short[] d = (short[]) e[1];
        d[8] = d[9] = d[10] = 0;
        d[3] = 0;
        ((long[]) e[2])[0] = GameCanvas.currentTime;
    }

    // ---------------------------------------------------------------- flags

    /** Inactive entities are not stepped (GC.5) and get no edge arrow (GC.10); they are still drawn. */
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
        info[8] &= ~0x40;
        info[2] = d[5];
        info[3] = d[6];
        info[9] = -1;
    }

    private static short[] info(Object[] e)
    {
        return e != null && e[3] instanceof Object[] ? (short[]) ((Object[]) e[3])[0] : null;
    }

    // ---------------------------------------------------------------- selection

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
        for (int i = 8; i < GameCanvas.spriteCount; i++) {
            Object[] o = (Object[]) GameCanvas.entities[i];
            short[] oi = info(o);
            if (o != e && oi != null && oi[0] == own[0]) return o;
        }
        return null;
    }

    /** The player the switch key gives control to: the controlled player's partner. */
    public static Object[] findSwitchTarget(Object[] controlled)
    {
        return controlled == null ? null : getPartner(controlled);
    }

    // ---------------------------------------------------------------- per-frame phases

    /** Phase A: ages the state-entry markers, runs the message sprite, steps the animation. */
    public static void preUpdate(Object[] e)
    {
        if (e == null) return;
        short[] d = (short[]) e[1];
        d[19] = d[20];
        d[20] = -1;
        if (d[17] == 1) tick++;
        if (d[17] == 3) GameCanvas.updateSpriteState(e);
        if ((d[21] & PAUSED) == 0) animate(e);
    }

    /** Phase B: player AI and human control (not part of the primitives; see notes). */
    public static void updateAI(Object[] e)
    {
    }

    /** Phase C: applies the velocity (the ground stops a fall), projects, refreshes [14],[15]. */
    public static void update(Object[] e)
    {
        if (e == null) return;
        short[] d = (short[]) e[1];
        d[5] += d[8];
        d[6] += d[9];
        d[7] += d[10];
        if (d[7] < 0 && (d[16] == 0 || d[16] == 2)) {
            d[7] = 0;
            d[10] = 0;
        }
        project(d);
        refreshPosition(e, 0, false);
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
        int dist = ZONE_DISTANCE[zone < 0 ? 0 : zone > 3 ? 3 : zone];
        resetEntity(e);
        resetStatus(e);
        setAnimation(e, withBall ? 33 : 34);
        setPosition(e, hoopX - side * dist, 0, 0, 0, false, true);
        boolean hoopLeft = side < 0;
        setFacing(e, hoopLeft == offense ? FACE_LEFT : 0);
        if (withBall) {
            setSecondary(e);
            Object[] ball = GameCanvas.ballObject;
            if (ball != null) {
                short[] d = (short[]) e[1];
                setPosition(ball, d[5], d[6] + 1, 0, 0, false, true);
                stopMotion(ball);
            }
        }
    }

    // ---------------------------------------------------------------- painting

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
            boolean remap = d[17] == 0 && v >= 0 && spr.indexMaps != null && v < spr.indexMaps.length
                    && spr.indexMaps[v] != null;
            if (remap) spr.setRemapIndex(v);
            spr.drawAnimFrame(g, d[1], d[3], x, y, 0x20 | ((d[21] & FACE_LEFT) != 0 ? 1 : 0), 0, 0);
            if (remap) spr.setRemapIndex(-1);
        }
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
            int w = 16 * depthScale(d[6]) >> 10;
            g.setColor(0x202020);
            g.fillArc(x - (w >> 1), y - (w >> 3), w, w >> 2, 0, 360);
            return;
        }
        BitmapFont spr = GameCanvas.arrowMarkerSprite;
        if (spr == null || spr.partCounts == null) return;
        spr.setPaletteIndex(kind);
        spr.drawSpriteFrame(g, spr.partCounts.length > 2 ? 2 : 0, x, y, 0, 0, 0);
    }
}
