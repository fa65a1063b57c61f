/*
 * Holds the current page's Bundle plus a stack of saved Bundles; push and pop only change the
 * stack, never the current bundle.
 */
package com.zalvono.DSfile;

import android.os.Bundle;

import java.util.Stack;

public class PageData {

    private Stack<Bundle> mHistory;
    private Bundle mCurrentBundle;

    public PageData() {
        mHistory = new Stack<Bundle>();
        mCurrentBundle = new Bundle();
    }

    public Bundle getCurrentBundle() {
        return mCurrentBundle;
    }

    public void setCurrentBundle(Bundle bundle) {
        mCurrentBundle = bundle;
    }

    public void push(Bundle bundle) {
        mHistory.push(bundle);
    }

    public Bundle pop() {
        // An empty stack returns null instead of throwing EmptyStackException.
        if (mHistory.empty()) {
            return null;
        }
        return mHistory.pop();
    }

    public void clear() {
        mHistory.clear();
        // The current bundle is replaced with a new empty one, matching the constructor's state.
        mCurrentBundle = new Bundle();
    }
}
