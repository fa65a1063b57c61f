// Stand-in for the maker's gdprhelper library: AgreementInfo, the consent the user gave: whether
// the privacy agreement was accepted and whether usage data collection (UDC) is allowed.
package com.zalvono.sylibx.gdprhelper;

public final class AgreementInfo {
    private final boolean mAgreed;
    private final boolean mAgreeUdc;

    AgreementInfo(boolean agreed, boolean agreeUdc) {
        mAgreed = agreed;
        mAgreeUdc = agreeUdc;
    }

    public boolean isAgreed() {
        return mAgreed;
    }

    public boolean isAgreeUdc() {
        return mAgreeUdc;
    }
}
