/*
 * Chooses a camera size in two stages: first it keeps the sizes whose aspect ratio is closest to
 * the target, then it chooses among them by pixel count. It is one static method with no state.
 */
package renlario.client.camera;

import renlario.client.media.CameraSize;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks a camera size for a pixel count and an aspect ratio.
 */
public class CameraResolutionSelector {

    /**
     * Sizes of the closest aspect ratio are the candidates. A recording size is the smallest one
     * with at least minPixelCount pixels, or the largest when none has that many; a still size is
     * the one nearest to minPixelCount. Null for a null or empty list.
     */
    public static CameraSize selectBest(List<CameraSize> sizes, int minPixelCount, double aspectRatio, boolean forStill) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        // The first pass finds the smallest ratio distance, and the second keeps every size within
        // 0.01 of it. For example, with a 16/9 target, 1280x720 and 1920x1080 stay while 640x480
        // is dropped.
        double bestRatioDistance = Double.MAX_VALUE;
        for (CameraSize size : sizes) {
            bestRatioDistance = Math.min(bestRatioDistance, Math.abs((double) size.getWidth() / size.getHeight() - aspectRatio));
        }
        List<CameraSize> candidates = new ArrayList<>();
        for (CameraSize size : sizes) {
            if (Math.abs((double) size.getWidth() / size.getHeight() - aspectRatio) <= bestRatioDistance + 0.01) {
                candidates.add(size);
            }
        }

        CameraSize best = null;
        for (CameraSize size : candidates) {
            // Pixel counts are long so that large sizes cannot overflow int.
            long pixels = (long) size.getWidth() * size.getHeight();
            if (best == null) {
                best = size;
                continue;
            }
            long bestPixels = (long) best.getWidth() * best.getHeight();
            if (forStill) {
                if (Math.abs(pixels - minPixelCount) < Math.abs(bestPixels - minPixelCount)) {
                    best = size;
                }
            } else if (bestPixels < minPixelCount ? pixels > bestPixels : (pixels >= minPixelCount && pixels < bestPixels)) {
                best = size;
            }
        }
        return best;
    }
}
