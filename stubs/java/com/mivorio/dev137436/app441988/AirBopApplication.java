// Stand-in for the push service's application base, which this app does not ship: it registers
// with no push service, so the app starts as a plain Application (see README).
package com.mivorio.dev137436.app441988;

import android.app.Application;

public class AirBopApplication extends Application
{
}
