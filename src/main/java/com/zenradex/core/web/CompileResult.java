/*
 * One output string from the server's answer; null when absent.
 */
package com.zenradex.core.web;

public class CompileResult extends ServiceResult {
    private String output;

    public String getOutput() {
        return output;
    }
}
