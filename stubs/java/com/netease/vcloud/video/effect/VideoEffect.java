package com.netease.vcloud.video.effect;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES30;

import com.netease.vcloud.video.capture.CameraVideoCapturer;

/**
 * Stand-in of the video library (see the README): a plain renderer on the CPU. It turns NV21,
 * RGBA or I420 frames into I420 at a target size (with a mirrored second frame when asked),
 * blends the watermark, the dynamic watermark and the graffiti into I420 frames at their place,
 * and keeps the filter settings without applying them.
 */
public final class VideoEffect {

    public enum FilterType {
        none,
        soft,
        warm,
        cool
    }

    /** Where a mark is anchored; its x and y are offsets from that corner (or the centre). */
    public enum Rect {
        leftTop,
        rightTop,
        leftBottom,
        rightBottom,
        center
    }

    public enum DataFormat {
        YUV420,
        NV21,
        RGBA
    }

    /** An I420 frame. */
    public static final class YUVData {
        public byte[] data;
        public int width;
        public int height;

        YUVData(int width, int height) {
            this.width = width;
            this.height = height;
            this.data = new byte[width * height * 3 / 2];
        }
    }

    /** A bitmap's pixels and where they go. */
    private static final class Mark {
        final int[] argb;
        final int width;
        final int height;
        final Rect rect;
        final int x;
        final int y;

        Mark(Bitmap bitmap, Rect rect, int x, int y) {
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            argb = new int[width * height];
            bitmap.getPixels(argb, 0, width, 0, 0, width, height);
            this.rect = rect;
            this.x = x;
            this.y = y;
        }
    }

    private FilterType filterType = FilterType.none;
    private float filterLevel;
    private int beautyLevel;
    private volatile Mark water;
    private volatile Mark graffiti;
    private volatile Mark[] dynamicFrames;
    private double dynamicStep;
    private double dynamicPosition;
    private boolean dynamicLooped;

    /** filter: frames go through the filter path; vcloud: which pipeline asked (unused here). */
    public void init(Context context, boolean filter, boolean vcloud) {
    }

    public synchronized void setFilterType(FilterType type) {
        filterType = type;
    }

    public synchronized void setFilterLevel(float level) {
        filterLevel = level;
    }

    public synchronized void setBeautyLevel(int level) {
        beautyLevel = level;
    }

    /** The frame as RGBA, of the same size. */
    public byte[] filterBufferToRGBA(DataFormat format, byte[] data, int width, int height) {
        return toRGBA(data, format, width, height, width, height);
    }

    /** The camera texture's frame as RGBA, scaled to width x height. */
    public byte[] filterTextureToRGBA(int texture, int width, int height) {
        CameraVideoCapturer.TextureFrame frame = CameraVideoCapturer.textureFrame(texture);
        if (frame == null) {
            return new byte[width * height * 4];
        }
        return toRGBA(frame.nv21, DataFormat.NV21, frame.width, frame.height, width, height);
    }

    /**
     * The frame turned by rotation degrees and scaled to targetWidth x targetHeight as I420; with
     * mirrored, a second, mirrored copy follows. previewSkip and the last flag are unused here.
     */
    public YUVData[] TOYUV420(byte[] data, DataFormat format, int width, int height, int rotation, int previewSkip,
                              int targetWidth, int targetHeight, boolean mirrored, boolean unused) {
        YUVData[] frames = new YUVData[2];
        frames[0] = convert(data, format, width, height, rotation, targetWidth, targetHeight, false);
        if (mirrored) {
            frames[1] = convert(data, format, width, height, rotation, targetWidth, targetHeight, true);
        }
        return frames;
    }

    /** An I420 frame (format: a DataFormat ordinal, YUV420) as RGBA bytes into out. */
    public static void TOARGB(byte[] data, int format, int width, int height, byte[] out) {
        byte[] rgba = toRGBA(data, DataFormat.values()[format], width, height, width, height);
        System.arraycopy(rgba, 0, out, 0, Math.min(rgba.length, out.length));
    }

    /** Reads pixels of the bound framebuffer into the bound pixel-pack buffer. */
    public static void glReadPixelsPBO(int x, int y, int width, int height, int format, int type) {
        GLES30.glReadPixels(x, y, width, height, format, type, 0);
    }

    public void addWaterMark(Bitmap bitmap, Rect rect, int x, int y) {
        water = bitmap == null ? null : new Mark(bitmap, rect, x, y);
    }

    /**
     * Frames shown one after another at fps, on video at captureFps; looped: start again after
     * the last one, else stop showing them.
     */
    public synchronized void addDynamicWaterMark(Bitmap[] bitmaps, Rect rect, int x, int y, int fps, int captureFps, boolean looped) {
        if (bitmaps == null || bitmaps.length == 0) {
            dynamicFrames = null;
            return;
        }
        Mark[] frames = new Mark[bitmaps.length];
        for (int i = 0; i < bitmaps.length; i++) {
            frames[i] = new Mark(bitmaps[i], rect, x, y);
        }
        dynamicStep = captureFps > 0 ? (double) fps / captureFps : 1;
        dynamicPosition = 0;
        dynamicLooped = looped;
        dynamicFrames = frames;
    }

    public void addGraffiti(Bitmap bitmap, int x, int y) {
        graffiti = bitmap == null ? null : new Mark(bitmap, Rect.leftTop, x, y);
    }

    public void effectWater(YUVData yuv) {
        blend(yuv, water);
    }

    /** advance: this call moves the animation on by one video frame. */
    public synchronized void effectDynamicWater(YUVData yuv, boolean advance) {
        Mark[] frames = dynamicFrames;
        if (frames == null) {
            return;
        }
        int index = (int) dynamicPosition;
        if (index >= frames.length) {
            if (!dynamicLooped) {
                return;
            }
            dynamicPosition -= frames.length * (index / frames.length);
            index %= frames.length;
        }
        blend(yuv, frames[index]);
        if (advance) {
            dynamicPosition += dynamicStep;
        }
    }

    public void effectGraffiti(YUVData yuv) {
        blend(yuv, graffiti);
    }

    private static void blend(YUVData yuv, Mark mark) {
        if (yuv == null || mark == null) {
            return;
        }
        int left = mark.x;
        int top = mark.y;
        if (mark.rect == Rect.rightTop || mark.rect == Rect.rightBottom) {
            left = yuv.width - mark.width - mark.x;
        }
        if (mark.rect == Rect.leftBottom || mark.rect == Rect.rightBottom) {
            top = yuv.height - mark.height - mark.y;
        }
        if (mark.rect == Rect.center) {
            left = (yuv.width - mark.width) / 2 + mark.x;
            top = (yuv.height - mark.height) / 2 + mark.y;
        }
        int w = yuv.width;
        int h = yuv.height;
        byte[] d = yuv.data;
        for (int j = 0; j < mark.height; j++) {
            int y = top + j;
            if (y < 0 || y >= h) {
                continue;
            }
            for (int i = 0; i < mark.width; i++) {
                int x = left + i;
                int c = mark.argb[j * mark.width + i];
                int a = c >>> 24;
                if (x < 0 || x >= w || a == 0) {
                    continue;
                }
                int yuvColor = rgbToYuv((c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF);
                d[y * w + x] = mix(d[y * w + x], yuvColor >> 16, a);
                if (((x | y) & 1) == 0) {
                    int u = w * h + (y / 2) * (w / 2) + x / 2;
                    int v = u + w * h / 4;
                    d[u] = mix(d[u], (yuvColor >> 8) & 0xFF, a);
                    d[v] = mix(d[v], yuvColor & 0xFF, a);
                }
            }
        }
    }

    private static byte mix(byte under, int over, int alpha) {
        return (byte) ((over * alpha + (under & 0xFF) * (255 - alpha)) / 255);
    }

    private static YUVData convert(byte[] data, DataFormat format, int width, int height, int rotation,
                                   int targetWidth, int targetHeight, boolean mirror) {
        YUVData out = new YUVData(targetWidth, targetHeight);
        boolean turned = rotation == 90 || rotation == 270;
        int rw = turned ? height : width;
        int rh = turned ? width : height;
        int uBase = targetWidth * targetHeight;
        int vBase = uBase + uBase / 4;
        for (int y = 0; y < targetHeight; y++) {
            int yr = y * rh / targetHeight;
            for (int x = 0; x < targetWidth; x++) {
                int xr = (mirror ? targetWidth - 1 - x : x) * rw / targetWidth;
                int sx = xr;
                int sy = yr;
                if (rotation == 90) {
                    sx = yr;
                    sy = height - 1 - xr;
                } else if (rotation == 180) {
                    sx = width - 1 - xr;
                    sy = height - 1 - yr;
                } else if (rotation == 270) {
                    sx = width - 1 - yr;
                    sy = xr;
                }
                int c = sample(data, format, width, height, sx, sy);
                out.data[y * targetWidth + x] = (byte) (c >> 16);
                if (((x | y) & 1) == 0) {
                    int i = (y / 2) * (targetWidth / 2) + x / 2;
                    out.data[uBase + i] = (byte) (c >> 8);
                    out.data[vBase + i] = (byte) c;
                }
            }
        }
        return out;
    }

    private static byte[] toRGBA(byte[] data, DataFormat format, int width, int height, int targetWidth, int targetHeight) {
        byte[] rgba = new byte[targetWidth * targetHeight * 4];
        for (int y = 0; y < targetHeight; y++) {
            for (int x = 0; x < targetWidth; x++) {
                int o = (y * targetWidth + x) * 4;
                int sx = x * width / targetWidth;
                int sy = y * height / targetHeight;
                if (format == DataFormat.RGBA) {
                    System.arraycopy(data, (sy * width + sx) * 4, rgba, o, 4);
                    continue;
                }
                int c = sample(data, format, width, height, sx, sy);
                int yy = ((c >> 16) & 0xFF) - 16;
                int u = ((c >> 8) & 0xFF) - 128;
                int v = (c & 0xFF) - 128;
                rgba[o] = clamp((298 * yy + 409 * v + 128) >> 8);
                rgba[o + 1] = clamp((298 * yy - 100 * u - 208 * v + 128) >> 8);
                rgba[o + 2] = clamp((298 * yy + 516 * u + 128) >> 8);
                rgba[o + 3] = (byte) 0xFF;
            }
        }
        return rgba;
    }

    /** The pixel at (x, y) as Y << 16 | U << 8 | V. */
    private static int sample(byte[] data, DataFormat format, int width, int height, int x, int y) {
        int size = width * height;
        if (format == DataFormat.RGBA) {
            int o = (y * width + x) * 4;
            return rgbToYuv(data[o] & 0xFF, data[o + 1] & 0xFF, data[o + 2] & 0xFF);
        }
        int luma = data[y * width + x] & 0xFF;
        int u;
        int v;
        if (format == DataFormat.NV21) {
            int o = size + (y / 2) * width + (x & ~1);
            v = data[o] & 0xFF;
            u = data[o + 1] & 0xFF;
        } else {
            int o = size + (y / 2) * (width / 2) + x / 2;
            u = data[o] & 0xFF;
            v = data[o + size / 4] & 0xFF;
        }
        return luma << 16 | u << 8 | v;
    }

    private static int rgbToYuv(int r, int g, int b) {
        int y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
        int u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
        int v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
        return y << 16 | u << 8 | v;
    }

    private static byte clamp(int c) {
        return (byte) (c < 0 ? 0 : c > 255 ? 255 : c);
    }
}
