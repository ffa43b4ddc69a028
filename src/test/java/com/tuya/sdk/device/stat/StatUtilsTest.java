/*
 * Checks that the pipeline error event builder puts only the fields that were set into its map.
 * The pipeline type goes in as the integer 2, the error code under "errCode", and extend entries
 * in a nested map. Unset fields such as "pv" and "errDes" are absent, and "t" is stamped in
 * seconds.
 */
package com.tuya.sdk.device.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** A6: the pipeline event's value carries only what was set, its time in seconds. */
@RunWith(RobolectricTestRunner.class)
public class StatUtilsTest {

    @Test
    public void a6PipelineErrorEventHoldsOnlyTheFieldsSet() {
        // Both clock reads divide milliseconds by 1000, so the event's "t" can be bracketed
        // between them only if it is also in seconds.
        long before = System.currentTimeMillis() / 1000;
        Map<String, Object> event = new StatUtils.PipelineEventErrorBuilder()
                .setPipelineType(StatUtils.PipelineType.PIPELINE_TYPE_2).setErrorCode("11005")
                .putExtend("devId", "d1").build();
        assertEquals(2, event.get("pipelineType"));
        assertEquals("11005", event.get("errCode"));
        assertEquals("d1", ((Map<?, ?>) event.get("extend")).get("devId"));
        assertFalse(event.containsKey("pv"));
        assertFalse(event.containsKey("errDes"));
        long t = (Long) event.get("t");
        assertTrue(t >= before && t <= System.currentTimeMillis() / 1000);
    }
}
