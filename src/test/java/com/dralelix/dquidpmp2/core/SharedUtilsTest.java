package com.dralelix.dquidpmp2.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.dralelix.dquidpmp2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SharedUtilsTest {

    @Test
    public void checkedInIdsResolveToTheAppsResources() throws Exception {
        SharedUtils.getInstance().setContext(RuntimeEnvironment.getApplication());
        assertEquals("read", SharedUtils.getInstance().getStringFromResource(R.string.dq_pmp2_object_read_property));
        assertEquals(pak.PMPiaggio.R.string.app_name, R.string.app_name);
        assertNotNull(RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.configuration));
    }
}
