/*
 * Carries no data: only the error or success inherited from ServiceResult.
 */
package com.zenradex.core.web;

public class PushResult extends ServiceResult {
}
