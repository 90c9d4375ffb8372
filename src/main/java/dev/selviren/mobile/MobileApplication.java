package dev.selviren.mobile;

/**
 * A mobile application. The mobile part is not included in this version: only what the reporting extension needs.
 */
public interface MobileApplication {

    RemoteMobileAgent getAgent();
}
