/*
 * Shows a retry screen whose retry text runs a click listener handed in by the caller.
 */
package com.zalvono.DSfile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class RetryFragment extends Fragment {
  private View.OnClickListener mRetryClickListener;

  public static RetryFragment newInstance(View.OnClickListener retryClickListener) {
    RetryFragment fragment = new RetryFragment();
    // The listener is kept only in a field, so a fragment recreated by the system has none and its
    // retry text is left without a click handler.
    fragment.mRetryClickListener = retryClickListener;
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_retry, container, false);
    if (mRetryClickListener != null) {
      view.findViewById(R.id.retry_text).setOnClickListener(mRetryClickListener);
    }
    return view;
  }
}
