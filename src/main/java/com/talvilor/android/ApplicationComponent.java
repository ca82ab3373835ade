/*
 * Singleton-scoped Dagger component built from AndroidModule, with no provision or injection
 * methods declared.
 */
package com.talvilor.android;

import dagger.Component;

import javax.inject.Singleton;

@Component(modules = AndroidModule.class)
@Singleton
interface ApplicationComponent {
}
