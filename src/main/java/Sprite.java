/*
 * Combines three jobs: each instance steps and draws one animation of a Drawable by elapsed time
 * and loop count; a static sound engine feeds one MMAPI Player from a ten-slot command ring buffer
 * that a background thread drains about every 33 ms, then steps volume, tempo and per-MIDI-channel
 * fades; and a static layer scroller keeps a wraparound off-screen buffer owned by layer 0,
 * redraws only newly exposed tiles, logs dirty rectangles and copies the visible window to the
 * screen in up to four pieces. initialize must run before the sound methods and initViewport
 * before setupLayer, because they allocate the static arrays the other methods index.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.MIDIControl;
import javax.microedition.media.control.TempoControl;
import javax.microedition.media.control.VolumeControl;

/**
 * Runnable only for the shared instance that initialize builds; its run loop is the sound thread,
 * while every other instance is just an animation player.
 */
final class Sprite implements Runnable {
    int x;
    int y;
    /**
     * Holds the value produced by setTransform's remapping, not the caller's code; it is handed
     * unchanged to Drawable.draw.
     */
    int transform;
    /**
     * The Drawable whose animations are played; getItemCount reports an error through
     * Platform.raiseError when it is null.
     */
    Drawable sprite;
    /**
     * Index of the playing animation, or -1 for none; while it is negative, update draws nothing,
     * updateFrame does nothing and isDone returns true.
     */
    int animation;
    int frame;
    /**
     * Time gathered in the current frame; updateFrame compares it against getItemDuration and
     * carries the remainder into the next frame.
     */
    private int elapsed;
    /**
     * Multiplier for each frame's stored duration, copied from frameTimeScale whenever setAnim
     * restarts an animation.
     */
    private int timeScale;
    /**
     * Repeats still to run after the current pass: 0 stops on the last frame, a positive value
     * counts down, and a negative value loops forever, so isDone never reports completion for it.
     */
    int loopCount;
    /**
     * Set when a pass ends with no repeats left; reset sets it so the next setAnim always
     * restarts, even with the same index.
     */
    private boolean finished;
    /**
     * Extra value for Platform.applyScale, or -1 for none; with no scale it alone selects effect
     * 12 in update.
     */
    private int effectParam;
    /**
     * Scale percent for update; -1 and 100 both mean draw at normal size.
     */
    private int scale;
    private static int frameTimeScale = 40;
    /**
     * Palette to swap in just for this sprite's draw, or -1 to use the Drawable's own palette.
     */
    int paletteIndex;
    /**
     * Divisor in getVolumeLevel, which turns a player level into a percentage of this value.
     */
    private static int maxVolume;
    private static int soundCount;
    /**
     * Gate for nearly every sound method; shutdown clears it so later calls return early instead
     * of touching the nulled arrays.
     */
    private static boolean soundEnabled;
    private static byte[][] soundData;
    private static int[] soundTypes;
    /**
     * All per-channel sound arrays have length 1, so index 0 is the only channel that exists.
     */
    private static Player[] players;
    /**
     * Sound slot loaded in the player, -1 when the player is closed; preparePlayer uses it to skip
     * reloading the same sound.
     */
    private static int[] currentSound;
    private static int[] currentPriority;
    /**
     * Player state as this class tracks it: 0 closed, 1 prefetched or stopped, 2 started by a play
     * command, 3 paused by command 5.
     */
    private static int[] playerState;
    private static int[] playVolume;
    private static int[] playLoops;
    /**
     * The run loop continues while this is non-null, so shutdown ends the thread by clearing it.
     */
    private static Thread thread;
    private static Sprite instance;
    // ring buffer of 10 queued commands, 5 ints each
    private static int[] commandQueue;
    /**
     * Index of the oldest queued slot per channel; queueSize holds the count, 0 to 10, and the
     * next free slot is wrapTen(head + size).
     */
    private static int[] queueHead;
    private static int[] queueSize;
    /**
     * Re-entry guard so only one thread runs the body of updateSound at a time; finish and
     * stopAllChannels may call it from outside the sound thread.
     */
    private static volatile boolean updating;
    /**
     * Slots 0 to 4 receive a dequeued command; slot 5 receives the queue size before the dequeue,
     * so a value above 0 means slots 0 to 4 hold a real command.
     */
    private static int[] currentCommand;
    /**
     * Three ints per channel: fade mode, target and speed per second; modes 0 and 1 are idle in
     * updateSound and mode 4 stops the channel on reaching the target.
     */
    private static int[] volumeFade;
    /**
     * Same layout as volumeFade for tempo; mode 1 holds a reached target so a refresh can put it
     * back.
     */
    private static int[] tempoFade;
    // 9 ints per MIDI channel: mode, target, speed, current volume, timer ranges, timer
    private static int[] channelFades;
    /**
     * One bit per MIDI channel whose effect updateSound must step each pass; setChannelEffect
     * keeps it in step with the mode.
     */
    private static int[] channelFadeMask;
    /**
     * Set when playback is near its start again, so settings held in modes 1 are pushed to the
     * player once more.
     */
    private static boolean[] forceRefresh;
    /**
     * Time summed from Platform.frameDelta and taken whole as the step size for the next fade
     * pass.
     */
    private static int accumulatedTime;
    static boolean active;
    /**
     * Set by initViewport; the layer methods that check it do nothing before that.
     */
    private static boolean layersReady = false;
    static int layerCount = 1;
    /**
     * Index 0 and 1 hold the display width and height, index 2 and 5 the tile width and height.
     */
    private static int[] viewParams;
    /**
     * Twenty ints per layer: 0 and 1 enable painting, 2 and 3 map size in tiles or cell size, 4
     * fill color, 5 and 6 layer size or cell-mode buffer origin, 7 and 8 buffer size, 9 to 12
     * painted tile range, 13 and 14 view position, 15 flags, 16 and 17 view offsets, 18 and 19
     * window size.
     */
    static int[][] layerState;
    /**
     * Per layer, entry 0 holds the tile index bytes and entry 1 optional per-tile flag bytes, both
     * indexed by column plus row times map width.
     */
    private static byte[][][] layerTiles;
    private static GameImage[][] layerBuffers;
    private static Graphics[][] layerGraphics;
    /**
     * Six rectangles of x, y, width, height per layer in buffer coordinates; clipRectSlot appends
     * at dirtyCount, which all layers share.
     */
    private static int[][][] dirtyRects;
    private static int dirtyCount;
    private static Drawable[] layerTileSets;
    /**
     * Percent applied to tiles and to the window size in paintLayer; 100 skips the scale effect.
     */
    private static int layerScale = 100;
    private static byte[][][] layerExtraData;

    Sprite() {
        // Starts with no Drawable, so the sprite draws nothing until setSequence and setAnim are
        // called.
        reset();
    }

    Sprite(Drawable tileMap, int x, int y) {
        reset();
        this.x = x;
        this.y = y;
        // Leaves no animation selected; the caller still has to call setAnim before anything is
        // drawn.
        setSequence(tileMap);
    }

    /**
     * Clearing finished to true here means the next setAnim restarts even when it names the
     * animation index kept from before.
     */
    final void reset() {
        this.x = 0;
        this.y = 0;
        this.animation = -1;
        this.frame = 0;
        this.sprite = null;
        this.transform = 0;
        this.elapsed = 0;
        this.loopCount = 1;
        this.paletteIndex = -1;
        this.finished = true;
        this.scale = -1;
        this.effectParam = -1;
    }

    /**
     * Passing -1 to setAnim leaves animation at -1, so after a new Drawable the sprite reports
     * done and draws nothing until a real animation is chosen.
     */
    final void setSequence(Drawable tileMap) {
        this.sprite = tileMap;
        if (tileMap != null) {
            setAnim(-1, -1);
            return;
        }
        this.animation = -1;
    }

    /**
     * Chooses animation n to run n2 times in all; a null Drawable, an index past the animation
     * count or a zero run count are reported through Platform.raiseError.
     */
    final void setAnim(int n, int n2) {
        if (this.sprite == null) {
            Platform.raiseError();
        }
        if (n >= this.sprite.getAnimationCount()) {
            Platform.raiseError();
        }
        if (n2 == 0) {
            Platform.raiseError();
        }
        // Calling again with the running animation does not rewind it, so this can be called every
        // frame; a finished animation or a different index restarts from frame 0.
        if (this.finished || n != this.animation) {
            this.animation = n;
            this.timeScale = frameTimeScale;
            setItemIndex(0);
            // Stored as repeats after the first pass: n2 = 3 gives 2, n2 = 1 gives 0 and plays
            // once, and a negative n2 gives a negative value that loops forever.
            this.loopCount = n2 - 1;
            this.finished = false;
        }
    }

    /**
     * Jumps to a frame, wrapping by the frame count (7 with 5 frames gives 2), and restarts the
     * frame timer; returns -1 without change when no animation is set.
     */
    final int setItemIndex(int wrap) {
        if (this.animation < 0) {
            return -1;
        }
        int index = wrap % getItemCount();
        this.frame = index;
        this.elapsed = 0;
        return index;
    }

    /**
     * Picks a frame through Platform.randomRange with 0 and the frame count as bounds, and
     * restarts the frame timer.
     */
    final void randomizeItem() {
        this.frame = Platform.randomRange(0, getItemCount());
        this.elapsed = 0;
    }

    /**
     * The per-frame argument the Drawable keeps for the current frame, or -1 with no Drawable or
     * no animation.
     */
    final int currentValue() {
        if (this.sprite != null && this.animation != -1) {
            return this.sprite.getArgument(this.animation, this.frame);
        }
        return -1;
    }

    final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Remaps an orientation code: 1 and 2, 4 and 5, and 6 and 7 trade values, 0 and 3 stay as they
     * are, and any other code leaves transform unchanged.
     */
    final void setTransform(int n) {
        switch (n) {
            case 0:
                this.transform = 0;
                return;
            case 1:
                this.transform = 2;
                return;
            case 2:
                this.transform = 1;
                return;
            case 3:
                this.transform = 3;
                return;
            case 4:
                this.transform = 5;
                break;
            case 5:
                this.transform = 4;
                return;
            case 6:
                this.transform = 7;
                return;
            case 7:
                this.transform = 6;
                return;
            default:
                break;
        }
    }

    private int getItemCount() {
        if (this.sprite == null) {
            Platform.raiseError();
        }
        if (this.animation >= 0) {
            return this.sprite.getFrameCount(this.animation);
        }
        return -1;
    }

    /**
     * Duration of the current frame in time units: the Drawable's stored value times timeScale, so
     * a stored 3 with the default scale 40 lasts 120; 0 means the frame never advances.
     */
    private int getItemDuration() {
        if (this.animation >= 0) {
            return this.sprite.getNextFrame(this.animation, this.frame) * this.timeScale;
        }
        return 0;
    }

    /**
     * A negative loopCount counts as never done, even after finished is set.
     */
    final boolean isDone() {
        if (this.animation < 0) {
            return true;
        }
        if (this.loopCount < 0) {
            return false;
        }
        return this.finished;
    }

    /**
     * Draws the current frame at x, y; a scale effect is switched on only if it is not already
     * enabled, so an effect some caller has set stays in force and is not cleared here.
     */
    final void update() {
        if (this.animation < 0) {
            return;
        }
        int effectOverride = 0;
        // Scale wins over effectParam: with both set, effect 18 gets the scale and effectParam as
        // its second value, and effect 12 is not used.
        if (this.scale != -1 && this.scale != 100 && !Platform.isEffectEnabled(18)) {
            effectOverride = 1;
            Platform.beginScale(18);
            Platform.setScale(this.scale);
            if (this.effectParam != -1) {
                Platform.applyScale(18, 2, this.effectParam);
            }
        } else if (this.effectParam != -1 && !Platform.isEffectEnabled(12)) {
            effectOverride = 1;
            Platform.beginScale(12);
            Platform.applyScale(12, 1, this.effectParam);
        }

        if (this.paletteIndex != -1) {
            // temporary palette swap
            int oldPalette = this.sprite.currentPalette;
            // The old palette is put back right after drawing because the Drawable may be shared
            // by other sprites that expect their own palette.
            this.sprite.setPalette(this.paletteIndex);
            this.sprite.draw(Platform.graphics, this.animation, this.frame, this.x, this.y, this.transform);
            this.sprite.setPalette(oldPalette);
        } else {
            this.sprite.draw(Platform.graphics, this.animation, this.frame, this.x, this.y, this.transform);
        }

        // Only when this call turned an effect on does it clear the effect bits from
        // Platform.drawFlags, leaving outside settings as they were.
        if (effectOverride != 0) {
            Platform.drawFlags &= ~0xcd7e0;
        }
    }

    /**
     * Advances frames by the time gathered from earlier calls and only then adds this call's
     * duration, so the time passed in takes effect on the next call.
     */
    final void updateFrame(int duration) {
        if (!this.finished && this.animation >= 0) {
            int scale;
            if ((scale = getItemDuration()) == 0) {
                return;
            }
            // Can skip several frames in one call; with 120-unit frames and 250 gathered it moves
            // two frames and keeps 10.
            while (this.elapsed >= scale) {
                this.elapsed -= scale;
                if (this.frame < this.sprite.getFrameCount(this.animation) - 1) {
                    this.frame++;
                } else {
                    // On the last frame with no repeats left it stops there and sets finished; a
                    // negative count skips both branches and loops forever.
                    if (this.loopCount == 0) {
                        this.finished = true;
                        break;
                    }
                    if (this.loopCount > 0) {
                        this.loopCount--;
                    }
                    this.frame = 0;
                }
                // A zero-length frame ends the loop, since subtracting zero would never lower
                // elapsed.
                if ((scale = getItemDuration()) == 0) {
                    break;
                }
            }
            this.elapsed += duration;
        }
    }

    /**
     * Reduces any int into the ring range 0 to 9 by repeated steps, so 11 gives 1 and -1 gives 9.
     */
    private static final int wrapTen(int n) {
        while (n >= 10) {
            n -= 10;
        }
        while (n < 0) {
            n += 10;
        }
        return n;
    }

    /**
     * Offset of a queue slot: 50 ints per channel and 5 per slot, so channel 0 slot 3 starts at
     * 15.
     */
    private static final int slotBase(int n, int n2) {
        return n * 10 * 5 + n2 * 5;
    }

    /**
     * Appends a command for the sound thread; with head 8 and size 3 the new slot is wrapTen(11) =
     * 1.
     */
    private static synchronized void enqueueCommand(int channel, int command, int sound, int priority, int volume, int loops) {
        if (soundEnabled) {
            int head = queueHead[channel];
            int size = queueSize[channel];
            int tail = wrapTen(head + size);
            // Walks the queued commands newest first and blanks older ones with the same code to
            // 0, which updateSound skips.
            for (int i = 0; i < size; i++) {
                int slot = slotBase(channel, wrapTen(tail - i - 1));
                // cancel older queued commands of the same kind
                if (commandQueue[slot] == command
                        && (command != 3 && command != 1 || commandQueue[slot + 2] >= priority)) {
                    commandQueue[slot] = 0;
                }
            }
            int slot = slotBase(channel, tail);
            commandQueue[slot] = command;
            commandQueue[slot + 1] = sound;
            commandQueue[slot + 2] = priority;
            commandQueue[slot + 3] = volume;
            commandQueue[slot + 4] = loops;
            // When the queue already holds 10, the tail slot equals the head, so the oldest
            // command was overwritten and the head moves on.
            if (queueSize[channel] < 10) {
                queueSize[channel]++;
            } else {
                // full: the oldest command was overwritten
                queueHead[channel] = wrapTen(head + 1);
            }
        }
    }

    /**
     * Removes the oldest command of channel 0 into nArray[0..4] and writes the size before removal
     * into nArray[5].
     */
    private static synchronized void dequeueCommand(int[] nArray) {
        nArray[5] = queueSize[0];
        if (queueSize[0] > 0) {
            int slot = slotBase(0, queueHead[0]);
            System.arraycopy(commandQueue, slot, nArray, 0, 5);
            queueHead[0] = wrapTen(queueHead[0] + 1);
            queueSize[0]--;
        }
    }

    /**
     * Allocates the sound tables and starts the sound thread; the loops with n <= 0 run once, for
     * the only channel.
     */
    static void initialize() {
        players = new Player[1];
        currentSound = new int[1];
        currentPriority = new int[1];
        playerState = new int[1];
        playVolume = new int[1];
        playLoops = new int[1];
        commandQueue = new int[50];
        queueHead = new int[1];
        queueSize = new int[1];
        currentCommand = new int[6];
        volumeFade = new int[3];
        tempoFade = new int[3];
        channelFades = new int[144];
        channelFadeMask = new int[1];
        forceRefresh = new boolean[1];
        for (int n = 0; n <= 0; n++) {
            channelFadeMask[0] = 0;
            volumeFade[0] = 0;
            tempoFade[0] = 0;
            forceRefresh[0] = false;
            for (int n2 = 0; n2 < 16; n2++) {
                int n3 = n2 * 9;
                channelFades[n3] = 0;
                // Channel volumes start at 127, the top of the MIDI controller range, so the first
                // fade steps from full volume.
                channelFades[n3 + 3] = 127;
            }
        }
        accumulatedTime = 0;
        for (int n = 0; n <= 0; n++) {
            currentSound[0] = -1;
            queueHead[0] = 0;
            queueSize[0] = 0;
        }
        // Fixed count of sound slots; loadSound and loadSprite index soundData by slot number.
        soundCount = 93;
        soundData = new byte[93][];
        soundTypes = new int[soundCount];
        maxVolume = 100;
        soundEnabled = true;
        instance = new Sprite();
        (thread = new Thread(instance)).start();
    }

    /**
     * Stops and closes the player before nulling the arrays, and clears soundEnabled so later
     * calls and the thread's updateSound return early.
     */
    static void shutdown() throws MediaException {
        stopAllChannels();
        for (int i = 0; i <= 0; i++) {
            stopPlayer();
        }
        players = null;
        soundEnabled = false;
        for (int n = 0; n < soundCount; n++) {
            soundData[n] = null;
        }
        soundData = null;
        soundTypes = null;
        currentSound = null;
        currentPriority = null;
        playerState = null;
        playVolume = null;
        playLoops = null;
        thread = null;
        commandQueue = null;
        queueHead = null;
        queueSize = null;
        currentCommand = null;
        volumeFade = null;
        tempoFade = null;
        channelFades = null;
        channelFadeMask = null;
        System.gc();
    }

    /**
     * Reads entry n of the named resource pack into slot n; null or empty data leaves the slot as
     * it was.
     */
    static void loadSound(String string, int n) {
        if (!soundEnabled) {
            return;
        }
        if (n < 0) {
            return;
        }
        Platform.openResource(string);
        byte[] byArray = Platform.readResource(n);
        int type = soundType(byArray);
        if (soundEnabled) {
            if (byArray == null || byArray.length <= 0) {
                return;
            }
            soundData[n] = byArray;
            soundTypes[n] = type;
        }
    }

    // loads resource id of the pack into sound slot n
    static void loadSprite(String pack, int n, int id) {
        if (!soundEnabled || n < 0 || id < 0) {
            return;
        }
        Platform.openResource(pack);
        byte[] data = Platform.readResource(id);
        if (data == null || data.length <= 0) {
            return;
        }
        soundData[n] = data;
        soundTypes[n] = soundType(data);
    }

    // the format of a sound from its header: 0 MIDI, 1 WAV, 2 AMR, 3 MP3
    private static int soundType(byte[] data) {
        if (data == null || data.length < 4) {
            return 0;
        }
        if (data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F') {
            return 1;
        }
        if (data[0] == '#' && data[1] == '!' && data[2] == 'A' && data[3] == 'M') {
            return 2;
        }
        // ID3 tag, or an MPEG frame sync: a 0xFF byte followed by a byte with its top three bits
        // set.
        if (data[0] == 'I' && data[1] == 'D' && data[2] == '3' || (data[0] & 0xff) == 0xff && (data[1] & 0xe0) == 0xe0) {
            return 3;
        }
        return 0;
    }

    /**
     * MIME type handed to Manager.createPlayer for a soundType code; unknown codes fall back to
     * MIDI.
     */
    private static String contentType(int type) {
        switch (type) {
            case 1:
                return "audio/x-wav";
            case 2:
                return "audio/amr";
            case 3:
                return "audio/mpeg";
            default:
                return "audio/midi";
        }
    }

    /**
     * True only when the table exists, n is below its length and the slot holds data.
     */
    static boolean hasSound(int n) {
        if (soundData != null && n < soundData.length && soundData[n] != null) {
            return true;
        }
        return false;
    }

    static void unloadSound(int n) {
        if (!soundEnabled) {
            return;
        }
        if (n < 0) {
            return;
        }
        // Dropping the bytes does not touch a player already created from them.
        soundData[n] = null;
        System.gc();
    }

    /**
     * Queues a play command; a negative sound or zero volume is dropped, and loops 0 means repeat
     * forever when played.
     */
    static void queuePlay(int channel, int sound, int loops, int volume, int priority) {
        if (sound >= 0 && volume != 0) {
            enqueueCommand(channel, 3, sound, priority, volume, loops);
            return;
        }
    }

    /**
     * Queues a stop and at once clears the channel's volume fade, tempo fade and all 16 MIDI
     * channel effects, so no fade keeps running on the stopped sound.
     */
    static final void stopChannel(int n) {
        enqueueCommand(n, 4, -1, -1, -1, -1);
        int channel = n;
        clearVolumeSweep(n);
        setTempoSweep(0, n);
        for (int i = 0; i < 16; i++) {
            setChannelEffect(0, channel, i);
        }
    }

    /**
     * Loads a sound into a prefetched player unless a started sound with a lower priority number
     * holds the channel, or the same sound is already loaded.
     */
    private static void preparePlayer(int sound, int priority) throws IOException, MediaException {
        if (playerState[0] == 2 && currentPriority[0] < priority) {
            return;
        }
        if (currentSound[0] == sound && playerState[0] != 0) {
            return;
        }
        // The old player is closed before a new one is built from the stored bytes; if the slot is
        // empty the channel is left closed.
        stopPlayer();
        if (players[0] == null) {
            if (soundData[sound] == null) {
                return;
            }
            players[0] = Manager.createPlayer(new ByteArrayInputStream(soundData[sound]),
                    contentType(soundTypes[sound]));
        }
        if (players[0] == null) {
            return;
        }
        // Realize and prefetch up front so the later start needs no loading; state 1 marks it
        // ready to start.
        players[0].realize();
        players[0].prefetch();
        playerState[0] = 1;
        currentSound[0] = sound;
    }

    static void setMaxVolume(int n) {
        if (!soundEnabled) {
            return;
        }
        maxVolume = n;
        try {
            for (int i = 0; i <= 0; i++) {
                applyVolume();
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Scales the player level to a percentage of maxVolume: level 50 with maxVolume 100 gives
     * 50*100*100/10000 = 50; any failure gives 0.
     */
    private static int getVolumeLevel() {
        if (!soundEnabled) {
            return 0;
        }
        int n = 0;
        try {
            if (players[0] == null) {
                n = 0;
            }
            n = ((VolumeControl) players[0].getControl("VolumeControl")).getLevel() * 100 * 100 / (maxVolume * 100);
        } catch (Exception exception) {
        }
        return n;
    }

    private static void applyVolume() {
        if (soundEnabled && players[0] != null) {
            // the volume is not pushed to the player
            return;
        }
    }

    /**
     * Starts the thread only if it exists and is not alive.
     */
    static void resumeThread() {
        if (thread != null && !thread.isAlive()) {
            thread.start();
        }
    }

    /**
     * One pass of the sound thread: drain the queue, then step fades by the time since the last
     * pass.
     */
    private static void updateSound() {
        if (!soundEnabled) {
            return;
        }
        // The check and set of updating are under the class lock, so two callers cannot both
        // enter; the late one returns at once.
        synchronized (Sprite.class) {
            if (updating) {
                return;
            }
            updating = true;
        }
        for (int i = 0; i <= 0; i++) {
            dequeueCommand(currentCommand);
            if (currentCommand[5] > 0) {
                // A player this class marked started may have ended on its own; marking it ready
                // again lets the priority check in preparePlayer accept new sounds.
                if (playerState[0] == 2) {
                    boolean playing;
                    try {
                        playing = isPlaying();
                    } catch (Exception exception) {
                        playing = false;
                    }
                    if (!playing) {
                        playerState[0] = 1;
                    }
                }
                // Drains every queued command in this pass, oldest first: 1 prepare, 2 close, 3
                // play, 4 stop and keep loaded, 5 pause, 6 resume.
                while (currentCommand[5] > 0) {
                    try {
                        switch (currentCommand[0]) {
                            case 1:
                                preparePlayer(currentCommand[1], currentCommand[2]);
                                break;
                            case 2:
                                stopPlayer();
                                break;
                            case 3: {
                                int sound = currentCommand[1];
                                int priority = currentCommand[2];
                                int loops = currentCommand[4];
                                int volume = currentCommand[3];
                                // Play commands taken while paused are dropped, not kept for
                                // later.
                                if (!IceAgeCanvas.paused) {
                                    preparePlayer(sound, priority);
                                    if (!IceAgeCanvas.paused && playerState[0] == 1 && players[0] != null) {
                                        // A loop value of 0 becomes -1, which MMAPI setLoopCount
                                        // takes as repeat forever.
                                        if (loops == 0) {
                                            players[0].setLoopCount(-1);
                                        } else {
                                            players[0].setLoopCount(loops);
                                        }
                                        players[0].setMediaTime(0L);
                                        players[0].start();
                                        playerState[0] = 2;
                                        playVolume[0] = volume;
                                        playLoops[0] = loops;
                                        currentPriority[0] = priority;
                                        currentSound[0] = sound;
                                    }
                                }
                                break;
                            }
                            case 4:
                                if (players[0] != null) {
                                    players[0].stop();
                                    playerState[0] = 1;
                                }
                                break;
                            case 5:
                                if (playerState[0] == 2 && players[0] != null) {
                                    players[0].stop();
                                    playerState[0] = 3;
                                }
                                break;
                            case 6:
                                if (playerState[0] == 3 && players[0] != null) {
                                    players[0].start();
                                    playerState[0] = 2;
                                }
                                break;
                            default:
                                break;
                        }
                    } catch (Exception exception) {
                    }
                    dequeueCommand(currentCommand);
                }
            }
            if ((accumulatedTime += Platform.frameDelta) >= 0) {
                int delta = accumulatedTime;
                accumulatedTime = 0;
                long mediaTime;
                // Media time is in microseconds; at or below delta times 1000 the sound has just
                // started or looped back, so held settings are sent again.
                if ((mediaTime = getMediaTime()) >= 0L && mediaTime <= delta * 1000) {
                    forceRefresh[0] = true;
                }
                try {
                    // With one channel, continue ends the pass; fades pause while nothing plays
                    // and forceRefresh stays set for the next pass.
                    if (!isPlaying()) {
                        continue;
                    }
                } catch (Exception exception) {
                    continue;
                }
                int volumeMode;
                if ((volumeMode = volumeFade[0]) != 0 && volumeMode != 1) {
                    int target = volumeFade[1];
                    int level;
                    try {
                        int current = getVolumeLevel();
                        // Step per pass is speed times delta over 1000, at least 1: speed 200 with
                        // delta 33 gives 6, so level 40 heading to 50 becomes 46 and lands exactly
                        // on the target at the end.
                        int step = 1 > volumeFade[2] * delta / 1000 ? 1 : volumeFade[2] * delta / 1000;
                        level = current < target ? target < current + step ? target : current + step
                                : target > current - step ? target : current - step;
                        applyVolume();
                    } catch (Exception exception) {
                        level = target;
                    }
                    // Mode 4 means fade out and stop, so reaching its target queues a stop; any
                    // mode clears the fade once the target is met.
                    if (level == target) {
                        if (volumeMode == 4) {
                            stopChannel(0);
                        }
                        clearVolumeSweep(0);
                    }
                }
                int tempoMode;
                if ((tempoMode = tempoFade[0]) != 0 && tempoMode != 1) {
                    int target = tempoFade[1];
                    int tempo = -1;
                    try {
                        tempo = getTempo();
                        // Same clamped stepping as the volume fade, but applied straight to the
                        // TempoControl.
                        int step = 1 > tempoFade[2] * delta / 1000 ? 1 : tempoFade[2] * delta / 1000;
                        setTempo(tempo = tempo < target ? target < tempo + step ? target : tempo + step
                                : target > tempo - step ? target : tempo - step);
                    } catch (Exception exception) {
                        setTempoSweep(0, 0);
                    }
                    // TempoControl works in milli-beats per minute, so within 500 of the target
                    // counts as there; a tempo of -1, meaning no control, also ends the fade, and
                    // mode 1 keeps the target.
                    if (tempo < 0 || (tempo - target < 0 ? -(tempo - target) : tempo - target) < 500) {
                        setTempoSweep(1, 0);
                    }
                } else if (forceRefresh[0] && tempoMode == 1) {
                    try {
                        int target = tempoFade[1];
                        int tempo;
                        if (((tempo = getTempo()) - target < 0 ? -(tempo - target) : tempo - target) >= 500) {
                            setTempo(target);
                        }
                    } catch (Exception exception) {
                    }
                }
                if (channelFadeMask[0] != 0 || forceRefresh[0]) {
                    // Steps only channels whose mask bit is set, but a refresh walks all 16 so
                    // held volumes are resent too.
                    for (int channel = 0; channel < 16; channel++) {
                        if ((channelFadeMask[0] & 1 << channel) != 0 || forceRefresh[0]) {
                            int base = channel * 9;
                            int mode;
                            switch (mode = channelFades[base]) {
                                case 1:
                                    // Mode 1 holds a fixed volume and sends it only on a refresh.
                                    if (forceRefresh[0]) {
                                        int volume = channelFades[base + 1];
                                        try {
                                            setChannelVolume(channel, volume);
                                        } catch (Exception exception) {
                                        }
                                    }
                                    break;
                                // Mode 2 fades the channel volume to the target with the same
                                // clamped step; a failed send counts as done, and reaching the
                                // target switches the channel to hold.
                                case 2: {
                                    int target = channelFades[base + 1];
                                    int current = channelFades[base + 3];
                                    int step = 1 > channelFades[base + 2] * delta / 1000 ? 1
                                            : channelFades[base + 2] * delta / 1000;
                                    int volume = current < target ? target < current + step ? target : current + step
                                            : target > current - step ? target : current - step;
                                    try {
                                        setChannelVolume(channel, volume);
                                    } catch (Exception exception) {
                                        volume = target;
                                    }
                                    if (volume == target) {
                                        setChannelEffect(1, 0, channel);
                                    }
                                    break;
                                }
                                // Modes 6 and 7 alternate: 6 moves toward the stored target, 7
                                // toward silence, each for a timer in offset 8 that counts down by
                                // delta.
                                case 6:
                                case 7: {
                                    int target = mode == 6 ? channelFades[base + 1] : 0;
                                    int current;
                                    if ((current = channelFades[base + 3]) != target) {
                                        int step = 1 > channelFades[base + 2] * delta / 1000 ? 1
                                                : channelFades[base + 2] * delta / 1000;
                                        int volume = current < target ? target < current + step ? target
                                                : current + step : target > current - step ? target : current - step;
                                        try {
                                            setChannelVolume(channel, volume);
                                        } catch (Exception exception) {
                                        }
                                    }
                                    channelFades[base + 8] -= delta;
                                    if (channelFades[base + 8] <= 0) {
                                        // When the timer runs out the mode flips, and the next
                                        // timer comes from offsets 4–5 for mode 6 or 6–7 for mode
                                        // 7, with the upper end passed as one more than the stored
                                        // value.
                                        int toggleOn = mode == 7 ? 1 : 0;
                                        int slot = channel * 9;
                                        int slotMode;
                                        if ((slotMode = channelFades[slot]) != 6 && slotMode != 7) {
                                            break;
                                        }
                                        if (toggleOn != 0) {
                                            channelFades[slot] = 6;
                                            channelFades[slot + 8] = Platform.randomRange(channelFades[slot + 4],
                                                    channelFades[slot + 5] + 1);
                                            break;
                                        }
                                        channelFades[slot] = 7;
                                        channelFades[slot + 8] = Platform.randomRange(channelFades[slot + 6],
                                                channelFades[slot + 7] + 1);
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    }
                    // Cleared only once the channel block has run, so a refresh seen while no
                    // channel work ran is still applied here.
                    forceRefresh[0] = false;
                }
            }
        }
        // Released without the lock; volatile makes the new value visible to the next caller.
        updating = false;
    }

    /**
     * Polls the queue about 30 times a second until shutdown clears the thread field.
     */
    public final void run() {
        while (thread != null) {
            updateSound();
            try {
                Thread.sleep(33L);
            } catch (Exception exception) {
            }
        }
    }

    /**
     * 400 is Player.STARTED, so a prefetched or paused player counts as not playing.
     */
    protected static boolean isPlaying() {
        if (!soundEnabled) {
            return false;
        }
        if (players[0] == null) {
            return false;
        }
        boolean bl = true;
        if (players[0].getState() != 400) {
            bl = false;
        }
        return bl;
    }

    /**
     * Fully releases the player, stop then deallocate then close, and marks the channel closed
     * with no sound loaded.
     */
    private static void stopPlayer() throws MediaException {
        if (!soundEnabled) {
            return;
        }
        if (players[0] != null) {
            players[0].stop();
            players[0].deallocate();
            players[0].close();
            players[0] = null;
        }
        playerState[0] = 0;
        currentSound[0] = -1;
    }

    /**
     * Queues the stop; while paused it also drains the queue now on the calling thread, and the
     * updating guard makes that a no-op if the sound thread is mid-pass.
     */
    static void stopAllChannels() {
        for (int i = 0; i <= 0; i++) {
            stopChannel(0);
        }
        if (IceAgeCanvas.paused) {
            updateSound();
        }
    }

    static int getCurrentSoundId() {
        if (!soundEnabled) {
            return -1;
        }
        if (currentSound != null) {
            return currentSound[0];
        }
        return -1;
    }

    /**
     * -1 when sound is off or the player call fails, including when there is no player.
     */
    private static long getMediaTime() {
        if (!soundEnabled) {
            return -1L;
        }
        long l = -1L;
        try {
            l = players[0].getMediaTime();
        } catch (Exception exception) {
        }
        return l;
    }

    /**
     * Records the volume in the channel's fade block even if no MIDIControl exists, then sends a
     * control-change message (status 0xB0 plus channel) for controller 7; callers catch exceptions
     * from a missing player.
     */
    private static boolean setChannelVolume(int n, int n2) {
        if (!soundEnabled) {
            return false;
        }
        boolean bl = false;
        channelFades[n * 9 + 3] = n2;
        MIDIControl control;
        if ((control = (MIDIControl) players[0].getControl("MIDIControl")) != null) {
            // controller 7 is channel volume
            control.shortMidiEvent(0xb0 | n, 7, n2);
            bl = true;
        }
        return bl;
    }

    /**
     * -1 when sound is off, the player has no TempoControl, or the call fails.
     */
    private static int getTempo() {
        if (!soundEnabled) {
            return -1;
        }
        try {
            TempoControl tempoControl;
            if ((tempoControl = (TempoControl) players[0].getControl("TempoControl")) == null) {
                return -1;
            }
            return tempoControl.getTempo();
        } catch (Exception exception) {
            return -1;
        }
    }

    private static boolean setTempo(int n) {
        if (!soundEnabled) {
            return false;
        }
        TempoControl tempoControl;
        if ((tempoControl = (TempoControl) players[0].getControl("TempoControl")) != null) {
            tempoControl.setTempo(n);
            return true;
        }
        return false;
    }

    private static void clearVolumeSweep(int n) {
        int n2 = n * 3;
        volumeFade[n2] = 0;
        volumeFade[n2 + 1] = 0;
        volumeFade[n2 + 2] = 0;
    }

    /**
     * Mode 1 keeps the target and speed so the hold branch in updateSound can reapply them; any
     * other mode zeroes both.
     */
    private static void setTempoSweep(int n, int n2) {
        int n3 = n2 * 3;
        tempoFade[n3] = n;
        if (n != 1) {
            tempoFade[n3 + 1] = 0;
            tempoFade[n3 + 2] = 0;
        }
    }

    /**
     * Sets the mode of MIDI channel n3 in group n2, whose block starts at ((n2 << 4) + n3) * 9;
     * modes 0 and 1 clear its mask bit, and other modes set it but zero target and speed, which
     * must be written after this call.
     */
    private static void setChannelEffect(int n, int n2, int n3) {
        int n4 = ((n2 << 4) + n3) * 9;
        channelFades[n4] = n;
        if (n != 0 && n != 1) {
            channelFades[n4 + 1] = 0;
            channelFades[n4 + 2] = 0;
            channelFadeMask[n2] |= 1 << n3;
            return;
        }
        channelFadeMask[n2] &= ~(1 << n3);
    }

    /**
     * Stops all sound and, while paused, drains the queue at once; any failure is ignored.
     */
    static void finish() {
        try {
            stopAllChannels();
            if (IceAgeCanvas.paused) {
                updateSound();
            }
            return;
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Allocates per-layer state for layerCount layers; tile sizes, the tile tables and the
     * tile-set array are set up only when both tile sizes are positive.
     */
    static void initViewport(int displayWidth, int displayHeight, int tileWidth, int tileHeight) {
        viewParams = new int[8];
        layerState = new int[layerCount][20];
        layerBuffers = new GameImage[layerCount][1];
        layerGraphics = new Graphics[layerCount][1];
        if (tileWidth > 0 && tileHeight > 0) {
            layerTiles = new byte[layerCount][2][];
            layerTileSets = new Drawable[layerCount];
            viewParams[2] = tileWidth;
            viewParams[4] = 0;
            viewParams[5] = tileHeight;
            viewParams[7] = 0;
        }
        dirtyRects = new int[layerCount][6][4];
        viewParams[0] = displayWidth;
        viewParams[1] = displayHeight;
        layersReady = true;
    }

    /**
     * True if any bit of the mask is set, so 273 (256 | 16 | 1) tests for any of those three
     * flags.
     */
    private static boolean hasFlag(int n, int n2) {
        if ((layerState[n][15] & n2) != 0) {
            return true;
        }
        return false;
    }

    private static void setFlag(int n, int n2, boolean bl) {
        if (bl) {
            layerState[n][15] |= n2;
            return;
        }
        layerState[n][15] &= ~n2;
    }

    /**
     * Sets up a tile layer: data starts with two shorts for map width and height in tiles, data2
     * holds one tile index byte per cell, and the tile set draws them.
     */
    static void setupLayer(int n, byte[] data, byte[] data2, Drawable object) {
        if (layersReady) {
            resetLayer(n, false);
            layerState[n][18] = 0;
            layerState[n][19] = 0;
            layerState[n][18] = viewParams[0];
            layerState[n][19] = viewParams[1];
            layerTiles[n][0] = data2;
            layerTiles[n][1] = null;
            layerState[n][2] = Platform.readShort(data, 0);
            layerState[n][3] = Platform.readShort(data, 2);
            layerState[n][5] = layerState[n][2] * viewParams[2];
            layerState[n][6] = layerState[n][3] * viewParams[5];
            layerTileSets[n] = object;
            int width = viewParams[0];
            int height = viewParams[1];
            if (n >= 0) {
                width = layerState[n][18];
                height = layerState[n][19];
            }
            // buffer size rounded up to whole tiles plus one spare tile
            int rest = width % viewParams[2];
            layerState[n][7] = width - rest + (1 + (rest != 0 ? 1 : 0)) * viewParams[2];
            rest = height % viewParams[5];
            layerState[n][8] = height - rest + (1 + (rest != 0 ? 1 : 0)) * viewParams[5];
            // Layer 0 owns the buffer and rebuilds it only when the size changes; other layers
            // draw into layer 0's buffer and graphics.
            if (n == 0) {
                if (layerBuffers[n][0] == null || layerBuffers[n][0].getWidth() != layerState[n][7]
                        || layerBuffers[n][0].getHeight() != layerState[n][8]) {
                    try {
                        GameImage[] buffers = layerBuffers[n];
                        int bufferWidth = layerState[n][7];
                        int bufferHeight = layerState[n][8];
                        buffers[0] = GameImage.createBlank(bufferWidth, bufferHeight);
                        layerGraphics[n][0] = layerBuffers[n][0].getGraphics();
                    } catch (Exception exception) {
                    }
                }
                setFlag(n, 64, true);
            } else {
                layerBuffers[n][0] = layerBuffers[0][0];
                layerGraphics[n][0] = layerGraphics[0][0];
            }
            // Flag 4 marks the layer as drawn through the buffer; flag 128, enabled only where
            // flag 64 is set, makes tile drawing log dirty rectangles.
            setFlag(n, 4, true);
            if (hasFlag(n, 64)) {
                setFlag(n, 128, true);
            }
            // A painted range of -1 compares unequal to any view, so the next paint redraws every
            // visible row.
            layerState[n][9] = -1;
            layerState[n][10] = -1;
            layerState[n][11] = -1;
            layerState[n][12] = -1;
            layerState[n][0] = 1;
            layerState[n][1] = 1;
            layerState[n][13] = 0;
            layerState[n][14] = 0;
            layerState[n][16] = 0;
            layerState[n][17] = 0;
            // New layers start with wrapping, edge clamping and the flipped y axis switched off.
            setFlag(n, 1, false);
            setFlag(n, 16, false);
            setFlag(n, 2, false);
            setFlag(n, 32, false);
            setFlag(n, 8, false);
        }
    }

    /**
     * Unlike setupLayer's reset, this also drops the layer's buffer and graphics references.
     */
    static void releaseSprite(int n) {
        resetLayer(n, true);
    }

    /**
     * Replaces the layer's state with zeros, which also clears the painting enables at 0 and 1, so
     * the layer draws nothing until set up again.
     */
    private static void resetLayer(int n, boolean bl) {
        if (!layersReady) {
            return;
        }
        layerState[n] = new int[20];
        if (bl) {
            layerBuffers[n] = new GameImage[1];
            layerGraphics[n] = new Graphics[1];
        }
        if (layerTiles != null) {
            layerTiles[n] = new byte[2][];
            layerTileSets[n] = null;
        }
        if (layerExtraData != null && layerExtraData[n] != null) {
            int length = layerExtraData[n].length;
            for (int i = 0; i < length; i++) {
                layerExtraData[n][i] = null;
            }
            layerExtraData[n] = null;
        }
    }

    /**
     * Brings the layer's buffer up to date for its view and, when g is given, copies the visible
     * window to g at the scroll offset; layer -1 paints every layer in turn.
     */
    static void paintLayer(Graphics g, int scrollX, int scrollY, int layer) {
        if (!layersReady) {
            return;
        }
        if (layer == -1) {
            for (int i = 0; i < layerCount; i++) {
                paintLayer(g, scrollX, scrollY, i);
            }
            return;
        }
        // The window is measured in unscaled pixels, so a 176-pixel window at 200% covers 88 layer
        // pixels; an unset size falls back to the display size.
        int windowWidth = layerState[layer][18] * 100 / layerScale;
        int windowHeight = layerState[layer][19] * 100 / layerScale;
        if (windowWidth == 0) {
            layerState[layer][18] = viewParams[0];
            windowWidth = layerState[layer][18];
        }
        if (windowHeight == 0) {
            layerState[layer][19] = viewParams[1];
            windowHeight = layerState[layer][19];
        }
        int[] state;
        // Both enables must equal 1; otherwise nothing is drawn.
        if ((state = layerState[layer])[0] == 1 && state[1] == 1) {
            int viewX = state[13] + state[16];
            int viewY = state[14] + state[17];
            if (hasFlag(layer, 4)) {
                int clipX = 0;
                int clipY = 0;
                int clipWidth = 0;
                int clipHeight = 0;
                if (Platform.isClipEnabled(g)) {
                    clipX = Platform.getClipX(g);
                    clipY = Platform.getClipY(g);
                    clipWidth = Platform.getClipWidth(g);
                    clipHeight = Platform.getClipHeight(g);
                }
                // With dirty logging on, each paint starts a fresh list of changed rectangles.
                if (hasFlag(layer, 128)) {
                    dirtyCount = 0;
                }
                if (hasFlag(layer, 256)) {
                    renderCells(layer);
                } else {
                    int px = viewX;
                    int py = viewY;
                    // Shifting negative positions down a tile makes the division round toward
                    // minus infinity, so -5 with 16-pixel tiles gives column -1 instead of 0.
                    if (px < 0) {
                        px -= viewParams[2];
                    }
                    if (py < 0) {
                        py -= viewParams[5];
                    }
                    int firstCol = px / viewParams[2];
                    int firstRow = py / viewParams[5];
                    // The painted range spans one buffer of tiles, one tile more than the window,
                    // starting at the first visible tile.
                    int lastCol = firstCol + state[7] / viewParams[2] - 1;
                    int lastRow = firstRow + state[8] / viewParams[5] - 1;
                    int rowFrom = 0;
                    int rowTo = 0;
                    // rows that became visible since the last paint
                    if (state[10] != firstRow || state[12] != lastRow) {
                        // Scrolling up: only the rows above the old first row are new, e.g. old
                        // rows 3..14 and new 2..13 draws row 2; with no overlap, or the -1 start
                        // values, every row is redrawn.
                        if (state[10] >= firstRow && state[12] >= lastRow) {
                            if (state[10] > lastRow) {
                                rowFrom = firstRow;
                                rowTo = lastRow;
                            } else {
                                rowFrom = firstRow;
                                rowTo = state[10] - 1;
                            }
                        } else if (state[12] < firstRow) {
                            rowFrom = firstRow;
                            rowTo = lastRow;
                        } else {
                            // Scrolling down: only the rows past the old last row are new, e.g.
                            // old 2..13 and new 3..14 draws row 14.
                            rowFrom = state[12] + 1;
                            rowTo = lastRow;
                        }
                    }
                    // columns that became visible since the last paint
                    if (state[9] != firstCol || state[11] != lastCol) {
                        int colFrom;
                        int colTo;
                        if (state[9] >= firstCol && state[11] >= lastCol) {
                            if (state[9] > lastCol) {
                                colFrom = firstCol;
                                colTo = lastCol;
                            } else {
                                colFrom = firstCol;
                                colTo = state[9] - 1;
                            }
                        } else if (state[11] < firstCol) {
                            colFrom = firstCol;
                            colTo = lastCol;
                        } else {
                            colFrom = state[11] + 1;
                            colTo = lastCol;
                        }
                        // Newly visible columns are drawn only over rows the row pass will not
                        // cover, so no tile is drawn twice.
                        int rowSpan = lastRow - firstRow;
                        int rowStart = firstRow;
                        if (state[10] != firstRow || state[12] != lastRow) {
                            if (state[10] >= firstRow && state[12] >= lastRow) {
                                rowSpan -= rowTo - rowFrom + 1;
                                rowStart += rowTo - rowFrom + 1;
                            } else {
                                rowSpan -= rowTo - rowFrom + 1;
                            }
                        }
                        if (rowSpan >= 0) {
                            // drawTileLayer treats its counts as inclusive, so a span of 0 still
                            // draws one row.
                            drawTileLayer(layerGraphics[layer][0], layer, colFrom, rowStart, colTo - colFrom, rowSpan, 0, 0);
                        }
                        state[9] = firstCol;
                        state[11] = lastCol;
                    }
                    if (state[10] != firstRow || state[12] != lastRow) {
                        drawTileLayer(layerGraphics[layer][0], layer, firstCol, rowFrom, lastCol - firstCol, rowTo - rowFrom, 0, 0);
                        state[10] = firstRow;
                        state[12] = lastRow;
                    }
                }
                // A null g only refreshes the buffer, which is what updateLayer uses.
                if (g != null) {
                    // Without wrap or clamp flags the view is held inside the layer and the screen
                    // offset moves instead, so viewX -10 draws at scrollX + 10 from viewX 0.
                    if (!hasFlag(layer, 273)) {
                        if (viewX < 0) {
                            scrollX -= viewX;
                            viewX = 0;
                        } else if (viewX > state[5] - windowWidth) {
                            scrollX -= viewX - (state[5] - windowWidth);
                            viewX = state[5] - windowWidth;
                        }
                    } else {
                        // Wrapping layers make the position non-negative by whole buffer widths so
                        // the remainders below are never negative.
                        while (viewX < 0) {
                            viewX += state[7];
                        }
                    }
                    if (!hasFlag(layer, 290)) {
                        if (viewY < 0) {
                            scrollY -= viewY;
                            viewY = 0;
                        } else if (viewY > state[6] - windowHeight) {
                            scrollY -= viewY - (state[6] - windowHeight);
                            viewY = state[6] - windowHeight;
                        }
                    } else {
                        while (viewY < 0) {
                            viewY += state[8];
                        }
                    }
                    int srcX = viewX % state[7];
                    int srcY = viewY % state[8];
                    int endX = (viewX + windowWidth) % state[7];
                    int endY = (viewY + windowHeight) % state[8];
                    Platform.setClip(g, clipX, clipY, clipWidth, clipHeight);
                    // the buffer wraps around, so the window may need up to four pieces
                    if (endX > srcX) {
                        if (endY > srcY) {
                            drawClippedTile(g, layer, srcX, srcY, windowWidth, windowHeight, scrollX, scrollY,
                                    clipX, clipY, clipWidth, clipHeight);
                        } else {
                            drawClippedTile(g, layer, srcX, srcY, windowWidth, windowHeight - endY, scrollX, scrollY,
                                    clipX, clipY, clipWidth, clipHeight);
                            Platform.setClip(g, clipX, clipY, clipWidth, clipHeight);
                            drawClippedTile(g, layer, srcX, 0, windowWidth, endY, scrollX,
                                    windowHeight - endY + scrollY, clipX, clipY, clipWidth, clipHeight);
                        }
                    } else if (endY > srcY) {
                        drawClippedTile(g, layer, srcX, srcY, windowWidth - endX, windowHeight, scrollX, scrollY,
                                clipX, clipY, clipWidth, clipHeight);
                        Platform.setClip(g, clipX, clipY, clipWidth, clipHeight);
                        drawClippedTile(g, layer, 0, srcY, endX, windowHeight, windowWidth - endX + scrollX, scrollY,
                                clipX, clipY, clipWidth, clipHeight);
                    } else {
                        drawClippedTile(g, layer, srcX, srcY, windowWidth - endX, windowHeight - endY, scrollX,
                                scrollY, clipX, clipY, clipWidth, clipHeight);
                        Platform.setClip(g, clipX, clipY, clipWidth, clipHeight);
                        drawClippedTile(g, layer, srcX, 0, windowWidth - endX, endY, scrollX,
                                windowHeight - endY + scrollY, clipX, clipY, clipWidth, clipHeight);
                        Platform.setClip(g, clipX, clipY, clipWidth, clipHeight);
                        drawClippedTile(g, layer, 0, srcY, endX, windowHeight - endY, windowWidth - endX + scrollX,
                                scrollY, clipX, clipY, clipWidth, clipHeight);
                        Platform.setClip(g, clipX, clipY, clipWidth, clipHeight);
                        drawClippedTile(g, layer, 0, 0, endX, endY, windowWidth - endX + scrollX,
                                windowHeight - endY + scrollY, clipX, clipY, clipWidth, clipHeight);
                    }
                    Platform.setClip(g, clipX, clipY, clipWidth, clipHeight);
                }
                return;
            }
            // Unbuffered layers draw straight to g: enough whole tiles to cover the window,
            // rounded up, placed relative to the view.
            if (g != null) {
                int px = viewX;
                int py = viewY;
                if (px < 0) {
                    px -= viewParams[2];
                }
                if (py < 0) {
                    py -= viewParams[5];
                }
                int col = px / viewParams[2];
                int row = py / viewParams[5];
                int cols;
                if ((cols = windowWidth / viewParams[2]) * viewParams[2] < windowWidth) {
                    cols++;
                }
                int rows;
                if ((rows = windowHeight / viewParams[5]) * viewParams[5] < windowHeight) {
                    rows++;
                }
                drawTileLayer(g, layer, col, row, cols, rows, col * viewParams[2] - viewX + scrollX,
                        row * viewParams[5] - viewY + scrollY);
            }
            return;
        }
    }

    /**
     * Skips a piece that misses the saved clip; otherwise narrows the clip to the piece and draws
     * the whole buffer shifted so buffer point srcX, srcY lands at destX, destY, with anchor 20
     * meaning top-left.
     */
    private static void drawClippedTile(Graphics g, int layer, int srcX, int srcY, int width, int height, int destX,
            int destY, int clipX, int clipY, int clipWidth, int clipHeight) {
        if (destX <= clipX + clipWidth && destY <= clipY + clipHeight && destX + width >= clipX
                && destY + height >= clipY) {
            Platform.clipRect(g, destX, destY, width, height);
            Platform.drawImage(g, layerBuffers[layer][0], destX - srcX, destY - srcY, 20);
            return;
        }
    }

    /**
     * Draws the tiles from col, row onward, cols + 1 across and rows + 1 down because both counts
     * are inclusive, at x, y or, when buffered, at the tiles' wrapped place in the buffer.
     */
    private static void drawTileLayer(Graphics g, int layer, int col, int row, int cols, int rows, int x, int y) {
        boolean buffered = hasFlag(layer, 4);
        boolean wrapX = hasFlag(layer, 1);
        boolean wrapY = hasFlag(layer, 2);
        int width = layerState[layer][2];
        int height = layerState[layer][3];
        int tileWidth = viewParams[2];
        int tileHeight = viewParams[5];
        int tileCount = width * height;
        if (buffered) {
            Drawable.canvasWidth = layerState[layer][7];
            Drawable.canvasHeight = layerState[layer][8];
        }
        if (buffered) {
            // In the buffer a tile always sits at its map pixel position modulo the buffer size,
            // so drawing and reading agree on where each tile lives.
            x = col * viewParams[2] % layerState[layer][7] + x;
            y = row * viewParams[5] % layerState[layer][8] + y;
            if (x < 0) {
                x += layerState[layer][7];
            }
            if (y < 0) {
                y += layerState[layer][8];
            }
        }
        // Wrapping layers fold the map index back into range; others clip the block to the map
        // unless flag 16 is set.
        if (wrapX) {
            while (col < 0) {
                col += width;
            }
            while (col >= width) {
                col -= width;
            }
        } else if (!hasFlag(layer, 16)) {
            if (col < 0) {
                x -= col * tileWidth;
                cols += col;
                col = 0;
                if (buffered && x >= layerState[layer][7]) {
                    x = 0;
                }
            }
            // Trims the inclusive count to the map's last column: width 20, column 15 and count 10
            // become 4, drawing columns 15 to 19.
            if (col + cols >= width) {
                cols = width - col - 1;
            }
            // When nothing is left to draw the canvas size is put back before returning, as at the
            // normal end.
            if (cols < 0) {
                Drawable.canvasWidth = Platform.getScreenWidth();
                Drawable.canvasHeight = Platform.getScreenHeight();
                return;
            }
        }
        if (wrapY) {
            while (row < 0) {
                row += height;
            }
            while (row >= height) {
                row -= height;
            }
        } else if (!hasFlag(layer, 32)) {
            if (row < 0) {
                y -= row * tileHeight;
                rows += row;
                row = 0;
                if (buffered && y >= layerState[layer][8]) {
                    y = 0;
                }
            }
            if (row + rows >= height) {
                rows = height - row - 1;
            }
            if (rows < 0) {
                Drawable.canvasWidth = Platform.getScreenWidth();
                Drawable.canvasHeight = Platform.getScreenHeight();
                return;
            }
        }
        int drawX = x;
        int drawY = y;
        while (rows-- >= 0) {
            drawX = x;
            int colsLeft = cols;
            int currentCol = col;
            while (colsLeft-- >= 0) {
                int index;
                if ((index = currentCol + row * width) < tileCount) {
                    int tile;
                    // Tile value 255 is an empty cell and is skipped.
                    if ((tile = getTileIndex(layer, 0, index)) != 255) {
                        int flags;
                        if (layerTiles[layer][1] == null) {
                            flags = 0;
                        } else {
                            flags = getTileIndex(layer, 1, index);
                        }
                        if (layerScale != 100) {
                            Platform.beginScale(18);
                            Platform.applyScale(18, 1, layerScale);
                            Platform.setScaling(true);
                        }
                        // Draw mode 0 passes the tile size to drawModule; other modes move the
                        // anchor by a tile for flag bits 1 and 2 and by the tile height for bit 4.
                        if (layerTileSets[layer].drawMode == 0) {
                            layerTileSets[layer].drawModule(g, tile, drawX, drawY, flags, viewParams[2], viewParams[5]);
                        } else {
                            int tileX = drawX;
                            int tileY = drawY;
                            if ((flags & 1) != 0) {
                                tileX += tileWidth;
                            }
                            if ((flags & 2) != 0) {
                                tileY += tileHeight;
                            }
                            if ((flags & 4) != 0) {
                                if ((flags & 1) != 0) {
                                    tileX -= tileHeight;
                                } else {
                                    tileX += tileHeight;
                                }
                            }
                            layerTileSets[layer].drawModule(g, tile, tileX, tileY, flags);
                        }
                        if (layerScale != 100) {
                            Platform.setScaling(false);
                            Platform.endScale(18);
                        }
                    }
                }
                drawX += tileWidth;
                // Non-wrapping layers stop the row at the map's edge; wrapping ones continue from
                // column 0.
                if (++currentCol >= width) {
                    if (!wrapX) {
                        break;
                    }
                    currentCol = 0;
                }
                // Drawing positions wrap inside the buffer the same way the tile positions do.
                if (buffered && drawX >= layerState[layer][7]) {
                    drawX = 0;
                }
            }
            drawY += tileHeight;
            if (++row >= height) {
                if (!wrapY) {
                    break;
                }
                row = 0;
            }
            if (buffered && drawY >= layerState[layer][8]) {
                drawY = 0;
            }
        }
        // After drawing, drawX and drawY sit just past the block; a value not beyond the start
        // means that axis wrapped, so the area is logged as up to four rectangles split at the
        // buffer edge.
        if (hasFlag(layer, 128)) {
            int rightEdge;
            int wrapWidth;
            if (drawX > x) {
                rightEdge = drawX;
                wrapWidth = 0;
            } else {
                rightEdge = layerState[layer][7];
                wrapWidth = drawX;
            }
            int bottomEdge;
            int wrapHeight;
            if (drawY > y) {
                bottomEdge = drawY;
                wrapHeight = 0;
            } else {
                bottomEdge = layerState[layer][8];
                wrapHeight = drawY;
            }
            // record the painted area, split where it wraps around the buffer
            for (int part = 0; part < 4; part++) {
                // Part 0 is always kept; part 1 needs a horizontal wrap, part 2 a vertical one and
                // part 3 both.
                if ((part != 1 && part != 3 || wrapWidth != 0) && (part != 2 && part != 3 || wrapHeight != 0)) {
                    clipRectSlot(layer, part != 0 && part != 2 ? 0 : x, part != 0 && part != 1 ? 0 : y,
                            part != 0 && part != 2 ? wrapWidth : rightEdge - x,
                            part != 0 && part != 1 ? wrapHeight : bottomEdge - y);
                }
            }
        }
        Drawable.canvasWidth = Platform.getScreenWidth();
        Drawable.canvasHeight = Platform.getScreenHeight();
    }

    /**
     * Appends one dirty rectangle for the layer; the index is the shared dirtyCount, so its six
     * slots bound how many can be logged between resets.
     */
    private static final void clipRectSlot(int n, int n2, int n3, int n4, int n5) {
        int[] nArray;
        (nArray = dirtyRects[n][dirtyCount])[0] = n2;
        nArray[1] = n3;
        nArray[2] = n4;
        nArray[3] = n5;
        dirtyCount++;
    }

    /**
     * Merges layer 0's dirty rectangles into one box in layer coordinates, written to nArray as
     * left, top, right, bottom; with none logged, nArray is left unchanged.
     */
    static void drawTiles(int[] nArray) {
        int count;
        if ((count = dirtyCount) > 0) {
            int bufferWidth = layerState[0][7];
            int bufferHeight = layerState[0][8];
            int[] state;
            int viewX = (state = layerState[0])[13];
            int viewY = state[14];
            int cellWidth;
            int cellHeight;
            if (hasFlag(0, 256)) {
                cellWidth = state[2];
                cellHeight = state[3];
            } else {
                cellWidth = viewParams[2];
                cellHeight = viewParams[5];
            }
            // The view is rounded down to a whole cell, correcting Java's negative remainders, to
            // get the layer position of the buffer's top-left tile.
            int offsetX = viewX % cellWidth;
            int offsetY = viewY % cellHeight;
            if (offsetX < 0) {
                offsetX = cellWidth + offsetX;
            }
            if (offsetY < 0) {
                offsetY = cellHeight + offsetY;
            }
            int baseX = viewX - offsetX;
            int baseY = viewY - offsetY;
            // wrapX is where that base lies in the buffer; a rectangle left of it lies on the next
            // lap of the buffer, so with buffer 192 and base 320 (wrapX 128), buffer x 10 maps to
            // 10 + 320 - 128 + 192 = 394.
            int wrapX;
            if (hasFlag(0, 273) && baseX < 0) {
                wrapX = state[7] + baseX % state[7];
            } else {
                wrapX = baseX % state[7];
            }
            int wrapY;
            if (hasFlag(0, 290) && baseY < 0) {
                wrapY = state[8] + baseY % state[8];
            } else {
                wrapY = baseY % state[8];
            }
            int[][] rects;
            int[] first = (rects = dirtyRects[0])[0];
            nArray[0] = first[0] + baseX - wrapX;
            if (first[0] < wrapX) {
                nArray[0] += bufferWidth;
            }
            nArray[1] = first[1] + baseY - wrapY;
            if (first[1] < wrapY) {
                nArray[1] += bufferHeight;
            }
            // The first rectangle seeds the box and the rest are merged with Platform.unionRect.
            nArray[2] = nArray[0] + first[2];
            nArray[3] = nArray[1] + first[3];
            for (int i = 1; i < count; i++) {
                int[] rect;
                int left = (rect = rects[i])[0] + baseX - wrapX;
                if (rect[0] < wrapX) {
                    left += bufferWidth;
                }
                int top = rect[1] + baseY - wrapY;
                if (rect[1] < wrapY) {
                    top += bufferHeight;
                }
                Platform.unionRect(nArray, left, top, left + rect[2], top + rect[3]);
            }
        }
    }

    /**
     * With flag 8 the y axis is flipped to count up from the layer's bottom: layer height 480 and
     * display height 208 turn y 0 into 272.
     */
    private static final int getClipIndex(int layer, int y) {
        if (hasFlag(layer, 8)) {
            return layerState[layer][6] - viewParams[1] - y;
        }
        return y;
    }

    /**
     * Sets the view; flags 16 and 32 hold it so the display stays inside the layer, with the last
     * allowed start one pixel less than layer size minus display size.
     */
    static final void setLayerPosition(int n, int n2, int n3) {
        layerState[n][13] = n2;
        layerState[n][14] = getClipIndex(n, n3);
        if (hasFlag(n, 16)) {
            if (layerState[n][13] < 0) {
                layerState[n][13] = 0;
            } else if (layerState[n][13] + viewParams[0] >= layerState[n][5]) {
                layerState[n][13] = layerState[n][5] - viewParams[0] - 1;
            }
        }
        if (hasFlag(n, 32)) {
            if (layerState[n][14] < 0) {
                layerState[n][14] = 0;
                return;
            }
            if (layerState[n][14] + viewParams[1] >= layerState[n][6]) {
                layerState[n][14] = layerState[n][6] - viewParams[1] - 1;
            }
        }
    }

    // the layer's buffer image, null before the layer is set up or after it is released
    static GameImage findSprite(int layer, int index) {
        if (!layersReady || layerBuffers[layer] == null) {
            return null;
        }
        return layerBuffers[layer][index];
    }

    // brings the layer's buffer up to its position without drawing it to the screen
    static void updateLayer(int layer) {
        paintLayer(null, 0, 0, layer);
    }

    static int getLayerWidth(int layer) {
        return layerState[layer][5];
    }

    static int getLayerHeight(int layer) {
        return layerState[layer][6];
    }

    /**
     * The view's left edge as last set, without the offsets at 16 and 17.
     */
    static int getSpriteX(int layer) {
        return layerState[layer][13];
    }

    static int getSpriteY(int layer) {
        // Undoes the flip applied in setLayerPosition, so callers get back the y they set.
        if (hasFlag(layer, 8)) {
            return layerState[layer][6] - viewParams[1] - layerState[layer][14];
        }
        return layerState[layer][14];
    }

    /**
     * Buffer size, not window or layer size.
     */
    static int getSpriteW(int layer) {
        return layerState[layer][7];
    }

    static int getSpriteH(int layer) {
        return layerState[layer][8];
    }

    /**
     * Layer 0's view y in caller coordinates, the same conversion as getSpriteY.
     */
    static final int getScrollY() {
        if (hasFlag(0, 8)) {
            return layerState[0][6] - viewParams[1] - layerState[0][14];
        }
        return layerState[0][14];
    }

    /**
     * Forces a full refresh on the next paint: in cell mode by setting the request read by
     * renderCells, otherwise by resetting the painted range.
     */
    static void invalidateLayer(int n) {
        if (!layersReady) {
            return;
        }
        if (hasFlag(n, 256)) {
            layerState[n][9] = 1;
            return;
        }
        layerState[n][9] = -1;
        layerState[n][10] = -1;
        layerState[n][11] = -1;
        layerState[n][12] = -1;
    }

    /**
     * Draws a Drawable frame at layer 0 position n2, n3 with flags n4; with a buffered layer it
     * repaints the frame into the buffer only inside this paint's dirty rectangles, restoring
     * sprites where tiles were redrawn, else it draws to the screen relative to the view.
     */
    static final void drawSprites(Drawable tileMap, int n, int n2, int n3, int n4) {
        if (layerScale != 100) {
            Platform.beginScale(18);
            Platform.applyScale(18, 1, layerScale);
            Platform.setScaling(true);
        }
        if (hasFlag(0, 4)) {
            int frame = n;
            int x = n2;
            int y = n3;
            int flags = n4;
            // redraw the sprite into the buffer only where it overlaps dirty rectangles
            if (hasFlag(0, 4) && dirtyCount != 0) {
                int[] state = layerState[0];
                int frameX = tileMap.borderLeft(frame);
                int frameY = tileMap.borderTop(frame);
                int frameWidth = tileMap.borderRight(frame);
                int frameHeight = tileMap.borderBottom(frame);
                if (Platform.isEffectEnabled(18)) {
                    int percent = Platform.getEffectParam(18, 1);
                    frameX = frameX * percent / 100;
                    frameY = frameY * percent / 100;
                    frameWidth = frameWidth * percent / 100;
                    frameHeight = frameHeight * percent / 100;
                }
                // Mirrors the frame's bounding box to match the flip flags: bit 1 turns left 2 and
                // width 10 into left -12, bit 2 does the same vertically, and bit 4 swaps the
                // axes.
                if ((flags & 1) != 0) {
                    frameX = -frameX - frameWidth;
                }
                if ((flags & 2) != 0) {
                    frameY = -frameY - frameHeight;
                }
                if ((flags & 4) != 0) {
                    int oldX = frameX;
                    frameX = -frameY - frameHeight;
                    frameY = oldX;
                    int oldWidth = frameWidth;
                    frameWidth = frameHeight;
                    frameHeight = oldWidth;
                }
                int worldY = getClipIndex(0, y);
                int viewX = state[13];
                int viewY = state[14];
                int cellWidth;
                int cellHeight;
                if (hasFlag(0, 256)) {
                    cellWidth = state[2];
                    cellHeight = state[3];
                } else {
                    cellWidth = viewParams[2];
                    cellHeight = viewParams[5];
                }
                int offsetX = viewX % cellWidth;
                int offsetY = viewY % cellHeight;
                if (offsetX < 0) {
                    offsetX = cellWidth + offsetX;
                }
                if (offsetY < 0) {
                    offsetY = cellHeight + offsetY;
                }
                int baseX = viewX - offsetX;
                int baseY = viewY - offsetY;
                int localX = x - baseX;
                int localY = worldY - baseY;
                // Wrapping layers bring a negative base into the buffer's range; splitX and splitY
                // are where, relative to the base, buffer positions wrap back to 0.
                if (hasFlag(0, 273) && baseX < 0) {
                    baseX = state[7] + baseX % state[7];
                }
                if (hasFlag(0, 290) && baseY < 0) {
                    baseY = state[8] + baseY % state[8];
                }
                int wrapX = baseX % state[7];
                int wrapY = baseY % state[8];
                int splitX = state[7] - wrapX;
                int splitY = state[8] - wrapY;
                Graphics graphics = layerGraphics[0][0];
                Drawable.canvasWidth = layerState[0][7];
                Drawable.canvasHeight = layerState[0][8];
                int clipX = Platform.getClipX(graphics);
                int clipY = Platform.getClipY(graphics);
                int clipWidth = Platform.getClipWidth(graphics);
                int clipHeight = Platform.getClipHeight(graphics);
                int rectCount = dirtyCount;
                int bufferWidth = state[7];
                int bufferHeight = state[8];
                int savedWidth = Drawable.canvasWidth;
                int savedHeight = Drawable.canvasHeight;
                Drawable.canvasWidth = bufferWidth;
                Drawable.canvasHeight = bufferHeight;
                int left = localX + frameX;
                int top = localY + frameY;
                int right = left + frameWidth;
                int bottom = top + frameHeight;
                // Skips frames entirely outside the buffer; the dirty list is walked newest first.
                if (left <= bufferWidth && bottom >= 0 && right >= 0 && top <= bufferHeight) {
                    int i = rectCount;
                    while (--i >= 0) {
                        int[] rect;
                        int rectX = (rect = dirtyRects[0][i])[0] - wrapX;
                        if (rect[0] < wrapX) {
                            rectX += state[7];
                        }
                        if (left < rectX + rect[2] && right >= rectX) {
                            int rectY = rect[1] - wrapY;
                            if (rect[1] < wrapY) {
                                rectY += state[8];
                            }
                            if (top < rectY + rect[3] && bottom >= rectY) {
                                // As in paintLayer, a frame crossing the wrap point is drawn in up
                                // to four pieces, one per buffer quadrant it touches.
                                if (left < splitX) {
                                    if (top < splitY) {
                                        drawClipped(graphics, tileMap, frame, flags, wrapX, wrapY, splitX, splitY,
                                                wrapX + left - frameX, wrapY + top - frameY, clipX, clipY, clipWidth,
                                                clipHeight, rect);
                                    }
                                    if (bottom >= splitY && wrapY != 0) {
                                        drawClipped(graphics, tileMap, frame, flags, wrapX, 0, splitX, wrapY,
                                                wrapX + left - frameX, top - frameY - splitY, clipX, clipY, clipWidth,
                                                clipHeight, rect);
                                    }
                                }
                                if (right >= splitX && wrapX != 0) {
                                    if (top < splitY) {
                                        drawClipped(graphics, tileMap, frame, flags, 0, wrapY, wrapX, splitY,
                                                left - frameX - splitX, wrapY + top - frameY, clipX, clipY, clipWidth,
                                                clipHeight, rect);
                                    }
                                    if (bottom >= splitY && wrapY != 0) {
                                        drawClipped(graphics, tileMap, frame, flags, 0, 0, wrapX, wrapY,
                                                left - frameX - splitX, top - frameY - splitY, clipX, clipY, clipWidth,
                                                clipHeight, rect);
                                    }
                                }
                            }
                        }
                    }
                }
                // Restores the buffer's clip and leaves the canvas size at the screen size.
                Platform.setClip(graphics, clipX, clipY, clipWidth, clipHeight);
                Drawable.canvasWidth = savedWidth;
                Drawable.canvasHeight = savedHeight;
                Drawable.canvasWidth = Platform.getScreenWidth();
                Drawable.canvasHeight = Platform.getScreenHeight();
            }
        } else {
            tileMap.drawModule(Platform.graphics, n, n2 - layerState[0][13], n3 - getScrollY(), n4);
        }
        if (layerScale != 100) {
            Platform.setScaling(false);
            Platform.endScale(18);
        }
    }

    /**
     * Resets the clip to the saved one, then narrows it to the buffer quadrant and the dirty
     * rectangle before painting, so the frame touches only that overlap.
     */
    private static void drawClipped(Graphics g, Object object, int frame, int flags, int clipX, int clipY,
            int clipWidth, int clipHeight, int drawX, int drawY, int oldClipX, int oldClipY, int oldClipWidth,
            int oldClipHeight, int[] nArray) {
        Platform.setClip(g, oldClipX, oldClipY, oldClipWidth, oldClipHeight);
        Platform.clipRect(g, clipX, clipY, clipWidth, clipHeight);
        Platform.clipRect(g, nArray[0], nArray[1], nArray[2], nArray[3]);
        ((Drawable) object).paintFrame(g, frame, drawX, drawY, flags);
    }

    /**
     * Repaints the layer rectangle x, y, width, height in the buffer; it has effect only on
     * buffered layers and only where the rectangle overlaps what the buffer holds.
     */
    static void invalidate(int n, int n2, int n3, int n4, int n5) {
        if (hasFlag(n, 4)) {
            // In cell mode the rectangle is clipped to the buffer's area, origin at 5 and 6 and
            // size at 7 and 8, and filled with the layer color.
            if (hasFlag(n, 256)) {
                int layer = n;
                int[] state;
                int left = (state = layerState[layer])[5];
                int top = state[6];
                int right = left + state[7];
                int bottom = top + state[8];
                int x2 = n2 + n4;
                int y2;
                if ((y2 = n3 + n5) > top && bottom > n3 && x2 > left && right > n2) {
                    if (n2 < left) {
                        n4 -= left - n2;
                        n2 = left;
                    }
                    if (n3 < top) {
                        n5 -= top - n3;
                        n3 = top;
                    }
                    if (x2 > right) {
                        n4 = right - n2;
                    }
                    if (y2 > bottom) {
                        n5 = bottom - n3;
                    }
                    fillLayerRect(layer, n2, n3, n4, n5);
                }
                return;
            }
            int[] state;
            int left = (state = layerState[n])[9] * viewParams[2];
            int top = state[10] * viewParams[5];
            int right = left + state[7];
            int bottom = top + state[8];
            if (n3 + n5 > top && bottom > n3 && n2 + n4 > left && right > n2) {
                int px = n2;
                int py = n3;
                if (n2 < 0) {
                    px = n2 - viewParams[2];
                }
                if (n3 < 0) {
                    py = n3 - viewParams[5];
                }
                // Converts to the tiles covered, e.g. 16-pixel tiles with x 40 and width 20 give
                // columns 2 to 3, then clamps to the painted range before redrawing.
                int firstCol = px / viewParams[2];
                int firstRow = py / viewParams[5];
                int lastCol = (px + n4 - 1) / viewParams[2];
                int lastRow = (py + n5 - 1) / viewParams[5];
                if (firstCol < state[9]) {
                    firstCol = state[9];
                }
                if (firstRow < state[10]) {
                    firstRow = state[10];
                }
                if (lastCol > state[11]) {
                    lastCol = state[11];
                }
                if (lastRow > state[12]) {
                    lastRow = state[12];
                }
                drawTileLayer(layerGraphics[n][0], n, firstCol, firstRow, lastCol - firstCol, lastRow - firstRow, 0, 0);
            }
        }
    }

    private static int getTileIndex(int n, int n2, int n3) {
        // Masked to 0..255 because Java bytes are signed.
        return layerTiles[n][n2][n3] & 0xff;
    }

    /**
     * Cell mode fills the buffer with the layer color instead of tiles; 5 and 6 hold the layer
     * position of the buffer's origin and 2 and 3 the cell size.
     */
    private static void renderCells(int n) {
        int[] state;
        int viewX = (state = layerState[n])[13];
        int viewY = state[14];
        int viewWidth = viewParams[0];
        int viewHeight = viewParams[1];
        int left = state[5];
        int top = state[6];
        int right = left + state[7];
        int bottom = top + state[8];
        int cellWidth = state[2];
        int cellHeight = state[3];
        int fullRedraw = state[9] > 0 ? 1 : 0;
        int alignedX = viewX;
        // Subtracting cell size minus one makes the later division round down, so -5 with 16-pixel
        // cells gives cell -1 at -16.
        if (viewX < 0) {
            alignedX = viewX - (cellWidth - 1);
        }
        int alignedY = viewY;
        if (viewY < 0) {
            alignedY = viewY - (cellHeight - 1);
        }
        // While the view still overlaps the buffer's area and no full refresh was asked for, only
        // the strips that scrolled into view are filled and the origin moves.
        if (fullRedraw == 0 && Platform.rectsIntersect(left, top, right - 1, bottom - 1, viewX, viewY,
                viewX + viewWidth - 1, viewY + viewHeight - 1)) {
            // only fill the strips that scrolled into view
            int offsetX = 0;
            int spanX = 0;
            if (viewX < left) {
                int newLeft = alignedX / cellWidth * cellWidth;
                int newTop = alignedY / cellHeight * cellHeight;
                int width = left - newLeft;
                int height = state[8];
                offsetX = width;
                spanX = width;
                state[5] = newLeft;
                fillLayerRect(n, newLeft, newTop, width, height);
            } else if (viewX + viewWidth >= right) {
                int newTop = alignedY / cellHeight * cellHeight;
                int width = ((viewX + viewWidth - right) / cellWidth + 1) * cellWidth;
                int height = state[8];
                spanX = width;
                state[5] = alignedX / cellWidth * cellWidth;
                fillLayerRect(n, right, newTop, spanX, height);
            }
            if (viewY < top) {
                // The vertical strip skips the columns the horizontal strip just filled, by
                // offsetX and spanX.
                int fillX = alignedX / cellWidth * cellWidth + offsetX;
                int newTop = alignedY / cellHeight * cellHeight;
                int width = state[7] - spanX;
                int height = top - newTop;
                state[6] = newTop;
                fillLayerRect(n, fillX, newTop, width, height);
            } else if (viewY + viewHeight >= bottom) {
                int fillX = alignedX / cellWidth * cellWidth + offsetX;
                int width = state[7] - spanX;
                int height = ((viewY + viewHeight - bottom) / cellHeight + 1) * cellHeight;
                state[6] = alignedY / cellHeight * cellHeight;
                fillLayerRect(n, fillX, bottom, width, height);
            }
            // Index 10 records whether the last pass filled the whole buffer (1) or only strips
            // (0).
            state[10] = 0;
            return;
        }
        // Otherwise the buffer is refilled entirely at the view's cell-aligned position.
        int newLeft = alignedX / cellWidth * cellWidth;
        int newTop = alignedY / cellHeight * cellHeight;
        fillLayerRect(n, newLeft, newTop, state[7], state[8]);
        state[5] = newLeft;
        state[6] = newTop;
        if (fullRedraw != 0) {
            state[9] = 0;
        }
        state[10] = 1;
    }

    /**
     * Fills a layer-space rectangle with the layer color, mapping it into the buffer modulo its
     * size and logging each filled piece as a dirty rectangle.
     */
    private static void fillLayerRect(int n, int n2, int n3, int n4, int n5) {
        Graphics graphics;
        (graphics = layerGraphics[n][0]).setColor(layerState[n][4]);
        int bufferWidth = layerState[n][7];
        int bufferHeight = layerState[n][8];
        Drawable.canvasWidth = bufferWidth;
        Drawable.canvasHeight = bufferHeight;
        int bx;
        if ((bx = n2 % bufferWidth) < 0) {
            bx += bufferWidth;
        }
        int by;
        if ((by = n3 % bufferHeight) < 0) {
            by += bufferHeight;
        }
        // split the fill where it wraps around the buffer edges
        if (bx + n4 > bufferWidth) {
            int height = n5;
            if (by + n5 > bufferHeight) {
                Platform.fillRect(graphics, 0, 0, bx + n4 - bufferWidth, by + n5 - bufferHeight);
                clipRectSlot(n, 0, 0, bx + n4 - bufferWidth, by + n5 - bufferHeight);
                height = bufferHeight - by;
            }
            Platform.fillRect(graphics, 0, by, bx + n4 - bufferWidth, height);
            clipRectSlot(n, 0, by, bx + n4 - bufferWidth, height);
            n4 = bufferWidth - bx;
        }
        if (by + n5 > bufferHeight) {
            Platform.fillRect(graphics, bx, 0, n4, by + n5 - bufferHeight);
            clipRectSlot(n, bx, 0, n4, by + n5 - bufferHeight);
            n5 = bufferHeight - by;
        }
        Platform.fillRect(graphics, bx, by, n4, n5);
        clipRectSlot(n, bx, by, n4, n5);
        Drawable.canvasWidth = Platform.getScreenWidth();
        Drawable.canvasHeight = Platform.getScreenHeight();
    }

    /**
     * Stores one extra data array for the layer, allocating the tables on first use; resetLayer
     * drops it.
     */
    static final void setLayerData(int n, byte[] data) {
        if (layerExtraData == null) {
            layerExtraData = new byte[layerCount][][];
        }
        if (layerExtraData[n] == null) {
            layerExtraData[n] = new byte[1][];
        }
        layerExtraData[n][0] = data;
    }

    /**
     * Raw read of one layerState entry; n must be 0 to 19.
     */
    static int getSpriteValue(int layer, int n) {
        return layerState[layer][n];
    }
}
