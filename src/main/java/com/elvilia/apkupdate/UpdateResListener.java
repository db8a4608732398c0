package com.elvilia.apkupdate;

/**
 * Callback for update progress and for the final state.
 */
public interface UpdateResListener {
    // 更新进度
    void updateProgress(int progress);

    /**
     * 是否更新完成
     *
     * @param state
     */
    void updateEnd(int state);
}
