/*
 * Keeps per-bank sprite data loaded from numbered resources and drives frame animations through a
 * packed int reference. allocate or ensureLoaded must create the parallel arrays before loadSprite
 * parses a resource into a bank slot. A reference packs time in bits 0-7, the frame-table offset
 * in 8-15, the animation in 16-23, reverse in bit 24 and finished in bit 25. advanceAnim steps a
 * reference by elapsed time, and drawFrameAt draws the frame and transform found at its offset.
 * Each animation table holds a frame-count byte, a loop-mode byte, then three bytes per frame:
 * duration, frame index and transform.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class SpriteBank {

    private static Frame[][] frames = null;

    private static byte[][][] animData;
    private static byte[][] extraData;
    private static short[][] extraShorts;
    private static byte[][] pixelData;
    private static short[] dataLengths;
    private static short[] frameWidths;
    private static short[] frameHeights;


    /**
     * Each mask covers exactly the bits its matching shift moves into place, so the two sets must
     * change together.
     */
    private static int timeMask = 255;
    private static int frameMask = 65280;
    private static int animMask = 16711680;
    private static int reverseMask = 16777216;
    private static int finishedMask = 33554432;

    private static int timeShift = 0;
    private static int frameShift = 8;
    private static int animShift = 16;
    private static int flagShift = 24;

    public static final void ensureLoaded(final int size) {
        
        // Only the first call allocates; later calls are ignored even with a different size.
        if (frames == null) {
            allocate(size);
        }
    }

    public static final void allocate(final int size) {

        frames = new Frame[size][];
        animData = new byte[size][][];
        extraData = new byte[size][];
        extraShorts = new short[size][];
        frameWidths = new short[size];
        frameHeights = new short[size];
        pixelData = new byte[size][];
        dataLengths = new short[size];

        for (int idx = 0; idx < size; idx++) {
            // -1 in frameWidths marks a bank as not loaded for isLoaded.
            frameWidths[idx] = -1;
        }
    }

    public static final boolean loadSprite(final int bank, final int id) {

        if (id == -1) {
            return false;
        }

        try {

            final byte[] data = ResourceLoader.loadResource(id);
            final ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            final DataInputStream dataStream = new DataInputStream(byteStream);

            dataStream.readByte();
            dataStream.readByte();

            final byte flags = dataStream.readByte();
            final byte frameCount = dataStream.readByte();

            frameWidths[bank] = dataStream.readShort();
            frameHeights[bank] = dataStream.readShort();

            final short dataLength = dataStream.readShort();
            dataLengths[bank] = dataLength;

            // Pixel data is dataLength bytes per frame, read in one block. A negative count
            // throws, and the catch turns that into false.
            pixelData[bank] = new byte[dataLength * frameCount];
            dataStream.readFully(pixelData[bank]);

            // Frame types other than 1 and 2 leave these entries null, and drawFrameAt skips null
            // frames.
            frames[bank] = new Frame[frameCount];

            // Type 2 is one Frame split into cells of the frame size; type 1 is one
            // length-prefixed Frame per frame.
            final int frameType = flags & 7;

            if (frameCount != 0) {

                if (frameType == 2) {

                    final byte[] frameBytes = new byte[dataStream.readInt()];
                    dataStream.readFully(frameBytes);

                    final Frame frame = new Frame(frameBytes);
                    frames[bank] = frame.split(frameWidths[bank], frameHeights[bank]);
                }

                else if (frameType == 1) {

                    for (int f = 0; f < frameCount; f++) {

                        final byte[] frameBytes = new byte[dataStream.readInt()];
                        dataStream.readFully(frameBytes);
                        frames[bank][f] = new Frame(frameBytes);
                    }
                }
            }

            if ((flags & 8) == 8) {

                byte animCount = dataStream.readByte();
                animData[bank] = new byte[animCount][];

                for (int i = 0; i < animCount; i++) {

                    final byte animFrameCount = dataStream.readByte();

                    // Room for three bytes per frame plus the count and loop-mode bytes. With 4
                    // frames that is 14 bytes, 13 of them read from the stream.
                    animData[bank][i] = new byte[animFrameCount * 3 + 2];
                    animData[bank][i][0] = animFrameCount;
                    dataStream.readFully(animData[bank][i], 1, animData[bank][i].length - 1);
                }

                if ((flags & 16) == 16) {

                    // One short per animation is read, followed by extraLength raw bytes.
                    final short extraLength = dataStream.readShort();
                    extraData[bank] = new byte[extraLength];
                    extraShorts[bank] = new short[animCount];

                    for (short i = 0; i < animCount; i++) {
                        extraShorts[bank][i] = dataStream.readShort();
                    }

                    dataStream.readFully(extraData[bank]);
                }
            }
        }

        catch (Exception ex) {
            // A short or malformed resource lands here, and fields already filled for the bank
            // keep their values.
            return false;
        }
        
        return true;
    }

    public static final void unloadSprite(final int bank) {
        
        frames[bank] = null;
        animData[bank] = null;
        extraData[bank] = null;
        extraShorts[bank] = null;
        pixelData[bank] = null;
        // -1 makes isLoaded report false again.
        dataLengths[bank] = -1;
        frameWidths[bank] = -1;
        frameHeights[bank] = -1;
    }

    public static final boolean isLoaded(final int bank) {

        if (frameWidths[bank] != -1) {
            return true; 
        }

        return false;
    }

    public static final int getFrameWidth(final int bank) {
        return frameWidths[bank];
    }

    public static final int getFrameHeight(final int bank) {
        return frameHeights[bank];
    }

    public static final int makeRef(final int anim) {
        // Reverse 0, so the reference plays forwards from frame 0 with zero elapsed time.
        return packRef(anim, 0);
    }

    public static final int packRef(final int anim, final int reverse) {
        // anim lands in the animation field (bits 16-23) and reverse from bit 24 up, where 0 plays
        // forwards; the frame offset starts at 2, the first frame entry.
        return (reverse << flagShift) | (anim << animShift) | (2 << frameShift) | (0 << timeShift);
    }

    public static final int withFrame(final int bank, final int ref, final int frame) {
        // Clears the frame and time fields and points at entry 2 + 3*frame, so frame 3 gives
        // offset 11. The animation, reverse and finished bits are kept.
        return (ref & ~(frameMask | timeMask)) | (2 + frame * 3 << frameShift);
    }

    public static final int getLoopMode(final int bank, final int anim) {
        return animData[bank][anim][1];
    }

    public static final int getReverse(final int ref) {
        return (ref & reverseMask) >> flagShift;
    }

    public static final int setReverse(final int ref, final int reverse) {
        return (ref & ~reverseMask) | (reverse << flagShift);
    }

    public static final int advanceAnim(final int bank, int ref, final int amt) {
        
        int time = (ref & timeMask) >> timeShift;
        int offset = (ref & frameMask) >> frameShift;
        final int anim = (ref & animMask) >> animShift;
        int reverse = (ref & reverseMask) >> flagShift;

        // A zero duration freezes the animation; without this return, the loop below would
        // subtract zero forever.
        if (animData[bank][anim][offset + 0] == 0) {
            return ref;
        }

        final byte frameCount = animData[bank][anim][0];

        // The time field is 8 bits wide. An overflowing sum is set to the current duration, which
        // is not greater than itself, so this call advances no frame and the next positive amount
        // does.
        if ((time += amt) > 255) {
            time = animData[bank][anim][offset + 0];
        }

        boolean finished = false;

        // Whole durations are consumed one frame at a time. With every duration 5, time 3 plus amt
        // 4 gives 7, so time drops to 2 and the offset moves from 2 to 5 (frame 1). Since 2 is not
        // above 5, the loop stops there.
        while (time > animData[bank][anim][offset + 0]) {

            time -= animData[bank][anim][offset + 0];
            final int previous = offset;

            if (reverse == 0) {

                offset += 3;
                final int frame = (offset - 2) / 3;

                // finished starts false on every call, so the returned bit only shows whether this
                // call passed an end.
                if (frame >= frameCount) {
                    finished = true;
                }
            }

            else {

                offset -= 3;

                if (offset < 2) {
                    finished = true;
                }
            }

            // The loop mode decides each step that passes an end
            if (offset < 2 || offset >= 2 + 3 * frameCount) {

                // Only modes 1, 2 and 3 move an out-of-range offset. In mode 1 with 4 frames,
                // forward offset 14 wraps to 2 (frame 0) and backward -1 wraps to 11 (frame 3).
                // Mode 2 returns to the last valid entry, so the animation holds its end frame.
                switch (animData[bank][anim][1]) {

                    case 1:
                        if ((offset = (offset - 2) % (3 * frameCount)) < 0) {
                            offset += 3 * frameCount;
                        }
                        offset += 2;
                    break;
                    case 2:
                        offset = previous;
                    break;
                    case 3:
                        
                        // Ping-pong folds the overshoot back and flips direction: with 4 frames
                        // len is 18, offset 14 folds to 8 (frame 2) and -1 to 5 (frame 1). With
                        // one frame len is at least 1, which keeps it on frame 0.
                        final int len = Math.max(2 * (frameCount - 1) * 3, 1);

                        if ((offset = (offset - 2) % len) < 0) {
                            offset = -offset;
                        }
                        if (offset > (len / 2)) {
                            offset = len - offset;
                        }
                        offset += 2;
                        reverse = 1 - reverse;
                    break;
                }
            }
        }

        // time keeps the leftover for the next call.
        return ((finished ? finishedMask : 0) | (reverse << flagShift) | (anim << animShift) | (offset << frameShift) | (time << timeShift));
    }

    public static final boolean isFinished(final int ref) {
        
        if ((ref & finishedMask) == finishedMask) {
            return true;
        }

        return false;
    }

    public static final int getFrameNumber(final int ref) {
        // Offset 11 gives frame (11 - 2) / 3 = 3.
        return (((ref & frameMask) >> frameShift) - 2) / 3;
    }

    public static final void drawFrame(final Graphics g, final int bank, final int ref, final int x, final int y) {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        drawFrameAt(g, bank, ref, x, y, 20);
    }

    public static final void drawFrameAt(final Graphics g, final int bank, final int ref, final int x, final int y, final int anchor) {
        
        final int anim = (ref & animMask) >> animShift;
        final int offset = (ref & frameMask) >> frameShift;
        // The table entry gives the bank frame to draw and its transform, so several animation
        // steps can share one frame.
        final byte frameNo = animData[bank][anim][offset + 1];
        final byte transform = animData[bank][anim][offset + 2];

        if (frames[bank][frameNo] != null) {
            frames[bank][frameNo].draw(g, x, y, transform, anchor);
        }
    }
}
