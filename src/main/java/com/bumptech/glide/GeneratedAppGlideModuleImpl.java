/*
 * Passes Glide's app-module hooks on to one CoverGlideModule instance and makes each
 * RequestManager that Glide builds a CoverRequestManager. The options step and the component
 * registration step both reach the same held module, so anything it keeps from applyOptions is
 * still there in registerComponents.
 */
package com.bumptech.glide;

import android.content.Context;
import android.support.annotation.NonNull;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.zaldetra.joiplayer.glide.CoverGlideModule;
import com.zaldetra.joiplayer.glide.CoverRequestManager;

import java.util.Collections;
import java.util.Set;

/**
 * What Glide's annotation processor would generate for CoverGlideModule: Glide 4.8.0 looks this
 * class up by name, applies CoverGlideModule's options and loaders through it, and hands out
 * CoverRequestManager (the app's copy of the generated GlideRequests) from Glide.with(...).
 */
@SuppressWarnings("unused")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final CoverGlideModule appGlideModule = new CoverGlideModule();

    GeneratedAppGlideModuleImpl() {
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        // Runs while Glide is being built, before registerComponents, so builder changes made here
        // shape the Glide instance that registerComponents later receives.
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @NonNull
    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        // An empty set means no module found through the manifest is skipped when manifest parsing
        // is on.
        return Collections.emptySet();
    }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        // Each build call returns a new CoverRequestManager, so request methods added by that
        // subclass are what callers get.
        return new RequestManagerRetriever.RequestManagerFactory() {
            @NonNull
            @Override
            public RequestManager build(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
                    @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
                return new CoverRequestManager(glide, lifecycle, treeNode, context);
            }
        };
    }
}
