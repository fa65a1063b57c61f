package com.zalvono.DSfile;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The resource table that aapt builds keeps the numbers that checked-in R classes hold. */
@RunWith(RobolectricTestRunner.class)
public class ResourceTableTest {

    @Test
    public void downloadManagerRNumbersNameTheAppResources() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(context.getString(R.string.channel_name),
                context.getString(com.zalvono.sylibx.sydownloadmanager.R.string.channel_name));
        assertEquals(context.getString(R.string.app_name),
                context.getString(com.zalvono.sylibx.sydownloadmanager.R.string.app_name));
        assertEquals("ic_launcher", context.getResources()
                .getResourceEntryName(com.zalvono.sylibx.sydownloadmanager.R.drawable.ic_launcher));
        assertEquals("AppTheme", context.getResources()
                .getResourceEntryName(com.zalvono.sylibx.sydownloadmanager.R.style.AppTheme));
    }
}
