package net.dorredex.lib;

import android.graphics.Bitmap;

/**
 * Pixel-art upscaler: every source pixel becomes an N x N block, and the corners of a block take
 * the colour of the two neighbours that meet there when they match (the Scale2x / EPX rule,
 * spread over the corner triangle for larger factors). Diagonal edges come out smooth instead of
 * as the stairs of a plain nearest-neighbour scale.
 */
public class XBRZ {

    public enum ScaleSize {
        Times2(2),
        Times5(5);

        public final int factor;

        ScaleSize(int factor) {
            this.factor = factor;
        }
    }

    /** Returns a new bitmap of the source scaled by the factor; the source is left as is. */
    public Bitmap scaleImage(Bitmap source, ScaleSize scaleSize) {
        int n = scaleSize.factor;
        int w = source.getWidth();
        int h = source.getHeight();
        int[] src = new int[w * h];
        source.getPixels(src, 0, w, 0, 0, w, h);
        int outW = w * n;
        int[] out = new int[outW * h * n];

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = src[y * w + x];
                int up = src[Math.max(y - 1, 0) * w + x];
                int down = src[Math.min(y + 1, h - 1) * w + x];
                int left = src[y * w + Math.max(x - 1, 0)];
                int right = src[y * w + Math.min(x + 1, w - 1)];
                // The EPX conditions: two neighbours agree and the opposite ones do not.
                boolean topLeft = left == up && left != right && up != down;
                boolean topRight = up == right && up != left && right != down;
                boolean bottomLeft = down == left && down != right && left != up;
                boolean bottomRight = right == down && right != left && down != up;

                for (int j = 0; j < n; j++) {
                    float v = (j + 0.5f) / n - 0.5f;
                    for (int i = 0; i < n; i++) {
                        float u = (i + 0.5f) / n - 0.5f;
                        int c = p;
                        if (topLeft && -(u + v) >= 0.5f) {
                            c = up;
                        } else if (topRight && (u - v) >= 0.5f) {
                            c = up;
                        } else if (bottomLeft && (v - u) >= 0.5f) {
                            c = down;
                        } else if (bottomRight && (u + v) >= 0.5f) {
                            c = down;
                        }
                        out[(y * n + j) * outW + x * n + i] = c;
                    }
                }
            }
        }
        return Bitmap.createBitmap(out, outW, h * n, Bitmap.Config.ARGB_8888);
    }
}
