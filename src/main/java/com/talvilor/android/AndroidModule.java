/*
 * Dagger module that supplies the Context given to its constructor as a singleton Context binding
 * for the graph.
 */
package com.talvilor.android;

import android.content.Context;

import dagger.Module;
import dagger.Provides;

import javax.inject.Singleton;

@Module
public class AndroidModule {
    private final Context context;

    AndroidModule(Context context) {
        this.context = context;
    }

    @Provides
    @Singleton
    Context provideApplicationContext() {
        return context;
    }
}
