/*
 * One mod namespace with its display name, count and icon URL.
 */
package com.velralia.netschematic.core.model;

/** mod 命名空间聚合。 */
public final class BlueprintModFacet {
    public String namespace;
    public String displayName;
    public long count;
    public String iconUrl;
}
