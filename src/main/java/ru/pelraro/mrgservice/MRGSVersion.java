/*
 * Framework version, build number and protocol version as fixed string constants.
 */
package ru.pelraro.mrgservice;

public class MRGSVersion
{
    public static final String FRAMEWORK_VERSION = "4.1.6";
    public static final String FRAMEWORK_BUILD = "11248";
    public static final String PROTOCOL_VERSION = "1.0";
}
