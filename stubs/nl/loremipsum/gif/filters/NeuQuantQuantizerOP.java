/*
 * Small working stand-in for nl.loremipsum.gif.filters.NeuQuantQuantizerOP, written from its callers
 * (DayMapTab, TourPanel, ProfileGenerationTask, TippExport, TourenTool call new NeuQuantQuantizerOP().filter(img, img)
 * before writing the image as GIF). Instead of the NeuQuant neural net it reduces the colours by median cut:
 * the image's RGB colours are split into at most 256 boxes and every pixel gets the (weighted) mean colour
 * of its box. The alpha of each pixel is kept.
 */
package nl.loremipsum.gif.filters;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NeuQuantQuantizerOP {

    private static final int MAX_COLORS = 256;

    /**
     * Reduces src to at most 256 colours and writes the result into dst (which may be src itself).
     *
     * @return dst
     */
    public BufferedImage filter(BufferedImage src, BufferedImage dst) {
        int width = src.getWidth();
        int height = src.getHeight();
        int[] pixels = src.getRGB(0, 0, width, height, null, 0, width);

        Map<Integer, Integer> counts = new HashMap<>();
        for (int pixel : pixels) {
            counts.merge(pixel & 0xFFFFFF, 1, Integer::sum);
        }
        // entry: count in bits 24..54, rgb in bits 0..23; the sort channel goes above (bits 55..62)
        long[] entries = new long[counts.size()];
        int n = 0;
        for (Map.Entry<Integer, Integer> e : counts.entrySet()) {
            entries[n++] = ((long) e.getValue() << 24) | e.getKey();
        }

        List<int[]> boxes = new ArrayList<>(); // {lo, hi (exclusive)}
        boxes.add(new int[] { 0, n });
        while (boxes.size() < MAX_COLORS) {
            int best = -1;
            int bestRange = 0;
            int bestChannel = 0;
            for (int b = 0; b < boxes.size(); b++) {
                int[] box = boxes.get(b);
                for (int channel = 0; channel < 3; channel++) {
                    int range = range(entries, box[0], box[1], channel);
                    if (range > bestRange) {
                        bestRange = range;
                        best = b;
                        bestChannel = channel;
                    }
                }
            }
            if (best < 0) break; // every box holds a single colour
            int[] box = boxes.get(best);
            int split = medianSplit(entries, box[0], box[1], bestChannel);
            boxes.set(best, new int[] { box[0], split });
            boxes.add(new int[] { split, box[1] });
        }

        Map<Integer, Integer> mapping = new HashMap<>(n * 2);
        for (int[] box : boxes) {
            long sumR = 0, sumG = 0, sumB = 0, sum = 0;
            for (int i = box[0]; i < box[1]; i++) {
                long count = count(entries[i]);
                int rgb = rgb(entries[i]);
                sumR += count * ((rgb >> 16) & 0xFF);
                sumG += count * ((rgb >> 8) & 0xFF);
                sumB += count * (rgb & 0xFF);
                sum += count;
            }
            int mean = (int) ((sumR + sum / 2) / sum) << 16 | (int) ((sumG + sum / 2) / sum) << 8 | (int) ((sumB + sum / 2) / sum);
            for (int i = box[0]; i < box[1]; i++) {
                mapping.put(rgb(entries[i]), mean);
            }
        }

        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = (pixels[i] & 0xFF000000) | mapping.get(pixels[i] & 0xFFFFFF);
        }
        dst.setRGB(0, 0, width, height, pixels, 0, width);
        return dst;
    }

    private static int rgb(long entry) {
        return (int) (entry & 0xFFFFFF);
    }

    private static long count(long entry) {
        return (entry >> 24) & 0x7FFFFFFFL;
    }

    private static int channel(int rgb, int channel) {
        return (rgb >> (16 - 8 * channel)) & 0xFF;
    }

    private static int range(long[] entries, int lo, int hi, int channel) {
        int min = 255, max = 0;
        for (int i = lo; i < hi; i++) {
            int v = channel(rgb(entries[i]), channel);
            if (v < min) min = v;
            if (v > max) max = v;
        }
        return max - min;
    }

    /** Sorts the box by the channel and returns the index where it is split in two halves of equal weight. */
    private static int medianSplit(long[] entries, int lo, int hi, int channel) {
        long total = 0;
        for (int i = lo; i < hi; i++) {
            long entry = entries[i] & 0x7FFFFFFFFFFFFFL;
            entries[i] = ((long) channel(rgb(entry), channel) << 55) | entry;
            total += count(entry);
        }
        Arrays.sort(entries, lo, hi);
        long acc = 0;
        int split = lo + 1;
        for (int i = lo; i < hi - 1; i++) {
            acc += count(entries[i]);
            split = i + 1;
            if (acc * 2 >= total) break;
        }
        return split;
    }
}
