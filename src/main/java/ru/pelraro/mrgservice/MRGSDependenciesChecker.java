/*
 * hasSameVersion is true only for the exact string 4.1.6; a null or differently written version
 * gives false.
 */
package ru.pelraro.mrgservice;

/**
 * The version of the SDK's dependencies, checked against the service's own at start.
 */
class MRGSDependenciesChecker {

    static final String DEPENDENCIES_VERSION = "4.1.6";

    static boolean hasSameVersion(String version) {
        return DEPENDENCIES_VERSION.equals(version);
    }
}
