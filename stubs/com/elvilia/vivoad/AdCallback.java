package com.elvilia.vivoad;

/**
 * Stand-in for the vivo ad wrapper's callback.
 */
public interface AdCallback {
    void showFailed(String msg);

    void showSuccess();

    void videoReward();

    void close();
}
