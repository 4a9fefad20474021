/*
 * Plain data holder for a blueprint version's analysis results: sizes, counts, material and
 * namespace lists, and the source game version. Its accessors turn null lists into empty lists and
 * a missing size into "?". The nested Dimensions type formats and multiplies the three extents.
 */
package com.velralia.netschematic.core.model;

import java.util.Collections;
import java.util.List;

/** Trusted analysis of a blueprint version. */
public final class TrustedAnalysis {
    public int schemaVersion;
    public Dimensions dimensions;
    public Bounds bounds;
    public long sourceBlockCount;
    public long visibleBlockCount;
    public long paletteSize;
    public long tileEntityCount;
    public long entityCount;
    public Long materialKindCount;
    public List<Material> materials = Collections.emptyList();
    public boolean materialsTruncated;
    public List<String> namespaces = Collections.emptyList();
    public BlueprintSummary.SourceGameVersion sourceGameVersion;
    /** Whether transport of the source is available. */
    public boolean transportAvailable;

    /**
     * Returns an empty list instead of null, so callers can iterate without a null check.
     */
    public List<Material> materials() {
        return materials == null ? Collections.emptyList() : materials;
    }

    public List<String> namespaces() {
        return namespaces == null ? Collections.emptyList() : namespaces;
    }

    public String displayDimensions() {
        // Shown as "?" when no dimensions are present. Otherwise the result is for example
        // "16×5×32".
        return dimensions == null ? "?" : dimensions.display();
    }

    public static final class Dimensions {
        public int x;
        public int y;
        public int z;

        public String display() {
            return x + "×" + y + "×" + z;
        }

        public long volume() {
            // The cast comes before the multiplication, so 2000×2000×2000 gives 8,000,000,000
            // instead of overflowing int, whose maximum is 2,147,483,647.
            return (long) x * y * z;
        }
    }

    public static final class Bounds {
        public List<Integer> min;
        public List<Integer> max;
    }

    public static final class Material {
        public String blockId;
        public long count;

        @Override
        public String toString() {
            return blockId + " ×" + count;
        }
    }
}
