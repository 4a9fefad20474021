/*
 * Holds the card list and load state for one browser list and drives paged loading from a
 * BlueprintSource. Public methods run on the client thread; load() runs the fetch through the
 * dispatcher's background executor and posts the result back, where applyPage or applyError writes
 * state. Each load captures generation and sequence; switchTo, clear and suspend bump both and
 * every new load bumps sequence, so only the latest load of the current generation can land. The
 * renderer reads state, cards and revision and learns of changes through the single onChanged
 * callback.
 */
package com.velralia.netschematic.ui.model;

import com.velralia.netschematic.core.McsException;
import com.velralia.netschematic.ui.async.AsyncDispatcher;
import com.velralia.netschematic.ui.i18n.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 蓝图列表的数据模型：分页、追加、加载/空/错误状态、慢响应保护全部在这里，
 * 渲染层只读状态画画。
 *
 * <h3>线程模型</h3>
 * <p>公开方法在客户端线程调用。网络经 {@link AsyncDispatcher#background} 在后台执行，结果以
 * {@code Runnable} 经 {@link AsyncDispatcher#toClientThread} 投回客户端线程写入状态——后台线程
 * 不写模型状态。</p>
 *
 * <h3>慢响应保护</h3>
 * <p>两类单调计数覆盖全部变更：{@link #generation} 随换源/清空/暂停递增（废弃所有进行中请求），
 * {@link #sequence} 随每次加载递增（仅最新加载可写入）。后台任务捕获启动时的数值，回程时比对，
 * 不匹配即丢弃。</p>
 */
public final class BlueprintListModel {

    public enum State {
        IDLE,
        LOADING,
        LOADING_MORE,
        LOADED,
        EMPTY,
        ERROR
    }

    final AsyncDispatcher dispatcher;
    private final List<BlueprintCard> cards = new ArrayList<BlueprintCard>();

    private BlueprintSource source;
    private State state = State.IDLE;
    /**
     * Null before the first page and after the last one; hasMore, loadMore and retry all decide on
     * it.
     */
    private String nextToken;
    private McsException error;
    private boolean firstPageLoaded;

    /** 换源/清空/暂停时递增：废弃所有进行中的后台请求（含追加加载）。 */
    volatile int generation;
    /** 每次加载递增：仅紧随最新加载的回程可写入。 */
    private int sequence;
    /** 列表内容版本：列表内容变化时递增，渲染侧用它判断是否需要重算（状态变化不递增）。 */
    private long revision;

    /**
     * Only one listener is held; clear and suspend drop it, so a caller must register again after
     * either.
     */
    private Runnable onChanged;

    /** 列表内容版本（见字段注释）。 */
    public long revision() {
        return revision;
    }

    public BlueprintListModel(AsyncDispatcher dispatcher) {
        if (dispatcher == null) {
            throw new NullPointerException("dispatcher");
        }
        this.dispatcher = dispatcher;
    }

    public State state() {
        return state;
    }

    /**
     * A read-only view of the live list, so it reflects later loads without being re-fetched.
     */
    public List<BlueprintCard> cards() {
        return Collections.unmodifiableList(cards);
    }

    public int size() {
        return cards.size();
    }

    /**
     * Out-of-range indices give null instead of throwing.
     */
    public BlueprintCard cardAt(int index) {
        return index >= 0 && index < cards.size() ? cards.get(index) : null;
    }

    public boolean hasMore() {
        return nextToken != null;
    }

    public McsException error() {
        return error;
    }

    public BlueprintSource source() {
        return source;
    }

    public boolean isLoading() {
        return state == State.LOADING || state == State.LOADING_MORE;
    }

    /** 是否已成功载入过至少一页。 */
    public boolean isFirstPageLoaded() {
        return firstPageLoaded;
    }

    /** 注册变更回调（客户端线程调用），在状态变化时触发。传 {@code null} 解绑。 */
    public void setOnChanged(Runnable listener) {
        this.onChanged = listener;
    }

    /**
     * 切换数据源并从头加载。上一个源的所有进行中加载作废，其回程永不落地。
     *
     * <p>换源立即清列表、重置状态并触发一次变更，再开始加载新源首页。</p>
     */
    public void switchTo(BlueprintSource newSource) {
        if (newSource == null) {
            throw new NullPointerException("newSource");
        }
        this.source = newSource;
        generation++;
        sequence++;
        cards.clear();
        revision++;
        this.nextToken = null;
        this.error = null;
        this.firstPageLoaded = false;
        this.state = State.IDLE;
        // Listeners first see the emptied IDLE list, then load() switches to LOADING and notifies
        // again, so switchTo fires two notifications.
        notifyChanged();
        load(null, false);
    }

    /** 从头重新加载当前源；新首页到达时替换现有列表。 */
    public void refresh() {
        if (source == null) {
            return;
        }
        // A refresh during another load bumps sequence and so discards that load; the current list
        // stays visible until the new first page replaces it.
        load(null, false);
    }

    /** 追加加载下一页。已加载完、正在加载或处于错误状态时无操作。 */
    public void loadMore() {
        // ERROR blocks further paging; retry is the way out of that state.
        if (source == null || nextToken == null || isLoading() || state == State.ERROR) {
            return;
        }
        load(nextToken, true);
    }

    /** 重试最近一次失败的加载：已有内容且有下一页时重试下一页，其余重试首页。 */
    public void retry() {
        if (source == null) {
            return;
        }
        // Example: 20 cards and a pending token retry the next page; an empty list or no token
        // reloads the first page, replacing whatever is shown.
        if (cards.isEmpty() || nextToken == null) {
            load(null, false);
        } else {
            load(nextToken, true);
        }
    }

    /** 作废所有进行中的加载并清空列表，解绑变更回调。 */
    public void clear() {
        // No notification is sent here, since the callback is unbound a few steps later.
        generation++;
        sequence++;
        cards.clear();
        revision++;
        this.nextToken = null;
        this.error = null;
        this.firstPageLoaded = false;
        this.state = State.IDLE;
        this.onChanged = null;
    }

    /**
     * 暂停活动但保留列表：作废所有进行中的加载、解绑变更回调，状态由现有列表内容推定。
     */
    public void suspend() {
        generation++;
        sequence++;
        onChanged = null;
        // Derived because any in-flight load was just cancelled and would otherwise leave LOADING
        // forever. Example: first page loaded with 0 cards and no error gives EMPTY.
        state = error != null ? State.ERROR
                : !firstPageLoaded ? State.IDLE
                : cards.isEmpty() ? State.EMPTY : State.LOADED;
    }

    private void load(final String token, final boolean append) {
        final BlueprintSource activeSource = source;
        final int requestGeneration = generation;
        // Pre-increment gives this request the newest number, so any earlier load now fails
        // isStale.
        final int requestSequence = ++sequence;
        state = append ? State.LOADING_MORE : State.LOADING;
        // Clears a previous failure so describeProgress shows the loading text rather than the old
        // error.
        error = null;
        notifyChanged();
        dispatcher.background(new Runnable() {
            @Override
            public void run() {
                // Skips the network call if a switch, clear or suspend happened before the task
                // ran; only the volatile generation is read here, sequence is compared later on
                // the client thread.
                if (requestGeneration != generation) {
                    return;
                }
                try {
                    // Uses the source captured when the load started, so switching sources
                    // afterwards cannot redirect this request.
                    final BlueprintPage page = activeSource.load(token);
                    dispatcher.toClientThread(new Runnable() {
                        @Override
                        public void run() {
                            applyPage(requestGeneration, requestSequence, page, append);
                        }
                    });
                } catch (final McsException e) {
                    dispatcher.toClientThread(new Runnable() {
                        @Override
                        public void run() {
                            applyError(requestGeneration, requestSequence, e);
                        }
                    });
                } catch (final RuntimeException e) {
                    // 运行时异常同样转成 MCS 错误，避免加载状态一直停在 LOADING
                    dispatcher.toClientThread(new Runnable() {
                        @Override
                        public void run() {
                            applyError(requestGeneration, requestSequence,
                                    new McsException("加载蓝图时发生意外错误: " + e, e));
                        }
                    });
                }
            }
        });
    }

    /** 客户端线程：应用一页结果。版本号不匹配（期间换源/再次加载/清空/暂停）即丢弃。 */
    final void applyPage(int requestGeneration, int requestSequence, BlueprintPage page, boolean append) {
        if (isStale(requestGeneration, requestSequence)) {
            return;
        }
        if (append) {
            // Appended items go after the existing ones; revision still increments even if the
            // page is empty.
            cards.addAll(page.items);
        } else {
            // Replacement happens only when the new first page arrives, so a refresh never shows
            // an empty list in between.
            cards.clear();
            cards.addAll(page.items);
        }
        this.nextToken = page.nextToken;
        revision++;
        this.firstPageLoaded = true;
        this.error = null;
        // Example: an appended page of 0 items onto 20 cards gives LOADED, not EMPTY, because the
        // test is on the whole list.
        this.state = cards.isEmpty() ? State.EMPTY : State.LOADED;
        notifyChanged();
    }

    /** 客户端线程：应用一次失败。版本号不匹配（期间换源/再次加载/清空/暂停）即丢弃。 */
    final void applyError(int requestGeneration, int requestSequence, McsException failure) {
        if (isStale(requestGeneration, requestSequence)) {
            return;
        }
        // Cards and nextToken are kept on failure, so retry can resume from the next page.
        this.error = failure;
        this.state = State.ERROR;
        notifyChanged();
    }

    private boolean isStale(int requestGeneration, int requestSequence) {
        // Stale if either counter has moved since the load captured it.
        return requestGeneration != generation || requestSequence != sequence;
    }

    private void notifyChanged() {
        if (onChanged != null) {
            onChanged.run();
        }
    }

    /** 底部状态行文案：加载中 / 已加载条数 / 加载到底 / 错误原因。 */
    public String describeProgress() {
        if (state == State.ERROR && error != null) {
            return Strings.tr("netschematic.message.load_failed", error.getMessage());
        }
        if (state == State.LOADING) {
            return Strings.tr("netschematic.browser.footer.loading");
        }
        if (state == State.LOADING_MORE) {
            return Strings.tr("netschematic.browser.footer.scroll_more", cards.size());
        }
        if (state == State.EMPTY) {
            return Strings.tr("netschematic.browser.footer.empty");
        }
        // Both LOADED and IDLE reach this point: it shows the loaded count, plus the end text when
        // there is no next page.
        StringBuilder sb = new StringBuilder();
        sb.append(Strings.tr("netschematic.browser.footer.loaded", cards.size()));
        if (!hasMore()) {
            sb.append(Strings.tr("netschematic.browser.footer.end"));
        }
        return sb.toString();
    }
}
