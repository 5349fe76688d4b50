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
    private static short[] originXs;
    private static short[] originYs;


    /**
     * Ref layout: bits 0-7 time spent on the current frame, 8-15 offset of the current frame entry
     * in the animation record, 16-23 animation index, bit 24 reverse flag, bit 25 set when
     * advanceAnim reached an end.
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
        
        // Only the first call allocates; later sizes are ignored.
        if (frames == null) {
            allocate(size);
        }
    }

    public static final void allocate(final int size) {

        frames = new Frame[size][];
        animData = new byte[size][][];
        extraData = new byte[size][];
        extraShorts = new short[size][];
        originXs = new short[size];
        originYs = new short[size];
        pixelData = new byte[size][];
        dataLengths = new short[size];

        for (int idx = 0; idx < size; idx++) {
            // -1 in originXs marks a bank as not loaded for isLoaded.
            originXs[idx] = -1;
        }
    }

    public static final boolean loadSprite(final int bank, final int id) {

        // -1 stands for no resource and loads nothing.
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

            originXs[bank] = dataStream.readShort();
            originYs[bank] = dataStream.readShort();

            final short dataLength = dataStream.readShort();
            dataLengths[bank] = dataLength;

            // Pixel data is dataLength bytes per frame, read in one block.
            pixelData[bank] = new byte[(int)dataLength * (int)frameCount];
            dataStream.readFully(pixelData[bank]);

            frames[bank] = new Frame[frameCount];

            // Type 2 is one Frame split into all frames at the origin; type 1 is one
            // length-prefixed Frame per frame.
            final int frameType = flags & 7;

            if (frameCount != 0) {

                if (frameType == 2) {

                    final byte[] frameBytes = new byte[dataStream.readInt()];
                    dataStream.readFully(frameBytes);

                    final Frame frame = new Frame(frameBytes);
                    frames[bank] = frame.split(originXs[bank], originYs[bank]);
                }

                else if (frameType == 1) {

                    for (int f = 0; f < frameCount; f++) {

                        final byte[] frameBytes = new byte[dataStream.readInt()];
                        dataStream.readFully(frameBytes);
                        frames[bank][f] = new Frame(frameBytes);
                    }
                }
            }

            // Flag 8 means animation records follow; flag 16, read only with 8, adds one short per
            // animation, then extraLength bytes.
            if ((flags & 8) == 8) {

                byte animCount = dataStream.readByte();
                animData[bank] = new byte[animCount][];

                for (int i = 0; i < animCount; i++) {

                    final byte frameCountA = dataStream.readByte();

                    // Record layout: [0] frame count, [1] loop mode, then 3 bytes per frame:
                    // duration, frame number, and the value passed to Frame.draw. Counts are
                    // signed bytes, so above 127 the size is negative and the load fails.
                    animData[bank][i] = new byte[frameCountA * 3 + 2];
                    animData[bank][i][0] = frameCountA;
                    dataStream.readFully(animData[bank][i], 1, animData[bank][i].length - 1);
                }

                if ((flags & 16) == 16) {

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
        dataLengths[bank] = -1;
        originXs[bank] = -1;
        originYs[bank] = -1;
    }

    public static final boolean isLoaded(final int bank) {

        if (originXs[bank] != -1) {
            return true; 
        }

        return false;
    }

    public static final int getOriginX(final int bank) {
        return originXs[bank];
    }

    public static final int getOriginY(final int bank) {
        return originYs[bank];
    }

    public static final int makeRef(final int bank) {
        return packRef(bank, 0);
    }

    public static final int packRef(final int bank, final int animIndex) {
        // The first argument lands in the animation field (bits 16-23) and the second from bit 24
        // up, where 0 plays forwards; the frame offset starts at 2, the first frame entry.
        return (animIndex << flagShift) | (bank << animShift) | (2 << frameShift) | (0 << timeShift);
    }

    public static final int withFrame(final int bank, final int ref, final int frame) {
        // Frame n becomes offset 2 + 3n (frame 4 gives 14) and time is cleared; animation, reverse
        // and finished bits are kept.
        return (ref & ~(frameMask | timeMask)) | (2 + frame * 3 << frameShift);
    }

    public static final int getFrameCount(final int bank, final int ref) {
        // Byte 1 is the byte advanceAnim uses as loop mode; the count is byte 0.
        return animData[bank][ref][1];
    }

    public static final int getBankIndex(final int ref) {
        // Reads bit 24, the reverse flag, so the result is 0 or 1.
        return (ref & reverseMask) >> flagShift;
    }

    public static final int setBankIndex(final int ref, final int bankIdx) {
        // Values above 1 also set higher bits such as finished.
        return (ref & ~reverseMask) | (bankIdx << flagShift);
    }

    public static final int advanceAnim(final int bank, int ref, final int amt) {
        
        int walk = (ref & timeMask) >> timeShift;
        int frameIdx = (ref & frameMask) >> frameShift;
        final int direction = (ref & animMask) >> animShift;
        int reverse = (ref & reverseMask) >> flagShift;

        // A zero duration freezes the animation on this frame.
        if (animData[bank][direction][frameIdx + 0] == 0) {
            return ref;
        }

        final byte frames = animData[bank][direction][0];

        // A sum that no longer fits 8 bits is clamped to the frame duration, so this call does not
        // advance.
        if ((walk += amt) > 255) {
            walk = animData[bank][direction][frameIdx + 0];
        }

        boolean r = false;

        while (walk > animData[bank][direction][frameIdx + 0]) {

            walk -= animData[bank][direction][frameIdx + 0];
            final int o = frameIdx;

            if (reverse == 0) {

                frameIdx += 3;
                final int n = (frameIdx - 2) / 3;

                if (n >= frames) {
                    r = true;
                }
            }

            else {

                frameIdx -= 3;

                if (frameIdx < 2) {
                    r = true;
                }
            }

            // The loop mode decides each step that passes an end
            if (frameIdx < 2 || frameIdx >= 2 + 3 * frames) {

                switch (animData[bank][direction][1]) {

                    case 1:
                        // Loop mode wraps within the record: with 4 frames, stepping past the end
                        // gives offset 14, then 2 (frame 0); stepping back from 2 gives -1, then
                        // 11 (frame 3).
                        if ((frameIdx = (frameIdx - 2) % (3 * frames)) < 0) {
                            frameIdx += 3 * frames;
                        }
                        frameIdx += 2;
                    break;
                    case 2:
                        // Hold mode stays on the frame reached before the step.
                        frameIdx = o;
                    break;
                    case 3:
                        
                        // Ping-pong folds the overshoot back and flips direction: with 4 frames
                        // len is 18, offset 14 folds to 8 (frame 2) and -1 to 5 (frame 1). With
                        // one frame len is at least 1, which keeps it on frame 0.
                        final int len = Math.max(2 * (frames - 1) * 3, 1);

                        if ((frameIdx = (frameIdx - 2) % len) < 0) {
                            frameIdx = -frameIdx;
                        }
                        if (frameIdx > (len / 2)) {
                            frameIdx = len - frameIdx;
                        }
                        frameIdx += 2;
                        reverse = 1 - reverse;
                    break;
                }
            }
        }

        // walk keeps the leftover time for the next call.
        return ((r ? finishedMask : 0) | (reverse << flagShift) | (direction << animShift) | (frameIdx << frameShift) | (walk << timeShift));
    }

    public static final boolean isWrapped(final int direction) {
        
        if ((direction & finishedMask) == finishedMask) {
            return true;
        }

        return false;
    }

    public static final int getFrameNumber(final int direction) {
        // Inverse of withFrame: offset 14 gives frame 4.
        return (((direction & frameMask) >> frameShift) - 2) / 3;
    }

    public static final void drawFrame(final Graphics g, final int bank, final int ref, final int x, final int y) {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        drawFrameAt(g, bank, ref, x, y, 20);
    }

    public static final void drawFrameAt(final Graphics g, final int bank, final int ref, final int x, final int y, final int anchor) {
        
        final int direction = (ref & animMask) >> animShift;
        final int frameIdx = (ref & frameMask) >> frameShift;
        final byte frameNo = animData[bank][direction][frameIdx + 1];
        final byte frameNoA = animData[bank][direction][frameIdx + 2];

        // Frame types other than 1 and 2 leave entries null, and those frames are skipped.
        if (frames[bank][frameNo] != null) {
            frames[bank][frameNo].draw(g, x, y, frameNoA, anchor);
        }
    }
}
