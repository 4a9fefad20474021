/*
 * Groups the version structures: list entries, single-version details and the processing status
 * both of them embed. Readiness in each is derived from that status, with a missing status
 * counting as ready. Progress is exposed both as a clamped fraction and as a whole percentage.
 */
package com.velralia.netschematic.core.model;

import java.util.Collections;
import java.util.List;

/**
 * 蓝图版本相关结构。
 *
 * <p>{@code Summary} 为版本列表中的条目，{@code Detail} 为单个版本的详情。
 */
public final class BlueprintVersion {

    /**
     * Private constructor, so the class serves only as a namespace for the nested types.
     */
    private BlueprintVersion() {}

    /** 版本列表中的条目。 */
    public static final class Summary {
        public String id;
        public int number;
        /** 源文件格式。 */
        public String sourceFormat;
        /** 验证状态。 */
        public String validationState;
        /** 处理状态；为 {@code null} 时视为已就绪。 */
        public ProcessingStatus processing;
        public String changelog;
        public String createdAt;

        public boolean isReady() {
            // Null processing counts as ready; otherwise only stage "ready" does, so a failed or
            // in-progress version is not ready.
            return processing == null || processing.isReady();
        }
    }

    /** 版本详情。 */
    public static final class Detail {
        public String id;
        public String blueprintId;
        public int number;
        public String sourceFormat;
        public String originalFilename;
        public String validationState;
        public ProcessingStatus processing;
        public String changelog;
        public long originalSourceByteSize;
        public String downloadUrl;
        public String previewUrl;
        public List<BlueprintPreviewImage> previewImages;
        public String sourceUrl;
        public TrustedAnalysis trustedAnalysis;
        public String createdAt;

        public boolean isReady() {
            return processing == null || processing.isReady();
        }

        public List<BlueprintPreviewImage> previewImages() {
            // Returns the stored list when present, otherwise an immutable empty list.
            return previewImages == null
                    ? Collections.<BlueprintPreviewImage>emptyList()
                    : previewImages;
        }
    }

    /** 处理状态。{@link #stage} 为 {@code ready} 表示就绪、{@code failed} 表示失败；
     *  {@link #progressBasisPoints} 为 0..10000 的进度。 */
    public static final class ProcessingStatus {
        public String stage;
        public int progressBasisPoints;
        public String startedAt;
        public String estimatedCompletionAt;

        public boolean isReady() {
            return "ready".equals(stage);
        }

        public boolean isFailed() {
            return "failed".equals(stage);
        }

        /** {@link #progressBasisPoints} 的 0..1 比例包装。 */
        public float progress() {
            // 2500 basis points give 0.25; values below 0 or above 10000 are clamped, so 12000
            // gives 1.
            return Math.max(0f, Math.min(1f, progressBasisPoints / 10000f));
        }

        /** {@link #progressBasisPoints} 的 0..100 整数百分比。 */
        public int percent() {
            // Integer division truncates toward zero: 2599 gives 25 and -50 gives 0, and results
            // are clamped to 0..100.
            return Math.max(0, Math.min(100, progressBasisPoints / 100));
        }
    }
}
