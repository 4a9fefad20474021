package com.velralia.netschematic.ui.model.source;

import com.velralia.netschematic.core.McsClient;
import com.velralia.netschematic.core.McsException;
import com.velralia.netschematic.core.model.BlueprintQuery;
import com.velralia.netschematic.core.model.BlueprintSummary;
import com.velralia.netschematic.core.model.Page;
import com.velralia.netschematic.ui.model.BlueprintCard;
import com.velralia.netschematic.ui.model.BlueprintPage;
import com.velralia.netschematic.ui.model.BlueprintSource;
import com.velralia.netschematic.ui.model.PageTokens;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link BlueprintSource} over {@link McsClient#listBlueprints}, the public listing.
 *
 * <p>The source is a function of a {@link BlueprintQuery} template: search, format, and
 * page tokens are applied to copies with one field overridden, so a page turn never drops
 * the search text.
 */
public final class PublicBlueprintSource implements BlueprintSource {

    private final McsClient client;
    private final String id;
    private final String label;
    /** Filters applied to every page. */
    private final BlueprintQuery template;

    public PublicBlueprintSource(McsClient client, String id, String label, BlueprintQuery template) {
        if (client == null) throw new NullPointerException("client");
        this.client = client;
        this.id = id;
        this.label = label;
        // Defensive copy: the passed template belongs to the caller.
        this.template = template == null ? new BlueprintQuery() : template.copy();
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
        return false;
    }

    @Override
    public String searchKeyword() {
        return template.textValue() == null ? "" : template.textValue();
    }

    @Override
    public BlueprintSource withSearch(String keyword) {
        // Each change derives from the full template, so search, format and other filters survive
        // together.
        BlueprintQuery q = template.copy();
        q.text(keyword);
        return new PublicBlueprintSource(client, id, label, q);
    }

    @Override
    public String formatFilter() {
        return template.formatValue() == null ? "" : template.formatValue();
    }

    @Override
    public BlueprintSource withFormat(String format) {
        BlueprintQuery q = template.copy();
        q.format(format);
        return new PublicBlueprintSource(client, id, label, q);
    }

    @Override
    public BlueprintPage load(String pageToken) throws McsException {
        // Applied to a copy so page state never leaks into the template or into derived sources.
        BlueprintQuery q = template.copy();
        applyToken(q, pageToken);

        Page<BlueprintSummary> page = client.listBlueprints(q);
        List<BlueprintCard> cards = new ArrayList<>(page.items().size());
        for (BlueprintSummary summary : page.items()) {
            BlueprintCard card = BlueprintCard.from(summary);
            if (card != null) cards.add(card);
        }
        return new BlueprintPage(cards, BlueprintPage.nextTokenOf(page));
    }

    /** Applies a page token ({@code c:} cursor or {@code p:} page) to a copied query. */
    static void applyToken(BlueprintQuery q, String pageToken) {
        if (PageTokens.isCursor(pageToken)) {
            q.cursor(PageTokens.cursorOf(pageToken));
        } else if (PageTokens.isPage(pageToken)) {
            q.page(PageTokens.pageOf(pageToken));
        }
    }
}
