/*
 * Application class that installs MultiDex as soon as the base context is attached. On creation it
 * caches the bus, resources and application context, then forces the state and session singletons
 * and the ad manager to initialise.
 */
package com.mivorio.dev540217.app691273;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.a.a;

public class MivorioApplication extends AirBopApplication {
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(newBase);
		// Runs right after the base context is set, before onCreate touches any other app classes.
		android.support.multidex.MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		bus = a.a;
		resources = getResources();
		appContext = getApplicationContext();

		// Touch the singletons so they are created at startup
		AppState firstState = AppState.Holder.INSTANCE;
		// Only the first read of each Holder triggers its class initialisation; the later reads
		// return the same instance.
		AppState secondState = AppState.Holder.INSTANCE;
		AppState thirdState = AppState.Holder.INSTANCE;
		AppState fourthState = AppState.Holder.INSTANCE;
		AdManager.initialize();
		AppSession firstSession = AppSession.Holder.INSTANCE;
		AppSession secondSession = AppSession.Holder.INSTANCE;
	}

	private a bus;
	private static Resources resources;
	private static Context appContext;
}
