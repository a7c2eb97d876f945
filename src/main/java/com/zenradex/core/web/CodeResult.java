/*
 * Answer with one Code or a list of them; the list starts empty when the answer omits it.
 */
package com.zenradex.core.web;

import com.zenradex.core.models.Code;

import java.util.ArrayList;
import java.util.List;

public class CodeResult extends ServiceResult {
    private Code code;
    private List<Code> codes = new ArrayList<>();

    public Code getCode() {
        return code;
    }

    public List<Code> getCodes() {
        return codes;
    }
}
