package com.mivorio.dev137436.app441988;

/**
 * Held by the radio screen while the audio cache is connected.
 */
public class CacheHelper
{
}
