package com.zalvono.DSfile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewbinding.ViewBinding;

import com.zalvono.DSfile.R;
import com.zalvono.DSfile.widget.SwipeControlViewPager;
import com.viewpagerindicator.TitlePageIndicator;

/**
 * A view binding describing the layout file {@code fragmnet_pager.xml}.
 */
public final class FragmnetPagerBinding implements ViewBinding
{
    /**
     * The root layout of this binding; the same view as returned by
     * {@link #getRoot()}.
     */
    public final LinearLayout pagerLayout;

    /**
     * Reference to the view with the ID {@code indicator}.
     */
    public final TitlePageIndicator indicator;

    /**
     * Reference to the view with the ID {@code pager}.
     */
    public final SwipeControlViewPager pager;

    private final LinearLayout rootView;

    private FragmnetPagerBinding(
        LinearLayout rootView,
        TitlePageIndicator indicator,
        SwipeControlViewPager pager,
        LinearLayout pagerLayout
    )
    {
        this.rootView = rootView;
        this.indicator = indicator;
        this.pager = pager;
        this.pagerLayout = pagerLayout;
    }

    @Override
    public LinearLayout getRoot()
    {
        return rootView;
    }

    /**
     * Inflates an instance of {@code FragmnetPagerBinding} using the given
     * {@link LayoutInflater}.
     *
     * @param inflater the layout inflater.
     *
     * @return a new instance of {@code FragmnetPagerBinding}.
     */
    public static FragmnetPagerBinding inflate(LayoutInflater inflater)
    {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates an instance of {@code FragmnetPagerBinding} using the given
     * {@link LayoutInflater}, and, optionally, attaches it to the {@code parent}.
     *
     * @param inflater the layout inflater.
     *
     * @return a new instance of {@code FragmnetPagerBinding}.
     */
    public static FragmnetPagerBinding inflate(
        LayoutInflater inflater,
        ViewGroup parent,
        boolean attachToParent
    )
    {
        // Always inflates unattached and adds the view by hand afterwards; with attachToParent
        // true, parent must be non-null.
        View view = inflater.inflate(R.layout.fragmnet_pager, parent, false);

        if(attachToParent)
        {
            parent.addView(view);
        }

        return bind(view);
    }

    /**
     * Binds the given {@link android.view.View} to a new instance of
     * {@code FragmnetPagerBinding}.
     *
     * @param view the root view.
     *
     * @return a new instance of {@code FragmnetPagerBinding}.
     */
    public static FragmnetPagerBinding bind(View view)
    {
        int identifier;
        // identifier holds the id of the latest lookup, so the exception names the first view that
        // was not found.
        TitlePageIndicator indicator = view.findViewById(identifier = R.id.indicator);

        if(indicator != null)
        {
            SwipeControlViewPager pager = view.findViewById(identifier = R.id.pager);

            if(pager != null)
            {
                // The root must be a LinearLayout or the cast throws ClassCastException;
                // pagerLayout and rootView are the same object.
                LinearLayout pagerLayout = (LinearLayout) view;
                return new FragmnetPagerBinding((LinearLayout) view, indicator, pager, pagerLayout);
            }
        }

        // A missing child view raises NullPointerException instead of returning null.
        throw new NullPointerException(
            "Missing required view with ID: "
            + view.getResources().getResourceName(identifier)
        );
    }
}
