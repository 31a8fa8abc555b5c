package com.mivorio.dev137436.app441988;

import android.app.Application;

/**
 * Base of the application. The push service it would register with is not part of this app, so
 * it registers with none.
 */
public class AirBopApplication extends Application
{
}
