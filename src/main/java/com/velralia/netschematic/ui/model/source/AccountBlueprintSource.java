/*
 * Lists either the caller's own blueprints or their favourites as pages of cards, depending on
 * kind. withSearch and withFormat return new instances over a copied query, and each load copies
 * the template again, so an instance never changes after construction. Page tokens from PageTokens
 * choose the page to fetch. Each result item is turned into a card, and the next token comes from
 * the server page.
 */
package com.velralia.netschematic.ui.model.source;

import com.velralia.netschematic.core.McsClient;
import com.velralia.netschematic.core.McsException;
import com.velralia.netschematic.core.model.FavouriteItem;
import com.velralia.netschematic.core.model.OwnedBlueprint;
import com.velralia.netschematic.core.model.OwnedBlueprintQuery;
import com.velralia.netschematic.core.model.Page;
import com.velralia.netschematic.ui.i18n.Strings;
import com.velralia.netschematic.ui.model.BlueprintCard;
import com.velralia.netschematic.ui.model.BlueprintPage;
import com.velralia.netschematic.ui.model.BlueprintSource;
import com.velralia.netschematic.ui.model.PageTokens;

import java.util.ArrayList;
import java.util.List;

/**
 * Account-scoped sources: the caller's own blueprints and their favourites. Both need
 * an API key. Only the owned listing supports text search ({@link #supportsSearch()}).
 */
public final class AccountBlueprintSource implements BlueprintSource {

    /**
     * Chooses which endpoint load calls, and whether withSearch makes a new source or returns this
     * one unchanged.
     */
    public enum Kind {
        /** The caller's own entries; the only listing that supports text search. */
        OWNED,
        /** The caller's favourites. */
        FAVOURITES
    }

    private final McsClient client;
    private final Kind kind;
    private final String id;
    private final String label;
    /** Filters applied to every page; {@link #withSearch}/{@link #withFormat} copy before changing it. */
    private final OwnedBlueprintQuery template;
    /** Page size requested for the favourites listing. */
    private final int pageSize;

    public AccountBlueprintSource(McsClient client, Kind kind, String id, String label,
                                  OwnedBlueprintQuery template, int pageSize) {
        // A null client fails here, not on the first load; a null template becomes an empty query,
        // so the later copy calls always have something to copy.
        if (client == null) throw new NullPointerException("client");
        this.client = client;
        this.kind = kind;
        this.id = id;
        this.label = label;
        this.template = template == null ? new OwnedBlueprintQuery() : template;
        this.pageSize = pageSize;
    }

    public static AccountBlueprintSource owned(McsClient client, int pageSize) {
        return new AccountBlueprintSource(client, Kind.OWNED, "owned",
                Strings.tr("netschematic.tab.owned"), OwnedBlueprintQuery.create(), pageSize);
    }

    public static AccountBlueprintSource favourites(McsClient client, int pageSize) {
        return new AccountBlueprintSource(client, Kind.FAVOURITES, "favourites",
                Strings.tr("netschematic.tab.favourites"), OwnedBlueprintQuery.create(), pageSize);
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public String label() {
        return label;
    }

    @Override
    public boolean requiresApiKey() {
        return true;
    }

    @Override
    public String searchKeyword() {
        // Returns empty for FAVOURITES even when the template holds text, and also when no text is
        // set, so callers never get null.
        return kind == Kind.OWNED && template.textValue() != null ? template.textValue() : "";
    }

    @Override
    public boolean supportsSearch() {
        return kind == Kind.OWNED;
    }

    @Override
    public BlueprintSource withSearch(String keyword) {
        // Favourites ignore search, so the same instance comes back with its template unchanged.
        if (kind != Kind.OWNED) return this;
        OwnedBlueprintQuery q = template.copy();
        q.text(keyword);
        return new AccountBlueprintSource(client, kind, id, label, q, pageSize);
    }

    @Override
    public String formatFilter() {
        return template.formatValue() == null ? "" : template.formatValue();
    }

    @Override
    public BlueprintSource withFormat(String format) {
        // Unlike withSearch, this copies for both kinds, so a favourites source also carries the
        // format in its template.
        OwnedBlueprintQuery q = template.copy();
        q.format(format);
        return new AccountBlueprintSource(client, kind, id, label, q, pageSize);
    }

    @Override
    public BlueprintPage load(String pageToken) throws McsException {
        if (kind == Kind.FAVOURITES) return loadFavourites(pageToken);
        return loadOwned(pageToken);
    }

    private BlueprintPage loadOwned(String pageToken) throws McsException {
        // A fresh copy per call keeps the cursor or page out of the template. A null or empty
        // token sets neither, which asks for the first page.
        OwnedBlueprintQuery q = template.copy();
        if (PageTokens.isCursor(pageToken)) {
            q.cursor(PageTokens.cursorOf(pageToken));
        } else if (PageTokens.isPage(pageToken)) {
            q.page(PageTokens.pageOf(pageToken));
        }
        Page<OwnedBlueprint> page = client.listOwnedBlueprints(q);

        // Items that BlueprintCard.from maps to null are dropped, so a page can hold fewer cards
        // than the server returned; the next token still comes from the server page.
        List<BlueprintCard> cards = new ArrayList<>(page.items().size());
        for (OwnedBlueprint owned : page.items()) {
            BlueprintCard card = BlueprintCard.from(owned);
            if (card != null) cards.add(card);
        }
        return new BlueprintPage(cards, BlueprintPage.nextTokenOf(page));
    }

    private BlueprintPage loadFavourites(String pageToken) throws McsException {
        String cursor = PageTokens.cursorOf(pageToken); // null on the first (empty) token
        // Example: a "p:2" token gives a null cursor but is not empty, so an empty page comes back
        // with no request made. A null token passes a null cursor and fetches the first page.
        if (pageToken != null && !pageToken.isEmpty() && cursor == null) {
            return BlueprintPage.empty(); // favourites only page by cursor
        }
        Page<FavouriteItem> page = client.listFavourites(cursor, pageSize);

        List<BlueprintCard> cards = new ArrayList<>(page.items().size());
        for (FavouriteItem item : page.items()) {
            BlueprintCard card = BlueprintCard.from(item);
            if (card != null) cards.add(card);
        }
        return new BlueprintPage(cards, BlueprintPage.nextTokenOf(page));
    }
}
