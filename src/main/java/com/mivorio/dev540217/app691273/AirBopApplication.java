package com.mivorio.dev540217.app691273;

import android.app.Application;

/**
 * Stand-in for the AirBop push service's application class, which is not rebuilt: a plain
 * Application that registers for no push messages.
 */
public class AirBopApplication extends Application {
}
