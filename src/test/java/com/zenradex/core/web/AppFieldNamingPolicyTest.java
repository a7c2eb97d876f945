/*
 * Checks that Gson, given AppFieldNamingPolicy, reads ChallengeResult's id from the challengeID
 * key.
 */
package com.zenradex.core.web;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zenradex.core.models.challenge.ChallengeResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppFieldNamingPolicyTest {
    private final Gson gson = new GsonBuilder().setFieldNamingStrategy(new AppFieldNamingPolicy()).create();

    @Test
    public void readsIdFieldsUnderTheirIdNames() {
        // Both spellings are present: 7 under challengeID must win and 99 under challengeId must
        // be ignored, while the other two keys are read as written.
        ChallengeResult result = gson.fromJson(
                "{\"challengeID\":7,\"challengeId\":99,\"isCompleted\":true,\"earnedXp\":12}", ChallengeResult.class);

        assertEquals(7, result.getChallengeId());
        assertTrue(result.isCompleted());
        assertEquals(12, result.getEarnedXp());
    }
}
