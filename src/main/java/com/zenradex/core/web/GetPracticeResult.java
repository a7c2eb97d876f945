/*
 * Answer carrying one Contest; null when the server's answer omits it.
 */
package com.zenradex.core.web;

import com.zenradex.core.models.challenge.Contest;

public class GetPracticeResult extends ServiceResult {
    private Contest contest;

    public Contest getContest() {
        return contest;
    }
}
