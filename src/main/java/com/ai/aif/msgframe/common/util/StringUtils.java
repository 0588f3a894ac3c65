/*
 * Gives the commons-lang3 StringUtils helpers a name in this package and adds nothing.
 */
package com.ai.aif.msgframe.common.util;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
