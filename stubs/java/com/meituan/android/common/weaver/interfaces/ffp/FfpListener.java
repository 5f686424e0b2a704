/*
 * Stand-in for the weaver core's page-load listener type (an outside library).
 */
package com.meituan.android.common.weaver.interfaces.ffp;

public interface FfpListener {
}
