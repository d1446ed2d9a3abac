import javax.microedition.lcdui.Graphics;

public final class Drawable {
    static char[] textBuffer;
    static boolean processText;
    static boolean paletteLocked;
    static int[] rgbBuffer;
    static byte[] indexBuffer;
    static int[] rgbBufferAlt;
    int moduleCount;
    short[] moduleImageX;
    short[] moduleImageY;
    short[] moduleWidths;
    short[] moduleHeights;
    short[] moduleParams;
    short[] moduleParamOffsets;
    byte[] frameModuleCountsByte;
    short[] frameModuleCounts;
    short[] frameModuleStart;
    byte[] frameRectsByte;
    short[] frameRects;
    byte[] collisionRectsByte;
    short[] collisionRects;
    short[] frameCollisionStart;
    byte[] fmoduleIdsByte;
    short[] fmoduleIds;
    byte[] fmoduleFlags;
    short[] fmoduleOffsetX;
    short[] fmoduleOffsetY;
    byte[] fmoduleOffsetXByte;
    byte[] fmoduleOffsetYByte;
    byte[] fmodulePalettes;
    byte[] animFrameCountsByte;
    short[] animFrameCounts;
    short[] animFrameStart;
    byte[] aframeFrameIdsByte;
    short[] aframeFrameIds;
    byte[] aframeTimes;
    short[] aframeOffsetX;
    short[] aframeOffsetY;
    byte[] aframeOffsetXByte;
    byte[] aframeOffsetYByte;
    byte[] aframeFlags;
    short[][] moduleMappings;
    short[][] mappingOffsets;
    byte[][] mappingOffsetsByte;
    int currentMapping;
    byte[] imageData;
    int[] imageDataOffsets;
    byte[][] groupImageData;
    int flags;
    int flags2;
    short[] groupImageSizes;
    int[][][] palettes;
    byte[][] auxTables;
    int maxPaletteCount;
    int[] paletteCounts;
    int[] paletteColorCounts;
    int currentPalette;
    boolean hasTransparency;
    boolean hasAlpha;
    int renderFlags;
    short pixelFormat;
    int[] rleColorMask;
    int[] rleColorBits;
    static int canvasWidth = 480;
    static int canvasHeight = 360;
    int[][][] moduleRgbCache;
    GameImage[][] moduleImages;
    int[][][] frameRgbCache;
    GameImage[][][] frameImageCache;
    byte[][][] frameIndexCache;
    int drawDepth;
    int drawMode;
    // maps flip/rotate flags to sprite transform constants
    static final int[] TRANSFORM_TO_SPRITE = {0, 2, 1, 3, 5, 7, 4, 6};
    static final int[] FLIP_X = {1, 0, 3, 2, 6, 7, 4, 5};
    static final int[] FLIP_Y = {2, 3, 0, 1, 5, 4, 7, 6};
    static final int[] ROTATE_90 = {4, 5, 6, 7, 3, 2, 1, 0};
    byte[] moduleTypes;
    byte[] modulePaletteGroups;
    int[] moduleColors;
    byte paletteGroupCount;
    static int boundsLeft;
    static int boundsTop;
    static int boundsRight;
    static int boundsBottom;
    static int[] tempRect = new int[4];
    boolean opaque;
    static char wrapChar = '|';
    static boolean altWrapEnabled;
    static char altWrapChar;
    static boolean breakAnywhere;
    GameImage[][] frameBuffers;
    GameImage[][] moduleBuffers;
    int[][] frameBufferKeys;
    int[][] moduleBufferKeys;
    int cacheSlot = -1;
    static int[][] cacheEntries;
    static int[] cacheCursors;
    static int[] cacheSizes;
    static Drawable[][] cacheOwners;
    char[] customChars;
    int[] customCharSizes;
    FontPainter fontPainter;
    int clipTop;
    int clipBottom;
    boolean systemFont = false;
    static int savedPalette;
    static int textWidth;
    static int textHeight;
    int fontHeight;
    int lineSpacing;
    int charSpacing;
    int spaceWidth;
    int charShift;
    int baselineOffset;
    boolean underline = false;
    boolean bold = false;
    short[][] shortCharMap;
    short shortCharMapSize;
    int[][] charMap;
    int charMapSize;
    int textScale = -1;
    static short[] lineInfo;
    static int textStart = -1;
    static int textEnd = -1;
    static int textLimit = -1;
    int[] paletteFontColors;
    Object[][] recordedImages;
    short[][] recordedX;
    short[][] recordedY;
    short[][] recordedWidths;
    short[][] recordedHeights;
    int[][] recordedTransforms;
    static int recordIndex = -1;
    static int recordLayer = -1;
    static int boundsMode = 0;
    boolean skipImageData = true;

    final void release() {
        moduleImageY = null;
        moduleImageX = null;
        moduleWidths = null;
        moduleHeights = null;
        fmoduleIds = null;
        fmoduleIdsByte = null;
        frameModuleCounts = null;
        frameModuleCountsByte = null;
        aframeFrameIds = null;
        aframeFrameIdsByte = null;
        animFrameCounts = null;
        animFrameCountsByte = null;
        frameModuleStart = null;
        frameRectsByte = null;
        frameRects = null;
        collisionRectsByte = null;
        collisionRects = null;
        frameCollisionStart = null;
        animFrameStart = null;
        if (moduleMappings != null) {
            for (int i = 0; i < moduleMappings.length; i++) {
                moduleMappings[i] = null;
            }
            moduleMappings = (short[][]) null;
        }
        if (mappingOffsetsByte != null) {
            for (int i = 0; i < mappingOffsetsByte.length; i++) {
                mappingOffsetsByte[i] = null;
            }
            mappingOffsetsByte = (byte[][]) null;
        }
        if (mappingOffsets != null) {
            for (int i = 0; i < mappingOffsets.length; i++) {
                mappingOffsets[i] = null;
            }
            mappingOffsets = (short[][]) null;
        }
        if (auxTables != null) {
            for (int i = 0; i < auxTables.length; i++) {
                auxTables[i] = null;
            }
            auxTables = (byte[][]) null;
        }
        if (palettes != null) {
            for (int i = 0; i < palettes.length; i++) {
                palettes[i] = (int[][]) null;
            }
            palettes = (int[][][]) null;
        }
        freeModuleImages();
    }

    final void load(byte[] data, int offset) {
        load(data, offset, 16777215, 1);
    }

    private void ensureModuleTypes(int count) {
        if (moduleTypes == null) {
            moduleTypes = new byte[count];
            for (int i = 0; i < count; i++) {
                moduleTypes[i] = 0;
            }
        }
        if (moduleColors == null) {
            moduleColors = new int[count];
        }
    }

    private int readModules(int pos, byte[] data) {
        moduleCount = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
        if (moduleCount > 0) {
            if ((flags & 0x20) != 0) {
                moduleImageX = new short[moduleCount];
                moduleImageY = new short[moduleCount];
            }
            moduleWidths = new short[moduleCount];
            moduleHeights = new short[moduleCount];
            int paramCount = 0;
            int paramSize = 0;
            short[][] params = (short[][]) null;
            if ((flags & 4) != 0) {
                modulePaletteGroups = new byte[moduleCount];
            }
            int hasColor = 0;
            int hasImagePos = 0;
            int hasSize = 0;
            int spareFlag1 = 0;
            int spareFlag2 = 0;
            int spareFlag3 = 0;
            for (int m = 0; m < moduleCount; m++) {
                int hasPair = 0;
                int hasQuad = 0;
                int hasTriple = 0;
                // the first byte selects the module type
                if ((data[pos] & 0xff) == 0) {
                    pos++;
                    hasColor = 0;
                    hasImagePos = 1;
                    hasSize = 1;
                    if ((flags & 4) != 0) {
                        modulePaletteGroups[m] = data[pos++];
                    }
                } else if ((data[pos] & 0xff) == 255) {
                    pos++;
                    ensureModuleTypes(moduleCount);
                    moduleTypes[m] = 1;
                    hasColor = 1;
                    hasImagePos = 0;
                    hasSize = 1;
                } else if ((data[pos] & 0xff) == 254) {
                    pos++;
                    ensureModuleTypes(moduleCount);
                    moduleTypes[m] = 2;
                    hasColor = 1;
                    hasImagePos = 0;
                    hasSize = 1;
                } else if ((data[pos] & 0xff) == 253) {
                    pos++;
                    ensureModuleTypes(moduleCount);
                    moduleTypes[m] = 5;
                    hasColor = 0;
                    hasImagePos = 0;
                    hasSize = 1;
                } else if ((data[pos] & 0xff) == 252) {
                    pos++;
                    ensureModuleTypes(moduleCount);
                    moduleTypes[m] = 3;
                    hasColor = 1;
                    hasImagePos = 0;
                    hasSize = 1;
                    hasPair = 1;
                } else if ((data[pos] & 0xff) == 251) {
                    pos++;
                    ensureModuleTypes(moduleCount);
                    moduleTypes[m] = 4;
                    hasColor = 1;
                    hasImagePos = 0;
                    hasSize = 1;
                    hasPair = 1;
                } else if ((data[pos] & 0xff) == 250) {
                    pos++;
                    ensureModuleTypes(moduleCount);
                    moduleTypes[m] = 6;
                    hasColor = 1;
                    hasImagePos = 0;
                    hasSize = 0;
                    hasQuad = 1;
                } else if ((data[pos] & 0xff) == 249) {
                    pos++;
                    ensureModuleTypes(moduleCount);
                    moduleTypes[m] = 7;
                    hasColor = 1;
                    hasImagePos = 0;
                    hasSize = 0;
                    hasQuad = 1;
                } else if ((data[pos] & 0xff) == 248) {
                    pos++;
                    ensureModuleTypes(moduleCount);
                    moduleTypes[m] = 8;
                    hasColor = 1;
                    hasImagePos = 0;
                    hasSize = 1;
                    hasQuad = 0;
                } else if ((data[pos] & 0xff) == 247) {
                    pos++;
                    ensureModuleTypes(moduleCount);
                    moduleTypes[m] = 9;
                    hasColor = 1;
                    hasTriple = 1;
                    hasImagePos = 0;
                    hasSize = 1;
                    hasQuad = 0;
                }
                if (hasColor != 0) {
                    moduleColors[m] = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16)
                            + ((data[pos++] & 0xff) << 24);
                }
                if (hasTriple != 0) {
                    if (params == null) {
                        params = new short[moduleCount][];
                    }
                    short[] values = new short[3];
                    int packed = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16)
                            + ((data[pos++] & 0xff) << 24);
                    values[0] = (short) (packed & 0xffff);
                    values[1] = (short) (packed >> 16 & 0xffff);
                    values[2] = (short) data[pos++];
                    params[m] = values;
                    paramCount++;
                    paramSize += 3;
                }
                if (hasImagePos != 0 && (flags & 0x20) != 0) {
                    moduleImageX[m] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                    moduleImageY[m] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                }
                if (hasSize != 0) {
                    if ((flags & 0x10) == 0) {
                        moduleWidths[m] = (short) (data[pos++] & 0xff);
                        moduleHeights[m] = (short) (data[pos++] & 0xff);
                    } else {
                        moduleWidths[m] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                        moduleHeights[m] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                    }
                }
                if (hasPair != 0) {
                    if (params == null) {
                        params = new short[moduleCount][];
                    }
                    short[] values;
                    (values = new short[2])[0] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                    values[1] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                    params[m] = values;
                    paramCount++;
                    paramSize += 2;
                }
                if (hasQuad != 0) {
                    if (params == null) {
                        params = new short[moduleCount][];
                    }
                    short[] values;
                    (values = new short[4])[0] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                    values[1] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                    values[2] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                    values[3] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                    params[m] = values;
                    paramCount++;
                    paramSize += 4;
                }
            }
            if (paramCount > 0) {
                moduleParams = new short[paramSize];
                moduleParamOffsets = new short[paramCount << 1];
                int paramIndex = 0;
            }
        }
        return pos;
    }

    private int readFrameModules(int pos, byte[] data) {
        short count;
        if ((count = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8))) > 0) {
            if ((flags & 0x100000) != 0) {
                fmoduleIds = new short[count];
            } else {
                fmoduleIdsByte = new byte[count];
            }
            if ((flags & 0x400) != 0) {
                fmoduleOffsetX = new short[count];
                fmoduleOffsetY = new short[count];
            } else {
                fmoduleOffsetXByte = new byte[count];
                fmoduleOffsetYByte = new byte[count];
            }
            fmoduleFlags = new byte[count];
            if ((flags & 0x4000) != 0) {
                fmodulePalettes = new byte[count];
            }
            for (int i = 0; i < count; i++) {
                if ((flags & 0x100000) != 0) {
                    fmoduleIds[i] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                } else {
                    fmoduleIdsByte[i] = data[pos++];
                }
                if ((flags & 0x400) != 0) {
                    if ((flags & 0x400) != 0) {
                        fmoduleOffsetX[i] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                        fmoduleOffsetY[i] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                    } else {
                        fmoduleOffsetX[i] = (short) data[pos++];
                        fmoduleOffsetY[i] = (short) data[pos++];
                    }
                } else {
                    fmoduleOffsetXByte[i] = data[pos++];
                    fmoduleOffsetYByte[i] = data[pos++];
                }
                if ((flags & 0x4000) != 0) {
                    fmodulePalettes[i] = data[pos++];
                }
                fmoduleFlags[i] = data[pos++];
            }
        }
        return pos;
    }

    private int readFrames(int pos, byte[] data) {
        if ((flags & 0x8000) != 0) {
            short rectCount = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
            if ((flags & 0x400) == 0) {
                collisionRectsByte = new byte[rectCount << 2];
                System.arraycopy(data, pos, collisionRectsByte, 0, rectCount << 2);
                pos += rectCount << 2;
            } else {
                collisionRects = new short[rectCount << 2];
                pos = readShorts(data, pos, collisionRects, 0, rectCount << 2, false);
            }
        }
        short frameCount;
        if ((frameCount = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8))) > 0) {
            if ((flags & 0x800) != 0) {
                frameModuleCounts = new short[frameCount];
            } else {
                frameModuleCountsByte = new byte[frameCount];
            }
            frameModuleStart = new short[frameCount];
            if ((flags & 0x8000) != 0) {
                frameCollisionStart = new short[frameCount + 1];
            }
            short collisionTotal = 0;
            for (int i = 0; i < frameCount; i++) {
                if ((flags & 0x800) != 0) {
                    frameModuleCounts[i] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                } else {
                    frameModuleCountsByte[i] = data[pos++];
                }
                frameModuleStart[i] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                if ((flags & 0x8000) != 0 && (flags & 0x8000) != 0) {
                    frameCollisionStart[i] = collisionTotal;
                    collisionTotal += data[pos++];
                }
            }
            if ((flags & 0x8000) != 0) {
                frameCollisionStart[frameCollisionStart.length - 1] = collisionTotal;
            }
            if ((flags & 0x1000) == 0) {
                int size = frameCount << 2;
                if ((flags & 0x400) == 0) {
                    frameRectsByte = new byte[size];
                    for (int j = 0; j < size; j++) {
                        frameRectsByte[j] = data[pos++];
                    }
                } else {
                    frameRects = new short[size];
                    for (int j = 0; j < size; j++) {
                        frameRects[j] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                    }
                }
            }
        }
        return pos;
    }

    private int readAnimFrames(int pos, byte[] data) {
        short count;
        if ((count = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8))) > 0) {
            if ((flags & 0x200000) != 0) {
                aframeFrameIds = new short[count];
            } else {
                aframeFrameIdsByte = new byte[count];
            }
            aframeTimes = new byte[count];
            if ((flags & 0x40000) != 0) {
                aframeOffsetX = new short[count];
                aframeOffsetY = new short[count];
            } else {
                aframeOffsetXByte = new byte[count];
                aframeOffsetYByte = new byte[count];
            }
            aframeFlags = new byte[count];
            for (int i = 0; i < count; i++) {
                if ((flags & 0x200000) != 0) {
                    aframeFrameIds[i] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                } else {
                    aframeFrameIdsByte[i] = data[pos++];
                }
                aframeTimes[i] = data[pos++];
                if ((flags & 0x40000) != 0) {
                    aframeOffsetX[i] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                    aframeOffsetY[i] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                } else {
                    aframeOffsetXByte[i] = data[pos++];
                    aframeOffsetYByte[i] = data[pos++];
                }
                aframeFlags[i] = data[pos++];
            }
        }
        return pos;
    }

    private int readAnimations(int pos, byte[] data) {
        short count;
        if ((count = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8))) > 0) {
            if ((flags & 0x80000) != 0) {
                animFrameCounts = new short[count];
            } else {
                animFrameCountsByte = new byte[count];
            }
            animFrameStart = new short[count];
            for (int i = 0; i < count; i++) {
                if ((flags & 0x80000) != 0) {
                    animFrameCounts[i] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                } else {
                    animFrameCountsByte[i] = data[pos++];
                }
                animFrameStart[i] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
            }
        }
        return pos;
    }

    private void load(byte[] data, int pos, int imageOption, int loadMode) {
        try {
            if (data == null) {
                return;
            }
            pos++;
            pos++;
            flags = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16) + ((data[pos++] & 0xff) << 24);
            if ((flags & 0x400000) != 0) {
                flags2 = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16) + ((data[pos++] & 0xff) << 24);
            }
            int next = readAnimations(readAnimFrames(readFrames(readFrameModules(readModules(pos, data), data), data), data), data);
            if (moduleCount <= 0) {
                return;
            }
            if ((flags & 0x1000000) != 0) {
                next = readImages(next, data, imageOption);
            }
            if ((flags & 0x400000) != 0 && (flags2 & 0x100000) != 0) {
                next = readPaletteImages(next, data, imageOption);
            }
            currentMapping = -1;
            if ((flags2 & 0x20000) != 0) {
                readMappings(next, data);
            } else {
                moduleMappings = new short[16][];
            }
            if ((flags & 0x1000) != 0) {
                // frame rects are computed from the frame contents
                int frameCount;
                if ((frameCount = getFrameCount()) <= 0) {
                    return;
                }
                int index = 0;
                if ((flags & 0x400) != 0 || (renderFlags & 4) != 0) {
                    frameRects = new short[frameCount << 2];
                    for (int f = 0; f < frameCount; f++) {
                        getRect(tempRect, f, 0, 0, 0);
                        frameRects[index++] = (short) tempRect[0];
                        frameRects[index++] = (short) tempRect[1];
                        frameRects[index++] = (short) (tempRect[2] - tempRect[0]);
                        frameRects[index++] = (short) (tempRect[3] - tempRect[1]);
                    }
                    return;
                }
                frameRectsByte = new byte[frameCount << 2];
                for (int f = 0; f < frameCount; f++) {
                    getRect(tempRect, f, 0, 0, 0);
                    frameRectsByte[index++] = (byte) tempRect[0];
                    frameRectsByte[index++] = (byte) tempRect[1];
                    frameRectsByte[index++] = (byte) (tempRect[2] - tempRect[0]);
                    frameRectsByte[index++] = (byte) (tempRect[3] - tempRect[1]);
                }
            } else if ((renderFlags & 4) != 0) {
                setFrameRectsWide(false);
            }
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    final void freeImageData() {
        clearImageData();
    }

    private void clearImageData() {
        palettes = (int[][][]) null;
        rleColorMask = null;
        rleColorBits = null;
        imageData = null;
        imageDataOffsets = null;
    }

    private int readMappings(int pos, byte[] data) {
        short mappingCount = Platform.readShort(data, pos);
        pos += 2;
        moduleMappings = new short[mappingCount][];
        if ((flags2 & 0x40000) != 0) {
            if ((flags2 & 0x80000) != 0) {
                mappingOffsets = new short[mappingCount][];
            } else {
                mappingOffsetsByte = new byte[mappingCount][];
            }
        }
        for (int m = 0; m < mappingCount; m++) {
            if (moduleMappings[m] == null) {
                moduleMappings[m] = new short[moduleCount];
                for (int i = 0; i < moduleCount; i++) {
                    moduleMappings[m][i] = (short) i;
                }
            }
            if ((flags2 & 0x40000) != 0) {
                if ((flags2 & 0x80000) != 0) {
                    mappingOffsets[m] = new short[moduleCount << 1];
                } else {
                    mappingOffsetsByte[m] = new byte[moduleCount << 1];
                }
            }
            short entryCount = Platform.readShort(data, pos);
            pos += 2;
            for (int i = 0; i < entryCount; i++) {
                short source = Platform.readShort(data, pos);
                pos += 2;
                short target = Platform.readShort(data, pos);
                pos += 2;
                moduleMappings[m][source] = target;
                if ((flags2 & 0x40000) != 0) {
                    if ((flags2 & 0x80000) != 0) {
                        short offsetX = Platform.readShort(data, pos);
                        pos += 2;
                        short offsetY = Platform.readShort(data, pos);
                        pos += 2;
                        mappingOffsets[m][source << 1] = offsetX;
                        mappingOffsets[m][(source << 1) + 1] = offsetY;
                    } else {
                        mappingOffsetsByte[m][source << 1] = data[pos++];
                        mappingOffsetsByte[m][(source << 1) + 1] = data[pos++];
                    }
                }
            }
        }
        return pos;
    }

    final int getNextFrame(int anim, int frame) {
        return aframeTimes[animFrameStart[anim] + frame] & 0xff;
    }

    final int getState(int anim, int frame) {
        return aframeFlags[animFrameStart[anim] + frame] & 0xf;
    }

    final int getAFrameFlags(int anim, int frame, int transform) {
        int frameFlags = aframeFlags[animFrameStart[anim] + frame] & 0xf;
        if ((transform & 1) != 0) {
            frameFlags = FLIP_X[frameFlags & 7] | frameFlags & ~7;
        }
        if ((transform & 2) != 0) {
            frameFlags = FLIP_Y[frameFlags & 7] | frameFlags & ~7;
        }
        if ((transform & 4) != 0) {
            frameFlags = ROTATE_90[frameFlags & 7] | frameFlags & ~7;
        }
        return frameFlags;
    }

    final int getFrameCount(int anim) {
        if ((flags & 0x80000) != 0) {
            return animFrameCounts[anim];
        }
        return animFrameCountsByte[anim] & 0xff;
    }

    final int getFrameModuleCount(int frame) {
        if ((flags & 0x800) != 0) {
            return frameModuleCounts[frame];
        }
        return frameModuleCountsByte[frame] & 0xff;
    }

    private int getModuleType(int module) {
        if (moduleTypes != null) {
            return moduleTypes[module];
        }
        return 0;
    }

    final int getModuleWidth(int module) {
        return moduleWidths[module] & 0xffff;
    }

    final int getModuleHeight(int module) {
        return moduleHeights[module] & 0xffff;
    }

    private int aframeOffsetXAt(int index) {
        if ((flags & 0x40000) != 0) {
            return aframeOffsetX[index];
        }
        return aframeOffsetXByte[index];
    }

    final int getAnimFrameOffsetX(int anim, int frame) {
        return aframeOffsetXAt(animFrameStart[anim] + frame);
    }

    private int aframeOffsetYAt(int index) {
        if ((flags & 0x40000) != 0) {
            return aframeOffsetY[index];
        }
        return aframeOffsetYByte[index];
    }

    final int getAnimFrameOffsetY(int anim, int frame) {
        return aframeOffsetYAt(animFrameStart[anim] + frame);
    }

    private int fmoduleOffsetXAt(int index) {
        if ((flags & 0x400) != 0) {
            return fmoduleOffsetX[index];
        }
        return fmoduleOffsetXByte[index];
    }

    private int fmoduleOffsetYAt(int index) {
        if ((flags & 0x400) != 0) {
            return fmoduleOffsetY[index];
        }
        return fmoduleOffsetYByte[index];
    }

    final int borderRight(int frame) {
        if ((flags & 0x400) == 0 && (renderFlags & 4) == 0) {
            return frameRectsByte[(frame << 2) + 2] & 0xff;
        }
        return frameRects[(frame << 2) + 2] & 0xffff;
    }

    final int borderBottom(int frame) {
        if ((flags & 0x400) == 0 && (renderFlags & 4) == 0) {
            return frameRectsByte[(frame << 2) + 3] & 0xff;
        }
        return frameRects[(frame << 2) + 3] & 0xffff;
    }

    final int borderLeft(int frame) {
        if ((flags & 0x400) == 0 && (renderFlags & 4) == 0) {
            return frameRectsByte[(frame << 2) + 0];
        }
        return frameRects[(frame << 2) + 0];
    }

    final int borderTop(int frame) {
        if ((flags & 0x400) == 0 && (renderFlags & 4) == 0) {
            return frameRectsByte[(frame << 2) + 1];
        }
        return frameRects[(frame << 2) + 1];
    }

    private int getImageOffset(int index) {
        int module;
        if ((flags & 0x100000) != 0) {
            module = fmoduleIds[index];
        } else {
            module = fmoduleIdsByte[index] & 0xff;
        }
        return module;
    }

    private int getFModuleImage(int frame, int fmodule) {
        return getImageOffset(getFModuleIndex(frame, fmodule));
    }

    private int fmoduleFlagsAt(int index) {
        return fmoduleFlags[index] & 0xff;
    }

    final int getFModuleFlags(int frame, int fmodule) {
        return fmoduleFlagsAt(getFModuleIndex(frame, fmodule));
    }

    private int getFModuleIndex(int frame, int fmodule) {
        return frameModuleStart[frame] + fmodule;
    }

    final int getFModuleX(int frame, int fmodule) {
        return fmoduleOffsetXAt(frameModuleStart[frame] + fmodule);
    }

    final int getFModuleY(int frame, int fmodule) {
        return fmoduleOffsetYAt(frameModuleStart[frame] + fmodule);
    }

    final int getArgument(int anim, int frame) {
        int index = animFrameStart[anim] + frame;
        int frameId;
        if ((flags & 0x200000) != 0) {
            frameId = aframeFrameIds[index];
        } else {
            frameId = aframeFrameIdsByte[index] & 0xff;
        }
        return frameId;
    }

    final void getRect(int[] rect, int anim, int frame, int x, int y, int transform) {
        boundsLeft = Integer.MAX_VALUE;
        boundsTop = Integer.MAX_VALUE;
        boundsRight = Integer.MIN_VALUE;
        boundsBottom = Integer.MIN_VALUE;
        boundsMode = 1;
        draw(null, anim, frame, x, y, transform);
        boundsMode = 0;
        rect[0] = boundsLeft;
        rect[1] = boundsTop;
        rect[2] = boundsRight;
        rect[3] = boundsBottom;
    }

    final void getRect(int[] rect, int frame, int x, int y, int transform) {
        resolveFrameRect(rect, frame, x, y, transform, false);
    }

    private void resolveFrameRect(int[] rect, int frame, int x, int y, int transform, boolean fromBox) {
        computeFrameRect(rect, frame, x, y, transform, true);
    }

    private void computeFrameRect(int[] rect, int frame, int x, int y, int transform, boolean measure) {
        if (!measure) {
            int left = borderLeft(frame);
            int top = borderTop(frame);
            int width = borderRight(frame);
            int height = borderBottom(frame);
            if ((transform & 1) != 0) {
                left = -left - width;
            }
            if ((transform & 2) != 0) {
                top = -top - height;
            }
            if ((transform & 4) != 0) {
                int oldLeft = left;
                left = -top - height;
                top = oldLeft;
                int oldWidth = width;
                width = height;
                height = oldWidth;
            }
            if (Platform.isEffectEnabled(18)) {
                boolean scalePosition;
                if (scalePosition = Platform.isScalingPosition()) {
                    x = x * Platform.getScaleX() / 100;
                    y = y * Platform.getScaleY() / 100;
                }
                left = left * Platform.getScaleX() / 100;
                top = top * Platform.getScaleY() / 100;
                width = width * Platform.getScaleX() / 100;
                height = height * Platform.getScaleY() / 100;
            }
            boundsLeft = x + left;
            boundsTop = y + top;
            boundsRight = boundsLeft + width;
            boundsBottom = boundsTop + height;
        } else {
            boundsLeft = Integer.MAX_VALUE;
            boundsTop = Integer.MAX_VALUE;
            boundsRight = Integer.MIN_VALUE;
            boundsBottom = Integer.MIN_VALUE;
            boundsMode = 1;
            drawFrame((Graphics) null, frame, x, y, transform);
            boundsMode = 0;
        }
        rect[0] = boundsLeft;
        rect[1] = boundsTop;
        rect[2] = boundsRight;
        rect[3] = boundsBottom;
    }

    final void getFModuleRect(int[] rect, int frame, int fmodule, int x, int y, int transform) {
        boundsLeft = Integer.MAX_VALUE;
        boundsTop = Integer.MAX_VALUE;
        boundsRight = Integer.MIN_VALUE;
        boundsBottom = Integer.MIN_VALUE;
        boundsMode = 1;
        drawFModule((Graphics) null, frame, fmodule, x, y, transform);
        boundsMode = 0;
        rect[0] = boundsLeft;
        rect[1] = boundsTop;
        rect[2] = boundsRight;
        rect[3] = boundsBottom;
    }

    final void getFrameBox(int[] rect, int frame, int x, int y, int transform) {
        computeFrameRect(rect, frame, x, y, transform, false);
    }

    final void getAnimFrameBox(int[] rect, int anim, int frame, int x, int y, int transform) {
        int frameFlags = getAFrameFlags(anim, frame, transform);
        int frameId = getArgument(anim, frame);
        int offsetX = getAnimFrameOffsetX(anim, frame);
        int offsetY = getAnimFrameOffsetY(anim, frame);
        if ((transform & 1) != 0) {
            offsetX = -offsetX;
        }
        if ((transform & 2) != 0) {
            offsetY = -offsetY;
        }
        if ((transform & 4) != 0) {
            int oldOffsetX = offsetX;
            offsetX = -offsetY;
            offsetY = oldOffsetX;
        }
        computeFrameRect(rect, frameId, x + offsetX, y + offsetY, frameFlags, false);
    }

    private int getModulePaletteGroup(int module) {
        if (modulePaletteGroups == null) {
            return 0;
        }
        return modulePaletteGroups[module];
    }

    private Object getPalette(int group, int palette) {
        if (palette >= 0 && palette < paletteCounts[group] && palettes != null && palette < palettes[group].length) {
            return palettes[group][palette];
        }
        return null;
    }

    final int getFrameCount() {
        if ((flags & 0x800) != 0) {
            if (frameModuleCounts == null) {
                return 0;
            }
            return frameModuleCounts.length;
        }
        if (frameModuleCountsByte == null) {
            return 0;
        }
        return frameModuleCountsByte.length;
    }

    final int getTotalItems(int frame) {
        int count;
        int total = count = getFrameModuleCount(frame);
        for (int i = 0; i < count; i++) {
            int module = getFModuleImage(frame, i);
            int moduleFlags;
            if (((moduleFlags = getFModuleFlags(frame, i)) & 0x10) != 0) {
                total = total - 1 + getTotalItems(module);
            }
        }
        return total;
    }

    private boolean hasImageData() {
        if (imageDataOffsets == null) {
            return false;
        }
        if (imageData == null) {
            return false;
        }
        return true;
    }

    private int getImageDataOffset(int module) {
        if (imageDataOffsets != null) {
            return imageDataOffsets[module];
        }
        return -1;
    }

    private int countChildren(int frame, int pointId) {
        int moduleTotal = getFrameModuleCount(frame);
        int count = 0;
        for (int i = 0; i < moduleTotal; i++) {
            int module = getFModuleImage(frame, i);
            int moduleFlags;
            if (((moduleFlags = getFModuleFlags(frame, i)) & 0x10) == 0 && getModuleType(module) == 5
                    && (pointId == -1 || pointId == getPointId(module))) {
                count++;
            }
        }
        return count;
    }

    private int[] getFramePoints(int frame, int[] buffer, int mode, int pointId) {
        int pointCount;
        if ((pointCount = countChildren(frame, pointId)) > 0) {
            int index = 0;
            int[] points = buffer;
            int valueCount;
            // two values per point, four when the low mode bit is set, plus a leading count for modes above 1
            int size = (valueCount = pointCount << 1 + (mode & 1)) + (mode > 1 ? 1 : 0);
            if (points == null || points.length < size) {
                points = new int[size];
            }
            int moduleTotal = getFrameModuleCount(frame);
            if (mode > 1) {
                mode -= 2;
                points[0] = pointCount;
                index++;
            }
            for (int i = 0; i < moduleTotal; i++) {
                int module = getFModuleImage(frame, i);
                int moduleFlags;
                if (((moduleFlags = getFModuleFlags(frame, i)) & 0x10) == 0 && getModuleType(module) == 5
                        && (pointId == -1 || pointId == getPointId(module))) {
                    points[index] = getFModuleX(frame, i);
                    points[index + 1] = getFModuleY(frame, i);
                    if (mode == 0) {
                        index += 2;
                    } else {
                        points[index + 2] = getPointId(module);
                        points[index + 3] = i;
                        index += 4;
                    }
                }
            }
            return points;
        }
        return null;
    }

    private static int getPointId(int module) {
        return module;
    }

    final int[] getAnimFramePoints(int anim, int frame, int[] buffer, int mode, int pointId) {
        int frameId = getArgument(anim, frame);
        int[] points;
        if ((points = getFramePoints(frameId, buffer, mode, pointId)) != null) {
            int count = mode != 2 && mode != 3 ? countChildren(frameId, pointId) : points[0];
            int frameFlags = getState(anim, frame);
            int offsetX = getAnimFrameOffsetX(anim, frame);
            int offsetY = getAnimFrameOffsetY(anim, frame);
            int index = mode != 2 && mode != 3 ? 0 : 1;
            int step = mode != 0 && mode != 2 ? 4 : 2;
            for (int i = 0; i < count; i++) {
                points[index + 0] += offsetX;
                points[index + 1] += offsetY;
                if ((frameFlags & 1) != 0) {
                    points[index + 0] *= -1;
                    points[index + 0] += offsetX << 1;
                }
                if ((frameFlags & 2) != 0) {
                    points[index + 1] *= -1;
                    points[index + 1] += offsetY << 1;
                }
                index += step;
            }
        }
        return points;
    }

    static int[] getRgbBuffer(int[] current) {
        if (current != null && current == rgbBuffer) {
            if (current != null && current == rgbBufferAlt) {
                return null;
            }
            if (rgbBufferAlt == null) {
                rgbBufferAlt = new int[39500];
            }
            return rgbBufferAlt;
        }
        if (rgbBuffer == null) {
            rgbBuffer = new int[39500];
        }
        return rgbBuffer;
    }

    final int getPaletteCount() {
        return getGroupPaletteCount(0);
    }

    private int getGroupPaletteCount(int group) {
        if ((flags & 0x40000000) != 0) {
            return paletteCounts[group];
        }
        return maxPaletteCount;
    }

    private int getPaletteColorCount(int group) {
        return paletteColorCounts[group];
    }

    private void setFrameRectsWide(boolean wide) {
        if (wide) {
            renderFlags |= 4;
            return;
        }
        renderFlags &= ~4;
    }

    private int readPalette(int pos, byte[] data, int format, int colorCount, int group) {
        for (int p = 0; p < getGroupPaletteCount(group); p++) {
            palettes[group][p] = new int[colorCount];
            int[] colors = palettes[group][p];
            if (format == -30584) {
                // ARGB 8888
                for (int c = 0; c < colorCount; c++) {
                    int color;
                    if (((color = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16)
                            + ((data[pos++] & 0xff) << 24)) & ~0xffffff) != -16777216) {
                        hasTransparency = true;
                        if ((color & ~0xffffff) != 0) {
                            hasAlpha = true;
                        }
                    }
                    colors[c] = color;
                }
            } else if (format == 17476) {
                // ARGB 4444
                for (int c = 0; c < colorCount; c++) {
                    short value;
                    if (((value = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8))) & 0xf000) != 61440) {
                        hasTransparency = true;
                        if ((value & 0xf000) != 0) {
                            hasAlpha = true;
                        }
                    }
                    colors[c] = (value & 0xf000) << 16 | (value & 0xf000) << 12 | (value & 0xf00) << 12 | (value & 0xf00) << 8
                            | (value & 0xf0) << 8 | (value & 0xf0) << 4 | (value & 0xf) << 4 | value & 0xf;
                }
            } else if (format == 21781) {
                // ARGB 1555
                for (int c = 0; c < colorCount; c++) {
                    short value = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                    int alpha = -16777216;
                    if ((value & 0x8000) != 32768) {
                        alpha = 0;
                        hasTransparency = true;
                    }
                    int color;
                    if ((color = alpha | (value & 0x7c00) << 9 | (value & 0x3e0) << 6 | (value & 0x1f) << 3) == 16253176) {
                        color = 16711935;
                    }
                    colors[c] = color;
                }
            } else if (format == 25861) {
                // RGB 565
                for (int c = 0; c < colorCount; c++) {
                    short value = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                    int alpha = -16777216;
                    if ((value & 0xffff) == 63519) {
                        alpha = 0;
                        hasTransparency = true;
                    }
                    int color;
                    if ((color = alpha | (value & 0xf800) << 8 | (value & 0x7e0) << 5 | (value & 0x1f) << 3) == 16253176) {
                        color = 16711935;
                    }
                    colors[c] = color;
                }
            } else if (format == -30712) {
                // RGB 888, magenta is transparent
                hasAlpha = false;
                for (int c = 0; c < colorCount; c++) {
                    int blue;
                    int blueGreen;
                    int color;
                    if ((color = (blueGreen = (blue = data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8)) + ((data[pos++] & 0xff) << 16))
                            == 16711935) {
                        hasTransparency = true;
                    } else {
                        color |= 0xff000000;
                    }
                    colors[c] = color;
                }
            }
        }
        return pos;
    }

    private int readImages(int pos, byte[] data, int imageOption) {
        if ((flags & 0x1000000) != 0) {
            if (pos >= data.length) {
                return pos;
            }
            short format = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
            byte groupCount = 1;
            if ((flags & 0x40000000) != 0) {
                groupCount = (byte) (data[pos++] & 0xff);
            }
            paletteCounts = new int[groupCount];
            if (paletteColorCounts == null) {
                paletteColorCounts = new int[groupCount];
            }
            for (int g = 0; g < groupCount; g++) {
                int count = data[pos++] & 0xff;
                paletteCounts[g] = count;
                if (maxPaletteCount < count) {
                    maxPaletteCount = count;
                }
                int colorCount;
                if ((colorCount = data[pos++] & 0xff) == 0) {
                    colorCount = 256;
                }
                paletteColorCounts[g] = colorCount;
                ensurePalettes(groupCount);
                pos = readPalette(pos, data, format, colorCount, g);
            }
            pixelFormat = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
            if (pixelFormat == -22976 || pixelFormat == -24281 || pixelFormat == -23978 || pixelFormat == -23198) {
                hasTransparency = true;
                hasAlpha = true;
            }
            if (pixelFormat == 25840 || pixelFormat == -22976) {
                if (rleColorMask == null) {
                    rleColorMask = new int[groupCount];
                    rleColorBits = new int[groupCount];
                }
                for (int g = 0; g < groupCount; g++) {
                    int bits = getPaletteColorCount(g) - 1;
                    rleColorMask[g] = 1;
                    rleColorBits[g] = 0;
                    while (bits != 0) {
                        bits >>= 1;
                        rleColorMask[g] <<= 1;
                        rleColorBits[g]++;
                    }
                    rleColorMask[g]--;
                }
            }
            if (moduleCount > 0) {
                imageDataOffsets = new int[moduleCount];
                int total = 0;
                int start = pos;
                for (int m = 0; m < moduleCount; m++) {
                    int size;
                    if ((flags & 0x80) != 0) {
                        size = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16)
                                + ((data[pos++] & 0xff) << 24);
                    } else {
                        size = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                    }
                    imageDataOffsets[m] = total;
                    total += size;
                    pos += size;
                }
                pos = start;
                imageData = new byte[total];
                for (int m = 0; m < moduleCount; m++) {
                    int size;
                    if ((flags & 0x80) != 0) {
                        size = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16)
                                + ((data[pos++] & 0xff) << 24);
                    } else {
                        size = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                    }
                    System.arraycopy(data, pos, imageData, getImageDataOffset(m), size);
                    pos += size;
                }
            }
        }
        return pos;
    }

    private int readPaletteImages(int pos, byte[] data, int imageOption) {
        short format = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
        pixelFormat = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
        paletteGroupCount = (byte) (data[pos++] & 0xff);
        paletteCounts = new int[paletteGroupCount];
        if (paletteColorCounts == null) {
            paletteColorCounts = new int[paletteGroupCount];
        }
        if (groupImageSizes == null) {
            groupImageSizes = new short[paletteGroupCount << 1];
        }
        groupImageData = new byte[paletteGroupCount][];
        for (int g = 0; g < paletteGroupCount; g++) {
            int count = data[pos++] & 0xff;
            paletteCounts[g] = count;
            if (maxPaletteCount < count) {
                maxPaletteCount = count;
            }
            int colorCount;
            if ((colorCount = data[pos++] & 0xff) == 0) {
                colorCount = 256;
            }
            paletteColorCounts[g] = colorCount;
            ensurePalettes(paletteGroupCount);
            pos = readPalette(pos, data, format, colorCount, g);
        }
        if (pixelFormat == 25840 || pixelFormat == -22976) {
            if (rleColorMask == null) {
                rleColorMask = new int[paletteGroupCount];
                rleColorBits = new int[paletteGroupCount];
            }
            for (int g = 0; g < paletteGroupCount; g++) {
                int bits = getPaletteColorCount(g) - 1;
                rleColorMask[g] = 1;
                rleColorBits[g] = 0;
                while (bits != 0) {
                    bits >>= 1;
                    rleColorMask[g] <<= 1;
                    rleColorBits[g]++;
                }
                rleColorMask[g]--;
            }
        }
        for (int g = 0; g < paletteGroupCount; g++) {
            short width = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
            short height = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
            groupImageSizes[g * 2] = width;
            groupImageSizes[g * 2 + 1] = height;
            int size = (data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8) + ((data[pos++] & 0xff) << 16) + ((data[pos++] & 0xff) << 24);
            int paletteCount = getGroupPaletteCount(g);
            if (moduleImages == null) {
                moduleImages = new GameImage[maxPaletteCount][];
            }
            for (int p = 0; p < paletteCount; p++) {
                setPalette(p);
                if (moduleImages[p] == null) {
                    moduleImages[p] = new GameImage[moduleCount];
                }
                if (decodeImage(g, data, pos, width, height)) {
                    moduleImages[p][g] = GameImage.createFromRgb(rgbBuffer, width, height, true);
                }
            }
            if (skipImageData) {
                pos += size;
            } else if ((flags & 0x40000000) != 0) {
                groupImageData[g] = new byte[size];
                System.arraycopy(data, pos, groupImageData[g], 0, size);
                pos += size;
            } else {
                imageData = new byte[size];
                System.arraycopy(data, pos, imageData, 0, size);
                pos += size;
            }
        }
        setPalette(0);
        flags |= 0x20000000;
        return pos;
    }

    public final void cellBuffer() {
        frameBuffers = new GameImage[getPaletteCount()][getFrameCount()];
        frameBufferKeys = new int[getPaletteCount()][getFrameCount()];
        moduleBuffers = new GameImage[getPaletteCount()][moduleCount];
        moduleBufferKeys = new int[getPaletteCount()][moduleCount];
    }

    public final boolean hasCellBuffer() {
        if (frameBuffers == null && moduleBuffers == null) {
            return false;
        }
        return true;
    }

    private boolean isFrameBufferValid(int frame, int[] params, int effect) {
        if (frameBuffers != null && frameBuffers[currentPalette][frame] != null) {
            if (getEffectHash(params, effect) != frameBufferKeys[currentPalette][frame]) {
                return false;
            }
            return true;
        }
        return false;
    }

    private boolean isModuleBufferValid(int module, int[] params, int effect) {
        if (moduleBuffers != null && moduleBuffers[currentPalette][module] != null) {
            if (getEffectHash(params, effect) != moduleBufferKeys[currentPalette][module]) {
                return false;
            }
            return true;
        }
        return false;
    }

    private void putCellBuffer(int frame, GameImage image, int effect, int[] params) {
        frameBuffers[currentPalette][frame] = image;
        frameBufferKeys[currentPalette][frame] = getEffectHash(params, effect);
    }

    private void putModuleBuffer(int module, GameImage image, int effect, int[] params) {
        moduleBuffers[currentPalette][module] = image;
        moduleBufferKeys[currentPalette][module] = getEffectHash(params, effect);
    }

    private static int getEffectHash(int[] params, int effect) {
        return Platform.hash(params, 0, params.length, effect);
    }

    private boolean drawModuleBuffer(int module, int x, int y, int transform) {
        int effect;
        if (hasCellBuffer() && isModuleBufferValid(module, Platform.getEffectParams(effect = Platform.getEffectId()), effect)) {
            GameImage image;
            Platform.drawRegionToTarget(image = moduleBuffers[currentPalette][module], 0, 0, image.getWidth(), image.getHeight(), TRANSFORM_TO_SPRITE[transform], x, y, 20, false);
            return true;
        }
        return false;
    }

    private boolean storeModuleBuffer(int module, int x, int y, int[] rgb, int transform) {
        if (hasCellBuffer() && rgb != null) {
            int effect;
            int[] params = Platform.getEffectParams(effect = Platform.getEffectId());
            GameImage image = GameImage.createFromRgb(rgb, Platform.resultWidth, Platform.resultHeight, true);
            putModuleBuffer(module, image, effect, params);
            Platform.drawRegionToTarget(image, 0, 0, image.getWidth(), image.getHeight(), TRANSFORM_TO_SPRITE[transform], x, y, 20, false);
            return true;
        }
        return false;
    }

    private boolean drawFrameBuffer(int frame, int x, int y, int transform) {
        int effect;
        if (hasCellBuffer() && isFrameBufferValid(frame, Platform.getEffectParams(effect = Platform.getEffectId()), effect)) {
            GameImage image;
            Platform.drawRegionToTarget(image = frameBuffers[currentPalette][frame], 0, 0, image.getWidth(), image.getHeight(), TRANSFORM_TO_SPRITE[transform], x, y, 20, false);
            return true;
        }
        return false;
    }

    private boolean storeFrameBuffer(int frame, int x, int y, int[] rgb, int transform) {
        if (hasCellBuffer() && rgb != null) {
            int effect;
            int[] params = Platform.getEffectParams(effect = Platform.getEffectId());
            GameImage image = GameImage.createFromRgb(rgb, Platform.resultWidth, Platform.resultHeight, true);
            putCellBuffer(frame, image, effect, params);
            Platform.drawRegionToTarget(image, 0, 0, image.getWidth(), image.getHeight(), TRANSFORM_TO_SPRITE[transform], x, y, 20, false);
            return true;
        }
        return false;
    }

    final void setCacheSlot(int cacheSlot) {
        this.cacheSlot = cacheSlot;
        if (moduleImages == null) {
            moduleImages = new GameImage[maxPaletteCount][];
            for (int i = 0; i < maxPaletteCount; i++) {
                moduleImages[i] = new GameImage[moduleCount];
            }
        }
    }

    private void cacheModuleImage(int module, Object image) {
        putCachedImage(module, image);
    }

    private void putCachedImage(int module, Object image) {
        if (cacheSlot >= 0) {
            if (moduleImages[currentPalette][module] != null) {
                return;
            }
            int cursor = cacheCursors[cacheSlot];
            int entry;
            // an entry packs the palette in the top byte and the module in the low 24 bits
            int oldPalette = (entry = cacheEntries[cacheSlot][cursor]) >> 24;
            int oldModule = entry & 0xffffff;
            Drawable owner;
            if (entry >= 0 && (owner = cacheOwners[cacheSlot][cursor]) != null) {
                owner.moduleImages[oldPalette][oldModule] = null;
            }
            int newEntry = (module & 0xffffff) + (currentPalette << 24);
            cacheEntries[cacheSlot][cursor] = newEntry;
            cacheOwners[cacheSlot][cursor] = this;
            cacheCursors[cacheSlot] = (cacheCursors[cacheSlot] + 1) % cacheSizes[cacheSlot];
            moduleImages[currentPalette][module] = (GameImage) image;
        }
    }

    private int[] decodeModule(int module) {
        if (hasImageData() && decodeImage(getModulePaletteGroup(module), imageData, getImageDataOffset(module), getModuleWidth(module), getModuleHeight(module))) {
            return rgbBuffer;
        }
        return null;
    }

    private boolean decodeImage(int group, byte[] data, int pos, int width, int height) {
        return decodeImage(group, data, pos, width, height, true);
    }

    private boolean decodeImage(int group, byte[] data, int pos, int width, int height, boolean toRgb) {
        int out = 0;
        int pixelCount = width * height;
        boolean rgb;
        if (rgb = toRgb & true) {
            if (Drawable.rgbBuffer == null) {
                Drawable.rgbBuffer = new int[39500];
            }
        } else if (Drawable.indexBuffer == null) {
            Drawable.indexBuffer = new byte[39500];
        }
        int[] palette = null;
        if (rgb && (palette = (int[]) getPalette(group, currentPalette)) == null) {
            return false;
        }
        int color = 0;
        byte index = 0;
        if (pixelFormat == 25840) {
            // run-length: low bits hold the color index, high bits the run length
            while (out < pixelCount) {
                int value = data[pos++] & 0xff;
                if (rgb) {
                    color = palette[value & rleColorMask[group]];
                } else {
                    index = (byte) (value & rleColorMask[group]);
                }
                int run = value >> rleColorBits[group];
                while (run-- >= 0) {
                    if (rgb) {
                        Drawable.rgbBuffer[out++] = color;
                        continue;
                    }
                    Drawable.indexBuffer[out++] = index;
                }
            }
        } else if (pixelFormat == 10225) {
            while (out < pixelCount) {
                int value;
                if ((value = data[pos++] & 0xff) > 127) {
                    int colorIndex = data[pos++] & 0xff;
                    if (rgb) {
                        color = palette[colorIndex];
                    } else {
                        index = (byte) colorIndex;
                    }
                    value -= 128;
                    while (value-- > 0) {
                        if (rgb) {
                            Drawable.rgbBuffer[out++] = color;
                            continue;
                        }
                        Drawable.indexBuffer[out++] = index;
                    }
                    continue;
                }
                if (rgb) {
                    Drawable.rgbBuffer[out++] = palette[value];
                    continue;
                }
                Drawable.indexBuffer[out++] = (byte) value;
            }
        } else if (pixelFormat == 22258) {
            pos--;
            out--;
            if (-1 < --pixelCount) {
                do {
                    pos++;
                    int count;
                    if ((count = data[pos]) < 0) {
                        count += 128;
                        do {
                            if (rgb) {
                                int[] pixels = Drawable.rgbBuffer;
                                out++;
                                pos++;
                                pixels[out] = palette[data[pos] & 0xff];
                            } else {
                                byte[] indices = Drawable.indexBuffer;
                                out++;
                                pos++;
                                indices[out] = (byte) (data[pos] & 0xff);
                            }
                        } while (--count > 0);
                    } else {
                        if (rgb) {
                            pos++;
                            color = palette[data[pos] & 0xff];
                        } else {
                            pos++;
                            index = (byte) (data[pos] & 0xff);
                        }
                        do {
                            if (rgb) {
                                int[] pixels = Drawable.rgbBuffer;
                                out++;
                                pixels[out] = color;
                            } else {
                                byte[] indices = Drawable.indexBuffer;
                                out++;
                                indices[out] = index;
                            }
                        } while (--count > 0);
                    }
                } while (out < pixelCount);
            }
        } else if (pixelFormat == 5632) {
            // 4 bits per pixel
            int padded;
            int bytes = (padded = pixelCount + ((pixelCount & 1) == 0 ? 0 : 2)) >> 1;
            while (--bytes >= 0) {
                byte packed = data[pos++];
                if (rgb) {
                    Drawable.rgbBuffer[out++] = palette[packed >> 4 & 0xf];
                    Drawable.rgbBuffer[out++] = palette[packed & 0xf];
                    continue;
                }
                Drawable.indexBuffer[out++] = (byte) (packed >> 4 & 0xf);
                Drawable.indexBuffer[out++] = (byte) (packed & 0xf);
            }
        } else if (pixelFormat == 1024) {
            // 2 bits per pixel
            int padded;
            int bytes = (padded = pixelCount + ((pixelCount & 3) == 0 ? 0 : 4)) >> 2;
            while (--bytes >= 0) {
                byte packed = data[pos++];
                if (rgb) {
                    Drawable.rgbBuffer[out++] = palette[packed >> 6 & 3];
                    Drawable.rgbBuffer[out++] = palette[packed >> 4 & 3];
                    Drawable.rgbBuffer[out++] = palette[packed >> 2 & 3];
                    Drawable.rgbBuffer[out++] = palette[packed & 3];
                    continue;
                }
                Drawable.indexBuffer[out++] = (byte) (packed >> 6 & 3);
                Drawable.indexBuffer[out++] = (byte) (packed >> 4 & 3);
                Drawable.indexBuffer[out++] = (byte) (packed >> 2 & 3);
                Drawable.indexBuffer[out++] = (byte) (packed & 3);
            }
        } else if (pixelFormat == 512) {
            // 1 bit per pixel
            int padded;
            int bytes = (padded = pixelCount + ((pixelCount & 7) == 0 ? 0 : 8)) >> 3;
            while (--bytes >= 0) {
                byte packed = data[pos++];
                if (rgb) {
                    Drawable.rgbBuffer[out++] = palette[packed >> 7 & 1];
                    Drawable.rgbBuffer[out++] = palette[packed >> 6 & 1];
                    Drawable.rgbBuffer[out++] = palette[packed >> 5 & 1];
                    Drawable.rgbBuffer[out++] = palette[packed >> 4 & 1];
                    Drawable.rgbBuffer[out++] = palette[packed >> 3 & 1];
                    Drawable.rgbBuffer[out++] = palette[packed >> 2 & 1];
                    Drawable.rgbBuffer[out++] = palette[packed >> 1 & 1];
                    Drawable.rgbBuffer[out++] = palette[packed & 1];
                    continue;
                }
                Drawable.indexBuffer[out++] = (byte) (packed >> 7 & 1);
                Drawable.indexBuffer[out++] = (byte) (packed >> 6 & 1);
                Drawable.indexBuffer[out++] = (byte) (packed >> 5 & 1);
                Drawable.indexBuffer[out++] = (byte) (packed >> 4 & 1);
                Drawable.indexBuffer[out++] = (byte) (packed >> 3 & 1);
                Drawable.indexBuffer[out++] = (byte) (packed >> 2 & 1);
                Drawable.indexBuffer[out++] = (byte) (packed >> 1 & 1);
                Drawable.indexBuffer[out++] = (byte) (packed & 1);
            }
        } else if (pixelFormat == 22018) {
            // one byte per pixel
            while (--pixelCount >= 0) {
                if (rgb) {
                    Drawable.rgbBuffer[out++] = palette[data[pos++] & 0xff];
                    continue;
                }
                Drawable.indexBuffer[out++] = (byte) (data[pos++] & 0xff);
            }
        } else if (pixelFormat == -23198) {
            // alpha byte followed by color index
            while (--pixelCount >= 0) {
                if (rgb) {
                    Drawable.rgbBuffer[out++] = (data[pos++] & 0xff) << 24 | palette[data[pos++] & 0xff] & 0xffffff;
                    continue;
                }
                Drawable.indexBuffer[out++] = (byte) (data[pos++] & 0xff);
            }
        } else if (pixelFormat == -22976) {
            while (out < pixelCount) {
                int value = data[pos++] & 0xff;
                if (rgb) {
                    color = palette[value & rleColorMask[group]];
                } else {
                    index = (byte) (value & rleColorMask[group]);
                }
                int run = value >> rleColorBits[group];
                while (run-- >= 0) {
                    if (rgb) {
                        Drawable.rgbBuffer[out++] = color;
                        continue;
                    }
                    Drawable.indexBuffer[out++] = index;
                }
            }
            // alpha channel, 254 starts a run
            int alphaPos = 0;
            while (alphaPos < pixelCount) {
                int alpha;
                if ((alpha = data[pos++] & 0xff) == 254) {
                    int run = data[pos++] & 0xff;
                    int runAlpha = data[pos++] & 0xff;
                    while (run-- > 0) {
                        if (rgb) {
                            Drawable.rgbBuffer[alphaPos] = runAlpha << 24 | Drawable.rgbBuffer[alphaPos] & 0xffffff;
                            alphaPos++;
                        }
                    }
                    continue;
                }
                if (rgb) {
                    Drawable.rgbBuffer[alphaPos] = alpha << 24 | Drawable.rgbBuffer[alphaPos] & 0xffffff;
                    alphaPos++;
                }
            }
        } else if (pixelFormat == -24281) {
            while (out < pixelCount) {
                int value;
                if ((value = data[pos++] & 0xff) > 127) {
                    int colorIndex = data[pos++] & 0xff;
                    if (rgb) {
                        color = palette[colorIndex];
                    } else {
                        index = (byte) colorIndex;
                    }
                    value -= 128;
                    while (value-- > 0) {
                        if (rgb) {
                            Drawable.rgbBuffer[out++] = color;
                            continue;
                        }
                        Drawable.indexBuffer[out++] = index;
                    }
                    continue;
                }
                if (rgb) {
                    Drawable.rgbBuffer[out++] = palette[value];
                    continue;
                }
                Drawable.indexBuffer[out++] = (byte) value;
            }
            int alphaPos = 0;
            while (alphaPos < pixelCount) {
                int alpha;
                if ((alpha = data[pos++] & 0xff) == 254) {
                    int run = data[pos++] & 0xff;
                    int runAlpha = data[pos++] & 0xff;
                    while (run-- > 0) {
                        if (rgb) {
                            Drawable.rgbBuffer[alphaPos] = runAlpha << 24 | Drawable.rgbBuffer[alphaPos] & 0xffffff;
                            alphaPos++;
                        }
                    }
                    continue;
                }
                if (rgb) {
                    Drawable.rgbBuffer[alphaPos] = alpha << 24 | Drawable.rgbBuffer[alphaPos] & 0xffffff;
                    alphaPos++;
                }
            }
        } else if (pixelFormat == -23978) {
            while (out < pixelCount) {
                int value;
                if ((value = data[pos++] & 0xff) > 127) {
                    value -= 128;
                    while (value-- > 0) {
                        if (rgb) {
                            Drawable.rgbBuffer[out++] = palette[data[pos++] & 0xff];
                            continue;
                        }
                        Drawable.indexBuffer[out++] = (byte) (data[pos++] & 0xff);
                    }
                    continue;
                }
                if (rgb) {
                    color = palette[data[pos++] & 0xff];
                } else {
                    index = (byte) (data[pos++] & 0xff);
                }
                while (value-- > 0) {
                    if (rgb) {
                        Drawable.rgbBuffer[out++] = color;
                        continue;
                    }
                    Drawable.indexBuffer[out++] = index;
                }
            }
            int alphaPos = 0;
            while (alphaPos < pixelCount) {
                int alpha;
                if ((alpha = data[pos++] & 0xff) == 254) {
                    int run = data[pos++] & 0xff;
                    int runAlpha = data[pos++] & 0xff;
                    while (run-- > 0) {
                        if (rgb) {
                            Drawable.rgbBuffer[alphaPos] = runAlpha << 24 | Drawable.rgbBuffer[alphaPos] & 0xffffff;
                            alphaPos++;
                        }
                    }
                    continue;
                }
                if (rgb) {
                    Drawable.rgbBuffer[alphaPos] = alpha << 24 | Drawable.rgbBuffer[alphaPos] & 0xffffff;
                    alphaPos++;
                }
            }
        }
        return true;
    }

    final void setCustomChars(char[] customChars, int[] customCharSizes) {
        this.customChars = customChars;
        this.customCharSizes = customCharSizes;
    }

    private int getCustomCharWidth(char c) {
        if (customChars != null) {
            for (int i = 0; i < customChars.length; i++) {
                if (c == customChars[i]) {
                    return customCharSizes[2 * i];
                }
            }
        }
        return -1;
    }

    private int getCustomCharHeight(char c) {
        if (customChars != null) {
            for (int i = 0; i < customChars.length; i++) {
                if (c == customChars[i]) {
                    return customCharSizes[2 * i + 1];
                }
            }
        }
        return -1;
    }

    private boolean isCustomChar(char c) {
        if (customChars != null) {
            for (int i = 0; i < customChars.length; i++) {
                if (c == customChars[i]) {
                    return true;
                }
            }
        }
        return false;
    }

    static void setWrapChar(char wrapChar) {
        Drawable.wrapChar = wrapChar;
    }

    static final int getTextWidth() {
        return textWidth;
    }

    final void setShortCharMap(short[] map) {
        if (systemFont) {
            return;
        }
        shortCharMapSize = map[0];
        shortCharMap = new short[shortCharMapSize][];
        int pos = 1;
        for (int i = 0; i < shortCharMapSize; i++) {
            shortCharMap[i] = new short[2];
            shortCharMap[i][0] = map[pos++];
            shortCharMap[i][1] = map[pos++];
        }
        int index = pos;
        while (index < map.length) {
            short bucket = map[index++];
            short extra;
            short[] entries;
            (entries = new short[(extra = map[index++]) * 2 + 2])[0] = shortCharMap[bucket][0];
            entries[1] = shortCharMap[bucket][1];
            for (int i = 0; i < extra; i++) {
                entries[i * 2 + 2] = map[index++];
                entries[i * 2 + 3] = map[index++];
            }
            shortCharMap[bucket] = entries;
        }
        initFontMetrics();
    }

    final void setCharMap(int[] map) {
        if (systemFont) {
            return;
        }
        charMapSize = map[0];
        charMap = new int[charMapSize][];
        int pos = 1;
        for (int i = 0; i < charMapSize; i++) {
            charMap[i] = new int[2];
            charMap[i][0] = map[pos++];
            charMap[i][1] = map[pos++];
        }
        int index = pos;
        while (index < map.length) {
            int bucket = map[index++];
            int extra;
            int[] entries;
            (entries = new int[(extra = map[index++]) * 2 + 2])[0] = charMap[bucket][0];
            entries[1] = charMap[bucket][1];
            for (int i = 0; i < extra; i++) {
                entries[i * 2 + 2] = map[index++];
                entries[i * 2 + 3] = map[index++];
            }
            charMap[bucket] = entries;
        }
        initFontMetrics();
    }

    final void copyCharMap(Drawable other) {
        charMap = other.charMap;
        charMapSize = other.charMapSize;
        initFontMetrics();
    }

    private int getCharFrame(int c) {
        if (systemFont) {
            return c;
        }
        if (charMap == null && shortCharMap != null) {
            int slot = c % shortCharMapSize;
            for (int j = 0; j < shortCharMap[slot].length; j += 2) {
                if (shortCharMap[slot][j] == c) {
                    return shortCharMap[slot][j + 1];
                }
            }
            return 1;
        }
        if (charMap == null) {
            return 0;
        }
        // hash buckets: first pair inline, collisions follow in pairs
        int bucket = c % charMapSize;
        if (charMap[bucket][0] == c) {
            return charMap[bucket][1];
        }
        int i = 2;
        int length = charMap[bucket].length;
        for (; i < length && charMap[bucket][i] != c; i += 2) {}
        if (i >= length) {
            return 1;
        }
        return charMap[bucket][i + 1];
    }

    final void initFontMetrics() {
        if (systemFont) {
            baselineOffset = 0;
            updateLineSpacing();
            updateSpaceWidth();
            resetCharSpacing();
            return;
        }
        int first = 0;
        baselineOffset = -getFModuleY(0, 0);
        int charHeight = getFModuleY(0, 1);
        fontHeight = baselineOffset + charHeight;
        updateLineSpacing();
        updateSpaceWidth();
    }

    final int getLineSpacing() {
        if (textScale >= 0) {
            return lineSpacing * textScale >> 8;
        }
        return lineSpacing;
    }

    private void updateLineSpacing() {
        if (systemFont) {
            lineSpacing = fontHeight >> 2;
            return;
        }
        lineSpacing = getFModuleY(0, 2) - getFModuleY(0, 1);
    }

    final int getFontHeight() {
        if (textScale >= 0) {
            return fontHeight * textScale >> 8;
        }
        return fontHeight;
    }

    final int getSpaceWidth() {
        if (textScale >= 0) {
            return spaceWidth * textScale >> 8;
        }
        return spaceWidth;
    }

    final void setSpaceWidth(int spaceWidth) {
        this.spaceWidth = spaceWidth;
        if (systemFont) {
            fontPainter.spaceWidth = this.spaceWidth;
        }
    }

    private void updateSpaceWidth() {
        if (systemFont) {
            spaceWidth = 6;
            fontPainter.spaceWidth = spaceWidth;
            return;
        }
        spaceWidth = getFModuleX(getCharFrame(32), 0);
    }

    final int getCharSpacing() {
        if (textScale >= 0) {
            return charSpacing * textScale >> 8;
        }
        return charSpacing;
    }

    final void setCharSpacing(int charSpacing) {
        if (systemFont) {
            if (charSpacing < 0) {
                this.charSpacing = 0;
                return;
            }
            this.charSpacing = charSpacing;
            return;
        }
        this.charSpacing = charSpacing;
    }

    final void resetCharSpacing() {
        if (systemFont) {
            charSpacing = 1;
            return;
        }
        charSpacing = 0;
    }

    final int getLineHeight() {
        if (textScale >= 0) {
            return fontHeight * textScale >> 8;
        }
        return fontHeight;
    }

    private static int getLineInfoStride() {
        return 4;
    }

    private static int getLineStart(short[] lines, int line) {
        return lines[line * getLineInfoStride() + 1];
    }

    private static int getLineLength(short[] lines, int line) {
        return lines[line * getLineInfoStride() + 2];
    }

    public static final int getLineWidth(short[] lines, int line) {
        return lines[line * getLineInfoStride() + 3];
    }

    public static final int getLineRowHeight(short[] lines, int line) {
        return lines[line * getLineInfoStride() + 4];
    }

    final short[] splitLines(String text, int maxWidth, int unusedArg) {
        return wrapText(text, maxWidth, breakAnywhere);
    }

    // returns the line count followed by start, length, width and height of each line
    final short[] wrapText(String text, int maxWidth, boolean charWrap) {
        if (Drawable.lineInfo == null) {
            Drawable.lineInfo = new short[2000];
        }
        int length = text.length();
        short lineWidth = 0;
        short lineStart = 0;
        short infoPos = 1;
        int rowHeight = this.fontHeight;
        if (systemFont && charWrap) {
            boolean boldOn = this.bold;
            int markPos = 0;
            int markWidth = 0;
            int markCount = 0;
            for (int i = 0; i < length; i++) {
                char ch = text.charAt(i);
                int glyphWidth = isCustomChar(ch) ? getCustomCharWidth(ch) : getGlyphWidth(getCharFrame(ch));
                int glyphHeight = isCustomChar(ch) ? getCustomCharHeight(ch) : getCharHeight();
                if (rowHeight < glyphHeight) {
                    rowHeight = glyphHeight;
                }
                if (ch == '\n') {
                    Drawable.lineInfo[infoPos++] = lineStart;
                    Drawable.lineInfo[infoPos++] = (short) (i - lineStart);
                    Drawable.lineInfo[infoPos++] = lineWidth;
                    Drawable.lineInfo[infoPos++] = (short) rowHeight;
                    lineStart = (short) (i + 1);
                    lineWidth = 0;
                    rowHeight = this.fontHeight;
                } else if (ch == '\\') {
                    i++;
                    char escape;
                    if ((escape = text.charAt(i)) == '^') {
                        boldOn = !boldOn;
                    }
                } else {
                    int advance = ch == ' ' ? getSpaceWidth() : glyphWidth + getCharSpacing();
                    if (boldOn) {
                        advance++;
                    }
                    if ((lineWidth += (short) advance) > maxWidth) {
                        short fittedWidth = (short) (lineWidth - (short) advance);
                        i--;
                        Drawable.lineInfo[infoPos++] = lineStart;
                        Drawable.lineInfo[infoPos++] = (short) (i - lineStart);
                        Drawable.lineInfo[infoPos++] = fittedWidth;
                        Drawable.lineInfo[infoPos++] = (short) rowHeight;
                        lineWidth = 0;
                        lineStart = (short) (i + 1);
                        rowHeight = this.fontHeight;
                    }
                }
            }
            Drawable.lineInfo[infoPos++] = lineStart;
            Drawable.lineInfo[infoPos++] = (short) (text.length() - lineStart);
            Drawable.lineInfo[infoPos++] = lineWidth;
            Drawable.lineInfo[infoPos++] = (short) rowHeight;
            Drawable.lineInfo[0] = (short) (infoPos / getLineInfoStride());
            return Drawable.lineInfo;
        }
        short breakPos = 0;
        boolean boldAtBreak = this.bold;
        int hasBreak = 0;
        short wordWidth = 0;
        boolean boldOn = this.bold;
        for (int i = 0; i < length; i++) {
            char ch = text.charAt(i);
            int glyphWidth = isCustomChar(ch) ? getCustomCharWidth(ch) : getGlyphWidth(getCharFrame(ch));
            int glyphHeight = isCustomChar(ch) ? getCustomCharHeight(ch) : getCharHeight();
            if (rowHeight < glyphHeight) {
                rowHeight = glyphHeight;
            }
            if (ch == ' ' && !charWrap || systemFont && ch == wrapChar || altWrapEnabled && ch == altWrapChar || ch == wrapChar) {
                if (ch == ' ') {
                    lineWidth += (short) getSpaceWidth();
                }
                breakPos = (short) i;
                boldAtBreak = boldOn;
                hasBreak = 1;
                wordWidth = 0;
                if (lineWidth > maxWidth && !charWrap) {
                    hasBreak = 0;
                    if (text.charAt(breakPos) == ' ') {
                        lineWidth -= (short) getSpaceWidth();
                    }
                    boldOn = boldAtBreak;
                    Drawable.lineInfo[infoPos++] = lineStart;
                    Drawable.lineInfo[infoPos++] = (short) (breakPos - lineStart);
                    Drawable.lineInfo[infoPos++] = lineWidth;
                    Drawable.lineInfo[infoPos++] = (short) rowHeight;
                    lineWidth = 0;
                    lineStart += (short) (breakPos - lineStart + 1);
                    rowHeight = this.fontHeight;
                }
            } else if (ch == '\\') {
                i++;
                char escape;
                if ((escape = text.charAt(i)) == '^') {
                    boldOn = !boldOn;
                }
            } else if (ch == '\n') {
                Drawable.lineInfo[infoPos++] = lineStart;
                Drawable.lineInfo[infoPos++] = (short) (i - lineStart);
                Drawable.lineInfo[infoPos++] = lineWidth;
                Drawable.lineInfo[infoPos++] = (short) rowHeight;
                lineStart = (short) (i + 1);
                lineWidth = 0;
                rowHeight = this.fontHeight;
                hasBreak = 0;
            } else {
                if (ch < ' ') {
                    if (ch == '\u0001' || ch != '\u0002') {
                        continue;
                    }
                    ch = text.charAt(i);
                }
                int advance = ch == ' ' ? getSpaceWidth() : glyphWidth + getCharSpacing();
                if (boldOn) {
                    advance++;
                }
                wordWidth += (short) advance;
                if ((lineWidth += (short) advance) > maxWidth) {
                    int forceBreak = !charWrap && hasBreak != 0 ? 0 : 1;
                    int extra = 0;
                    short fittedWidth;
                    if (forceBreak != 0) {
                        fittedWidth = (short) (lineWidth - (short) advance);
                        breakPos = 0;
                        i--;
                        wordWidth = 0;
                        extra = 1;
                    } else {
                        i = breakPos;
                        fittedWidth = (short) (lineWidth - (short) getSpaceWidth());
                    }
                    hasBreak = 0;
                    Drawable.lineInfo[infoPos++] = lineStart;
                    Drawable.lineInfo[infoPos++] = (short) (i - lineStart + extra);
                    Drawable.lineInfo[infoPos++] = (short) (fittedWidth - wordWidth);
                    Drawable.lineInfo[infoPos++] = (short) rowHeight;
                    if (forceBreak != 0) {
                        boldAtBreak = boldOn;
                        wordWidth = 0;
                    }
                    lineWidth = 0;
                    lineStart = (short) (i + 1);
                    rowHeight = this.fontHeight;
                    boldOn = boldAtBreak;
                }
            }
        }
        Drawable.lineInfo[infoPos++] = lineStart;
        Drawable.lineInfo[infoPos++] = (short) (text.length() - lineStart);
        Drawable.lineInfo[infoPos++] = lineWidth;
        Drawable.lineInfo[infoPos++] = (short) rowHeight;
        Drawable.lineInfo[0] = (short) (infoPos / getLineInfoStride());
        return Drawable.lineInfo;
    }

    final void drawWrappedText(Graphics graphics, String text, short[] lines, int x, int y, int firstLine, int lineCount, int anchor) {
        drawWrappedLines(graphics, text, lines, x, y, firstLine, lineCount, anchor, -1);
    }

    private void drawWrappedLines(Graphics graphics, String text, short[] lines, int x, int y, int firstLine, int lineCount, int anchor, int extraChars) {
        short totalLines = lines[0];
        if (lineCount == -1) {
            lineCount = totalLines;
        }
        if (firstLine + lineCount > totalLines) {
            lineCount = totalLines - firstLine;
        }
        int totalHeight = getLineRowHeight(lines, firstLine);
        for (int i = firstLine + 1; i < firstLine + lineCount; i++) {
            totalHeight += getLineRowHeight(lines, i) + getLineSpacing();
        }
        if ((anchor & 0x20) != 0) {
            y -= totalHeight;
        } else if ((anchor & 2) != 0) {
            y -= totalHeight >> 1;
        }
        savedPalette = currentPalette;
        if (extraChars >= 0) {
            textLimit = firstLine > 0 ? getLineStart(lines, firstLine - 1) + getLineLength(lines, firstLine - 1) : 0;
            textLimit += extraChars;
        }
        int visibleTop;
        int visibleBottom = (visibleTop = Platform.getClipY(graphics)) + Platform.getClipHeight(graphics);
        int minY = visibleTop - totalHeight;
        int maxY = visibleBottom + totalHeight;
        int drawn = 0;
        for (int line = firstLine; line < totalLines && drawn <= lineCount - 1; line++, drawn++) {
            textStart = getLineStart(lines, line);
            textEnd = textStart + getLineLength(lines, line);
            if (textStart < text.length() && text.charAt(textStart) == '\n') {
                textStart++;
            }
            y += line == firstLine ? getLineRowHeight(lines, line) - fontHeight : getLineSpacing() + getLineRowHeight(lines, line);
            int lineX = x;
            int lineY = y;
            if (y >= minY) {
                if (lineY > maxY) {
                    break;
                }
                if (systemFont) {
                    if (lineY < clipTop) {
                        continue;
                    }
                    if (lineY > clipBottom) {
                        break;
                    }
                }
                if ((anchor & 0x2b) != 0) {
                    if (textScale >= 0) {
                        if ((anchor & 8) != 0) {
                            lineX -= getLineWidth(lines, line) * textScale >> 8;
                        } else if ((anchor & 1) != 0) {
                            lineX -= getLineWidth(lines, line) * textScale >> 9;
                        }
                    } else if ((anchor & 8) != 0) {
                        lineX -= getLineWidth(lines, line);
                    } else if ((anchor & 1) != 0) {
                        lineX -= getLineWidth(lines, line) >> 1;
                    }
                }
                drawTextInternal(graphics, text, lineX, lineY, 0, false);
            }
        }
        textStart = -1;
        textEnd = -1;
        textLimit = -1;
        currentPalette = savedPalette;
    }

    final void measureText(String text) {
        measureChars(text, null);
    }

    private void measureChars(String text, char[] chars) {
        if (text == null && chars == null) {
            return;
        }
        textWidth = 0;
        textHeight = getLineHeight();
        int width = 0;
        int fromString = text != null ? 1 : 0;
        int start = textStart >= 0 ? textStart : 0;
        int end;
        if (fromString != 0) {
            end = textEnd >= 0 ? textEnd : text.length();
        } else {
            end = textEnd >= 0 ? textEnd : chars.length;
        }
        boolean boldOn = this.bold;
        for (int i = start; i < end; i++) {
            char c = fromString != 0 ? text.charAt(i) : chars[i];
            int customWidth = -1;
            int useGlyph = 1;
            if (isCustomChar(c)) {
                useGlyph = 0;
                customWidth = getCustomCharWidth(c);
            }
            if (c == '\\') {
                i++;
                if ((fromString != 0 ? text.charAt(i) : chars[i]) == '^') {
                    boldOn = !boldOn;
                }
            } else {
                int frame;
                if (c > ' ' && c != wrapChar) {
                    frame = getCharFrame(c);
                } else {
                    if (c == ' ' || systemFont && c == wrapChar || c == wrapChar) {
                        if (c == ' ') {
                            width += getSpaceWidth();
                        }
                        continue;
                    }
                    if (c == ' ') {
                        width += getSpaceWidth();
                        continue;
                    }
                    if (c == '\n') {
                        if (width > textWidth) {
                            textWidth = width;
                        }
                        width = 0;
                        textHeight += getLineSpacing() + getLineHeight();
                        continue;
                    }
                    if (c == '\u0001') {
                        i++;
                        continue;
                    }
                    if (c != '\u0002') {
                        continue;
                    }
                    i++;
                    frame = fromString != 0 ? (int) text.charAt(i) : (int) chars[i];
                }
                int glyph = frame;
                if (systemFont) {
                    if (useGlyph != 0) {
                        width += getGlyphWidth(fromString != 0 ? (int) text.charAt(i) : (int) chars[i]) + getCharSpacing();
                    } else {
                        width += customWidth + getCharSpacing();
                    }
                } else if (useGlyph != 0) {
                    width += getGlyphWidth(glyph) + getCharSpacing();
                } else {
                    width += customWidth + getCharSpacing();
                }
                Math.abs(charShift);
                if (boldOn) {
                    width++;
                }
            }
        }
        if (width > textWidth) {
            textWidth = width;
        }
        if (textWidth > 0) {
            textWidth -= getCharSpacing();
        }
    }

    final void drawTextScaled(Graphics graphics, String text, int x, int y, int anchor, int scale) {
        Platform.beginScale(18);
        Platform.setScale(scale);
        textScale = scale * 256 / 100;
        drawTextInternal(graphics, text, x, y, anchor, true);
        Platform.endScale(18);
        textScale = -1;
    }

    final void drawText(Graphics graphics, String text, int x, int y, int anchor) {
        drawTextInternal(graphics, text, x, y, anchor, true);
    }

    private void drawTextInternal(Graphics graphics, String text, int x, int y, int anchor, boolean restorePalette) {
        drawChars(graphics, text, null, x, y, anchor, -1, restorePalette, true);
    }

    private void drawChars(Graphics graphics, String text, char[] chars, int x, int y, int anchor, int outlinePalette, boolean restorePalette, boolean measure) {
        renderChars(graphics, text, chars, x, y, anchor, outlinePalette, restorePalette, measure, false);
    }

    private void renderChars(Graphics graphics, String text, char[] chars, int x, int y, int anchor, int outlinePalette, boolean restorePalette, boolean measure,
            boolean noLayout) {
        int fromString = text != null ? 1 : 0;
        if (text == null && chars == null) {
            return;
        }
        if (!noLayout) {
            if (textScale >= 0) {
                y += baselineOffset * textScale >> 8;
            } else {
                y += baselineOffset;
            }
            if (measure) {
                measureChars(text, chars);
            }
            if ((anchor & 0x2b) != 0) {
                if (!measure) {
                    measureChars(text, chars);
                }
                if ((anchor & 8) != 0) {
                    x -= textWidth;
                } else if ((anchor & 1) != 0) {
                    x -= textWidth >> 1;
                }
                if ((anchor & 0x20) != 0) {
                    y -= textHeight;
                } else if ((anchor & 2) != 0) {
                    y -= textHeight >> 1;
                }
            }
        }
        int penX = x;
        int penY = y;
        if (restorePalette) {
            savedPalette = currentPalette;
        }
        int start = textStart >= 0 ? textStart : 0;
        int end;
        if (fromString != 0) {
            end = textEnd >= 0 ? textEnd : text.length();
        } else {
            end = textEnd >= 0 ? textEnd : chars.length;
        }
        if (textLimit >= 0 && end > textLimit) {
            end = textLimit;
        }
        if (end <= start) {
            return;
        }
        if (processText) {
            // copy into the shared buffer wrapped in palette markers
            int bufferLength = end - start + 4;
            if (textBuffer == null) {
                textBuffer = new char[Platform.max(1024, bufferLength)];
            }
            if (textBuffer.length < bufferLength) {
                textBuffer = new char[bufferLength];
            }
            if (chars == null) {
                text.getChars(start, end, textBuffer, 2);
                fromString = 0;
                text = null;
                chars = textBuffer;
            } else {
                Platform.arrayCopy(chars, start, textBuffer, 2, end - start);
                chars = textBuffer;
            }
            textBuffer[0] = '\u0001';
            textBuffer[1] = (char) currentPalette;
            textBuffer[bufferLength - 2] = '\u0001';
            textBuffer[bufferLength - 1] = (char) currentPalette;
            start = 0;
            end = bufferLength;
            Platform.shapeText(chars, bufferLength, true, true);
        }
        if (outlinePalette != -1) {
            drawOutline(graphics, text, chars, x, y, start, end, outlinePalette);
        }
        for (int i = start; i < end; i++) {
            char c = fromString != 0 ? text.charAt(i) : chars[i];
            int customWidth = -1;
            int useGlyph = 1;
            if (isCustomChar(c)) {
                useGlyph = 0;
                customWidth = getCustomCharWidth(c);
                if (systemFont) {
                    Platform.customCharRenderer.drawChar(this, c, penX, penY + fontHeight);
                } else {
                    Platform.customCharRenderer.drawChar(this, c, penX, penY);
                }
            }
            if (c == '\\') {
                i++;
                char escape;
                if ((escape = fromString != 0 ? text.charAt(i) : chars[i]) == '_') {
                    underline = !underline;
                } else if (escape == '^') {
                    bold = !bold;
                } else {
                    int digit = escape & 0xff;
                    if (!paletteLocked) {
                        setPalette(digit - 48);
                    }
                }
            } else if ((!systemFont || c != wrapChar) && c != wrapChar) {
                int frame;
                if (c > ' ') {
                    frame = getCharFrame(c);
                } else {
                    if (c == ' ') {
                        if (underline) {
                            if (systemFont) {
                                int underlineX = penX + (getSpaceWidth() - getGlyphWidth(95) >> 1);
                                if (useGlyph != 0) {
                                    fontPainter.drawChar(graphics, '_', underlineX, penY);
                                }
                            } else {
                                int underlineFrame = getCharFrame(95);
                                int underlineX = penX + (getSpaceWidth() - getGlyphWidth(underlineFrame) >> 1);
                                if (useGlyph != 0) {
                                    drawFrame(graphics, underlineFrame, underlineX, penY, 0);
                                }
                            }
                        }
                        penX += getSpaceWidth();
                        continue;
                    }
                    if (c == '\n') {
                        penX = x;
                        penY += getLineSpacing() + getLineHeight();
                        continue;
                    }
                    if (c == '\u0001') {
                        i++;
                        char paletteChar;
                        if ((paletteChar = fromString != 0 ? text.charAt(i) : chars[i]) < maxPaletteCount && !paletteLocked) {
                            setPalette(paletteChar);
                        }
                        if (paletteChar == '\u00ff' && !paletteLocked) {
                            currentPalette = savedPalette;
                        }
                        continue;
                    }
                    if (c != '\u0002') {
                        continue;
                    }
                    i++;
                    frame = fromString != 0 ? (int) text.charAt(i) : (int) chars[i];
                }
                int glyph = frame;
                if (systemFont && useGlyph != 0) {
                    fontPainter.drawChar(graphics, fromString != 0 ? text.charAt(i) : chars[i], penX, penY);
                } else if (useGlyph != 0) {
                    drawFrame(graphics, glyph, penX, penY, 0);
                }
                if (underline) {
                    if (systemFont) {
                        int underlineX = penX + (getGlyphWidth(fromString != 0 ? (int) text.charAt(i) : (int) chars[i]) - getGlyphWidth(95) >> 1);
                        fontPainter.drawChar(graphics, '_', underlineX, penY);
                    } else {
                        int underlineFrame = getCharFrame(95);
                        int underlineX = penX + (getGlyphWidth(glyph) - getGlyphWidth(underlineFrame) >> 1);
                        if (useGlyph != 0) {
                            drawFrame(graphics, underlineFrame, underlineX, penY, 0);
                        }
                    }
                }
                if (bold) {
                    penX++;
                    if (systemFont) {
                        if (useGlyph != 0) {
                            fontPainter.drawChar(graphics, fromString != 0 ? text.charAt(i) : chars[i], penX, penY);
                        }
                    } else if (useGlyph != 0) {
                        drawFrame(graphics, glyph, penX, penY, 0);
                    }
                }
                if (systemFont) {
                    if (useGlyph != 0) {
                        penX += getGlyphWidth(fromString != 0 ? (int) text.charAt(i) : (int) chars[i]) + getCharSpacing();
                    } else {
                        penX += customWidth + getCharSpacing();
                    }
                } else if (useGlyph != 0) {
                    penX += getGlyphWidth(glyph) + getCharSpacing();
                } else {
                    penX += customWidth + getCharSpacing();
                }
            }
        }
        if (restorePalette) {
            currentPalette = savedPalette;
        }
    }

    // draws the text four times with a one pixel diagonal offset in the outline palette
    private void drawOutline(Graphics graphics, String text, char[] chars, int x, int y, int start, int end, int palette) {
        boolean wasProcessing = Drawable.processText;
        boolean wasLocked = Drawable.paletteLocked;
        Drawable.paletteLocked = false;
        int oldPalette = this.currentPalette;
        setPalette(palette);
        setProcessText(false);
        setPaletteChangesEnabled(false);
        int oldStart = Drawable.textStart;
        int oldEnd = Drawable.textEnd;
        Drawable.textStart = start;
        Drawable.textEnd = end;
        renderChars(graphics, text, chars, x - 1, y - 1, 0, -1, false, false, true);
        renderChars(graphics, text, chars, x - 1, y + 1, 0, -1, false, false, true);
        renderChars(graphics, text, chars, x + 1, y + 1, 0, -1, false, false, true);
        renderChars(graphics, text, chars, x + 1, y - 1, 0, -1, false, false, true);
        Drawable.textStart = oldStart;
        Drawable.textEnd = oldEnd;
        setPaletteChangesEnabled(!wasLocked);
        setProcessText(wasProcessing);
        setPalette(oldPalette);
    }

    private static void setPaletteChangesEnabled(boolean enabled) {
        paletteLocked = !enabled;
    }

    public static void setProcessText(boolean processText) {
        Drawable.processText = processText;
    }

    final int getCharWidth(char c) {
        if (c == ' ') {
            return getSpaceWidth();
        }
        if (systemFont) {
            return fontPainter.charWidth(c);
        }
        return getFModuleX(getCharFrame(c), 0);
    }

    private int getCharHeight() {
        return getLineHeight();
    }

    private int getGlyphWidth(int frame) {
        if (systemFont) {
            if (textScale >= 0) {
                return fontPainter.charWidth((char) frame) * textScale >> 8;
            }
            return fontPainter.charWidth((char) frame);
        }
        if (textScale >= 0) {
            return getFModuleX(frame, 0) * textScale >> 8;
        }
        return getFModuleX(frame, 0);
    }

    final void setPalette(int palette) {
        selectPalette(0, palette);
    }

    private void selectPalette(int group, int currentPalette) {
        if (currentPalette < paletteCounts[group] && currentPalette >= 0) {
            this.currentPalette = currentPalette;
            if (systemFont && fontPainter != null && paletteFontColors != null) {
                if (currentPalette * 2 + 1 >= paletteFontColors.length) {
                    return;
                }
                fontPainter.palette = this.currentPalette;
                fontPainter.setColor(paletteFontColors[currentPalette * 2]);
                fontPainter.setOutlineColor(paletteFontColors[currentPalette * 2 + 1]);
            }
            return;
        }
    }

    private void ensurePalettes(int groupCount) {
        if (palettes == null) {
            palettes = new int[groupCount][20][];
        }
    }

    final void setPaletteAlpha(int palette, int alpha) {
        applyPaletteAlpha(0, palette, alpha, hasTransparency, hasAlpha);
    }

    private void applyPaletteAlpha(int group, int palette, int alpha, boolean keepTransparent, boolean scaleAlpha) {
        int[] colors;
        int length = (colors = (int[]) getPalette(group, palette)).length;
        if (scaleAlpha) {
            for (int i = length - 1; i >= 0; i--) {
                int oldAlpha;
                int newAlpha;
                colors[i] = ((newAlpha = (oldAlpha = colors[i] >> 24 & 0xff) * alpha >> 8) & 0xff) << 24 | colors[i] & 0xffffff;
            }
            return;
        }
        if (keepTransparent) {
            int alphaBits = (alpha & 0xff) << 24;
            for (int i = length - 1; i >= 0; i--) {
                if ((colors[i] & 0xffffff) != 16711935 && colors[i] >> 24 != 0) {
                    colors[i] = alphaBits | colors[i] & 0xffffff;
                }
            }
            return;
        }
        int alphaBits = (alpha & 0xff) << 24;
        for (int i = length - 1; i >= 0; i--) {
            colors[i] = alphaBits | colors[i] & 0xffffff;
        }
    }

    private void copyPaletteAlpha(int target, int source) {
        copyAlpha(0, target, source);
    }

    private void copyAlpha(int group, int target, int source) {
        hasTransparency = true;
        hasAlpha = true;
        int[] colors = (int[]) getPalette(group, target);
        int[] alphaSource = (int[]) getPalette(group, source);
        for (int i = 0; i < colors.length; i++) {
            if ((colors[i] & 0xffffff) != 16711935 && colors[i] >> 24 != 0) {
                colors[i] &= 0xffffff;
                // the red channel of the source palette becomes the alpha
                colors[i] |= (alphaSource[i] & 0xff0000) << 8;
            }
        }
    }

    final void applyAlphaFromLastPalette(int palette) {
        copyPaletteAlpha(palette, maxPaletteCount - 1);
    }

    private boolean recordDraw(Object image, int x, int y, int width, int height, int transform) {
        if (image == null) {
            return false;
        }
        if (boundsMode == 0) {
            return true;
        }
        if (boundsMode == 2) {
            recordedImages[recordLayer][recordIndex] = image;
            recordedX[recordLayer][recordIndex] = (short) x;
            recordedY[recordLayer][recordIndex] = (short) y;
            recordedWidths[recordLayer][recordIndex] = (short) width;
            recordedHeights[recordLayer][recordIndex] = (short) height;
            recordedTransforms[recordLayer][recordIndex] = transform;
            recordIndex++;
            return false;
        }
        return false;
    }

    private static int readShorts(byte[] data, int pos, short[] dest, int offset, int count, boolean signedBytes) {
        for (int i = 0; i < count; i++) {
            dest[i + offset] = signedBytes ? (short) data[pos++] : (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
        }
        return pos;
    }

    final void buildModuleImages(int currentPalette, int first, int last, int sourcePalette) {
        ensureModuleImages(currentPalette);
        if (moduleCount == 0) {
            return;
        }
        if (last == -1) {
            last = moduleCount - 1;
        }
        if ((flags & 0x1000008) != 0) {
            if (sourcePalette >= 0) {
                for (int m = first; m <= last; m++) {
                    moduleImages[currentPalette][m] = moduleImages[sourcePalette][m];
                }
                return;
            }
            int oldPalette = this.currentPalette;
            this.currentPalette = currentPalette;
            for (int m = first; m <= last; m++) {
                if (getModuleType(m) == 0) {
                    int width = getModuleWidth(m);
                    int height = getModuleHeight(m);
                    int[] rgb;
                    if (width > 0 && height > 0 && (rgb = decodeModule(m)) != null) {
                        if (Platform.getPixelEffect() != 0) {
                            rgb = Platform.applyEffect(null, rgb, 0, 0, width, height, 0, hasTransparency, hasAlpha, false);
                            width = Platform.resultWidth;
                            height = Platform.resultHeight;
                        }
                        createModuleImage(rgb, width, height, currentPalette, m);
                    }
                }
            }
            this.currentPalette = oldPalette;
        }
    }

    private void createModuleImage(int[] rgb, int width, int height, int palette, int module) {
        int size = width * height;
        boolean transparent = false;
        for (int i = 0; i < size; i++) {
            if ((rgb[i] & ~0xffffff) != -16777216) {
                transparent = true;
                break;
            }
        }
        moduleImages[palette][module] = Platform.createImage(rgb, width, height, transparent);
    }

    private void ensureModuleImages(int palette) {
        if (moduleImages == null) {
            moduleImages = new GameImage[maxPaletteCount][];
        }
        if (moduleImages[palette] == null) {
            moduleImages[palette] = new GameImage[moduleCount];
        }
    }

    final void freeModuleImages() {
        if (moduleImages != null) {
            for (int i = 0; i < moduleImages.length; i++) {
                moduleImages[i] = null;
            }
            moduleImages = (GameImage[][]) null;
        }
    }

    private int[] renderFrameRgb(int frame, int palette, int transform) {
        return renderFrameRgbInto(frame, palette, null, transform);
    }

    private int[] renderFrameRgbInto(int frame, int currentPalette, int[] buffer, int transform) {
        int width = borderRight(frame);
        int height = borderBottom(frame);
        int left = borderLeft(frame);
        int top = borderTop(frame);
        if ((transform & 1) != 0) {
            left = -left - width;
        }
        if ((transform & 2) != 0) {
            top = -top - height;
        }
        if ((transform & 4) != 0) {
            int oldLeft = left;
            left = -top - height;
            top = oldLeft;
        }
        int drawX = left * -1;
        int drawY = top * -1;
        if (Platform.isEffectEnabled(18)) {
            int scaleX = Platform.getScaleX();
            int scaleY = Platform.getScaleY();
            width = width * scaleX / 100;
            height = height * scaleY / 100;
            drawX = drawX * scaleX / 100;
            drawY = drawY * scaleY / 100;
        }
        int size = width * height;
        if (width != 0 && height != 0) {
            if (buffer == null || buffer.length < size) {
                buffer = new int[size];
            }
            int oldPalette = this.currentPalette;
            this.currentPalette = currentPalette;
            int drawTransform = transform;
            if ((transform & 4) != 0) {
                int oldWidth = width;
                width = height;
                height = oldWidth;
            }
            GameImage image;
            Graphics graphics;
            // render on magenta, then turn magenta back into the transparent key
            (graphics = Platform.getGraphics(image = Platform.createBlankImage(width, height))).setColor(-65281);
            graphics.fillRect(0, 0, width, height);
            if ((transform & 4) != 0) {
                setSceneSize(height, width);
            }
            drawFrame(graphics, frame, drawX, drawY, drawTransform);
            if ((transform & 4) != 0) {
                setSceneSize(Platform.getScreenWidth(), Platform.getScreenHeight());
            }
            Platform.getRGB(image, buffer, 0, width, 0, 0, width, height);
            int keyColor = Platform.toDisplayColor(16711935);
            while (size > 0) {
                size--;
                if ((buffer[size] & 0xffffff) == keyColor) {
                    buffer[size] = 16711935;
                }
            }
            this.currentPalette = oldPalette;
            return buffer;
        }
        return buffer;
    }

    private int[] getCachedFrameRgb(int frame) {
        return getFrameRgb(frame, currentPalette, false);
    }

    private int[] getFrameRgb(int frame, int palette, boolean render) {
        if (frameRgbCache != null && frameRgbCache[palette] != null) {
            return frameRgbCache[palette][frame];
        }
        if (render) {
            return renderFrameRgb(frame, palette, 0);
        }
        return null;
    }

    private GameImage getCachedFrameImage(int frame, int palette) {
        if (frameImageCache != null && frameImageCache[palette] != null) {
            int mappingIndex = currentMapping + 1;
            return frameImageCache[palette][mappingIndex][frame];
        }
        return null;
    }

    private boolean hasFrameCache(int frame, int palette) {
        int mappingIndex = currentMapping + 1;
        if (frameImageCache != null && frameImageCache[palette] != null && frameImageCache[palette][mappingIndex][frame] != null
                || frameRgbCache != null && frameRgbCache[palette] != null && frameRgbCache[palette][frame] != null
                || frameIndexCache != null && frameIndexCache[palette] != null && frameIndexCache[palette][frame] != null) {
            return true;
        }
        return false;
    }

    private static boolean isVisible(Graphics graphics, int x, int y, int width, int height) {
        int clipX = Platform.getClipX(graphics);
        int clipY = Platform.getClipY(graphics);
        int clipWidth = Platform.getClipWidth(graphics);
        int clipHeight = Platform.getClipHeight(graphics);
        if (Platform.isEffectEnabled(18)) {
            int scaleX = Platform.getScaleX();
            int scaleY = Platform.getScaleY();
            width = width * scaleX / 100;
            height = height * scaleY / 100;
            int angle;
            if ((angle = Platform.getRotation()) % 256 != 0) {
                Platform.getRotatedSize(angle, width, height, tempRect);
                width = tempRect[0];
                height = tempRect[1];
            }
        } else if (Platform.isEffectEnabled(15)) {
            return true;
        }
        if (x + width >= clipX && y + height >= clipY && x < clipX + clipWidth && y < clipY + clipHeight) {
            return true;
        }
        return false;
    }

    static final void setSceneSize(int canvasWidth, int canvasHeight) {
        Drawable.canvasWidth = canvasWidth;
        Drawable.canvasHeight = canvasHeight;
    }

    final void draw(Graphics graphics, int anim, int frame, int x, int y, int transform) {
        int index = animFrameStart[anim] + frame;
        int frameId;
        if ((flags & 0x200000) != 0) {
            frameId = aframeFrameIds[index];
        } else {
            frameId = aframeFrameIdsByte[index] & 0xff;
        }
        int offsetX = aframeOffsetXAt(index);
        int offsetY = aframeOffsetYAt(index);
        int frameFlags = aframeFlags[index] & 0xf;
        if ((transform & 1) != 0) {
            frameFlags = FLIP_X[frameFlags & 7] | frameFlags & ~7;
            offsetX = -offsetX;
        }
        if ((transform & 2) != 0) {
            frameFlags = FLIP_Y[frameFlags & 7] | frameFlags & ~7;
            offsetY = -offsetY;
        }
        if ((transform & 4) != 0) {
            frameFlags = ROTATE_90[frameFlags & 7] | frameFlags & ~7;
            if (!Platform.isEffectEnabled(18) || Platform.getRotation() % 256 == 0) {
                int oldOffsetX = offsetX;
                offsetX = -offsetY;
                offsetY = oldOffsetX;
            }
        }
        if (Platform.isEffectEnabled(18) && !Platform.isScalingPosition()) {
            int scaleX = Platform.getScaleX();
            int scaleY = Platform.getScaleY();
            offsetX = scaleX * offsetX / 100;
            offsetY = scaleY * offsetY / 100;
        }
        drawFrame(graphics, frameId, x + offsetX, y + offsetY, frameFlags);
    }

    final void drawFrameAnchored(Graphics graphics, int frame, int x, int y, int transform, int anchor) {
        if ((flags & 0x400) == 0 && (renderFlags & 4) == 0) {
            tempRect[0] = frameRectsByte[frame << 2];
            tempRect[1] = frameRectsByte[(frame << 2) + 1];
            tempRect[2] = (frameRectsByte[(frame << 2) + 2] & 0xff) + tempRect[0];
            tempRect[3] = (frameRectsByte[(frame << 2) + 3] & 0xff) + tempRect[1];
        } else {
            tempRect[0] = frameRects[frame << 2];
            tempRect[1] = frameRects[(frame << 2) + 1];
            tempRect[2] = (frameRects[(frame << 2) + 2] & 0xffff) + tempRect[0];
            tempRect[3] = (frameRects[(frame << 2) + 3] & 0xffff) + tempRect[1];
        }
        if ((anchor & 4) != 0) {
            x -= tempRect[0];
        } else if ((anchor & 1) != 0) {
            x -= tempRect[0] + (tempRect[2] - tempRect[0] >> 1);
        } else if ((anchor & 8) != 0) {
            x -= tempRect[2];
        }
        if ((anchor & 0x10) != 0) {
            y -= tempRect[1];
        } else if ((anchor & 2) != 0) {
            y -= tempRect[1] + (tempRect[3] - tempRect[1] >> 1);
        } else if ((anchor & 0x20) != 0) {
            y -= tempRect[3];
        }
        drawFrame(graphics, frame, x, y, transform);
    }

    final void drawFrame(Graphics graphics, int frame, int x, int y, int transform) {
        paintFrame(graphics, frame, x, y, transform);
    }

    public final void setDrawMode(int drawMode) {
        drawDepth = 0;
        this.drawMode = drawMode;
    }

    final void paintFrame(Graphics graphics, int frame, int x, int y, int transform) {
        drawDepth++;
        int count = -1;
        if (boundsMode != 0 || !hasFrameCache(frame, currentPalette) || !drawCachedFrame(graphics, frame, x, y, transform)) {
            count = getFrameModuleCount(frame);
        }
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                drawFModule(graphics, frame, i, x, y, transform);
            }
        }
        drawDepth--;
    }

    private void drawFModule(Graphics graphics, int frame, int fmodule, int x, int y, int transform) {
        int index = getFModuleIndex(frame, fmodule);
        int moduleFlags = fmoduleFlagsAt(index);
        int module = getImageOffset(index);
        if ((flags & 0x4000) != 0 && (renderFlags & 0x10) == 0) {
            currentPalette = fmodulePalettes[index] & 0xff;
        }
        int originalModule = module;
        short mapOffsetX = 0;
        short mapOffsetY = 0;
        int width = 0;
        int height = 0;
        if ((moduleFlags & 0x10) == 0 && currentMapping >= 0) {
            if ((flags2 & 0x40000) != 0) {
                if ((flags2 & 0x80000) != 0) {
                    mapOffsetX = mappingOffsets[currentMapping][module << 1];
                    mapOffsetY = mappingOffsets[currentMapping][(module << 1) + 1];
                } else {
                    mapOffsetX = mappingOffsetsByte[currentMapping][module << 1];
                    mapOffsetY = mappingOffsetsByte[currentMapping][(module << 1) + 1];
                }
            }
            module = moduleMappings[currentMapping][module];
        }
        if ((moduleFlags & 0x10) == 0) {
            width = getModuleWidth(module);
            height = getModuleHeight(module);
        }
        int drawWidth = width;
        int drawHeight = height;
        int offsetX = mapOffsetX + fmoduleOffsetXAt(index);
        int offsetY = mapOffsetY + fmoduleOffsetYAt(index);
        if ((moduleFlags & 4) != 0) {
            int oldWidth = width;
            width = height;
            height = oldWidth;
        }
        if ((transform & 1) != 0) {
            moduleFlags = FLIP_X[moduleFlags & 7] | moduleFlags & ~7;
            offsetX = -offsetX - width;
        }
        if ((transform & 2) != 0) {
            moduleFlags = FLIP_Y[moduleFlags & 7] | moduleFlags & ~7;
            offsetY = -offsetY - height;
        }
        if ((transform & 4) != 0) {
            moduleFlags = ROTATE_90[moduleFlags & 7] | moduleFlags & ~7;
            if (!Platform.isEffectEnabled(18) || Platform.getRotation() % 256 == 0) {
                int oldOffsetX = offsetX;
                offsetX = -offsetY - height;
                offsetY = oldOffsetX;
            }
        }
        if (Platform.isEffectEnabled(18) && boundsMode != 1) {
            if (Platform.getRotation() % 256 != 0) {
                Platform.setPivotX(-offsetX);
                Platform.setPivotY(-offsetY);
            }
            if (!Platform.isScalingPosition()) {
                int scaleX = Platform.getScaleX();
                int scaleY = Platform.getScaleY();
                offsetX = scaleX * offsetX / 100;
                offsetY = scaleY * offsetY / 100;
            }
        }
        int drawX = x + offsetX;
        int drawY = y + offsetY;
        if ((moduleFlags & 0x10) != 0) {
            // the fmodule references another frame
            if (drawMode == 2 || drawMode == 0) {
                drawFrame(graphics, module, drawX, drawY, moduleFlags & 0xf);
                return;
            }
        } else if (drawMode == 1 || drawMode == 0 || drawDepth > 1) {
            drawModule(graphics, originalModule, drawX, drawY, moduleFlags & 0xf, drawWidth, drawHeight);
        }
    }

    final void drawFrameScaled(Graphics graphics, int frame, int x, int y, int transform, int scale) {
        Platform.beginScale(18);
        Platform.setScale(scale);
        drawFrame(graphics, frame, x, y, transform);
        Platform.endScale(18);
    }

    final void drawFrameBlended(Graphics graphics, int frame, int x, int y, int transform, int alpha) {
        Platform.beginScale(12);
        Platform.applyScale(12, 1, alpha);
        drawFrame(graphics, frame, x, y, transform);
        Platform.endScale(12);
    }

    private boolean drawCachedFrame(Graphics graphics, int frame, int x, int y, int transform) {
        boolean drawn = false;
        int width = borderRight(frame);
        int height = borderBottom(frame);
        int left = borderLeft(frame);
        int top = borderTop(frame);
        if ((transform & 1) != 0) {
            left = -left - width;
        }
        if ((transform & 2) != 0) {
            top = -top - height;
        }
        if ((transform & 4) != 0) {
            int oldLeft = left;
            left = -top - height;
            top = oldLeft;
        }
        int drawX = x + left;
        int drawY = y + top;
        if (Platform.isEffectEnabled(15)) {
            drawX -= left;
            drawY -= top;
        }
        boolean visible;
        if (Platform.isClipEnabled(graphics) && !(visible = isVisible(graphics, drawX, drawY, width, height))) {
            return true;
        }
        if (Platform.isEffectEnabled(18)) {
            int angle = Platform.getRotation();
            Platform.setPivotX(-left);
            Platform.setPivotY(-top);
            if ((transform & 4) != 0) {
                transform &= ~4;
                angle = Platform.addAngles(angle, Platform.toAngle(90));
            }
            Platform.getRotatedBounds(Platform.sin(angle), Platform.cos(angle), width, height, tempRect);
            int rotatedWidth = tempRect[0];
            int rotatedHeight = tempRect[1];
            int pivotX = Platform.getPivotX();
            int pivotY = Platform.getPivotY();
            int scaledWidth = rotatedWidth * Platform.getScaleX() / 100;
            int scaledHeight = rotatedHeight * Platform.getScaleY() / 100;
            Platform.rotatePoint(angle, (width >> 1) - pivotX, (height >> 1) - pivotY, tempRect);
            drawX += tempRect[0] - scaledWidth / 2 + pivotX;
            drawY += tempRect[1] - scaledHeight / 2 + pivotY;
        }
        GameImage image;
        if ((image = getCachedFrameImage(frame, currentPalette)) != null) {
            if (Platform.getPixelEffect() == 0 || !drawTransformed(graphics, frame, null, image, drawX, drawY, width, height, transform)) {
                if (transform == 0) {
                    Platform.drawImage(graphics, image, drawX, drawY, 20);
                } else {
                    Platform.drawRegion(graphics, image, 0, 0, width, height, TRANSFORM_TO_SPRITE[transform & 7], drawX, drawY, 20);
                }
            }
        } else {
            int[] rgb;
            if ((rgb = getCachedFrameRgb(frame)) == null) {
                return drawn;
            }
            if (Platform.getPixelEffect() == 0 || !drawTransformed(graphics, frame, rgb, null, drawX, drawY, width, height, transform)) {
                Platform.drawRGB(graphics, rgb, 0, width, drawX, drawY, width, height, !opaque, true, transform);
            }
        }
        drawn = true;
        return drawn;
    }

    private boolean drawTransformed(Graphics graphics, int frame, int[] rgb, GameImage image, int x, int y, int width, int height, int transform) {
        boolean buffered = hasCellBuffer();
        if (drawFrameBuffer(frame, x, y, transform)) {
            return true;
        }
        int[] result;
        if (rgb != null && image == null) {
            result = Platform.applyEffect(graphics, rgb, x, y, width, height, transform, hasTransparency, hasAlpha, !buffered);
        } else {
            if (image == null || rgb != null) {
                return false;
            }
            result = Platform.applyEffect(graphics, image, x, y, width, height, transform, hasTransparency, hasAlpha, !buffered);
        }
        if (!storeFrameBuffer(frame, x, y, result, transform) && result != null) {
            Platform.drawRGB(graphics, result, 0, Platform.resultWidth, Platform.resultX, Platform.resultY, Platform.resultWidth, Platform.resultHeight, Platform.resultHasAlpha, 0);
        }
        return true;
    }

    private void fillModule(Graphics graphics, int module, int width, int height, int x, int y) {
        int color;
        if (Platform.isEffectEnabled(9)) {
            color = Platform.applyColorEffect(moduleColors[module]);
        } else {
            color = moduleColors[module];
        }
        Platform.setColor(graphics, color);
        switch (moduleTypes[module]) {
            case 1:
                width--;
                height--;
                if (Platform.isEffectEnabled(12)) {
                    Platform.drawRectAlpha(graphics, x, y, width, height, color & 0xffffff | Platform.getEffectParam(12, 1) << 24);
                    return;
                }
                Platform.drawRect(graphics, x, y, width, height);
                break;
            case 2:
                if ((color & ~0xffffff) != -16777216 && (color & ~0xffffff) != 0) {
                    break;
                }
                if (Platform.isEffectEnabled(12)) {
                    Platform.setColor(graphics, color | Platform.getEffectParam(12, 1) << 24);
                    Platform.fillRectAlpha(graphics, x, y, width, height);
                    return;
                }
                Platform.fillRect(graphics, x, y, width, height);
                return;
            default:
                break;
        }
    }

    final void drawModule(Graphics graphics, int module, int x, int y, int transform, int width, int height) {
        tempRect[0] = width;
        tempRect[1] = height;
        paintModule(graphics, module, x, y, transform, tempRect);
    }

    private void paintModule(Graphics graphics, int module, int x, int y, int transform, int[] size) {
        if (currentMapping >= 0) {
            module = moduleMappings[currentMapping][module];
        }
        if (Platform.isEffectEnabled(18) && Platform.isScalingPosition()) {
            int scaleX = Platform.getScaleX();
            int scaleY = Platform.getScaleY();
            x = x * scaleX / 100;
            y = y * scaleY / 100;
        }
        int sizeWidth = size[0];
        int sizeHeight = size[1];
        int width = sizeWidth;
        int height = sizeHeight;
        int srcWidth = width;
        int srcHeight = height;
        if ((transform & 4) != 0) {
            int oldWidth = width;
            width = height;
            height = oldWidth;
        }
        if (getModuleType(module) != 0 && graphics != null) {
            if (Platform.isEffectEnabled(18)) {
                int scaleX = Platform.getScaleX();
                int scaleY = Platform.getScaleY();
                width = width * scaleX / 100;
                height = height * scaleY / 100;
            }
            fillModule(graphics, module, width, height, x, y);
            return;
        }
        if (Platform.isEffectEnabled(18) && Platform.getRotation() % 256 != 0) {
            int angle = Platform.getRotation();
            if ((transform & 4) != 0) {
                transform &= ~4;
                angle = Platform.addAngles(angle, Platform.toAngle(90));
            }
            Platform.getRotatedBounds(Platform.sin(angle), Platform.cos(angle), width, height, tempRect);
            int rotatedWidth = tempRect[0];
            int rotatedHeight = tempRect[1];
            int pivotX = Platform.getPivotX();
            int pivotY = Platform.getPivotY();
            int scaledPivotX = pivotX * Platform.getScaleX() / 100;
            int scaledPivotY = pivotY * Platform.getScaleY() / 100;
            width = width * Platform.getScaleX() / 100;
            height = height * Platform.getScaleY() / 100;
            int scaledRotatedWidth = rotatedWidth * Platform.getScaleX() / 100;
            int scaledRotatedHeight = rotatedHeight * Platform.getScaleY() / 100;
            Platform.rotatePoint(angle, (width >> 1) - scaledPivotX, (height >> 1) - scaledPivotY, tempRect);
            x += tempRect[0] - scaledRotatedWidth / 2 + scaledPivotX;
            y += tempRect[1] - scaledRotatedHeight / 2 + scaledPivotY;
        }
        if (boundsMode == 1) {
            // only grow the bounds
            if (Platform.isEffectEnabled(18)) {
                int scaleX = Platform.getScaleX();
                int scaleY = Platform.getScaleY();
                width = width * scaleX / 100;
                height = height * scaleY / 100;
            }
            if (getModuleType(module) == 5) {
                x -= width >> 1;
                y -= height >> 1;
            }
            if (x < Drawable.boundsLeft) {
                Drawable.boundsLeft = x;
            }
            if (y < Drawable.boundsTop) {
                Drawable.boundsTop = y;
            }
            if (x + width > boundsRight) {
                boundsRight = x + width;
            }
            if (y + height > boundsBottom) {
                boundsBottom = y + height;
            }
            return;
        }
        if (width > 0 && height > 0) {
            boolean visible;
            if (Platform.isClipEnabled(graphics) && !(visible = isVisible(graphics, x, y, width, height))) {
                return;
            }
            int[] cachedRgb = null;
            GameImage image = null;
            if ((flags & 0x1000008) != 0) {
                if (moduleImages != null && moduleImages[currentPalette] != null) {
                    image = moduleImages[currentPalette][module];
                }
                if (moduleRgbCache != null && moduleRgbCache[currentPalette] != null) {
                    cachedRgb = moduleRgbCache[currentPalette][module];
                }
                boolean transparent = this.hasTransparency;
                if (image == null) {
                    int[] pixels = cachedRgb;
                    if (cachedRgb == null) {
                        if (Platform.getPixelEffect() != 0 && hasCellBuffer()) {
                            if (drawModuleBuffer(module, x, y, transform)) {
                                return;
                            }
                            pixels = decodeModule(module);
                        } else {
                            pixels = decodeModule(module);
                        }
                    }
                    if (pixels == null) {
                        return;
                    }
                    int effectApplied = 0;
                    if (Platform.getPixelEffect() != 0) {
                        if (drawModuleBuffer(module, x, y, transform)) {
                            return;
                        }
                        boolean buffered = hasCellBuffer();
                        pixels = Platform.applyEffect(graphics, pixels, x, y, srcWidth, srcHeight, buffered ? 0 : transform, transparent, hasAlpha, !buffered);
                        if (storeModuleBuffer(module, x, y, pixels, transform)) {
                            return;
                        }
                        if (pixels == null) {
                            return;
                        }
                        transparent = Platform.resultHasAlpha;
                        transform = 0;
                        x = Platform.resultX;
                        y = Platform.resultY;
                        width = Platform.resultWidth;
                        height = Platform.resultHeight;
                        srcWidth = width;
                        srcHeight = height;
                        Platform.drawRGB(graphics, pixels, 0, srcWidth, x, y, srcWidth, srcHeight, transparent, 0);
                        effectApplied = 1;
                    }
                    if (cacheSlot >= 0) {
                        if (moduleImages == null) {
                            moduleImages = new GameImage[maxPaletteCount][];
                            for (int i = 0; i < maxPaletteCount; i++) {
                                moduleImages[i] = new GameImage[moduleCount];
                            }
                        }
                        GameImage created;
                        if ((transform & 4) != 0) {
                            created = Platform.createImage(pixels, height, width, this.hasTransparency);
                        } else {
                            created = Platform.createImage(pixels, width, height, this.hasTransparency);
                        }
                        cacheModuleImage(module, created);
                        if (effectApplied != 0) {
                            return;
                        }
                        if (recordDraw(created, x, y, width, height, TRANSFORM_TO_SPRITE[transform & 7])) {
                            if (TRANSFORM_TO_SPRITE[transform & 7] == 0) {
                                Platform.drawImage(graphics, created, x, y, 20);
                                return;
                            }
                            if ((transform & 4) != 0) {
                                Platform.drawRegion(graphics, created, 0, 0, height, width, TRANSFORM_TO_SPRITE[transform & 7], x, y, 20);
                                return;
                            }
                            Platform.drawRegion(graphics, created, 0, 0, width, height, TRANSFORM_TO_SPRITE[transform & 7], x, y, 20);
                        }
                        return;
                    }
                    if (effectApplied != 0) {
                        return;
                    }
                    Platform.drawRGB(graphics, pixels, 0, srcWidth, x, y, srcWidth, srcHeight, transparent, transparent, transform);
                    return;
                }
                if (Platform.getPixelEffect() != 0) {
                    if (drawModuleBuffer(module, x, y, transform)) {
                        return;
                    }
                    boolean buffered = hasCellBuffer();
                    int[] pixels = Platform.applyEffect(graphics, image, x, y, srcWidth, srcHeight, buffered ? 0 : transform, transparent, hasAlpha, !buffered);
                    if (storeModuleBuffer(module, x, y, pixels, transform)) {
                        return;
                    }
                    if (pixels == null) {
                        return;
                    }
                    boolean resultAlpha = Platform.resultHasAlpha;
                    int resultX = Platform.resultX;
                    int resultY = Platform.resultY;
                    int resultWidth = Platform.resultWidth;
                    int resultHeight = Platform.resultHeight;
                    int stride = resultWidth;
                    Platform.drawRGB(graphics, pixels, 0, stride, resultX, resultY, stride, resultHeight, resultAlpha);
                    return;
                }
                int imageWidth = sizeWidth;
                int imageHeight = sizeHeight;
                cacheModuleImage(module, image);
                if (recordDraw(image, x, y, imageWidth, imageHeight, TRANSFORM_TO_SPRITE[transform & 7])) {
                    if (TRANSFORM_TO_SPRITE[transform & 7] == 0) {
                        Platform.drawImage(graphics, image, x, y, 20);
                        return;
                    }
                    Platform.drawRegion(graphics, image, 0, 0, imageWidth, imageHeight, TRANSFORM_TO_SPRITE[transform & 7], x, y, 20);
                }
            }
            return;
        }
    }

    static final int[] transformRgb(int[] src, int width, int height, int transform) {
        return transformRgbInto(src, width, height, transform, null);
    }

    private static int[] transformRgbInto(int[] src, int width, int height, int transform, int[] dest) {
        if ((transform & 7) == 0) {
            return src;
        }
        int[] out;
        if (dest != null) {
            out = dest;
        } else {
            out = obtainRgbBuffer(src);
        }
        int writeIndex = 0;
        int readIndex = 0;
        switch (transform & 7) {
            case 1:
                {
                    int dst = width * height;
                    int srcPos = width * (height - 1);
                    int row = height;
                    while (--row >= 0) {
                        int col = width;
                        while (--col >= 0) {
                            dst--;
                            out[dst] = src[srcPos++];
                        }
                        srcPos -= width << 1;
                    }
                    break;
                }
            case 2:
                {
                    int dst = (height - 1) * width;
                    int row = height;
                    while (--row >= 0) {
                        System.arraycopy(src, readIndex, out, dst, width);
                        dst -= width;
                        readIndex += width;
                    }
                    break;
                }
            case 3:
                {
                    int srcPos = width * height - 1;
                    while (srcPos >= 0) {
                        out[writeIndex++] = src[srcPos--];
                    }
                    break;
                }
            case 4:
                {
                    int dst = width * height;
                    int row = height;
                    while (--row >= 0) {
                        int srcPos = row;
                        int col = width;
                        while (--col >= 0) {
                            dst--;
                            out[dst] = src[srcPos];
                            srcPos += height;
                        }
                    }
                    break;
                }
            case 5:
                {
                    int dst = width * height;
                    int row = height;
                    while (--row >= 0) {
                        int srcPos = height - 1 - row;
                        int col = width;
                        while (--col >= 0) {
                            dst--;
                            out[dst] = src[srcPos];
                            srcPos += height;
                        }
                    }
                    break;
                }
            case 6:
                {
                    int dst;
                    int srcStart = (dst = width * height) - 1;
                    int row = height;
                    while (--row >= 0) {
                        int srcPos = srcStart--;
                        int col = width;
                        while (--col >= 0) {
                            dst--;
                            out[dst] = src[srcPos];
                            srcPos -= height;
                        }
                    }
                    break;
                }
            case 7:
                {
                    int dst;
                    int srcStart = (dst = width * height) - height;
                    int row = height;
                    while (--row >= 0) {
                        int srcPos = srcStart++;
                        int col = width;
                        while (--col >= 0) {
                            dst--;
                            out[dst] = src[srcPos];
                            srcPos -= height;
                        }
                    }
                    break;
                }
            default:
                break;
        }
        return out;
    }

    static final int[] obtainRgbBuffer(int[] current) {
        return getRgbBuffer(current);
    }

    final int getAnimationCount() {
        if ((flags & 0x80000) != 0) {
            return animFrameCounts == null ? 0 : animFrameCounts.length;
        }
        return animFrameCountsByte == null ? 0 : animFrameCountsByte.length;
    }

    final int getModuleCount() {
        return moduleCount;
    }

    // draws a module at its own size (after the current module mapping)
    final void drawModule(Graphics graphics, int module, int x, int y, int transform) {
        int mapped = currentMapping >= 0 ? moduleMappings[currentMapping][module] : module;
        drawModule(graphics, module, x, y, transform, getModuleWidth(mapped), getModuleHeight(mapped));
    }

    // draws custom characters (setCustomChars) in place of glyphs
    interface CharRenderer {
        void drawChar(Drawable font, char c, int x, int y);
    }

    // the system font used when systemFont is set: a glyph in color, outlined in outlineColor
    static final class FontPainter {
        javax.microedition.lcdui.Font font = javax.microedition.lcdui.Font.getDefaultFont();
        int spaceWidth = -1;
        int palette;
        int color = 0xffffff;
        int outlineColor = -1;

        final void setColor(int color) {
            this.color = color;
        }

        final void setOutlineColor(int outlineColor) {
            this.outlineColor = outlineColor;
        }

        final int charWidth(char c) {
            if (c == ' ' && spaceWidth >= 0) {
                return spaceWidth;
            }
            return font.charWidth(c);
        }

        final void drawChar(Graphics graphics, char c, int x, int y) {
            if (graphics == null || c == ' ') {
                return;
            }
            graphics.setFont(font);
            if (outlineColor != -1) {
                graphics.setColor(outlineColor);
                graphics.drawChar(c, x - 1, y, Graphics.TOP | Graphics.LEFT);
                graphics.drawChar(c, x + 1, y, Graphics.TOP | Graphics.LEFT);
                graphics.drawChar(c, x, y - 1, Graphics.TOP | Graphics.LEFT);
                graphics.drawChar(c, x, y + 1, Graphics.TOP | Graphics.LEFT);
            }
            graphics.setColor(color);
            graphics.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
